package weblogic.jsp.internal;

import java.util.Set;

import weblogic.jsp.compiler.FileChange;
import weblogic.jsp.compiler.IFileListener;

/**
 * Binds a CPL's file listener to the application's file dependencies.
 */
public class FileListenerWrapper {

  /**
   * Application keys its listener sets by this wrapper, so removing a wrapper detaches it from
   * every file it watches.
   */
  private final IFileListener _listener;
  private final CPL _cpl;

  public FileListenerWrapper(IFileListener listener, CPL cpl) {
    _listener = listener;
    _cpl = cpl;
  }

  public IFileListener getListener() {
    return _listener;
  }

  /** Passes a change to the listener; returns the source files to check again. */
  public Set notify(FileChange change, Set dependencies) {
    // Returns whatever the listener returns; Application adds it to its set of outdated files.
    return _listener.notify(change, dependencies);
  }

  public String toString() {
    return "Listener " + _listener + " of " + _cpl;
  }
}
