package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.compiler.IAst;

/** An EL expression (${...} or #{...}) with the tree of its nested language. */
public class ELExpression extends JspNode {
  public IAst _nestedAst;

  /**
   * Node type 10; the EL lives in the nested tree, never in child nodes.
   */
  public int getNodeType() {
    return 10;
  }

  public IAst getNestedAst() {
    return _nestedAst;
  }
}
