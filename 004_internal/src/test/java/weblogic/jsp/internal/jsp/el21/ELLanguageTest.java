/*
 * Writes a JSP page, and optionally WEB-INF/web.xml, into a temporary folder, runs Javelin on it
 * and checks the EL errors it prints: their number, their file:line:column positions, and how
 * isELIgnored, jsp-config el-ignored and deferredSyntaxAllowedAsLiteral turn them off.
 */
package weblogic.jsp.internal.jsp.el21;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.internal.Javelin;

/** EL in pages and attributes, checked as a nested language by the compiler command. */
class ELLanguageTest {

  private static final String PAGE =
      "<html><body>\n<p>${param.a + 1}</p>\n<p>\n ${param.b +}</p>\n</body></html>\n";

  @TempDir
  Path dir;

  /** Runs the command on page.jsp (with web.xml when not null); returns its output lines. */
  private String[] check(String page, String webXml) throws Exception {
    Files.write(dir.resolve("page.jsp"), page.getBytes("UTF-8"));
    if (webXml != null) {
      Files.createDirectories(dir.resolve("WEB-INF"));
      Files.write(dir.resolve("WEB-INF/web.xml"), webXml.getBytes("UTF-8"));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out, true, "UTF-8");
    // The next line expects status 1 exactly when something was printed, so printed errors and
    // exit status must agree.
    int status = Javelin.run(new String[] { dir.toString(), "page.jsp" }, ps);
    String text = out.toString("UTF-8").trim();
    assertEquals(text.isEmpty() ? 0 : 1, status, text);
    // \R splits on any kind of line break, so the result does not depend on the platform's line
    // ending.
    return text.isEmpty() ? new String[0] : text.split("\\R");
  }

  @Test
  void aBrokenExpressionIsReportedAtItsLineAndAValidOneIsNot() throws Exception {
    String[] lines = check(PAGE, null);
    assertEquals(1, lines.length);
    assertTrue(lines[0].contains("page.jsp:4:13: error:"), lines[0]);
  }

  @Test
  void anAttributeValueIsParsedAsACompositeExpression() throws Exception {
    String[] lines = check("<jsp:include page=\"/x${param.p}.jsp\"/>\n"
                           + "<jsp:include page=\"a${param.p +}b\"/>\n", null);
    assertEquals(1, lines.length);
    assertTrue(lines[0].contains("page.jsp:2:32:"), lines[0]);
  }

  @Test
  void isELIgnoredAndJspConfigElIgnoredTurnELOff() throws Exception {
    assertEquals(0, check("<%@ page isELIgnored=\"true\" %>" + PAGE, null).length);
    String webXml = "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
        + "<jsp-config><jsp-property-group><url-pattern>*.jsp</url-pattern>"
        + "<el-ignored>true</el-ignored>"
        + "</jsp-property-group></jsp-config></web-app>";
    // Here web.xml alone turns EL off for *.jsp, so nothing is reported; the next check sets
    // isELIgnored=false in the page.
    assertEquals(0, check(PAGE, webXml).length);
    // the page directive wins over jsp-config
    assertEquals(1, check("<%@ page isELIgnored=\"false\" %>" + PAGE, webXml).length);
  }

  @Test
  void deferredSyntaxAllowedAsLiteralLetsDeferredSyntaxStandAsText() throws Exception {
    String page = "<p>#{x +}</p>\n";
    // Without the directive, #{x +} is parsed as deferred EL and its error reported; with
    // deferredSyntaxAllowedAsLiteral it stays plain text.
    assertEquals(1, check(page, null).length);
    page = "<%@ page deferredSyntaxAllowedAsLiteral=\"true\" %>" + page;
    assertEquals(0, check(page, null).length);
  }
}
