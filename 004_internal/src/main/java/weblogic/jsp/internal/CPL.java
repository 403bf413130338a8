/*
 * Tracks one compilation path: its source files, its binary path of binary roots and other CPLs,
 * per-file analyzer check results and diagnostics, file-change listeners, lazily created features,
 * and the Java compilation context built from its class loader. initializeBinaryPaths and
 * setBinaryPaths turn IFile entries into BinaryRoots and register this CPL as a child of every CPL
 * on its path, so parent and child links point both ways. State is split across several monitors:
 * _lock for source files and children, the _binPaths list itself for the binary path, _atomicLock
 * for the class loader and context, and the synchronized _checkResults map. getJavaCompiler works
 * only after a context has been set, either directly or through setClassLoader.
 */
package weblogic.jsp.internal;

import com.bea.xml.SchemaTypeLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ICPLFeature;
import weblogic.jsp.compiler.ICheckResult;
import weblogic.jsp.compiler.IFileListener;
import weblogic.jsp.compiler.IJavelinFile;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.internal.java.JavaCompilationContext;
import weblogic.jsp.internal.java.JavaSourceFile;
import weblogic.jsp.languages.java.IJavaCompiler;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.filesystem.spi.IEncoding;

final public class CPL implements ICPL, IEncoding.Context {

  /**
   * Read once from a system property when the class loads; because it is static,
   * createJavaCompilationContext can switch it to true for every CPL, and nothing here resets it.
   */
  private static boolean preferJavacCompiler = Boolean.getBoolean("weblogic.jsp.javacompiler.javac");
  
  private static final Logger LOGGER = Logger.getLogger(CPL.class.getName()); 

  /**
   * The application to which this CPL belongs.
   */
  final public Application _app;

  /**
   * The name of this CPL
   */
  private final String _name;

  /**
   * Holds canonical IFiles only; updateSourcePaths replaces the whole set under its own monitor.
   */
  final public Set<IFile> _sourcePaths = Collections.synchronizedSet(new HashSet<IFile>());

  /**
   * Map<IFile, SourceFile> - all the SourceFiles contained
   * in this CPL, keyed by their root IFile.
   */
  private final Map<IFile, SourceFile> _sourceFiles = new HashMap<IFile, SourceFile>(100);

  /**
   * Map from a source file's IFile to a map of analyzer class name to
   * the last check result.
   */
  private final Map<IFile, Map<Object, ICheckResult>> _checkResults = Collections.synchronizedMap(
        new HashMap<IFile, Map<Object, ICheckResult>>());
  
  /**
   * Maps a listener's Class key to the FileListenerWrapper registered for it, so
   * removeChangeListener can hand the same wrapper back to the application.
   */
  private final Map _changeListeners = Collections.synchronizedMap(new HashMap());
  
  /**
   * Stays null until setGeneratedSchemaBindingFiles runs; the getter turns null into an empty
   * list.
   */
  private List<JavaSourceFile> _generatedSchemaBindingFiles;

  /**
   * List - of BinaryRoots and CPLs that make up the binary path of this CPL.
   */
  private final List _binPaths = Collections.synchronizedList(new ArrayList());
  /**
   * Becomes true once the binary path has been assigned, and is read and written only under the
   * _binPaths monitor; setBinaryPaths asserts that it is already true.
   */
  private boolean _binPathsSet=false;

  // Lock guarding the source files, child CPLs and related state of this CPL.
  // It must not be acquired while holding the application or Javelin lock,
  // or the lock of another CPL (see assertLockingCorrect()).
  final public Object _lock = new Object();
  
  /**
   * Guards the class loader and the compilation context created from it.
   */
  private final Object _atomicLock = new Object();

  boolean _nestedOutput;

  /**
   * Created only in command-line mode, as is _missingDirectories below; in the code shown both
   * stay null otherwise.
   */
  private Set _missingJavelinFiles;

  private Set _missingDirectories;

  /**
   * Scratch buffer of separator positions reused by split; it grows by doubling and never shrinks,
   * and sharing it is why split is synchronized.
   */
  private int[] _splitArray = new int[10];

  /**
   * Map from file to its DiagnosticList.
   */
  private final Map<IJavelinFile, DiagnosticList> _filesWithDiags;

  /**
   * Compiler Classloader for sources in this cpl
   */
  private ClassLoader _classLoader;

