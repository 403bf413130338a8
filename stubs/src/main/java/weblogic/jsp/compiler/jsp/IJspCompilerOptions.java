// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp;

/** The JSP compiler options of a project (packagePrefix, superclass, ...). */
public interface IJspCompilerOptions {
  /** The option's value, or null when it is unset. */
  String getCompilerOption(String name);
}
