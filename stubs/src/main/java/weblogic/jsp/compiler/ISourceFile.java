// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import java.util.Set;

import weblogic.jsp.wlw.filesystem.IFile;

/** A source file of a project. */
public interface ISourceFile extends IJavelinFile {
  IFile getIFile();
  /** Removes the file, adding the source files it outdates to outdated. */
  void delete(Set outdated);
}
