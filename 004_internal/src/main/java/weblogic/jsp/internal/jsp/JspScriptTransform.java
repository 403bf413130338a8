package weblogic.jsp.internal.jsp;

import java.io.File;

import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.ICompositeFileBuilder;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/**
 * The Java view of a page: the page's Java pieces gathered into one generated file, built in
 * _cfb. The Java generation itself belongs to JspJavaTransform.
 */
public class JspScriptTransform {
  final JspLocator _locator;
  final IAnalyzer.ILanguageEnvironment _env;
  final ICompositeFileBuilder _cfb;

  public JspScriptTransform(JspLocator locator, String javaDisplayPath,
                            IAnalyzer.ILanguageEnvironment env) {
    _locator = locator;
    _env = env;
    _cfb = new FileBuilder(FS.getIFile(new File(javaDisplayPath)));
  }

  /** Builds the generated file; closing it gives the file. */
  static class FileBuilder implements ICompositeFileBuilder, ICompositeFileBuilder.IMappedSourceFile {
    final IFile _file;

    FileBuilder(IFile file) {
      _file = file;
    }

    public ICompositeFileBuilder.IMappedSourceFile close() {
      return this;
    }

    public IFile getIFile() {
      return _file;
    }
  }
}
