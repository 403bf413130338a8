package weblogic.jsp.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import weblogic.jsp.compiler.IJavelinFile;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * A class path root that is a directory; Jar is the archive form. Paths are '/'-separated and
 * relative to the root.
 */
public class BinaryRoot implements IJavelinFile {

  protected final CPL _cpl;
  protected final IFile _ifile;

  public BinaryRoot(CPL cpl, IFile file) {
    _cpl = cpl;
    _ifile = file;
  }

  public IFile getIFile() {
    return _ifile;
  }

  public boolean isArchive() {
    return false;
  }

  /**
   * Drops this root's dependencies and adds the source files that depended on it to
   * outdatedSourceFiles.
   */
  public void delete(Set outdatedSourceFiles) {
    // getForwardDependencies returns a copy, so removing edges while iterating is allowed.
    for (Iterator iter = _cpl._app.getForwardDependencies(this).iterator(); iter.hasNext();) {
      _cpl._app.removeDependency(this, (IJavelinFile) iter.next());
    }
    // Only the direct dependents are reported; edges into this root stay in the graph.
    outdatedSourceFiles.addAll(_cpl._app.getAntiDependencies(this));
    close();
  }

  public void reset() {
  }

  public void close() {
  }

  private File file(String path) {
    // path is resolved against the root directory.
    return new File(_ifile.getFile(), path);
  }

  public InputStream getInputStreamForClass(String path) throws IOException {
    // The caller must close the stream; a missing file throws FileNotFoundException.
    return new FileInputStream(file(path));
  }

  public boolean doesFileExist(String path) {
    return file(path).isFile();
  }

  public boolean doesDirectoryExist(String path) {
    return file(path).isDirectory();
  }

  public String toString() {
    return "BinaryRoot: " + _ifile;
  }
}
