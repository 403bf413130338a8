package weblogic.jsp.internal.jsp.ast;

import java.util.ArrayList;
import java.util.List;

import weblogic.jsp.compiler.AstNode;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.client.IStructureBuilder;
import weblogic.jsp.compiler.client.IStructureNode;
import weblogic.jsp.compiler.jsp.ast.IJspNode;

/**
 * A node of a JSP page's tree, spanning [start, end) of its file's text. Node types: 0 page, 2
 * action, 3 other tag element, 7 template text, 9 CDATA, 10 EL expression, 11 static include.
 */
public abstract class JspNode extends AstNode implements IJspNode {
  /**
   * Set by the parent's addChild; null for the last child.
   */
  JspNode _next;
  protected int _start;
  protected int _end;

  public abstract int getNodeType();

  /**
   * A leaf has no children; JspParentNode overrides this.
   */
  public JspNode getFirstChild() {
    return null;
  }

  public JspNode getNextSibling() {
    return _next;
  }

  public List getChildren() {
    // A new list on each call, so changing it leaves the tree as it is.
    List children = new ArrayList();
    for (JspNode child = getFirstChild(); child != null; child = child.getNextSibling())
      children.add(child);
    return children;
  }

  public IAst getNestedAst() {
    return null;
  }

  public int getStartingOffset() {
    return _start;
  }

  public int getEndingOffset() {
    return _end;
  }

  /**
   * end is exclusive: (5, 9) spans 4 characters.
   */
  public void setOffsets(int start, int end) {
    _start = start;
    _end = end;
  }

  /** The outline node of this node under parent; a node with no outline entry gives null. */
  public IStructureNode createStructure(IAst ast, IStructureBuilder builder,
                                        IStructureNode parent) {
    return null;
  }
}
