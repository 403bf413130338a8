// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/**
 * One message about a span of text: a message id with its arguments, or a plain text.
 */
public class Diagnostic {

  public enum Severity { ERROR, WARNING, INFO }

  private final int _start;
  private final int _end;
  private final String _id;
  private final Object[] _args;
  private final String _text;
  private final Severity _severity;

  Diagnostic(int start, int end, String id, Object[] args, String text, Severity severity) {
    _start = start;
    _end = end;
    _id = id;
    _args = args;
    _text = text;
    _severity = severity;
  }

  public int getStartingOffset() {
    return _start;
  }

  public int getEndingOffset() {
    return _end;
  }

  public String getMessage() {
    return _text != null ? _text : DiagnosticResourceCache.format(_id, _args);
  }

  public Severity getSeverity() {
    return _severity;
  }

  public String toString() {
    return _severity + " [" + _start + "," + _end + "] " + getMessage();
  }
}
