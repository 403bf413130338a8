// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

import java.util.ResourceBundle;
import java.util.Set;

import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.languages.IAnalyzer;

/** The check of one JSP page, as extension checkers and validators see it. */
public interface IJspCheckContext {
  IAst getAst();
  IFileReferences.IFileReferenceContext getFileReferenceContext();
  IAnalyzer.ILanguageEnvironment getLanguageEnvironment();
  Set getOutdatedDependencies();
  Object getCheckResultCookie(Object key);
  void setCheckResultCookie(Object key, Object value);
  /** The severity counts in the order of Diagnostic.Severity: 0 error, 1 warning, 2 info. */
  void addDiagnostic(IAstNode node, String messageId, Object[] messageArgs, int severity,
                     ResourceBundle resourceOverride);
}
