package weblogic.jsp.internal.jsp.config;

import java.util.List;

/**
 * Parses JSP configuration values.
 */
public class ConfigurationParser {

	/**
	 * Parses a buffer size: "none" is 0, "Nkb" is N kilobytes, given in bytes. In compatible mode a
	 * plain number counts as kilobytes too. Null, or a bad value, gives -1 (unset); a bad value is
	 * reported into errors when it is not null, and throws IllegalArgumentException when strict.
	 */
	public int parseBuffer(List errors, String value, boolean strict, boolean isCompatible) {
		if (value == null) {
			return -1;
		}
		// Case and outer spaces are ignored, so " None " and "8KB" are accepted.
		String v = value.trim().toLowerCase();
		if ("none".equals(v)) {
			return 0;
		}
		if (v.endsWith("kb")) {
			v = v.substring(0, v.length() - 2).trim();
		} else if (!isCompatible) {
			// Outside compatible mode a plain number is blanked here, so parsing fails and it is
			// reported as bad.
			v = "";
		}
		try {
			int kb = Integer.parseInt(v);
			if (kb >= 0) {
				// Example: "8kb" gives 8192. A negative count falls through to the error.
				return kb * 1024;
			}
		} catch (NumberFormatException e) {
		}
		String msg = "Invalid buffer size: " + value;
		if (strict) {
			throw new IllegalArgumentException(msg);
		}
		if (errors != null) {
			errors.add(msg);
		}
		return -1;
	}
}
