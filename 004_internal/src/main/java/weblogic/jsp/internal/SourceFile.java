package weblogic.jsp.internal;

import java.util.Iterator;
import java.util.Set;

import weblogic.jsp.compiler.IJavelinFile;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * One source file of a CPL.
 */
public class SourceFile implements ISourceFile {

  /**
   * The CPL this file belongs to; delete removes the file from it.
   */
  private final CPL _cpl;
  private final IFile _ifile;

  public SourceFile(CPL cpl, IFile file) {
    _cpl = cpl;
    _ifile = file;
  }

  public IFile getIFile() {
    return _ifile;
  }

  public CPL getCPL() {
    return _cpl;
  }

  public boolean isArchive() {
    return false;
  }

  /**
   * Removes the file from its CPL and the dependency graph; the files that depended on it are
   * added to outdatedSourceFiles.
   */
  public void delete(Set outdatedSourceFiles) {
    _cpl.removeSourceFile(this);
    Application app = _cpl._app;
    // Only the edges from this file are dropped. Edges pointing at it stay, so its dependents are
    // still found below.
    for (Iterator iter = app.getForwardDependencies(this).iterator(); iter.hasNext();) {
      app.removeDependency(this, (IJavelinFile) iter.next());
    }
    // Adds to the caller's set and does not clear it, so one set can collect the files outdated by
    // several deletions.
    outdatedSourceFiles.addAll(app.getAntiDependencies(this));
  }

  public String toString() {
    return "SourceFile: " + _ifile;
  }
}
