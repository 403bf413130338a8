// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages;

import weblogic.jsp.compiler.ILineInfo;
import weblogic.jsp.compiler.ITokenStream;
import weblogic.jsp.wlw.filesystem.IFile;

/** A static include: where the directive stands, and the included file. */
public interface IIncludeInfo {
  int getIncludeStartingOffset();
  int getIncludeEndingOffset();
  /** The include this one sits in, or null at the top-level file. */
  IIncludeInfo getParentInclude();
  /** The message id that wraps a diagnostic of the included file (args: path, line, message). */
  String getDiagnosticMsgID();
  IFile getFile();
  ILineInfo getLineInfo();
  ITokenStream getTokenStream();
}
