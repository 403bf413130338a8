package weblogic.jsp.internal.jsp.el21;

/**
 * A node of a parsed EL expression.
 */
public class ELNode {
}
