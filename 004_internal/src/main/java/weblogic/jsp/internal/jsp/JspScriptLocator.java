package weblogic.jsp.internal.jsp;

import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.languages.ICompositeFileBuilder;
import weblogic.jsp.wlw.filesystem.IFile;

/** The locator of a page's Java view: the generated file, mapped back to the page. */
public class JspScriptLocator implements ILocator {
  final JspLocator _pageLocator;
  final IFile _javaFile;
  final ICompositeFileBuilder.IMappedSourceFile _mappedFile;

  public JspScriptLocator(JspLocator pageLocator, IFile javaFile,
                          ICompositeFileBuilder.IMappedSourceFile mappedFile) {
    _pageLocator = pageLocator;
    _javaFile = javaFile;
    _mappedFile = mappedFile;
  }
}
