package weblogic.jsp.internal.jsp.tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;

/**
 * Diagnostics found while parsing a tag library descriptor. They have no position of their own;
 * each page that uses the library gets them at its taglib directive.
 */
public class TagLibDiagnosticList implements Serializable {
  /**
   * Message ids and arguments are kept, not finished diagnostics, because the position is only
   * known at report time. The arguments must be serializable for the library to be written.
   */
  private final List _entries = new ArrayList(); // of Object[] { msgId, args, severity }

  public void add(String msgId, Object[] args, Diagnostic.Severity severity) {
    _entries.add(new Object[] { msgId, args, severity });
  }

  public boolean isEmpty() {
    return _entries.isEmpty();
  }

  /** Adds every diagnostic to the list, on the given span. */
  public void report(DiagnosticList diags, int start, int end) {
    for (int i = 0; i < _entries.size(); i++) {
      Object[] e = (Object[]) _entries.get(i);
      // The entries are not consumed, so every page that uses the library gets the same
      // diagnostics again.
      diags.add(start, end, (String) e[0], (Object[]) e[1], (Diagnostic.Severity) e[2]);
    }
  }
}
