package weblogic.jsp.internal;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weblogic.jsp.compiler.FileChange;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.IJavelinFile;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/**
 * Owns the CPLs of one application, the dependency graph between their files and the file
 * listeners. It is the only creator of CPLs and the factory of their files.
 * <p>
 * Lock order: a CPL's lock may be held when this application's lock is taken, never the reverse.
 */
public class Application {

  /**
   * Guards _cpls, both dependency maps, the listener map and the prototype set; take it only in
   * the order given in the class comment.
   */
  final public Object _lock = new Object();

  private final IJavelin _javelin;
  private final String _name;
  private final List<CPL> _cpls = new ArrayList<CPL>();

  /** file -> the files it depends on, and the inverse. */
  private final Map<IJavelinFile, Set<IJavelinFile>> _forward = new HashMap<IJavelinFile, Set<IJavelinFile>>();
  /**
   * Mirror of _forward: an edge from->to sits in _forward[from] and in _anti[to], and a set left
   * empty is removed from its map.
   */
  private final Map<IJavelinFile, Set<IJavelinFile>> _anti = new HashMap<IJavelinFile, Set<IJavelinFile>>();

  /** watched file -> listeners */
  private final Map<IFile, Set<FileListenerWrapper>> _fileListeners = new HashMap<IFile, Set<FileListenerWrapper>>();

  /**
   * Filled by markPrototype; a file that is added twice is kept once.
   */
  private final Set<ISourceFile> _prototypes = new HashSet<ISourceFile>();

  public Application(IJavelin javelin, String name) {
    _javelin = javelin;
    _name = name;
  }

  public IJavelin getJavelin() {
    return _javelin;
  }

  public String getName() {
    return _name;
  }

  /**
   * The CPL is constructed outside the lock; only adding it to the list needs the lock.
   */
  public CPL createCPL(String name) {
    CPL cpl = new CPL(this, name);
    synchronized (_lock) {
      _cpls.add(cpl);
    }
    return cpl;
  }

