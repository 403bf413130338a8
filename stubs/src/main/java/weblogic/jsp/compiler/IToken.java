// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** A lexer token. */
public interface IToken {
  String getLexeme();
  int getStartingOffset();
  int getEndingOffset();
}
