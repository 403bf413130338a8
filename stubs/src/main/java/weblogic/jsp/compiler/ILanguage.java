// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** A language the engine analyzes. */
public interface ILanguage {
  IJavelin getJavelin();
}
