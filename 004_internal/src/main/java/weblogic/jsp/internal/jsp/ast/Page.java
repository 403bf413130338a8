package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ITextBuffer;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.internal.jsp.JspParser;

/** The root of a JSP page or tag file: its directives, template language and text. */
public class Page extends JspParentNode {
  public JspParser.DirectiveSet directives;
  /** The language of the template text (HTML, ...), or null. */
  public ILanguage templateLang;
  public IToken _firstToken;
  /**
   * The text the page's own nodes' offsets refer to; nodes under an IncludedFile refer to the
   * included file's text.
   */
  public ITextBuffer _text;

  /**
   * Node type 0 marks the root.
   */
  public int getNodeType() {
    return 0;
  }

  public JspParser.DirectiveSet getDirectives() {
    return directives;
  }

  public IToken getFirstToken() {
    return _firstToken;
  }

  public ITextBuffer getTextBuffer() {
    return _text;
  }
}
