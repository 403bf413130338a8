package weblogic.jsp.internal.jsp.el21;

import com.sun.el.parser.Node;

import weblogic.jsp.compiler.AstNode;
import weblogic.jsp.compiler.ILocator;

/**
 * An EL expression of a page, spanning [start, end) of the page's text, with its parsed tree (null
 * until parsed, or when it does not parse). A parsed node is also the locator of its nested tree.
 */
public class ELNode extends AstNode implements ILocator {
  private int _start;
  private int _end;
  private Node _node;

  /**
   * Leaves the span 0..0 and no tree.
   */
  public ELNode() {
  }

  /**
   * Package-private, so only the EL package makes spanned nodes.
   */
  ELNode(int start, int end, Node node) {
    _start = start;
    _end = end;
    _node = node;
  }

  public int getStartingOffset() {
    return _start;
  }

  public int getEndingOffset() {
    return _end;
  }

  /** The com.sun.el tree of the expression, or null. */
  public Node getNode() {
    return _node;
  }
}