  /**
   * Caches one feature instance per requested interface class; getFeature fills it lazily and
   * setFeature can overwrite entries.
   */
  private final Map _features = Collections.synchronizedMap(new HashMap());

  private boolean _midBounce = false;

  private final Object _schemaCompilationLock = new Object();

  /**
   * Schema type loader for the CPL.  This Type loader corresponds to the XmlObjects
   * that are generated from XML schemas in the application.
   */
  private volatile SchemaTypeLoader _schemaTypeLoader;
  
  /**
   * The CPLs that include this CPL in their binary path; the inverse of the
   * parent CPL relationship.
   */
  private HashSet<CPL> _childCPLs = new HashSet<CPL>();

  /**
   * Null until setJavaCompilationContext or setClassLoader assigns it; getJavaCompiler
   * dereferences it without a check.
   */
  JavaCompilationContext _context;

  CPL(Application application, String name) {
    _app = application;
    _name = name;
    _filesWithDiags = new ConcurrentHashMap<IJavelinFile, DiagnosticList>();

    // The missing-file sets are only allocated when the owning Javelin runs from the command line.
    if (_app.getJavelin().isCommandline()) {
      _missingJavelinFiles = Collections.synchronizedSet(new HashSet(513));
      _missingDirectories = Collections.synchronizedSet(new HashSet(513));
    }
  }

  /**
   * Assigns without taking _atomicLock, and a later setClassLoader call replaces whatever was set
   * here.
   */
  public void setJavaCompilationContext(JavaCompilationContext context) {
    _context = context;
  }

  public JavaCompilationContext getJavaCompilationContext() {
    return _context;
  }

  public IJavaCompiler getJavaCompiler() {
    return _context.getJavaCompiler();
  }
  
  public String getName() {
    return _name;
  }

  public Object getLock() {
    // The check runs only when assertions are enabled; assertLockingCorrect always returns true,
    // so it can sit inside an assert.
    assert assertLockingCorrect();
    return _lock;
  }

  /**
   * Not used inside this class; callers synchronize on it to serialize schema compilation for this
   * CPL.
   */
  public Object getSchemaCompilationLock() {
    return _schemaCompilationLock;
  }
  
  /**
   * Re-entering this CPL's own lock is allowed at once; otherwise the caller must hold neither the
   * application lock, the Javelin lock, nor any other CPL's lock in the application, which keeps a
   * single lock order and prevents deadlock.
   */
  private boolean assertLockingCorrect() {
    if (Thread.holdsLock(_lock))
      return true;
      
    assert !Thread.holdsLock(_app._lock)
    : "Attempt to get CPL lock while holding App lock";
    
    assert !Thread.holdsLock(_app.getJavelin().getLock())
    : "Attempt to get CPL lock while holding Javelin lock";

    List cpls = _app.getCPLs();
    
    for (Iterator iter = cpls.iterator(); iter.hasNext();) {
      CPL cpl = (CPL) iter.next();
      if (cpl == this)
        continue;
             
      assert !Thread.holdsLock(cpl._lock)
      : "Attempt to get CPL lock on " + this.toString() + " while holding lock on " + cpl.toString(); 
    }
    
    return true;
  }
  
  // Returns a snapshot copy of the binary path entries.
  private List /* BinaryRoot | CPL */ getInternalBinaryPaths() {
    // Copying under the list's monitor lets callers iterate without holding it while other threads
    // replace the path.
    synchronized (_binPaths) {
      return new ArrayList(_binPaths);
    }
  }

  /**
   * Returns the binary path of this CPL.
   * @return List - the CPLs on the binary path and the IFiles of its
   * binary roots.
   */
  public List getBinaryPaths() {
    // Keeps CPL entries as they are and swaps each BinaryRoot for its IFile, in path order.
    synchronized (_binPaths) {
      ArrayList result = new ArrayList(_binPaths.size());

      for (Iterator iter = _binPaths.iterator(); iter.hasNext();) {
        Object obj = iter.next();

        if (obj instanceof ICPL) {
          result.add(obj);
        }
        else {
          assert (obj instanceof BinaryRoot) : "Found entry in _binPaths that was a " + obj.getClass();
          BinaryRoot dir = (BinaryRoot) obj;

          result.add(dir.getIFile());
        }
      }

      return result;
    }
  }

