// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of diagnostics, looked up by id in the bundle BUNDLE when one is on the class path.
 */
public class DiagnosticResourceCache {

  public static final String BUNDLE = "weblogic.jsp.compiler.diagnostics";

  /** Returns args with arg appended as the last argument. */
  public static Object[] appendArgument(String arg, Object[] args) {
    int n = args == null ? 0 : args.length;
    Object[] result = new Object[n + 1];
    if (n > 0)
      System.arraycopy(args, 0, result, 0, n);
    result[n] = arg;
    return result;
  }

  /** The text of a message id with its arguments; the id and arguments when no text is known. */
  static String format(String id, Object[] args) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(id), args);
    } catch (MissingResourceException e) {
      StringBuilder sb = new StringBuilder(String.valueOf(id));
      for (int i = 0; args != null && i < args.length; i++)
        sb.append(i == 0 ? ": " : ", ").append(args[i]);
      return sb.toString();
    }
  }
}
