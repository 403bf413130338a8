/*
 * Runs the com.sun.el parser over one expression's text and wraps the result in an ELNode spanning
 * the text's offsets in the file. Syntax errors become "jsp.el.syntax" diagnostics plus an ELNode
 * with a null tree, so callers always get a node.
 */
package weblogic.jsp.internal.jsp.el21;

import com.sun.el.parser.ParseException;
import com.sun.el.parser.Token;
import com.sun.el.parser.TokenMgrError;

import java.io.StringReader;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;

/**
 * Parses EL with the com.sun.el implementation.
 */
public class GlassFishELParser extends ELParser {

  public ELNode parse(String text, int offset, DiagnosticList diags) {
    int end = offset + text.length();
    try {
      com.sun.el.parser.ELParser parser = new com.sun.el.parser.ELParser(new StringReader(text));
      return new ELNode(offset, end, parser.CompositeExpression());
    }
    catch (ParseException e) {
      // The offending token is the one after the last consumed; its line and column are 1-based
      // within text.
      Token bad = e.currentToken == null ? null : e.currentToken.next;
      // The position is clamped to end, so the diagnostic never starts past the expression.
      int start = bad == null ? offset
          : Math.min(end, offset + toIndex(text, bad.beginLine, bad.beginColumn));
      // Kind 0 is the end-of-input token, so running out of text gets its own reason.
      String reason = bad == null ? firstLine(e.getMessage())
          : bad.kind == 0 ? "unexpected end of expression" : "unexpected \"" + bad.image + "\"";
      diags.add(start, end, "jsp.el.syntax", new Object[] { text, reason },
                Diagnostic.Severity.ERROR);
    }
    catch (TokenMgrError e) {
      diags.add(offset, end, "jsp.el.syntax", new Object[] { text, firstLine(e.getMessage()) },
                Diagnostic.Severity.ERROR);
    }
    return new ELNode(offset, end, null);
  }

  private static int toIndex(String text, int line, int column) {
    int i = 0;
    for (int l = 1, nl; l < line && (nl = text.indexOf('\n', i)) >= 0; l++)
      i = nl + 1;
    return i + Math.max(0, column - 1);
  }

  private static String firstLine(String message) {
    String m = String.valueOf(message).trim();
    int nl = m.indexOf('\n');
    return nl < 0 ? m : m.substring(0, nl).trim();
  }
}
