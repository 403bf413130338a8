// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** A file the engine knows: a source file or a class path root. */
public interface IJavelinFile {
  boolean isArchive();
}
