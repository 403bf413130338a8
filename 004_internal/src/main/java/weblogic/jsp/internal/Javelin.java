package weblogic.jsp.internal;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ICPLFeature;
import weblogic.jsp.compiler.ICheckResult;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.jsp.JspLanguageX;
import weblogic.jsp.internal.jsp.JspLocator;
import weblogic.jsp.internal.jsp.JspScriptLocator;
import weblogic.jsp.internal.jsp.JspTagLibraryFeature;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/**
 * The engine: its global lock, its mode (commandline, or incremental for an IDE or server) and the
 * registry that maps feature interfaces to the classes a CPL instantiates for them.
 * <p>
 * Its main checks the pages and tag files of a web application from the command line:
 * <pre>java weblogic.jsp.internal.Javelin [-Dname=value ...] [-d dir] webapp-root [file ...]</pre>
 * The -D arguments (or system properties of the same name) are the compiler options: packagePrefix,
 * compiler, source, target, superclass, strictJspDocumentValidation. The Java of the checked files
 * is written and compiled under dir (default webapp-root/WEB-INF/classes). Every diagnostic is
 * printed as path:line:column: severity: message; the exit status is 1 when any is an error.
 */
public class Javelin implements IJavelin {

  private final boolean _commandline;
  private final Object _lock = new Object();
  /**
   * A concurrent map, so features can be registered and looked up from any thread without the
   * engine lock.
   */
  private final Map<Class, Class> _features = new ConcurrentHashMap<Class, Class>();
  /**
   * Filled only by run while it parses the command line.
   */
  private final Map<String, String> _options = new HashMap<String, String>();

  public Javelin(boolean commandline) {
    _commandline = commandline;
  }

  public boolean isCommandline() {
    return _commandline;
  }

  public Object getLock() {
    return _lock;
  }

  public Class getFeatureClass(Class feature) {
    return _features.get(feature);
  }

  public void setFeatureClass(Class feature, Class impl) {
    _features.put(feature, impl);
  }

  /** A compiler option: a -Dname=value argument of the command, else the system property name. */
  public String getOption(String name) {
    String value = _options.get(name);
    // A -D argument wins over the system property of the same name; an option set in neither is
    // null.
    return value != null ? value : System.getProperty(name);
  }

  public static void main(String[] args) {
    System.exit(run(args, System.out));
  }

