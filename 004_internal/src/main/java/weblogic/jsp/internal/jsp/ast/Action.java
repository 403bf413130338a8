package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.languages.IIncludeInfo;

/**
 * A standard action or custom tag. The action type restricts the body: 1 (jsp:text) holds only
 * template text, CDATA and EL; 12 (jsp:params) only actions.
 */
public class Action extends TagElement {
  /** The action types: a custom tag, the standard actions, scripting elements and directives. */
  public static final int CUSTOM = 0, TEXT = 1, INCLUDE = 2, FORWARD = 3, PARAM = 4, PLUGIN = 5,
      FALLBACK = 6, USEBEAN = 7, SETPROPERTY = 8, GETPROPERTY = 9, ATTRIBUTE = 10, BODY = 11,
      PARAMS = 12, ELEMENT = 13, INVOKE = 14, DOBODY = 15, OUTPUT = 16, ROOT = 17,
      DECLARATION = 18, SCRIPTLET = 19, EXPRESSION = 20, DIRECTIVE = 21;

  /**
   * One of the type constants above; CUSTOM (0) for a custom tag.
   */
  public int _actionType;
  /** The static include the action stands in, or null in the page itself. */
  public IIncludeInfo _includeInfo;

  /**
   * Every action is node type 2, whatever its action type.
   */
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
