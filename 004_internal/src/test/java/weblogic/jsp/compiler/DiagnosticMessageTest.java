/*
 * Checks that DiagnosticList turns message ids into bundle text with their arguments filled in. An
 * unknown id falls back to the id followed by its arguments joined with ", ", and the add overload
 * without arguments keeps its plain text.
 */
package weblogic.jsp.compiler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Diagnostics carry a message id and arguments; getMessage gives the text of the part's bundle. */
class DiagnosticMessageTest {

  @Test
  void messageIdsAreFormattedWithTheirArgumentsFromTheBundle() {
    // Only message text is checked, so a null language and a null buffer are passed.
    DiagnosticList list = new DiagnosticList((ILanguage) null, null);
    list.add(3, 9, "jsp.action.attr.missing", new Object[] { "name" }, Diagnostic.Severity.ERROR);
    list.add(0, 1, "jsp.action.tag.deprecated", null, Diagnostic.Severity.WARNING);
    list.add(0, 1, "no.such.id", new Object[] { "a", 2 }, Diagnostic.Severity.INFO);
    list.add(0, 1, "a plain text", Diagnostic.Severity.INFO);

    // Each index matches the position of its add call above.
    assertEquals("The required attribute \"name\" is missing.", list.get(false, Diagnostic.Severity.ERROR).get(0).getMessage());
    assertEquals("This tag is deprecated.", list.get(false, Diagnostic.Severity.WARNING).get(1).getMessage());
    assertEquals("no.such.id: a, 2", list.get(false, Diagnostic.Severity.INFO).get(2).getMessage());
    assertEquals("a plain text", list.get(false, Diagnostic.Severity.INFO).get(3).getMessage());
  }
}