  /** Runs the command; returns its exit status (2 for a bad command line). */
  public static int run(String[] args, PrintStream out) {
    Javelin javelin = new Javelin(true);
    List<String> names = new ArrayList<String>();
    File outDir = null;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // For example, -Dsource=8 sets option source to 8, while -Dsource with no '=', or -D=x, is
      // taken as a file name; -d with nothing after it is taken as a name too.
      int eq = arg.indexOf('=');
      if (arg.equals("-d") && i + 1 < args.length)
        outDir = new File(args[++i]);
      else if (arg.startsWith("-D") && eq > 2)
        javelin._options.put(arg.substring(2, eq), arg.substring(eq + 1));
      else
        names.add(arg);
    }
    // The first name is the web application root, and it must be an existing directory.
    if (names.isEmpty() || !new File(names.get(0)).isDirectory()) {
      out.println("usage: java weblogic.jsp.internal.Javelin [-Dname=value ...] [-d dir] webapp-root [file ...]");
      return 2;
    }
    File root = new File(names.remove(0));
    javelin.setFeatureClass(IJspCompilerOptions.class, CompilerOptions.class);
    javelin.setFeatureClass(IWebAppProjectFeature.class, WebAppProject.class);
    // These features are registered before any CPL exists, so the CPL built below can find them.
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);

    List<File> files = new ArrayList<File>();
    // With no file names, every page and tag file under the root is checked.
    if (names.isEmpty())
      findPages(root, files);
    for (String name : names) {
      File file = new File(name);
      // A name that exists as given, or is absolute, is used as it is; otherwise it is read
      // against the root, so index.jsp becomes root/index.jsp.
      files.add(file.exists() || file.isAbsolute() ? file : new File(root, name));
    }
    // Sorting fixes the order in which files are checked, and so the order in which they are
    // printed.
    Collections.sort(files);

    boolean errors = false;
    try {
      CPL cpl = new Application(javelin, root.getName()).createWebAppCPL(root.getAbsoluteFile());
      if (outDir != null) { // the generated classes are judged in the -d folder alone, not in WEB-INF/classes
        final String prefix = cpl.getPackagePrefix() + ".";
        cpl.setClassLoader(new URLClassLoader(new URL[] { outDir.toURI().toURL() }, cpl.getClassLoader()) {
          // Names under the prefix skip the parent and are found only in the -d folder; the
          // trailing '.' keeps a longer package name that merely starts the same from matching.
          protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(prefix))
              return super.loadClass(name, resolve);
            // Holding the class loading lock keeps two threads from defining the same class twice.
            synchronized (getClassLoadingLock(name)) {
              Class<?> c = findLoadedClass(name);
              return c != null ? c : findClass(name);
            }
          }
        });
      }
      // The result is discarded; the call is made once before the first file is checked.
      cpl.getFeature(ITagLibraryFeature.class);
      JspLanguageX language = new JspLanguageX(javelin);
      Map<File, JspLocator> locators = new LinkedHashMap<File, JspLocator>();
      Set<IFile> checked = new HashSet<IFile>();
      // files works as a queue and can grow while the loop runs.
      while (!files.isEmpty()) {
        File file = files.remove(0);
        try {
          IFile ifile = FS.getIFile(file);
          // A file is marked as checked before its check, so one that fails is not queued again
          // from the CPL's source files.
          checked.add(ifile);
          ISourceFile sf = cpl.addSourceFile(ifile);
          // locators keeps insertion order, so the diagnostics are printed in check order.
          locators.put(file, (JspLocator) language.createAnalyzer(cpl, ifile).check(null, new Environment(cpl, sf), null));
        } catch (Exception e) {
          // A failure in one file is reported at 1:1, and the run goes on with the next file.
          out.println(file.getPath() + ":1:1: error: " + e);
          errors = true;
        }
        // the stale tag files that the checks added to the CPL are checked and compiled too
        if (files.isEmpty())
          for (Object added : cpl.getSourceFiles())
            if (!checked.contains(((SourceFile) added).getIFile()))
              files.add(((SourceFile) added).getIFile().getFile());
      }
      // All files are compiled in one call, after every check has run.
      JspScriptLocator.compile(cpl, new ArrayList<JspLocator>(locators.values()),
                               outDir != null ? outDir : new File(root, "WEB-INF/classes"));
      for (Map.Entry<File, JspLocator> entry : locators.entrySet())
        errors |= print(entry.getKey(), entry.getValue(), out);
    } catch (Exception e) {
      // Any failure outside a single file's check, in setup or compilation, ends the run with
      // status 1 and prints no diagnostics.
      out.println(root + ": error: " + e);
      return 1;
    }
    return errors ? 1 : 0;
  }

  private static void findPages(File dir, List<File> files) {
    File[] children = dir.listFiles();
    // A directory that cannot be listed is skipped.
    if (children == null)
      return;
    for (File child : children) {
      String name = child.getName();
      if (child.isDirectory())
        findPages(child, files);
      else if (name.endsWith(".jsp") || name.endsWith(".jspx") || name.endsWith(".tag") || name.endsWith(".tagx"))
        files.add(child);
    }
  }

  /** Prints the diagnostics of one checked file; true when one is an error. */
  private static boolean print(File file, JspLocator locator, PrintStream out) {
    List<Diagnostic> diags = locator.getDiagnosticList(true).get(true, Diagnostic.Severity.INFO);
    // Sorted by start offset, so each file's diagnostics print in the order they appear in it.
    Collections.sort(diags, new Comparator<Diagnostic>() {
      public int compare(Diagnostic a, Diagnostic b) {
        return a.getStartingOffset() - b.getStartingOffset();
      }
    });
    boolean errors = false;
    for (Diagnostic d : diags) {
      int offset = d.getStartingOffset();
      // The locator counts lines and columns from zero and the output counts from one, so an
      // offset at the very start of the file prints as :1:1.
      out.println(file.getPath() + ":" + (locator.getLine(offset) + 1) + ":" + (locator.getColumn(offset) + 1) + ": "
                  + d.getSeverity().name().toLowerCase(Locale.ENGLISH) + ": " + d.getMessage());
      errors |= d.getSeverity() == Diagnostic.Severity.ERROR;
    }
    return errors;
  }

  /** What the command offers an analyzer: the CPL's dependency graph and its check results. */
  static class Environment implements IAnalyzer.ILanguageEnvironment {
    private final CPL _cpl;
    private final ISourceFile _sf;

    Environment(CPL cpl, ISourceFile sf) {
      _cpl = cpl;
      _sf = sf;
    }

    public void addDependency(IFile file, boolean binary) {
      // Binary files and files outside the CPL are not recorded, and a file never depends on
      // itself.
      ISourceFile dep = binary ? null : _cpl.getSourceFile(file);
      if (dep != null && dep != _sf)
        _cpl._app.addDependency(_sf, dep);
    }

    public ICheckResult getLastCheckResult(IFile file, String key) {
      return _cpl.getLastCheckResult(file, key);
    }
  }

  /** IJspCompilerOptions of a CPL: the engine's command-line options. */
  public static class CompilerOptions implements IJspCompilerOptions, ICPLFeature {
    private Javelin _javelin;

    public void setCPL(ICPL cpl) {
      // Only works with a CPL of this package, whose application holds a Javelin.
      _javelin = (Javelin) ((CPL) cpl)._app.getJavelin();
    }

    public String getCompilerOption(String name) {
      return _javelin.getOption(name);
    }
  }

  /** IWebAppProjectFeature of a CPL: its source paths are the web application's roots. */
  public static class WebAppProject implements IWebAppProjectFeature, ICPLFeature {
    private URI[] _roots;

    public void setCPL(ICPL cpl) {
      Set<IFile> paths = ((CPL) cpl).getSourcePaths();
      List<URI> roots = new ArrayList<URI>();
      for (IFile path : paths)
        roots.add(path.getFile().toURI());
      _roots = roots.toArray(new URI[roots.size()]);
    }

    public URI[] getRoots() {
      return _roots;
    }

    public URI[] getExtraLibs() {
      // Always an empty array, never null.
      return new URI[0];
    }
  }
}
