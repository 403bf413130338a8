// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp;

import weblogic.jsp.languages.jsp.IJspCheckContext;

/**
 * A tag library validator named by a .tldx "validatorex" property; it sees the whole check
 * context and reports through it.
 */
public abstract class TagLibraryValidatorEx {
  public abstract void validate(IJspCheckContext context);
}
