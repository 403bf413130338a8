package weblogic.jsp.internal.jsp;

import java.io.File;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.ICompositeFileBuilder;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/**
 * The Java view of a page: the Java that JspJavaTransform (TagFileJavaTransform for a tag file)
 * generates for it, built in _cfb with each piece mapped back to its page offset.
 */
public class JspScriptTransform {
  final JspLocator _locator;
  final IAnalyzer.ILanguageEnvironment _env;
  final ICompositeFileBuilder _cfb;

  public JspScriptTransform(JspLocator locator, String javaDisplayPath,
                            IAnalyzer.ILanguageEnvironment env) {
    _locator = locator;
    _env = env;
    // _cfb is set before the early return. A page in error still has a builder, with empty Java
    // and no class name.
    FileBuilder builder = new FileBuilder(FS.getIFile(new File(javaDisplayPath)), locator.getCPL());
    _cfb = builder;
    // A page the check found in error gets no Java: its errors are reported already.
    if (!locator.getDiagnosticList(true).get(true, Diagnostic.Severity.ERROR).isEmpty())
      return;
    JspJavaTransform transform = locator.getPage().getDirectives().isTagFile()
      ? new TagFileJavaTransform(builder) : new JspJavaTransform(builder);
    try {
      transform.transform(locator);
    } catch (RuntimeException e) {
      // A page the generator cannot follow gets no Java: that is an error on the page.
      builder._className = null;
      locator.addDiagnostic(0, 0, "jsp.java.error", new Object[] { String.valueOf(e) },
                            Diagnostic.Severity.ERROR);
    }
  }

  /** Builds the generated file; closing it gives the file, with its text and offset map. */
  static class FileBuilder implements ICompositeFileBuilder, ICompositeFileBuilder.IMappedSourceFile,
                                      ITransformContext {
    final IFile _file;
    final ICPL _cpl;
    final StringBuilder _java = new StringBuilder();
    String _className;
    /** Per mark: the Java offset, the page offset, 1 when verbatim. */
    int[] _marks = new int[48];
    int _markCount;

    FileBuilder(IFile file, ICPL cpl) {
      _file = file;
      _cpl = cpl;
    }

    public ICompositeFileBuilder.IMappedSourceFile close() {
      return this;
    }

    public IFile getIFile() {
      return _file;
    }

    public void append(String text) {
      _java.append(text);
    }

    public void appendNewline() {
      _java.append('\n');
    }

    public void appendOpenCurlyBrace() {
      _java.append('{');
    }

    public void appendCloseCurlyBrace() {
      _java.append('}');
    }

    public ICPL getCPL() {
      return _cpl;
    }

    public void setTransformedClassName(String className) {
      _className = className;
    }

    public void mark(int sourceOffset, boolean verbatim) {
      // The length is always a multiple of 3, so the array is full exactly when the count times 3
      // equals it.
      if (_markCount * 3 == _marks.length) {
        int[] marks = new int[_marks.length * 2];
        System.arraycopy(_marks, 0, marks, 0, _marks.length);
        _marks = marks;
      }
      _marks[_markCount * 3] = _java.length();
      _marks[_markCount * 3 + 1] = sourceOffset;
      _marks[_markCount * 3 + 2] = verbatim ? 1 : 0;
      _markCount++;
    }

    /** The page offset of the first non-blank character of the Java line (1-based). */
    int getSourceOffset(int line) {
      int offset = 0;
      for (int i = 1; i < line; i++) {
        int newline = _java.indexOf("\n", offset);
        // A line past the end of the Java maps to page offset 0.
        if (newline < 0)
          return 0;
        offset = newline + 1;
      }
      // Skips indentation so that the line maps from its code rather than from its leading blanks.
      while (offset < _java.length() && (_java.charAt(offset) == ' ' || _java.charAt(offset) == '\t'))
        offset++;
      // An offset before every mark maps to 0.
      int source = 0;
      // The last mark at or before the offset wins, which relies on marks being recorded in
      // increasing Java order. Example: a mark at Java 100 for page 40. For offset 107 it gives 47
      // when verbatim, and 40 otherwise.
      for (int i = 0; i < _markCount && _marks[i * 3] <= offset; i++)
        source = _marks[i * 3 + 1] + (_marks[i * 3 + 2] == 1 ? offset - _marks[i * 3] : 0);
      return source;
    }
  }
}
