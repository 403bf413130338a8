// Stand-in for the JSP compiler framework type of the same name (outside code): the base of a
// language; each language creates the analyzer of its files.
package weblogic.jsp.languages;

import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.wlw.filesystem.IFile;

public abstract class Language implements ILanguage {
  private final IJavelin _javelin;

  protected Language(IJavelin javelin) {
    _javelin = javelin;
  }

  public IJavelin getJavelin() {
    return _javelin;
  }

  public abstract IAnalyzer createAnalyzer(ICPL cpl, IFile file);
}
