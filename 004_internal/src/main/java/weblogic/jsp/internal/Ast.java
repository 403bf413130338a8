package weblogic.jsp.internal;

import weblogic.jsp.compiler.AstNode;
import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.DiagnosticResourceCache;
import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILineInfo;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.ITokenStream;
import weblogic.jsp.internal.tokens.TokenStream;

public class Ast
  implements IAst
{
  private AstNode _root;
  private final ITokenStream _tokenStream;
  private final DiagnosticList _diagnosticList;
  private boolean _readOnly;
  // ----------------------------------------------------------- constructors

  /**
   * Create a (semi-)read-only AST.
   * @param root    the root node; can be null.
   * @param tokens  the tokens associated with the node; cannot be null.
   */
  public Ast(AstNode root, ITokenStream tokens, ILineInfo absLineInfo)
  {
    _root = root;
    _tokenStream         = tokens;
    // Only the concrete TokenStream is locked; other ITokenStream implementations stay as they
    // are.
    if (_tokenStream instanceof TokenStream)
    {
      _tokenStream.setReadOnly();
    }

    // getLanguage reads from _tokenStream, so the token stream must be assigned first; a null
    // stream fails here.
    _diagnosticList = new DiagnosticList(getLanguage(), absLineInfo);
  }

  public Ast(ITokenStream tokens, ILineInfo lineInfo)
  {
    // The cast means any ITokenStream that is not a TokenStream throws ClassCastException. The
    // root stays null and the AST stays writable until setRoot or setReadOnly is called.
    _tokenStream  = (TokenStream) tokens;
    _diagnosticList = new DiagnosticList(getLanguage(), lineInfo);
  }

  // -------------------------------------------------------- public methods

  public IAstNode getRoot()
  {
    return _root;
  }

  /**
   * Sets the root node.
   * This Ast must not already be locked (read-only); if so then
   * IllegalStateException will be thrown.
   * @param root the root; may be null.
   */
  public void setRoot(AstNode root)
  {
    if (_readOnly)
    {
      throw new IllegalStateException("attempt to invoke setRoot on a read-only AST");
    }

    // The AST is locked before the root is installed, so setRoot succeeds at most once; a second
    // call throws even if the first root was null.
    _readOnly = true;

    if (root != null)
    {
      root.markAsReadOnly();
    }

    _root = root;
    // Installing a root also freezes this AST's own diagnostic list, so diagnostics must be added
    // before setRoot.
    _diagnosticList.setReadOnly();
  }

  /**
   * This locks the root, the diagnostic list, a TokenStream and the AST itself, so a later setRoot
   * call throws IllegalStateException.
   */
  public void setReadOnly()
  {
    _readOnly = true;

    if (_root != null)
    {
      _root.markAsReadOnly();
    }
 
    _diagnosticList.setReadOnly();

    if (_tokenStream instanceof TokenStream)
    {
      _tokenStream.setReadOnly();
    }
 }

  /**
   * Returns the token stream associated with this Ast.
   * @return the token stream; never null.
   */
  public ITokenStream getTokenStream()
  {
    return _tokenStream;
  }

  /**
   * Returns the parent language.
   * @return the language; never null.
   */
  public ILanguage getLanguage()
  {
    return _tokenStream.getLanguage();
  }

  public final boolean containsNestedLanguage(IAstNode node)
  {
    return (getNestedLanguage(node) != null);
  }

  public ILanguage getNestedLanguage(IAstNode node)
  {
    // The node must be an AstNode, or the cast throws ClassCastException.
    return ((AstNode) node).getNestedLanguage(getJavelin());
  }

  /**
   * Returns a diagnostic list giving syntax errors, etc. in this file.
   * @return list of diagnostics. The list may be empty, but never null.
   */
  public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
  {
    if (aggregateUpstream)
    {
      // A new list is built on every call, merging this AST's diagnostics with those of the token
      // stream. Without aggregation the live internal list is returned.
      return new DiagnosticList(_diagnosticList, _tokenStream.getDiagnosticList());
    }
    else
    {
      return _diagnosticList;
    }
  }

  public void addDiagnostic(IAstNode node,
                            String   mesgId,
                            Object[] mesgArgs)
  {
    addDiagnostic(node, (IToken) null, mesgId, mesgArgs);
  }

  public void addDiagnostic(IAstNode node, String mesgId)
  {
    addDiagnostic(node, (IToken) null, mesgId, null);
  }
  
  public void addDiagnostic(IAstNode         node,
                            String           mesgId,
                            Object[]         mesgArgs,
                            Diagnostic.Severity  severity)
  {
    addDiagnostic(node, (IToken) null, mesgId, mesgArgs, severity);
  }

  public void addDiagnostic(IAstNode         node,
                            String           mesgId,
                            Diagnostic.Severity  severity)
  {
    addDiagnostic(node, (IToken) null, mesgId, null, severity);
  }

  public void addDiagnostic(IAstNode node,
                            IToken   token,
                            String   mesgId)
  {
    addDiagnostic(node, token, mesgId, null);
  }

  public void addDiagnostic(IAstNode node,
                            IToken   token,
                            String   mesgId,
                            Object[] mesgArgs)
  {
    // Overloads that take no severity report an ERROR.
    addDiagnostic(node, token, mesgId, mesgArgs, Diagnostic.Severity.ERROR);
  }

  public void addDiagnostic(IAstNode         node,
                            IToken           token,
                            String           mesgId,
                            Object[]         mesgArgs,
                            Diagnostic.Severity  severity)
  {
    if (node == null)
    {
      throw new IllegalArgumentException("node cannot be null");
    }

    // With a token, its lexeme is added to the message arguments. The span always comes from the
    // node, not the token.
    _diagnosticList.add(node.getStartingOffset(),
                        node.getEndingOffset(),
                        mesgId,
                        (token == null) ? mesgArgs
                                        : DiagnosticResourceCache.appendArgument(token.getLexeme(), 
                                                              mesgArgs),
                        severity);
  }

  /**
   * The arguments go in the order expected, then actual, to fill the "java.syntax.missing-token"
   * message.
   */
  public void addDiagnostic(IToken location, String actualLookahead, String expectedLookahead)
  {
    if (location == null)
    {
      throw new IllegalStateException("token cannot be null");
    }

    _diagnosticList.add(location.getStartingOffset(),
                        location.getEndingOffset(),
                        "java.syntax.missing-token",
                        new Object[] { expectedLookahead, actualLookahead },
                        Diagnostic.Severity.ERROR);
  }
  
  public void addDiagnostic(IToken token, String mesgId, Object[] mesgArgs)
  {
    addDiagnostic(token, mesgId, mesgArgs, Diagnostic.Severity.ERROR);
  }

  public void addDiagnostic(IToken           token,
                            String            mesgId,
                            Object[]        mesgArgs,
                            Diagnostic.Severity   severity)
  {
    // Unlike the node overloads, which throw IllegalArgumentException on null, the token overloads
    // throw IllegalStateException.
    if (token == null) {throw new IllegalStateException("token cannot be null");}


    _diagnosticList.add(token.getStartingOffset(),
                        token.getEndingOffset(),
                        mesgId,mesgArgs,
                        severity);
  }

  public IJavelin getJavelin()
  {
    return getLanguage().getJavelin();
  }




  public String toString()
  {
    return (_root == null) ? "An empty (root == null) AST"
                           : "AST containing:\n" + _root.toString();
  }
}
