/*
 * Leaf node for template text; reports node type 7 and has no children.
 */
package weblogic.jsp.internal.jsp.ast;

/** Template text. */
public class Template extends JspNode {
  public int getNodeType() {
    return 7;
  }
}
