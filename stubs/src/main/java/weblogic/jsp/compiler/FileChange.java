// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import weblogic.jsp.wlw.filesystem.IFile;

/** A change of one watched file. */
public class FileChange {
  private final IFile _file;

  public FileChange(IFile file) {
    _file = file;
  }

  public IFile getFile() {
    return _file;
  }
}
