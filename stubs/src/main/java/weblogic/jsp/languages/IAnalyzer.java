// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages;

import weblogic.jsp.compiler.ICheckResult;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.wlw.filesystem.IFile;

/** Checks one file (or one nested tree) of a language. */
public interface IAnalyzer {
  /** Checks the given tree (null: the analyzer's own file) and returns its locator. */
  ILocator check(Object ast, ILanguageEnvironment env, IJspCheckContext outer);

  /** What the engine offers an analyzer while it checks. */
  interface ILanguageEnvironment {
    void addDependency(IFile file, boolean binary);
    /** Checks the file if needed and returns the result that the named analyzer kept for it. */
    ICheckResult getLastCheckResult(IFile file, String key);
  }
}
