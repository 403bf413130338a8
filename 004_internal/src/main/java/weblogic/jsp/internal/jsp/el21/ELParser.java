package weblogic.jsp.internal.jsp.el21;

/**
 * Parses EL expression text.
 */
public abstract class ELParser {
}
