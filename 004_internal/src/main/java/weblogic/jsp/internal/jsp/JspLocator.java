package weblogic.jsp.internal.jsp;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.VariableInfo;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.internal.Ast;
import weblogic.jsp.internal.jsp.ast.Page;
import weblogic.jsp.internal.jsp.tag.TagNode;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * The result of parsing and checking one JSP file: its tree, the diagnostics of the check, the
 * locators of the template language, of the Java view and of nested languages, the scripting
 * variables of its tags, and the cookies kept with its check result.
 */
public class JspLocator implements ILocator {
  private final ICPL _cpl;
  private final IFile _file;
  private final Ast _ast;
  private final DiagnosticList _diags;
  private final Map _cookies = new HashMap();
  private final Map _variables = new HashMap();  // TagNode.Tag -> VariableInfo[]
  private final Map _nestedLocators = new HashMap(); // IAst -> ILocator
  private ILocator _templateLocator;
  JspScriptLocator _locatorScript;

  public JspLocator(ICPL cpl, IFile file, Ast ast) {
    _cpl = cpl;
    _file = file;
    _ast = ast;
    _diags = new DiagnosticList(ast.getLanguage(), ast.getTokenStream().getAbsoluteLineInfo());
  }

  public ICPL getCPL() {
    return _cpl;
  }

  public IFile getFile() {
    return _file;
  }

  public IAst getAst() {
    return _ast;
  }

  public ILanguage getLanguage() {
    return _ast.getLanguage();
  }

  public Page getPage() {
    return (Page) _ast.getRoot();
  }

  /** The check's diagnostics; aggregated, with those of parsing the file too. */
  public DiagnosticList getDiagnosticList(boolean aggregate) {
    return aggregate ? new DiagnosticList(_diags, _ast.getDiagnosticList(true)) : _diags;
  }

  public void addDiagnostic(int start, int end, String msgId, Object[] args,
                            Diagnostic.Severity severity) {
    _diags.add(start, end, msgId, args, severity);
  }

  public void setTemplateLocator(ILocator locator) {
    _templateLocator = locator;
  }

  public void setLocator(IAst nested, ILocator locator) {
    _nestedLocators.put(nested, locator);
  }

  public Object getCheckResultCookie(Object key) {
    return _cookies.get(key);
  }

  public void setCheckResultCookie(Object key, Object value) {
    _cookies.put(key, value);
  }

  public void putVariableInfo(TagNode.Tag tag, VariableInfo[] info) {
    _variables.put(tag, info);
  }

  public VariableInfo[] getVariableInfo(TagNode.Tag tag) {
    return (VariableInfo[]) _variables.get(tag);
  }

  /** The 0-based line of an offset in the file. */
  public int getLine(int offset) {
    return _ast.getTokenStream().getAbsoluteLineInfo().getLine(Math.max(offset, 0));
  }

  /** The 0-based column of an offset in the file. */
  public int getColumn(int offset) {
    String text = _ast.getTokenStream().getTextBuffer().getText();
    offset = Math.max(Math.min(offset, text.length()), 0);
    return offset - (text.lastIndexOf('\n', offset - 1) + 1);
  }
}