  /**
   * Creates the CPL of the web application at root: the root is its source path; WEB-INF/classes,
   * each WEB-INF/lib/*.jar and the servlet and JSP APIs make its binary path, and its class loader
   * is built over that path, with the compiler's own loader as parent.
   */
  public CPL createWebAppCPL(File root) throws Exception {
    // The CPL is named after the root directory.
    CPL cpl = createCPL(root.getName());
    cpl.setSourcePaths(new IFile[] { FS.getIFile(root) });
    List<File> bin = new ArrayList<File>();
    File classes = new File(root, "WEB-INF/classes");
    if (classes.isDirectory())
      bin.add(classes);
    File[] jars = new File(root, "WEB-INF/lib").listFiles();
    if (jars != null) {
      // listFiles returns no fixed order; sorting makes the class path order the same on every
      // run, and so which jar wins when two define the same class.
      Arrays.sort(jars);
      for (File jar : jars)
        if (jar.getName().endsWith(".jar"))
          bin.add(jar);
    }
    // The servlet and JSP APIs come after the application's own classes and jars, taken from
    // wherever the compiler's loader found them.
    bin.add(new File(javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    bin.add(new File(javax.servlet.jsp.JspPage.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    List<IFile> paths = new ArrayList<IFile>();
    URL[] urls = new URL[bin.size()];
    // paths and urls are built in the same order, so the CPL and the class loader search the same
    // binary path.
    for (int i = 0; i < urls.length; i++) {
      paths.add(FS.getIFile(bin.get(i)));
      urls[i] = bin.get(i).toURI().toURL();
    }
    cpl.initializeBinaryPaths(paths);
    // The parent is the loader of CPL itself, not the thread's context loader.
    cpl.setClassLoader(new URLClassLoader(urls, CPL.class.getClassLoader()));
    return cpl;
  }

  public List<CPL> getCPLs() {
    synchronized (_lock) {
      // The copy lets callers iterate without holding the lock while CPLs are added or removed.
      return new ArrayList<CPL>(_cpls);
    }
  }

  /**
   * Removes the CPL; the source files of the CPLs built on it are outdated.
   */
  public void removeCPL(CPL cpl, Set outdatedSourceFiles) {
    synchronized (_lock) {
      _cpls.remove(cpl);
    }
    // Children are read after the lock is released; outdatedSourceFiles gathers their files for
    // the caller.
    for (CPL child : cpl.getChildCPLs()) {
      outdatedSourceFiles.addAll(child.getSourceFiles());
    }
  }

  /**
   * A jar or zip becomes a Jar, a directory a BinaryRoot and any other file a SourceFile.
   */
  public IJavelinFile createJavelinFile(CPL cpl, IFile file) {
    if (file == null)
      return null;
    // Lower-casing makes the extension test case-blind, so Lib.JAR becomes a Jar; with no URI path
    // the name is empty and matches no extension.
    String name = file.getURI().getPath();
    name = name == null ? "" : name.toLowerCase();
    if (name.endsWith(".jar") || name.endsWith(".zip"))
      return new Jar(cpl, file);
    // Only a file backed by a local directory becomes a BinaryRoot; anything else falls through to
    // SourceFile.
    if (file.getFile() != null && file.getFile().isDirectory())
      return new BinaryRoot(cpl, file);
    return new SourceFile(cpl, file);
  }

  /** Records that from depends on to. */
  public void addDependency(IJavelinFile from, IJavelinFile to) {
    // Both maps change under one lock, so no reader sees one half of an edge.
    synchronized (_lock) {
      get(_forward, from).add(to);
      get(_anti, to).add(from);
    }
  }

  public void removeDependency(IJavelinFile from, IJavelinFile to) {
    synchronized (_lock) {
      remove(_forward, from, to);
      remove(_anti, to, from);
    }
  }

  /** The files that file depends on. */
  public Set getForwardDependencies(IJavelinFile file) {
    synchronized (_lock) {
      // The copy is never null: a file with no edges gives a new empty set.
      return copy(_forward.get(file));
    }
  }

  /** The files that depend on file. */
  public Set getAntiDependencies(IJavelinFile file) {
    synchronized (_lock) {
      return copy(_anti.get(file));
    }
  }

  /** Adds the files whose check depends on sf to outdatedSourceFiles. */
  public void outdateFileCheckAntiDeps(ISourceFile sf, Set outdatedSourceFiles) {
    // Only the direct dependents are added, not their dependents in turn.
    outdatedSourceFiles.addAll(getAntiDependencies(sf));
  }

  public void addFileDependency(FileListenerWrapper listener, IFile file) {
    synchronized (_lock) {
      Set<FileListenerWrapper> set = _fileListeners.get(file);
      // The set for a file is created when its first listener is added.
      if (set == null)
        _fileListeners.put(file, set = new HashSet<FileListenerWrapper>());
      set.add(listener);
    }
  }

  public void removeFileListener(FileListenerWrapper listener) {
    synchronized (_lock) {
      for (Iterator<Set<FileListenerWrapper>> it = _fileListeners.values().iterator(); it.hasNext();) {
        Set<FileListenerWrapper> set = it.next();
        // A file whose last listener goes is dropped from the map, so the map only holds files
        // that are watched.
        if (set.remove(listener) && set.isEmpty())
          it.remove();
      }
    }
  }

  /**
   * Tells the listeners watching file (registered through CPL.addChangeListener) that it changed;
   * returns the source files they give back to be checked again. Called by the host (an IDE) that
   * watches the files.
   */
  public Set<ISourceFile> fileChanged(IFile file) {
    List<FileListenerWrapper> listeners;
    // Listeners are copied under the lock and notified outside it, so a listener may take its
    // CPL's lock without breaking the lock order.
    synchronized (_lock) {
      Set<FileListenerWrapper> set = _fileListeners.get(file);
      listeners = set == null ? new ArrayList<FileListenerWrapper>() : new ArrayList<FileListenerWrapper>(set);
    }
    Set<ISourceFile> outdated = new HashSet<ISourceFile>();
    for (FileListenerWrapper listener : listeners)
      outdated.addAll(listener.notify(new FileChange(file), new HashSet()));
    // Null entries from listeners are dropped, so the result only holds source files.
    outdated.remove(null);
    return outdated;
  }

  /** Marks a source file as a prototype: checked on its own, not as part of another file. */
  public void markPrototype(ISourceFile sf) {
    synchronized (_lock) {
      _prototypes.add(sf);
    }
  }

  /**
   * Creates the set on first use; call only while holding _lock.
   */
  private static Set<IJavelinFile> get(Map<IJavelinFile, Set<IJavelinFile>> map, IJavelinFile key) {
    Set<IJavelinFile> set = map.get(key);
    if (set == null)
      map.put(key, set = new HashSet<IJavelinFile>());
    return set;
  }

  /**
   * Removes the key once its set is empty, keeping both maps free of empty sets.
   */
  private static void remove(Map<IJavelinFile, Set<IJavelinFile>> map, IJavelinFile key, IJavelinFile value) {
    Set<IJavelinFile> set = map.get(key);
    if (set != null && set.remove(value) && set.isEmpty())
      map.remove(key);
  }

  private static Set copy(Set<IJavelinFile> set) {
    // Always a new set the caller may change; an absent key gives an empty one.
    return set == null ? new HashSet() : new HashSet<IJavelinFile>(set);
  }

  public String toString() {
    return "Application: " + _name;
  }
}
