// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/**
 * Base of parse tree nodes. A node that holds a nested language overrides getNestedLanguage; a node
 * with children overrides markAsReadOnly to mark them too.
 */
public abstract class AstNode implements IAstNode {

  private boolean _readOnly;

  public void markAsReadOnly() {
    _readOnly = true;
  }

  public boolean isReadOnly() {
    return _readOnly;
  }

  /** The language of the text this node holds, or null when it holds none. */
  public ILanguage getNestedLanguage(IJavelin javelin) {
    return null;
  }
}