  /**
   * Builds the new entries outside any lock: each IFile becomes the Javelin file the application
   * creates for it, or a plain BinaryRoot when the application returns null, while CPL entries are
   * kept and remembered as parents. Unlike setBinaryPaths, it does not remove this CPL from the
   * child sets of CPLs that were on an earlier path.
   */
  public void initializeBinaryPaths(List binaryPaths) {
    List newBinPaths = new ArrayList(binaryPaths.size());
    Collection<CPL> parentCPLs = new ArrayList<CPL>(binaryPaths.size());

    for (Iterator iter = binaryPaths.iterator(); iter.hasNext();) {
      Object entry = iter.next();

      if (entry instanceof IFile) {
        IJavelinFile binRoot = _app.createJavelinFile(this, (IFile) entry);
       
        if (binRoot == null)
          binRoot = new BinaryRoot(this, (IFile) entry);
          
        // Outside command-line mode, archive roots build their types at once; an archive root is
        // expected to be a Jar, or the cast fails.
        if (binRoot.isArchive() && !getApplication().getJavelin().isCommandline())
          ((Jar) binRoot).createTypes();

        assert binRoot instanceof BinaryRoot 
          : "binRoot for " + entry + " is " + binRoot.getClass();

        newBinPaths.add(binRoot);
      }
      else {
        assert (entry instanceof CPL) 
          : "Attempt to insert item into binPaths that was neither an IFile nor a CPL: " + entry.getClass();

        // Only a direct self-reference is rejected here; contains() is what walks the path
        // transitively.
        assert entry != this 
          : "Attempt to initialize CPL that contains itself in the binary path.  " 
          + getName();
           
        newBinPaths.add(entry);
        parentCPLs.add((CPL) entry);
      }
    }

    // The swap and the child registration happen under the _binPaths monitor; addChildCPL takes
    // each parent's lock, so with assertions on, this must not be called while holding this CPL's
    // _lock or the application lock.
    synchronized (_binPaths) {
      _binPaths.clear();
      _binPaths.addAll(newBinPaths);
      _binPathsSet = true;

      for (Iterator<CPL> it = parentCPLs.iterator(); it.hasNext();) {
        CPL cpl = it.next();

        cpl.addChildCPL(this);
      }
    }
  }

  /**
   * Replaces the binary path of an initialized CPL outside command-line mode and keeps the
   * parent/child links in step, adding this CPL to new parents and removing it from parents that
   * are no longer on the path.
   */
  private void setBinaryPaths(List binaryPaths, Set outdatedFiles) {
    assert _binPathsSet
        : "Attempt to bounce CPL before it was initialized";

    assert !getApplication().getJavelin().isCommandline()
        : "Attempt to bounce CPL in commandline mode";

    List oldBinDirs = getBinaryDirs();
    List newBinPaths = new ArrayList(binaryPaths.size());
    // A HashSet, so a CPL listed twice on the new path is registered and compared only once.
    Collection<CPL> parentCPLs = new HashSet<CPL>(binaryPaths.size());

    // Captured before the swap so parents that drop off the path can be found afterwards.
    Collection<CPL> oldParentCPLs = this.getParentCPLs();

    for (Iterator iter = binaryPaths.iterator(); iter.hasNext();) {
      Object entry = iter.next();

      if (entry instanceof IFile) {
         
        // The old binroot may still be useful to us!  If we find that its IFile
        // matches one of the proposed paths, we can reuse it, thereby avoid
        // losing any cache data inside of it
        boolean alreadyExists = false;
        IJavelinFile binRoot = null;
        
        for (Iterator oldBinIter = oldBinDirs.iterator(); oldBinIter.hasNext();) {
          BinaryRoot oldRoot = (BinaryRoot) oldBinIter.next();
          
          // An existing root whose IFile equals the requested entry is reused, so caches inside it
          // survive the change; only the first match is taken.
          if (oldRoot.getIFile().equals(entry)) {
            alreadyExists = true;
            binRoot = oldRoot;
            break;
          } 
        }
        
        if (!alreadyExists)
          binRoot = _app.createJavelinFile(this, (IFile) entry);
          
        if (binRoot == null)
          binRoot = new BinaryRoot(this, (IFile) entry);

        assert binRoot instanceof BinaryRoot 
            : "binRoot for " + entry + " is " + binRoot.getClass();

        newBinPaths.add(binRoot);
      }
      else {
        assert (entry instanceof CPL)
            : "Attempt to insert item into binPaths that was neither an IFile nor a CPL: " + 
            entry.getClass();

        assert entry != this
          : "Attempt to set CPL binary path that includes itself.  "
          + getName();

        newBinPaths.add(entry);
        parentCPLs.add((CPL) entry);
      }
    }

    synchronized (_binPaths) {

      _binPaths.clear();
      _binPaths.addAll(newBinPaths);
      _binPathsSet = true;

      for (Iterator<CPL> it = parentCPLs.iterator(); it.hasNext();) {
        CPL cpl = it.next();

        cpl.addChildCPL(this);
      }      

      // From the old list of parent CPLS, remove any that aren't also in the 
      // new set.
      for (Iterator<CPL> it = oldParentCPLs.iterator(); it.hasNext();) {
        CPL c = it.next();

        if (!parentCPLs.contains(c))
          c.removeChildCPL(this); 
      }
    }
  }

