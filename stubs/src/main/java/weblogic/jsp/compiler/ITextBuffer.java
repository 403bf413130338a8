// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** The text a token stream was read from. */
public interface ITextBuffer {
  String getText();
  String getText(int start, int length);
}
