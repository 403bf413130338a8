// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** The result an analyzer keeps for one checked file. */
public interface ICheckResult {
  /** True when this result differs from the other (which may be null). */
  boolean diff(ICheckResult other);
  boolean hasErrors();
}
