// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** The compiler engine: its global lock, its mode and its feature registry. */
public interface IJavelin {
  boolean isCommandline();
  Object getLock();
  /** The class implementing a feature interface, or null. */
  Class getFeatureClass(Class feature);
}
