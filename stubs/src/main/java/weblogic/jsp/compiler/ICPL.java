// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import weblogic.jsp.wlw.filesystem.IFile;

/** A compilation project: its class loader, features and source files. */
public interface ICPL {
  ClassLoader getClassLoader();
  Object getFeature(Class clazz);
  ISourceFile addSourceFile(IFile file);
  ISourceFile getSourceFile(IFile file);
  void addChangeListener(IFileListener listener, Class clazz);
}
