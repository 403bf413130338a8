// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** A parse tree node spanning text offsets. */
public interface IAstNode {
  int getStartingOffset();
  int getEndingOffset();
}
