// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The diagnostics of one file, with the lists of nested files or languages beneath it. Once read-only
 * it refuses additions.
 */
public class DiagnosticList implements Iterable<Diagnostic> {

  private final ILanguage _language;
  private final ILineInfo _lineInfo;
  private final List<Diagnostic> _diags = new ArrayList<Diagnostic>();
  private final List<DiagnosticList> _nested = new ArrayList<DiagnosticList>();
  private boolean _readOnly;

  public DiagnosticList(ILanguage language, ILineInfo lineInfo) {
    _language = language;
    _lineInfo = lineInfo;
  }

  /** An aggregate whose nested lists are the two given (either may be null). */
  public DiagnosticList(DiagnosticList first, DiagnosticList second) {
    this(first == null ? null : first._language, first == null ? null : first._lineInfo);
    if (first != null)
      _nested.add(first);
    if (second != null)
      _nested.add(second);
  }

  public void add(int start, int end, String msgId, Object[] args, Diagnostic.Severity severity) {
    add(new Diagnostic(start, end, msgId, args, null, severity));
  }

  public void add(int start, int end, String message, Diagnostic.Severity severity) {
    add(new Diagnostic(start, end, null, null, message, severity));
  }

  private void add(Diagnostic d) {
    if (_readOnly)
      throw new IllegalStateException("attempt to add a diagnostic to a read-only list");
    _diags.add(d);
  }

  /**
   * The diagnostics at least as severe as minSeverity; with nested, those of the nested lists too.
   */
  public List<Diagnostic> get(boolean nested, Diagnostic.Severity minSeverity) {
    List<Diagnostic> result = new ArrayList<Diagnostic>();
    for (Diagnostic d : _diags)
      if (d.getSeverity().ordinal() <= minSeverity.ordinal())
        result.add(d);
    if (nested)
      for (DiagnosticList l : _nested)
        result.addAll(l.get(true, minSeverity));
    return result;
  }

  public List<DiagnosticList> getNestedDiagnosticLists() {
    return _nested;
  }

  /** Iterates all diagnostics, those of nested lists included. */
  public Iterator<Diagnostic> iterator() {
    return get(true, Diagnostic.Severity.INFO).iterator();
  }

  public void setReadOnly() {
    _readOnly = true;
  }
}