  /**
   * Read under the same monitor that guards the writes in the path setters.
   */
  public boolean isBinaryPathsSet() {
    synchronized(_binPaths) {
      return _binPathsSet;
    }
  }

  /**
   * Goes through getLock, so the lock-order assertion applies to the caller of addChildCPL.
   */
  public void addChildCPL(CPL cpl) {
    synchronized (getLock()) {
      _childCPLs.add(cpl);
    }
  }

  public void removeChildCPL(CPL cpl) {
    synchronized (getLock()) {
      _childCPLs.remove(cpl);
    }
  }

  /**
   * Unregisters the CPL from the application first, then deletes every source file and binary
   * root; each call can add files to outdatedSourceFiles, which collects the files that need to be
   * checked again.
   */
  public void delete(Set outdatedSourceFiles) {
    _app.removeCPL(this, outdatedSourceFiles); 
    
    Set sourceFiles = getSourceFiles();
    
    for (Iterator iter = sourceFiles.iterator(); iter.hasNext(); ) {
      ISourceFile sf = (ISourceFile) iter.next();
      sf.delete(outdatedSourceFiles);
    }

    List binaryEntries = getBinaryDirs();
    final int len = binaryEntries.size();
    for (int i = 0; i < len; i++) {
      BinaryRoot binRoot = (BinaryRoot) binaryEntries.get(i);
      binRoot.delete(outdatedSourceFiles);
    }
  }

