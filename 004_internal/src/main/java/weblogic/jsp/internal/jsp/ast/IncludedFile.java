package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.compiler.ITokenStream;
import weblogic.jsp.languages.IIncludeInfo;

/** The nodes of a statically included file; their offsets refer to that file's text. */
public class IncludedFile extends JspParentNode {
  public IIncludeInfo _includeInfo;

  public int getNodeType() {
    return 11;
  }

  /**
   * The stream this subtree's offsets are read against; _includeInfo must be set.
   */
  public ITokenStream getIncludeTokenStream() {
    return _includeInfo.getTokenStream();
  }
}
