package weblogic.jsp.internal.jsp.config;

/**
 * A url-pattern, or a page URI, split into a directory path and an extension.
 * <ul>
 * <li>"*.ext": no path, extension "ext"; "*": no path, any extension</li>
 * <li>"/dir/*.ext": path "/dir", extension "ext"; "/dir/*": path "/dir", any extension</li>
 * <li>any other pattern is an exact match: the path is the whole pattern (with a leading '/'),
 * and the extension is null</li>
 * <li>a page URI "/dir/name.ext" (not a pattern): path "/dir" ("" at the root), extension "ext"
 * (null without one)</li>
 * </ul>
 */
public class URLPattern {

	private final String _path;
	private final String _extension;

	public URLPattern(String pattern, boolean isPattern) throws IllegalArgumentException {
		if (pattern == null || pattern.length() == 0) {
			throw new IllegalArgumentException("empty url pattern");
		}
		// Example: "/a/b/c.jsp" gives path "/a/b" and extension "jsp". In "/a.b/c" the last dot
		// comes before the last slash, so there is no extension.
		if (!isPattern) {
			int slash = pattern.lastIndexOf('/');
			int dot = pattern.lastIndexOf('.');
			_path = slash < 0 ? "" : pattern.substring(0, slash);
			_extension = dot > slash ? pattern.substring(dot + 1) : null;
			return;
		}
		int star = pattern.indexOf('*');
		if (star < 0) {
			// Example: the exact pattern "foo.jsp" gets path "/foo.jsp".
			_path = pattern.startsWith("/") ? pattern : "/" + pattern;
			_extension = null;
			return;
		}
		// Only one '*' is allowed.
		if (star != pattern.lastIndexOf('*')) {
			throw new IllegalArgumentException("bad url pattern " + pattern);
		}
		String rest = pattern.substring(star + 1);
		if (rest.length() == 0) {
			_extension = "*";
		} else if (rest.startsWith(".") && rest.length() > 1 && rest.indexOf('/') < 0) {
			_extension = rest.substring(1);
		} else {
			throw new IllegalArgumentException("bad url pattern " + pattern);
		}
		if (star == 0) {
			_path = null;
		} else if (pattern.charAt(star - 1) == '/') {
			_path = pattern.substring(0, star - 1);
		} else {
			throw new IllegalArgumentException("bad url pattern " + pattern);
		}
	}

	/** The directory, or the whole path for an exact match; null when any directory matches. */
	public String getPath() {
		return _path;
	}

	/** The extension; "*" for any, null for an exact match. */
	public String getExtension() {
		return _extension;
	}

	public boolean equals(Object o) {
		if (!(o instanceof URLPattern)) {
			return false;
		}
		URLPattern p = (URLPattern) o;
		return eq(_path, p._path) && eq(_extension, p._extension);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (_path == null ? 0 : _path.hashCode()) * 31 + (_extension == null ? 0 : _extension.hashCode());
	}

	public String toString() {
		return (_path == null ? "" : _path) + (_extension == null ? "" : "/*" + ("*".equals(_extension) ? "" : "." + _extension));
	}
}
