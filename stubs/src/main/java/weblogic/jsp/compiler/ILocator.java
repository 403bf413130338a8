// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** The result of analyzing one file. */
public interface ILocator {
}
