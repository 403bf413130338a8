// Stand-in for the JSP compiler framework type of the same name (outside code): the check of a
// file that holds nested languages. checkNestedLanguage runs the analyzer of the nested tree's
// language on it, and hangs the nested tree's diagnostics beneath those of the outer file.
package weblogic.jsp.languages.jsp.nestedlang;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.Language;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.wlw.filesystem.IFile;

public class OuterCheckContext {
  private final ICPL _cpl;
  private final IFile _file;
  protected Object _astNode;

  public OuterCheckContext(Object outer, ICPL cpl, IFile file, ILocator locator) {
    _cpl = cpl;
    _file = file;
  }

  /** The node (or attribute) whose nested tree is checked next. */
  public void setAstNode(Object node) {
    _astNode = node;
  }

  /** Checks a nested tree with its own language's analyzer; null when it has no such language. */
  public ILocator checkNestedLanguage(IAnalyzer.ILanguageEnvironment env, IAst ast) {
    if (ast == null || ast.getTokenStream() == null)
      return null;
    ILanguage lang = ast.getTokenStream().getLanguage();
    if (!(lang instanceof Language))
      return null;
    IAnalyzer analyzer = ((Language) lang).createAnalyzer(_cpl, _file);
    if (analyzer == null)
      return null;
    IJspCheckContext outer = this instanceof IJspCheckContext ? (IJspCheckContext) this : null;
    ILocator locator = analyzer.check(ast, env, outer);
    DiagnosticList nested = ast.getTokenStream().getDiagnosticList();
    DiagnosticList outerList = outer == null || outer.getAst() == null ? null
        : outer.getAst().getTokenStream().getDiagnosticList();
    if (nested != null && outerList != null && outerList != nested
        && !outerList.getNestedDiagnosticLists().contains(nested))
      outerList.getNestedDiagnosticLists().add(nested);
    return locator;
  }
}
