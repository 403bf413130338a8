package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.internal.jsp.tag.TagNode;

/** An element written as a tag, with its attributes. */
public class TagElement extends JspParentNode {
  public TagNode.Tag _tag;

  /**
   * Node type 3; Action overrides it with 2.
   */
  public int getNodeType() {
    return 3;
  }

  public TagNode.Tag getTag() {
    return _tag;
  }
}
