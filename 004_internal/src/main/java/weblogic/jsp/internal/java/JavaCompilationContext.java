package weblogic.jsp.internal.java;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.ToolProvider;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

import weblogic.jsp.languages.java.IJavaCompiler;

/**
 * The Java compiler of a CPL, set up from its class loader and its "source" and "target" options:
 * javac (JavacJavaCompilationContext), the Eclipse compiler (JDTJavaCompilationContext), or none
 * (NullJavaCompilationContext).
 */
public abstract class JavaCompilationContext {

  private IJavaCompiler _compiler;

  /**
   * @param unused       always null
   * @param loader       the class loader whose class path the compiled code is compiled against
   * @param configuration the "source" and "target" options that are set
   */
  public void init(Object unused, ClassLoader loader, Map<String, String> configuration) {
    // The class path is read from the loader once, here. Later changes to the loader are not seen
    // until init runs again.
    _compiler = createCompiler(classPath(loader), configuration);
  }

  public IJavaCompiler getJavaCompiler() {
    return _compiler;
  }

  public void cleanUp() {
    // From here until the next init, getJavaCompiler() gives null.
    _compiler = null;
  }

  abstract IJavaCompiler createCompiler(String classPath, Map<String, String> configuration);

  /** The entries of the loader chain that are files, then those of the JVM's own class path. */
  static String classPath(ClassLoader loader) {
    // LinkedHashSet keeps the first-seen order, child loader before parent, and drops repeated
    // entries.
    Set<String> entries = new LinkedHashSet<String>();
    for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
      if (cl instanceof URLClassLoader) {
        for (URL url : ((URLClassLoader) cl).getURLs()) {
          try {
            // Only file: URLs become paths. Any other protocol, and a URL that is no valid URI, is
            // skipped.
            if ("file".equals(url.getProtocol()))
              entries.add(new File(url.toURI()).getPath());
          } catch (URISyntaxException e) {
          }
        }
      }
    }
    // The JVM's own entries come after the loader's. Empty pieces such as the one between
    // "a.jar::b.jar" are dropped.
    for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator))
      if (e.length() > 0)
        entries.add(e);
    return String.join(File.pathSeparator, entries);
  }

  /** The command line both compilers share. */
  static List<String> arguments(String classPath, Map<String, String> configuration,
      List<File> sources, File outputDir) {
    List<String> args = new ArrayList<String>();
    args.add("-nowarn");
    args.add("-encoding");
    args.add("UTF-8");
    args.add("-classpath");
    args.add(classPath);
    args.add("-d");
    args.add(outputDir.getPath());
    // Each option is passed only when set, and a null configuration passes neither.
    for (String key : new String[] { "source", "target" }) {
      if (configuration != null && configuration.get(key) != null) {
        args.add("-" + key);
        args.add(configuration.get(key));
      }
    }
    // Source files go last, after all the options.
    for (File f : sources)
      args.add(f.getPath());
    return args;
  }

  static void addLines(String out, List<String> messages) {
    // \R matches \n, \r\n and \r alike, and blank lines are dropped.
    for (String line : out.split("\\R"))
      if (line.trim().length() > 0)
        messages.add(line);
  }

  /** No compiler: getJavaCompiler() gives null. */
  public static class NullJavaCompilationContext extends JavaCompilationContext {
    IJavaCompiler createCompiler(String classPath, Map<String, String> configuration) {
      return null;
    }
  }

  /** javac, through javax.tools. */
  public static class JavacJavaCompilationContext extends JavaCompilationContext {
    IJavaCompiler createCompiler(final String classPath, final Map<String, String> configuration) {
      return new IJavaCompiler() {
        public boolean compile(List<File> sources, File outputDir, List<String> messages) {
          javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
          // ToolProvider gives null on a runtime that ships no compiler.
          if (javac == null)
            throw new IllegalStateException("no javac in this Java runtime");
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          // Standard output and error share one buffer, so the messages keep their order.
          // javax.tools returns 0 on success.
          int rc = javac.run(null, out, out,
              arguments(classPath, configuration, sources, outputDir).toArray(new String[0]));
          addLines(out.toString(), messages);
          return rc == 0;
        }
      };
    }
  }

  /** The Eclipse batch compiler. */
  public static class JDTJavaCompilationContext extends JavaCompilationContext {
    IJavaCompiler createCompiler(final String classPath, final Map<String, String> configuration) {
      return new IJavaCompiler() {
        public boolean compile(List<File> sources, File outputDir, List<String> messages) {
          StringWriter out = new StringWriter();
          PrintWriter pw = new PrintWriter(out);
          List<String> args = arguments(classPath, configuration, sources, outputDir);
          // Both inserts go at index 0, so with no source option the command line begins
          // "-source", the version, "-Xemacs", then the shared arguments.
          args.add(0, "-Xemacs"); // "path:line: error: text", as javac writes them
          // ECJ's own default source level has no generics; javac's is the running Java's
          if (configuration == null || configuration.get("source") == null) {
            // The running Java's level, for example "1.8" or "17".
            args.add(0, System.getProperty("java.specification.version"));
            args.add(0, "-source");
          }
          boolean ok = BatchCompiler.compile(args.toArray(new String[0]), pw, pw, null);
          // Flushed before out is read, so all compiler output reaches messages.
          pw.flush();
          addLines(out.toString(), messages);
          return ok;
        }
      };
    }
  }
}
