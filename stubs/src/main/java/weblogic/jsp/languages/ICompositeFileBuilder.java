// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages;

import weblogic.jsp.wlw.filesystem.IFile;

/** Builds one generated file out of pieces mapped back to their sources. */
public interface ICompositeFileBuilder {
  IMappedSourceFile close();

  interface IMappedSourceFile {
    IFile getIFile();
  }
}
