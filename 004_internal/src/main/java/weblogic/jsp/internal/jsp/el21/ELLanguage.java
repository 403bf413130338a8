package weblogic.jsp.internal.jsp.el21;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILineInfo;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.compiler.ITextBuffer;
import weblogic.jsp.compiler.ITokenStream;
import weblogic.jsp.internal.Ast;
import weblogic.jsp.internal.jsp.JspLanguageX;
import weblogic.jsp.internal.jsp.config.JspPropertySet;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.Language;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.wlw.filesystem.IFile;

/**
 * The EL language nested in JSP pages. The page parser gives each EL expression, and each
 * attribute value holding EL, a nested tree (createAst makes one) whose root spans the EL text in
 * the page's text; its token stream names this language, so OuterCheckContext.checkNestedLanguage
 * runs this language's analyzer on it, which parses the text with the ELFactory's parser. Offsets
 * stay those of the page.
 */
public class ELLanguage extends Language {
  /**
   * One factory for every page, made when the class loads.
   */
  private static final ELFactory FACTORY = ELFactory.newInstance();

  private ELLanguage(IJavelin javelin) {
    super(javelin);
  }

  /** The nested tree of the EL text at [start, end) of the page's text. */
  public static Ast createAst(ITokenStream page, int start, int end) {
    ILanguage outer = page.getLanguage();
    // The outer language only lends its javelin; with no outer language the EL language gets null.
    Tokens tokens = new Tokens(new ELLanguage(outer == null ? null : outer.getJavelin()), page);
    // The root has no parsed tree yet, only the span the analyzer reads later. The page's line
    // info makes diagnostics report page lines.
    return new Ast(new ELNode(start, end, null), tokens, page.getAbsoluteLineInfo());
  }

  /** Whether EL is off: the directive's isELIgnored value (null when absent), else el-ignored. */
  public static boolean isELIgnored(String directiveValue, ICPL cpl, IFile page) {
    // A directive value wins over jsp-config even when it is false. Any text other than "true", in
    // any case, reads as false.
    if (directiveValue != null)
      return Boolean.parseBoolean(directiveValue.trim());
    // With no file, or no property set found, EL stays on.
    JspPropertySet props = page == null ? null : JspLanguageX.findPropertySet(cpl, page);
    return props != null && Boolean.TRUE.equals(props.getIgnoreEL());
  }

  /** Whether #{ stands as text: the directive's value (null when absent), else jsp-config's. */
  public static boolean isDeferredSyntaxAllowedAsLiteral(String directiveValue, ICPL cpl,
                                                         IFile page) {
    if (directiveValue != null)
      return Boolean.parseBoolean(directiveValue.trim());
    // The same rule: without a directive or a TRUE in jsp-config, "#{" is not taken as text.
    JspPropertySet props = page == null ? null : JspLanguageX.findPropertySet(cpl, page);
    return props != null && Boolean.TRUE.equals(props.getDeferredSyntaxAllowedAsLiteral());
  }

  public IAnalyzer createAnalyzer(ICPL cpl, IFile file) {
    return new IAnalyzer() {
      public ILocator check(Object ast, ILanguageEnvironment env, IJspCheckContext outer) {
        IAst tree = (IAst) ast;
        IAstNode root = tree.getRoot();
        DiagnosticList diags = tree.getTokenStream().getDiagnosticList();
        // The root's span is read from the page's text, so every offset here is a page offset.
        String text = tree.getTokenStream().getTextBuffer().getText(
            root.getStartingOffset(), root.getEndingOffset() - root.getStartingOffset());
        // Passing the start offset makes parse errors point into the page, not into the EL text.
        ELNode node = FACTORY.createELParser().parse(text, root.getStartingOffset(), diags);
        ELChecker checker = FACTORY.createELChecker(node, diags);
        if (checker != null)
          checker.check();
        // The node is returned even when parsing failed; its tree is then null.
        return node;
      }
    };
  }

  /** The tokens of a nested tree: the page's text and lines, the EL language, own diagnostics. */
  private static class Tokens implements ITokenStream {
    private final ILanguage _language;
    private final ITokenStream _page;
    private final DiagnosticList _diags;

    Tokens(ILanguage language, ITokenStream page) {
      _language = language;
      _page = page;
      // Each nested tree gets its own diagnostic list, tagged with the EL language but using the
      // page's lines.
      _diags = new DiagnosticList(language, page.getAbsoluteLineInfo());
    }

    /**
     * Nothing to freeze here: text and lines come from the page stream.
     */
    public void setReadOnly() {
    }

    public ILanguage getLanguage() {
      return _language;
    }

    public DiagnosticList getDiagnosticList() {
      return _diags;
    }

    public ITextBuffer getTextBuffer() {
      return _page.getTextBuffer();
    }

    public ILineInfo getAbsoluteLineInfo() {
      return _page.getAbsoluteLineInfo();
    }
  }
}
