package weblogic.jsp.internal.jsp.el21;

/**
 * Parses EL with the com.sun.el implementation.
 */
public class GlassFishELParser extends ELParser {
}
