/*
 * Tests how JspConfiguration reads the jsp-config of a web.xml given as text and answers for a
 * path: which property set applies, whether the path counts as a JSP, and how several matching
 * groups combine. It also checks URLPattern parsing and ConfigurationParser.parseBuffer, and runs
 * the class's own main as a self-check.
 */
package weblogic.jsp.internal.jsp.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JspConfigurationTest {

  /**
   * Wraps the given jsp-property-group elements in a version 2.4 web-app, so each test writes only
   * its groups.
   */
  private static JspConfiguration config(String jspConfig) {
    return new JspConfiguration(new StringReader(
        "<web-app version=\"2.4\"><jsp-config>" + jspConfig + "</jsp-config></web-app>"));
  }

  @Test
  void twoPropertyGroupsGiveEachPageItsProperties() {
    JspConfiguration jc = config(
        "<jsp-property-group><url-pattern>*.jsp</url-pattern><page-encoding>UTF-8</page-encoding>"
        + "<include-prelude>/top.jspf</include-prelude><buffer>16kb</buffer></jsp-property-group>"
        + "<jsp-property-group><url-pattern>/admin/*</url-pattern><scripting-invalid>true</scripting-invalid>"
        + "<el-ignored>true</el-ignored><include-coda>/end.jspf</include-coda><is-xml>true</is-xml></jsp-property-group>");
    // /index.jsp matches only *.jsp, so it gets the first group's values; 16kb is expected as 16 *
    // 1024 = 16384, and scripting-invalid, never set, reads as FALSE rather than null.
    JspPropertySet page = jc.findPropertySet("/index.jsp");
    assertEquals("UTF-8", page.getPageEncoding());
    assertEquals(Arrays.asList("/top.jspf"), page.getPreludes());
    assertNull(page.getCodas());
    assertEquals(16 * 1024, page.getBufferSize());
    assertEquals(Boolean.FALSE, page.getScriptingInvalid());

    // /admin/users.jsp matches both groups, so it gets the second group's flags and coda together
    // with the first group's encoding and prelude.
    JspPropertySet admin = jc.findPropertySet("/admin/users.jsp");
    assertEquals(Boolean.TRUE, admin.getScriptingInvalid());
    assertEquals(Boolean.TRUE, admin.getIgnoreEL());
    assertEquals(Boolean.TRUE, admin.getIsXml());
    assertEquals("UTF-8", admin.getPageEncoding());
    assertEquals(Arrays.asList("/top.jspf"), admin.getPreludes());
    assertEquals(Arrays.asList("/end.jspf"), admin.getCodas());

    assertNotNull(jc.findPropertySet("/admin/report.xyz"));
    assertTrue(jc.isJspFile("/admin/report.xyz"));
    assertNull(jc.findPropertySet("/docs/readme.txt"));
    assertFalse(jc.isJspFile("/docs/readme.txt"));
    assertNull(jc.findPropertySet("/WEB-INF/tags/a.tag"));
  }

  @Test
  void selfTestPasses() {
    // main runs the class's own assert statements, which only take effect when assertions are
    // enabled.
    JspConfiguration.main(new String[0]); // surefire runs with -ea
  }

  @Test
  void preludesOfOneGroupAreAddedOnceWhenTwoOfItsPatternsMatch() {
    JspConfiguration jc = config("<jsp-property-group><url-pattern>*.jsp</url-pattern>"
        + "<url-pattern>/foo/*.jsp</url-pattern><include-prelude>p.jspf</include-prelude>"
        + "<include-coda>c.jspf</include-coda></jsp-property-group>");
    // Both patterns of the one group match /foo/bar.jsp, yet its prelude and coda each appear
    // once.
    JspPropertySet jps = jc.findPropertySet("/foo/bar.jsp");
    assertEquals(Arrays.asList("p.jspf"), jps.getPreludes());
    assertEquals(Arrays.asList("c.jspf"), jps.getCodas());
  }

  @Test
  void jspFilesWithoutPropertyGroups() {
    // With no jsp-config, .jsp and .jspx names count as JSPs and still get a property set; a
    // web-app with no version attribute is expected to give ignoreEL TRUE.
    JspConfiguration jc = new JspConfiguration(new StringReader("<web-app version=\"2.4\"/>"));
    assertTrue(jc.isJspFile("/a.jsp"));
    assertTrue(jc.isJspFile("b.jspx"));
    assertFalse(jc.isJspFile("/c.html"));
    assertNotNull(jc.findPropertySet("/a.jsp"));
    assertEquals(Boolean.TRUE,
        new JspConfiguration(new StringReader("<web-app/>")).findPropertySet("/a.jsp").getIgnoreEL());
  }

  @Test
  void directoryPreludesReachSubdirectoriesOnly() {
    JspConfiguration jc = config("<jsp-property-group><url-pattern>*.jsp</url-pattern></jsp-property-group>"
        + "<jsp-property-group><url-pattern>/foo/*.svg</url-pattern>"
        + "<include-prelude>svg.jspf</include-prelude></jsp-property-group>");
    // /foobar/x.jsp matches only the first group, which has no prelude, so getPreludes is null;
    // /foo/x.svg matches the second and gets svg.jspf.
    assertNull(jc.findPropertySet("/foobar/x.jsp").getPreludes());
    assertEquals(Arrays.asList("svg.jspf"), jc.findPropertySet("/foo/x.svg").getPreludes());
  }

  @Test
  void urlPatternsAndBufferValues() {
    assertThrows(IllegalArgumentException.class, () -> new URLPattern("/a*b/*.jsp", true));
    URLPattern p = new URLPattern("/svg/*.svg", true);
    assertEquals("/svg", p.getPath());
    assertEquals("svg", p.getExtension());
    assertEquals(new URLPattern("/x/*", true), new URLPattern("/x/*", true));
    assertNull(new URLPattern("foo.jsp", true).getExtension());
    ConfigurationParser cp = new ConfigurationParser();
    // none gives 0; a bare 8 gives -1 when the fourth argument is false and 8 * 1024 = 8192 when
    // it is true; a non-number with the third argument true throws.
    assertEquals(0, cp.parseBuffer(null, "none", false, false));
    assertEquals(-1, cp.parseBuffer(null, "8", false, false));
    assertEquals(8192, cp.parseBuffer(null, "8", false, true));
    assertThrows(IllegalArgumentException.class, () -> cp.parseBuffer(null, "big", true, false));
  }
}
