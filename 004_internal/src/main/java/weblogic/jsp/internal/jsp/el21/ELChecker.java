package weblogic.jsp.internal.jsp.el21;

/**
 * Checks a parsed EL expression.
 */
public abstract class ELChecker {

  /**
   * Problems are reported to the diagnostics given at creation.
   */
  public abstract void check();
}
