// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.client;

/** A node of an outline. */
public interface IStructureNode {
}