  public Application getApplication() {
    return _app;
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public Set getSourceFiles() {
    synchronized (getLock()) {
      // Returns a copy, so callers can iterate while source files are added or removed.
      return new HashSet(_sourceFiles.values());
    }
  }

  public SourceFile getSourceFile(IFile file) {
    synchronized (getLock()) {
      return _sourceFiles.get(file);
    }
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public Map getFilesWithDiagnostics() {
    // A shallow copy of the concurrent map; the DiagnosticList values are the same objects.
    return new HashMap(_filesWithDiags);
  }

  /**
   * Results are stored per file and then per analyzer class name; null means no result was
   * recorded for that pair.
   */
  public ICheckResult getLastCheckResult(IFile file, String className) {
    synchronized (_checkResults) {
      Map<Object, ICheckResult> m = _checkResults.get(file);

      if (m == null)
        return null;

      return m.get(className);
    }
  }

  /**
   * A null result removes the stored entry and returns without outdating anything; a non-null
   * result replaces the previous one, and when it differs and is free of errors, the application
   * outdates files that hold anti-dependencies on this one.
   */
  public void setLastCheckResult(ISourceFile sf, String className,
      ICheckResult checkResult, Set outdatedSourceFiles) {
    // Called directly, not through assert, so the empty-map warning is logged even with assertions
    // off; it always returns true.
    assertTestCheckResult(className, checkResult, sf.getIFile());

    ICheckResult lastResult;

    synchronized (_checkResults) {
      if (checkResult == null) {
        Map<Object, ICheckResult> m = _checkResults.get(sf.getIFile());

        if (m != null) {
          m.remove(className);

          // Empty inner maps are dropped so a file with no remaining results takes no space.
          if (m.size() == 0) {
            _checkResults.remove(sf.getIFile());
          }
        }

        return;
      }
      else {
        Map<Object, ICheckResult> m = _checkResults.get(sf.getIFile());

        if (m == null) {
          lastResult = null;

          m = new HashMap(2); // inner map is always going to be small-ish
          m.put(className, checkResult);
          _checkResults.put(sf.getIFile(), m);
        }
        else
          lastResult = m.put(className, checkResult);
      }
    }

    // Dependants with anti-dependencies are outdated only when the result
    // changed and has no errors.
    if (checkResult == lastResult) {
      return;
    }

    // lastResult is null the first time an analyzer reports for a file, so diff must accept null.
    if (checkResult.diff(lastResult) && !checkResult.hasErrors())
      _app.outdateFileCheckAntiDeps(sf, outdatedSourceFiles);
  }

  /**
   * Logs a warning when an analyzer returns an empty Map other than the shared
   * Collections.EMPTY_MAP; the message differs when there is no analyzer class name.
   */
  private boolean assertTestCheckResult(String className,
                                        ICheckResult checkResult, IFile file) {

    if (checkResult instanceof Map) {
      Map map = (Map) checkResult;

      if (map.size() == 0 && map != Collections.EMPTY_MAP) { // only warn about unnecessary objects
        if (className != null) {
          LOGGER.log(Level.WARNING, "WARNING: analyzer (" + className + ") checking " + file
              + " produced an empty map. Null should be used instead to save space");
        }
        else {
          LOGGER.log(Level.WARNING, "Warning: checking " + file
              + " produced an empty map from its language. Null should be used instead to save space");
        }
      }
    }

    return true;
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public void addFileWithDiagnostics(IJavelinFile file, DiagnosticList diags) {
    _filesWithDiags.put(file, diags);
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public DiagnosticList getDiagnosticsForFile(IJavelinFile file) {
    return _filesWithDiags.get(file);
  }

  public void removeFileWithDiagnostics(IJavelinFile file) {
    _filesWithDiags.remove(file);
  }
  
  /**
   * The diagnostics map is keyed by the source file itself, while the source and check-result maps
   * are keyed by its IFile, so both keys are used here.
   */
  public void removeSourceFile(ISourceFile sourceFile) {
    _filesWithDiags.remove(sourceFile);
    
    // remove the underlying SourceFile
    synchronized (getLock()) {
      _sourceFiles.remove(sourceFile.getIFile());
      // throw out the check result
      _checkResults.remove(sourceFile.getIFile());
    }
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public Set<IFile> getSourcePaths() {
    synchronized(_sourcePaths) {
      return new HashSet<IFile>(_sourcePaths);
    }
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public void setSourcePaths(IFile[] paths) {
    // Duplicate array entries collapse in the set; an empty array leaves the CPL with no source
    // paths.
    Set<IFile> newSourcePaths = new HashSet<IFile>();
    
    synchronized (getLock()) {
      
      for (int i = 0; i < paths.length; i++) {
        newSourcePaths.add(paths[i]);
      }
      
      // Runs inside the CPL lock, so the source-path monitor is always taken after _lock on this
      // path.
      updateSourcePaths(newSourcePaths);
    }
  }

  private void updateSourcePaths(Set<IFile> newSourcePaths) {
    synchronized(_sourcePaths) {
      _sourcePaths.clear();

      for (Iterator<IFile> it = newSourcePaths.iterator(); it.hasNext();) {
        IFile ifile = it.next();
        // Canonicalizing means two paths that name the same file end up as one entry.
        _sourcePaths.add(ifile.getCanonicalIFile());
      }
    }
  }

  /**
   * Filters the snapshot to BinaryRoots in path order, skipping parent CPLs.
   */
  public List<BinaryRoot> getBinaryDirs() {
    ArrayList<BinaryRoot> list = new ArrayList<BinaryRoot>();
    List binPaths = getInternalBinaryPaths();

    for (Iterator iter = binPaths.iterator(); iter.hasNext();) {
      Object entry = iter.next();

      if (entry instanceof BinaryRoot)
        list.add((BinaryRoot) entry);
    }

    return list;
  }

  /**
   * Appends absolute paths separated by ';' and expands each CPL entry in place through recursion.
   * Example: a path of [dirA, cplB] where cplB's path is [dirC] appends "dirA;dirC" in absolute
   * form; an empty nested path leaves a trailing ';'.
   */
  public void getBinaryPathString(StringBuilder buffer) {
    List binPaths = getBinaryPaths();
    int size = binPaths.size();

    for (int i = 0; i < size; i++) {
      Object path = binPaths.get(i);

      if (i != 0) {
        buffer.append(';');
      }

      if (path instanceof CPL) {
        ((CPL) path).getBinaryPathString(buffer);
      }
      else {
        IFile file = (IFile) path;
        buffer.append(file.getFile().getAbsolutePath());
      }
    }
  }
  
  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public ClassLoader getClassLoader() {
    synchronized (_atomicLock) {
      return _classLoader;
    }
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public void setClassLoader(ClassLoader classLoader) {
    // The class loader and the context built from it change together under _atomicLock, so
    // getClassLoader never returns a loader whose context is still being rebuilt.
    synchronized (_atomicLock) {
      _classLoader = classLoader;
      createJavaCompilationContext();
    }
  }

  /**
   * Picks the compiler from the "compiler" option: "none" gives a null context, "javac" or no
   * option while javac is preferred gives javac, and any other case gives JDT. The "source" and
   * "target" options, when set, are passed on in the configuration.
   */
  private void createJavaCompilationContext() {
    String compiler = null;
    IJspCompilerOptions options = 
      (IJspCompilerOptions) getFeature(IJspCompilerOptions.class);
   
    Map<String,String> configuration = new HashMap<String,String>(); 
    
    if (options != null) {
      compiler = options.getCompilerOption("compiler");
      setConfiguration(options,configuration,"source");
      setConfiguration(options,configuration,"target");         
    }
        
    // Java versions whose version string does not start with "1." prefer javac; a compiler option
    // naming another compiler still picks that one.
    try {
      // A missing java.version property makes startsWith throw, which the empty catch ignores,
      // leaving the preference unchanged.
      if (!System.getProperty("java.version").startsWith("1.")) {
        // Example: a version string that does not begin with "1." sets the static flag, so every
        // later CPL without a compiler option uses javac.
        preferJavacCompiler = true;
      }
    } catch (Exception e) {}

    if ("none".equalsIgnoreCase(compiler))
      _context = new JavaCompilationContext.NullJavaCompilationContext();
    else if ("javac".equalsIgnoreCase(compiler) || (preferJavacCompiler && compiler == null))
      _context = new JavaCompilationContext.JavacJavaCompilationContext();
    else
      _context = new JavaCompilationContext.JDTJavaCompilationContext();
    
    // Initializes the new context with the current class loader and the collected source/target
    // settings.
    _context.init(null, _classLoader,configuration);
  }

  /**
   * Copies an option only when it is set, so the context sees no key rather than a null value.
   */
  private void setConfiguration(IJspCompilerOptions options,Map<String, String> configuration,String key) {
    String value = options.getCompilerOption(key);
    
    if (value != null) {
      configuration.put(key,value);
    }   
  }

  
  /**
   * Return true if this CPL contains other in it's binpath at any level.
   */
  public boolean contains(CPL cpl) {
    // Depth-first search over the binary path, descending into every CPL entry; a CPL counts as
    // containing itself.
    if (cpl == this)
      return true;

    List binPaths = getInternalBinaryPaths();

    for (Iterator iter = binPaths.iterator(); iter.hasNext();) {
      Object obj = iter.next();

      if (obj == cpl)
        return true;

      if (obj instanceof CPL) {
        CPL otherCPL = (CPL) obj;

        if (otherCPL.contains(cpl))
          return true;
      }
    }

    return false;
  }

  /**
   * @see weblogic.jsp.compiler.ICPL
   */
  public void addSourceFiles(Set files) {
    // Holding the lock across the loop makes the whole batch one step for other lock holders;
    // addSourceFile takes the same lock again, which Java allows.
    synchronized (getLock()) {
      for (Iterator iter = files.iterator(); iter.hasNext();) {
        IFile file = (IFile) iter.next();
        addSourceFile(file);
      }
    }
  }
  
  /**
   * Returns the existing SourceFile when the IFile is already present, so repeated adds yield the
   * same object; otherwise the application creates it, and a null from the application means the
   * file is not a source type and is rejected.
   */
  public ISourceFile addSourceFile(IFile file) {
    
    if (file == null) {
      throw new IllegalArgumentException("Attempt to add null file");
    }
     
    if (Debug.ON) {
      Debug.log(this + " file:" + file);
    }
    
    synchronized (getLock()) {
      SourceFile sourceFile = _sourceFiles.get(file);
  
      if (sourceFile != null) {
        return sourceFile;
      }
      
      sourceFile = (SourceFile) _app.createJavelinFile(this, file);
         
      if (sourceFile == null) {
        throw new IllegalArgumentException("The file " + file + " is not a source file");
      }
      
      _sourceFiles.put(file, sourceFile);
      return sourceFile;
    }
  }
  

  /**
   * Returns the nearest ancestor directory of the class file that is an
   * IFile entry of the binary path, or null if there is none.
   */
  public IFile getBinaryRootForClassFile(IFile classFile) {
    // Considers only BinaryRoot entries, not roots reached through parent CPLs. Example: for
    // root/com/x/A.class with root on the path, it checks root/com/x, then root/com, then root,
    // and returns root.
    List allBinPaths = getInternalBinaryPaths();
    Set<IFile> binPaths = new HashSet<IFile>();

    for (Iterator iter = allBinPaths.iterator(); iter.hasNext();) {
      Object o = iter.next();
      if (o instanceof BinaryRoot)
        binPaths.add(((BinaryRoot) o).getIFile());
    }

    IFile dir = classFile.getParentIFile();

    while (dir != null) {
      if (binPaths.contains(dir))
        return dir;

      dir = dir.getParentIFile();
    }

    return null;
  }

  /**
   * Registers the listener per class and adds a file dependency for every file the listener
   * returns from init(). The wrapper is kept, so removeChangeListener can drop those dependencies.
   * A later listener for the same class replaces the earlier map entry.
   */
  public void addChangeListener(IFileListener listener, Class clazz) {
    // The wrapper is stored before init runs; init must return a non-null set, because each file
    // in it becomes a dependency the application tracks for this wrapper.
    FileListenerWrapper wrapper = new FileListenerWrapper(listener, this);
    _changeListeners.put(clazz, wrapper);

    Set ifiles = listener.init(this);

    for (Iterator iter = ifiles.iterator(); iter.hasNext();) {
      IFile file = (IFile) iter.next();
      _app.addFileDependency(wrapper, file);
    }
  }

  public IFileListener getFileListener(Class clazz) {
    FileListenerWrapper wrapper = (FileListenerWrapper) _changeListeners.get(clazz);
    return wrapper == null ? null : wrapper.getListener();
  }

  /**
   * Takes the wrapper out of the map and, when one was registered, has the application drop it
   * along with its file dependencies.
   */
  public void removeChangeListener(Class clazz) {
    FileListenerWrapper wrapper = (FileListenerWrapper) _changeListeners.get(clazz);
    _changeListeners.remove(clazz);

    if (wrapper != null)
      _app.removeFileListener(wrapper);
  }

  /**
   * Splits the string on the given character; unlike String.split(),
   * empty slots are preserved.
   */
  synchronized public String[] split(String string, char c) {

    // With assertions off, a null string fails at the length call instead.
    assert (string != null) : "Do not call split with null please";

    // An empty string gives an empty array, not an array with one empty element.
    if (string.length() == 0)
      return new String[0];

    // length counts the recorded separator positions; the last one recorded is -1 or the final
    // character's index.
    int length = 1;
    _splitArray[0] = string.indexOf(c);

    int prevIndex = -1;

    // Stops when no further separator exists or the last one found is the final character, so a
    // trailing separator adds no empty slot. Example: "a,,b" gives positions 1, 2, -1 and returns
    // ["a", "", "b"], while "a," returns just ["a"].
    while ((prevIndex = _splitArray[length - 1]) != -1
        && prevIndex < string.length() - 1) {
      _splitArray[length] = string.indexOf(c, prevIndex + 1);
      length++;

      // Grows before the next write, so _splitArray[length] is always in bounds.
      if (length == _splitArray.length) {
        int[] newArray = new int[_splitArray.length * 2];
        System.arraycopy(_splitArray, 0, newArray, 0, _splitArray.length);
        _splitArray = newArray;
      }
    }

    String[] result = new String[length];

    for (int i = 0; i < length; i++) {
      int start = i == 0 ? 0 : _splitArray[i - 1] + 1;
      int end = _splitArray[i];

      // A -1 position marks the final piece, which runs to the end of the string.
      if (end == -1)
        end = string.length();

      result[i] = string.substring(start, end);
    }

    return result;
  }

  /**
   * Returns the cached instance when there is one; otherwise it asks the Javelin for the
   * implementation class, creates it with its no-argument constructor, binds it to this CPL and
   * caches it. An unknown feature returns null and is not cached, so it is looked up again on each
   * call.
   */
  public Object getFeature(Class clazz) {
    synchronized (_features) {
      Object feature = _features.get(clazz);
      if (feature != null) {
        return feature;
      }
      
      Class implClass = _app.getJavelin().getFeatureClass(clazz);
  
      if (implClass == null)
        return null;
  
      Object impl = null;
  
      try {
        impl = implClass.newInstance();
      }
      catch (InstantiationException ie) {
        assert false : "Could not construct " + implClass + ": "
            + ie;
      }
      catch (IllegalAccessException iae) {
        assert false : "Could not construct " + implClass + ": "
            + iae;
      }
  
      assert impl instanceof ICPLFeature 
        : "Feature " + implClass + " is not an ICPLFeature";

      ICPLFeature featureImpl = (ICPLFeature) impl;
      featureImpl.setCPL(this);
      _features.put(clazz, featureImpl);
      return featureImpl;
    }
  }

  /**
   * Stores the value as given, without setCPL, and getFeature then returns it in place of a
   * created instance.
   */
  public void setFeature(Class clazz, Object value) {
    _features.put(clazz, value);
  }

  /**
   * This simply releases underlying compiler resources associated with
   * compiling this <code>CPL</code>.  It does not affect any other
   * cached state.
   */
  public void close() {
    // Only the compiler context is cleaned up; source files, results and binary roots are kept.
    if (_context != null) {
      _context.cleanUp();
    }
    
  }
  
  /**
   * Closes all binary roots of this CPL.
   */
  public void closeJars() {
    // Closes each BinaryRoot on this CPL's own path; parent CPLs are not touched.
    List<BinaryRoot> roots = getBinaryDirs();
    for (BinaryRoot root : roots) {
      root.close();
    }
  }
  /**
   * The field is volatile, so this read needs no lock even though writes take the CPL lock.
   */
  public SchemaTypeLoader getSchemaTypeLoader() {
    return _schemaTypeLoader;
  }

  public void setSchemaTypeLoader(SchemaTypeLoader stl) {
    synchronized (getLock()) {
      _schemaTypeLoader = stl;
    }
  }

  /**
   * Returns a copy, so callers can iterate while children are added or removed under the lock.
   */
  public HashSet<CPL> getChildCPLs() {
    synchronized (getLock()) {
      return new HashSet<CPL>(_childCPLs); // we give them a copy
    }
  }

  /**
   * Get all parent CPLs for this CPL, i.e. the CPLs on its binary path.
   */
  public Collection<CPL> getParentCPLs() {
    // Returns the CPL entries of the binary path in order; a CPL listed more than once on the path
    // appears more than once.
    synchronized (_binPaths) {
      ArrayList<CPL> result = new ArrayList<CPL>(_binPaths.size());

      for (Iterator iter = _binPaths.iterator(); iter.hasNext();) {
        Object obj = iter.next();

        if (obj instanceof CPL)
          result.add((CPL) obj);
      }

      return result;
    }
  }

  public String toString() {
    return "CPL: " + _name + " in App: " + _app.getName();
  }
  
  /**
   * Returns a copy when set, or an immutable empty list when no files were set.
   */
  public List<JavaSourceFile> getGeneratedSchemaBindingFiles () {
    synchronized (getLock()) {
      if (_generatedSchemaBindingFiles != null)
        return new ArrayList<JavaSourceFile>(_generatedSchemaBindingFiles); // protect against modification of what we return
      else
        return Collections.emptyList();
    }
  }

  /**
   * Keeps the caller's list itself; the getter makes the copy on read.
   */
  public void setGeneratedSchemaBindingFiles(List<JavaSourceFile> l) {
    synchronized (getLock()) {
      _generatedSchemaBindingFiles = l;
    }
  }
  
  /**
   * Uses the "packagePrefix" compiler option when the options feature exists and sets it, and
   * falls back to DEFAULT_PREFIX otherwise.
   */
  public String getPackagePrefix(){
    String ret = null;
    IJspCompilerOptions options = 
      (IJspCompilerOptions) getFeature(IJspCompilerOptions.class);
    if (options != null) {
      ret = options.getCompilerOption("packagePrefix");
    }
    if(ret != null){
      return ret;
    }
    return DEFAULT_PREFIX;
  }  
  
  private static final String DEFAULT_PREFIX = "jsp_servlet";
}
