package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.client.IStructureBuilder;
import weblogic.jsp.compiler.client.IStructureNode;
import weblogic.jsp.wlw.lang.StructureCode;

/** A node with children. */
public abstract class JspParentNode extends JspNode {
  private JspNode _firstChild;
  /**
   * Kept so that addChild appends without walking the chain.
   */
  private JspNode _lastChild;

  public JspNode getFirstChild() {
    return _firstChild;
  }

  public void addChild(JspNode child) {
    // On an empty list the child becomes both first and last.
    if (_lastChild == null)
      _firstChild = child;
    else
      _lastChild._next = child;
    // The child keeps its own _next, so a child that already has siblings brings them into this
    // chain.
    _lastChild = child;
  }

  public void markAsReadOnly() {
    // The children are marked after this node, so the whole subtree ends up read-only.
    super.markAsReadOnly();
    for (JspNode child = _firstChild; child != null; child = child.getNextSibling())
      child.markAsReadOnly();
  }

  /** The outline kind of this node, or null when it has no entry of its own. */
  public StructureCode getStructureCode() {
    return null;
  }

  /** Its own outline node holding its children's, or, with no kind, the children's under parent. */
  public IStructureNode createStructure(IAst ast, IStructureBuilder builder,
                                        IStructureNode parent) {
    // With no kind, the children attach straight to parent, and this node adds no level to the
    // outline.
    if (getStructureCode() == null) {
      createChildStructure(ast, builder, parent);
      return null;
    }
    // me is added to parent before its children are built under it.
    IStructureNode me = builder.createNode(getStructureCode(), this);
    builder.addChild(parent, me);
    createChildStructure(ast, builder, me);
    return me;
  }

  protected void createChildStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
    for (JspNode child = _firstChild; child != null; child = child.getNextSibling())
      child.createStructure(ast, builder, parent);
  }
}
