// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import java.util.Set;

/** Listens to changes of the files it returns from init. */
public interface IFileListener {
  /** Returns the IFiles to watch. */
  Set init(ICPL cpl);
  /** Returns the source files to check again after the change. */
  Set notify(FileChange change, Set dependencies);
}
