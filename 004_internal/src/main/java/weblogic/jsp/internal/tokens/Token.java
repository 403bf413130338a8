/*
 * An immutable token that holds its lexeme and its start and end offsets, each set once by the
 * constructor.
 */
package weblogic.jsp.internal.tokens;

import weblogic.jsp.compiler.IToken;

/** A span [start, end) of a file's text and its lexeme. */
public class Token implements IToken {
  private final String _lexeme;
  private final int _start;
  private final int _end;

  public Token(String lexeme, int start, int end) {
    _lexeme = lexeme;
    _start = start;
    _end = end;
  }

  public String getLexeme() {
    return _lexeme;
  }

  public int getStartingOffset() {
    return _start;
  }

  public int getEndingOffset() {
    return _end;
  }

  /**
   * The lexeme and start offset; for example, a lexeme "div" that starts at 12 prints as "div@12".
   */
  public String toString() {
    return _lexeme + "@" + _start;
  }
}
