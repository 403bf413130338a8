/*
 * Tests of Ast, covering diagnostics recorded on nodes or tokens and merged on request with those
 * of the token stream, and the locking applied by setRoot or setReadOnly. Nodes are anonymous
 * CDATA subclasses with fixed offsets, and tokens are anonymous ITokens. The first test fixes the
 * order of use: record diagnostics first, then set the root. After that, further diagnostics and a
 * second root are refused.
 */
package weblogic.jsp.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.internal.jsp.ast.CDATA;
import weblogic.jsp.internal.tokens.TokenStream;

class AstTest {

  private static final ILanguage LANG = () -> new Javelin(true);

  /**
   * Builds a CDATA whose offsets are assigned in the instance initializer of an anonymous
   * subclass, so no parsing is needed to get a node with a known range.
   */
  private static CDATA node(int start, int end) {
    return new CDATA() {
      {
        _start = start;
        _end = end;
      }
    };
  }

  /**
   * The end offset is the start plus the lexeme length, so "b" at 17 ends at 18.
   */
  private static IToken token(String lexeme, int start) {
    return new IToken() {
      public String getLexeme() { return lexeme; }
      public int getStartingOffset() { return start; }
      public int getEndingOffset() { return start + lexeme.length(); }
    };
  }

  @Test
  void keepsDiagnosticsAndLocksTheTreeWhenTheRootIsSet() {
    TokenStream tokens = new TokenStream(LANG, "<![CDATA[x]]>\n<a b=c/>");
    Ast ast = new Ast(tokens, tokens.getAbsoluteLineInfo());
    CDATA root = node(0, 13);
    CDATA child = node(9, 10);
    root.addChild(child);

    // Anchored on child at offset 9 although the token lies at 17. The assertions below show that
    // the node's start is kept and the token's lexeme is appended after the given arguments,
    // giving "a, b".
    ast.addDiagnostic(child, token("b", 17), "jsp.attr.unknown", new Object[] { "a" });
    ast.addDiagnostic(token("c", 19), "jsp.value.bad", null, Diagnostic.Severity.WARNING);
    // Goes into the token stream's own list, which the Ast's own list leaves out until merging is
    // asked for.
    tokens.getDiagnosticList().add(0, 1, "lexer says", Diagnostic.Severity.INFO);

    // With threshold INFO both the error and the warning come back. With ERROR only the first
    // does, so the severity argument acts as a lower bound.
    List<Diagnostic> own = ast.getDiagnosticList(false).get(false, Diagnostic.Severity.INFO);
    assertEquals(2, own.size());
    assertEquals(9, own.get(0).getStartingOffset());
    assertEquals(Diagnostic.Severity.ERROR, own.get(0).getSeverity());
    assertEquals("jsp.attr.unknown: a, b", own.get(0).getMessage());
    assertEquals(1, ast.getDiagnosticList(false).get(false, Diagnostic.Severity.ERROR).size());
    assertEquals(1, tokens.getAbsoluteLineInfo().getLine(17));

    // Passing true merges in the lexer's INFO diagnostic, making three.
    DiagnosticList all = ast.getDiagnosticList(true);
    assertEquals(3, all.get(true, Diagnostic.Severity.INFO).size());

    // Setting the root marks the whole subtree read-only, down to child.
    ast.setRoot(root);
    assertSame(root, ast.getRoot());
    assertTrue(root.isReadOnly());
    assertTrue(child.isReadOnly());
    assertThrows(IllegalStateException.class, () -> ast.addDiagnostic(child, "late"));
    assertThrows(IllegalStateException.class, () -> ast.setRoot(null));
    // A null node gets IllegalArgumentException even on a locked Ast, so the null check comes
    // before the lock check.
    assertThrows(IllegalArgumentException.class, () -> ast.addDiagnostic((CDATA) null, "x"));
  }

  @Test
  void readOnlyMarkingLocksTheAst() {
    TokenStream tokens = new TokenStream(LANG, "abc");
    CDATA root = node(0, 3);
    Ast ast = new Ast(root, tokens, tokens);
    // Building the Ast already locks the token stream, so adding a token fails.
    assertThrows(IllegalStateException.class, () -> tokens.add(token("a", 0)));
    ast.setReadOnly();
    assertTrue(root.isReadOnly());
    assertThrows(IllegalStateException.class, () -> ast.addDiagnostic(root, "x"));
    assertThrows(IllegalStateException.class, () -> ast.setRoot(node(0, 1)));
  }
}
