// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** The lexer output of one file. */
public interface ITokenStream {
  void setReadOnly();
  ILanguage getLanguage();
  DiagnosticList getDiagnosticList();
  ITextBuffer getTextBuffer();
  ILineInfo getAbsoluteLineInfo();
}
