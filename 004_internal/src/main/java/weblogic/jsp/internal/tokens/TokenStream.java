/*
 * Holds one file's text, the tokens a lexer adds, and a diagnostic list bound to this stream. The
 * constructor scans the text once for line starts, so getLine can use a binary search instead of
 * rescanning. The stream is its own text buffer and line info. Tokens are appended in call order
 * until setReadOnly, after which add throws.
 */
package weblogic.jsp.internal.tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.ILineInfo;
import weblogic.jsp.compiler.ITextBuffer;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.ITokenStream;

/**
 * The lexer output of one file: its tokens over the file's text, with the text's line starts and
 * the lexer's diagnostics. Once read-only no token can be added.
 */
public class TokenStream implements ITokenStream, ITextBuffer, ILineInfo {

  private final ILanguage _language;
  private final String _text;
  private final int[] _lineStarts;
  private final List<IToken> _tokens = new ArrayList<IToken>();
  private final DiagnosticList _diagnostics;
  private boolean _readOnly;

  public TokenStream(ILanguage language, String text) {
    _language = language;
    _text = text;
    // starts[0] stays 0 for the first line; the array doubles when full, so the 16th newline grows
    // it to 32.
    int[] starts = new int[16];
    int n = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        if (n == starts.length)
          starts = Arrays.copyOf(starts, n * 2);
        starts[n++] = i + 1;
      }
    }
    // Trimmed to n entries because trailing zeros would break the sorted order that the binary
    // search needs.
    _lineStarts = Arrays.copyOf(starts, n);
    _diagnostics = new DiagnosticList(language, this);
  }

  public void add(IToken token) {
    if (_readOnly)
      throw new IllegalStateException("attempt to add a token to a read-only token stream");
    _tokens.add(token);
  }

  public List<IToken> getTokens() {
    return Collections.unmodifiableList(_tokens);
  }

  public void setReadOnly() {
    _readOnly = true;
  }

  public ILanguage getLanguage() {
    return _language;
  }

  public DiagnosticList getDiagnosticList() {
    return _diagnostics;
  }

  public ITextBuffer getTextBuffer() {
    return this;
  }

  public ILineInfo getAbsoluteLineInfo() {
    return this;
  }

  public String getText() {
    return _text;
  }

  public String getText(int start, int length) {
    return _text.substring(start, start + length);
  }

  /** The 0-based line of offset. */
  public int getLine(int offset) {
    int i = Arrays.binarySearch(_lineStarts, offset);
    return i >= 0 ? i : -i - 2;
  }
}
