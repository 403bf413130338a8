package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.languages.IIncludeInfo;

/**
 * A standard action or custom tag. The action type restricts the body: 1 (jsp:text) holds only
 * template text, CDATA and EL; 12 (jsp:params) only actions.
 */
public class Action extends TagElement {
  protected int _actionType;
  /** The static include the action stands in, or null in the page itself. */
  protected IIncludeInfo _includeInfo;

  public int getNodeType() {
    return 2;
  }

  public int getActionType() {
    return _actionType;
  }

  public IIncludeInfo getIncludeInfo() {
    return _includeInfo;
  }
}
