// Stand-in for the server's JSP runtime type of the same name (outside code); type only.
package weblogic.servlet.jsp;

/** A hook of the server that sees the expressions a generated class evaluates. */
public interface ExpressionInterceptor {
}
