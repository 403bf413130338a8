// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp.ast;

import java.util.List;

import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IAstNode;

/** A node of a JSP page's parse tree. */
public interface IJspNode extends IAstNode {
  /** The child nodes (IJspNode), in order. */
  List getChildren();
  /** The tree of the nested language this node holds (EL, ...), or null. */
  IAst getNestedAst();
}
