// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

import weblogic.jsp.languages.IAnalyzer;

/** An extra check run on every JSP page after the built-in ones. */
public interface IJspExtensionChecker {
  void check(IJspCheckContext context, IAnalyzer.ILanguageEnvironment env);
  void afterCheck(IJspCheckContext context);
}
