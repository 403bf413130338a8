// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** One file's parse tree. */
public interface IAst {
  IAstNode getRoot();
  ITokenStream getTokenStream();
}
