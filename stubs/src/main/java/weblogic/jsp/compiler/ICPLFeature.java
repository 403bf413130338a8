// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** A per-project feature, bound to its project when created. */
public interface ICPLFeature {
  void setCPL(ICPL cpl);
}
