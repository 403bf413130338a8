package weblogic.jsp.internal.jsp.el21;

import weblogic.jsp.compiler.DiagnosticList;

/**
 * Parses EL expression text.
 */
public abstract class ELParser {

  /**
   * Parses text (${...}, #{...}, or literal text mixed with them) found at offset of its file;
   * a syntax error is added to diags at its position in the file.
   */
  public abstract ELNode parse(String text, int offset, DiagnosticList diags);
}
