package weblogic.jsp.internal.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.java.JavaCompilationContext;
import weblogic.jsp.languages.ICompositeFileBuilder;
import weblogic.jsp.languages.java.IJavaCompiler;
import weblogic.jsp.wlw.filesystem.IFile;

/** The locator of a page's Java view: the generated file, mapped back to the page. */
public class JspScriptLocator implements ILocator {
  final JspLocator _pageLocator;
  final IFile _javaFile;
  final ICompositeFileBuilder.IMappedSourceFile _mappedFile;

  /** A compiler message "path.java:line: error: text" (javac, and ECJ with -Xemacs). */
  private static final Pattern MESSAGE = Pattern.compile("(.+\\.java):(\\d+): error: (.*)");

  public JspScriptLocator(JspLocator pageLocator, IFile javaFile,
                          ICompositeFileBuilder.IMappedSourceFile mappedFile) {
    _pageLocator = pageLocator;
    _javaFile = javaFile;
    _mappedFile = mappedFile;
  }

  /** The generated class's name; null when no Java was generated. */
  public String getClassName() {
    return builder()._className;
  }

  public String getJavaText() {
    return builder()._java.toString();
  }

  /** The page offset of a line (1-based) of the generated Java. */
  public int getSourceOffset(int javaLine) {
    return builder().getSourceOffset(javaLine);
  }

  private JspScriptTransform.FileBuilder builder() {
    // Holds only when the mapped file is the FileBuilder of a JspScriptTransform; any other
    // IMappedSourceFile fails this cast.
    return (JspScriptTransform.FileBuilder) _mappedFile;
  }

  /**
   * Writes the Java of each checked file under outDir (by class name, so under the package prefix)
   * and compiles it there with the CPL's Java compiler. Each Java error becomes an error on its
   * page, at the page offset its line was generated from. True when everything compiled.
   */
  public static boolean compile(ICPL cpl, List<JspLocator> locators, File outDir) throws IOException {
    JavaCompilationContext context = ((CPL) cpl).getJavaCompilationContext();
    IJavaCompiler compiler = context == null ? null : context.getJavaCompiler();
    // Without a compiler, no Java is written either, and the check counts as passed.
    if (compiler == null) // compiler=none: check only
      return true;
    List<File> files = new ArrayList<File>();
    Map<String, JspScriptLocator> byPath = new HashMap<String, JspScriptLocator>();
    for (JspLocator locator : locators) {
      JspScriptLocator script = locator._locatorScript;
      // A page with no Java view, or whose generator failed and cleared the class name, is
      // skipped.
      if (script == null || script.getClassName() == null)
        continue;
      // Example: class "a.b.C" is written to outDir/a/b/C.java.
      File file = new File(outDir, script.getClassName().replace('.', '/') + ".java");
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), script.getJavaText().getBytes(StandardCharsets.UTF_8));
      files.add(file);
      // The key is canonical so that a path in a compiler message, canonicalized the same way,
      // finds the script whatever form the compiler wrote it in.
      byPath.put(file.getCanonicalPath(), script);
    }
    if (files.isEmpty())
      return true;
    return compile(compiler, files, byPath, outDir);
  }

  private static boolean compile(IJavaCompiler compiler, List<File> files,
                                 Map<String, JspScriptLocator> byPath, File outDir) throws IOException {
    List<String> messages = new ArrayList<String>();
    boolean ok = compiler.compile(files, outDir, messages);
    List<File> failed = new ArrayList<File>();
    for (int i = 0; i < messages.size(); i++) {
      Matcher m = MESSAGE.matcher(messages.get(i));
      // A message that is not an error line, or that names a file outside this batch, is dropped.
      JspScriptLocator script = m.matches() ? byPath.get(new File(m.group(1)).getCanonicalPath()) : null;
      if (script != null) {
        // javac names the missing symbol on a line of its own
        String text = m.group(3);
        // Only the continuation lines up to the next error line belong to this error.
        for (int j = i + 1; j < messages.size() && !MESSAGE.matcher(messages.get(j)).matches(); j++)
          if (messages.get(j).trim().startsWith("symbol:"))
            text += " (" + messages.get(j).trim() + ")";
        failed.add(new File(m.group(1)).getCanonicalFile());
        // The Java line number becomes a point diagnostic on the page, with equal start and end.
        int offset = script.getSourceOffset(Integer.parseInt(m.group(2)));
        script._pageLocator.addDiagnostic(offset, offset, "jsp.java.error", new Object[] { text },
                                          Diagnostic.Severity.ERROR);
      }
    }
    // javac writes no class when a file of the batch fails, and a syntax error hides the type
    // errors of the others: they are compiled again, until no file fails anew
    List<File> rest = new ArrayList<File>();
    for (File file : files)
      if (!failed.contains(file.getCanonicalFile()))
        rest.add(file);
    // Another round runs only if this batch failed, some files remain, and at least one file was
    // named in an error. Each round is strictly smaller, so the recursion ends. Later rounds add
    // diagnostics, but only this round's result is returned.
    if (!ok && !rest.isEmpty() && rest.size() < files.size())
      compile(compiler, rest, byPath, outDir);
    return ok;
  }
}
