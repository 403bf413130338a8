/*
 * Writes pages and tag files into a temporary web application, checks each one into a JspLocator,
 * compiles every checked locator in one batch into WEB-INF/classes, and then loads, inspects or
 * serves the result. webApp builds a fresh CPL and language before each test. check must come
 * before compile, because compile only handles the locators gathered in the shared list. load and
 * serve read the classes that compile wrote. Errors come back as "line:message" strings, so tests
 * compare plain lists, and the options map is read through the CPL so a test can switch compiler
 * between checks.
 */
package weblogic.jsp.internal.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.VariableInfo;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICheckResult;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.Application;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.Javelin;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.tokens.TokenStream;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/** Pages and tag files of a small web application turned into Java and compiled. */
public class JspJavaTransformTest {
  @TempDir
  Path root;
  CPL cpl;
  JspLanguageX lang;
  /**
   * The CPL's IJspCompilerOptions reads this map through options::get, so an entry put after setup
   * still takes effect and an absent key yields null.
   */
  final Map<String, String> options = new HashMap<>();
  /**
   * Every locator checked since the last clear; compile works on all of them together, so a test
   * that wants a fresh batch clears it first.
   */
  final List<JspLocator> locators = new ArrayList<>();

  static final String BOX = "<%@ attribute name=\"title\" required=\"true\" rtexprvalue=\"true\" %>\n"
      + "<%@ attribute name=\"footer\" fragment=\"true\" %>\n"
      + "<div>${title}<jsp:doBody/><jsp:invoke fragment=\"footer\"/></div>\n";

  @BeforeEach
  void webApp() throws Exception {
    // The output folder that compile writes to and load builds its URL over is made up front.
    Files.createDirectories(root.resolve("WEB-INF/classes"));
    Javelin javelin = new Javelin(true);
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);
    javelin.setFeatureClass(IWebAppProjectFeature.class, Javelin.WebAppProject.class);
    // The temporary folder is the web application root, so page paths passed to check are relative
    // to it.
    cpl = new Application(javelin, "app").createWebAppCPL(root.toFile());
    // The cast turns the method reference into IJspCompilerOptions, so each option lookup by name
    // reads the options map.
    cpl.setFeature(IJspCompilerOptions.class, (IJspCompilerOptions) options::get);
    lang = new JspLanguageX(javelin);
  }

  /**
   * Writes text at path under root, creating parent folders, and runs the analyzer with an
   * environment that records no dependencies and has no earlier results. The locator is kept for
   * the next compile and also returned.
   */
  private JspLocator check(String path, String text) throws Exception {
    Path p = root.resolve(path);
    Files.createDirectories(p.getParent());
    IFile file = FS.getIFile(Files.writeString(p, text).toFile());
    JspLocator locator = (JspLocator) lang.createAnalyzer(cpl, file).check(null,
        new IAnalyzer.ILanguageEnvironment() {
          public void addDependency(IFile f, boolean binary) {}
          public ICheckResult getLastCheckResult(IFile f, String key) { return null; }
        }, null);
    locators.add(locator);
    return locator;
  }

  /** Compiles what was checked into WEB-INF/classes; the errors as "line:message". */
  private List<String> compile() throws Exception {
    cpl.setClassLoader(cpl.getClassLoader()); // the compiler of the options
    JspScriptLocator.compile(cpl, locators, root.resolve("WEB-INF/classes").toFile());
    List<String> errors = new ArrayList<>();
    // Only ERROR diagnostics are kept; the token stream's line is 0-based, so adding 1 gives the
    // line the tests name, e.g. a scriptlet on the second line of a page yields "2:...".
    for (JspLocator l : locators)
      for (Diagnostic d : l.getDiagnosticList(true))
        if (d.getSeverity() == Diagnostic.Severity.ERROR)
          errors.add((((TokenStream) l.getAst().getTokenStream()).getLine(d.getStartingOffset()) + 1)
              + ":" + d.getMessage());
    return errors;
  }

  /**
   * A new URLClassLoader over WEB-INF/classes, with the test's loader as parent so servlet and tag
   * classes resolve there. Passing true to Class.forName initializes the class, so its static
   * initializers run here.
   */
  private Class<?> load(JspLocator locator) throws Exception {
    URL classes = root.resolve("WEB-INF/classes").toUri().toURL();
    return Class.forName(locator._locatorScript.getClassName(), true,
        new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()));
  }

  /** Compiles what was checked and serves locator's page in Jetty with a JSP runtime; the body of GET uri. */
  private String serve(JspLocator locator, String uri) throws Exception {
    // serve fails the test before starting Jetty if the batch has any compile error.
    assertEquals(List.of(), compile());
    JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
    Server server = new Server();
    // Jetty's LocalConnector takes requests in memory, so no port is opened.
    LocalConnector local = new LocalConnector(server);
    server.addConnector(local);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder((Servlet) load(locator).getConstructor().newInstance()), "/*");
    server.setHandler(context);
    server.start();
    try {
      // The body is everything after the blank line that ends the headers.
      String response = local.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n");
      return response.substring(response.indexOf("\r\n\r\n") + 4);
    } finally {
      // Stopping in finally shuts the server down even when the request throws.
      server.stop();
    }
  }

  @Test
  void tagFileWithAFragmentAttributeAndDoBodyCompilesAndLoads() throws Exception {
    JspLocator tag = check("WEB-INF/tags/box.tag", BOX);
    assertEquals(List.of(), compile());
    // no packagePrefix option: the class name takes the CPL's default prefix
    Class<?> c = load(tag);
    // The class name follows the path: WEB-INF/tags/box.tag gives package
    // jsp_servlet._web_inf._tags and class __box, with each folder lowercased and prefixed by one
    // underscore and the file name, without extension, prefixed by two.
    assertEquals("jsp_servlet._web_inf._tags.__box", c.getName());
    assertTrue(javax.servlet.jsp.tagext.SimpleTag.class.isAssignableFrom(c));
    c.getMethod("setTitle", String.class);
    c.getMethod("setFooter", JspFragment.class);
    // the serialized tag info reads back whole
    String[] bytes = ((String) c.getField("_tagx_TagInfo").get(null)).split(",");
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++)
      b[i] = Byte.parseByte(bytes[i]);
    TagInfoEx info = TagInfoEx.read(new ObjectInputStream(new ByteArrayInputStream(b)));
    // The two attributes are title and footer from BOX.
    assertEquals(2, info.getAttributesEx().length);
    assertEquals("jsp_servlet._web_inf._tags.__box", info.getTagClassName());
  }

  @Test
  void pageWithScriptletExpressionCustomTagAndStaticIncludeCompiles() throws Exception {
    check("WEB-INF/tags/box.tag", BOX);
    check("inc.jspf", "<b>${param.x}</b>\n");
    JspLocator page = check("dir/index.jsp", "<%@ page import=\"java.util.*\" %>\n"
        + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>\n<%@ include file=\"/inc.jspf\" %>\n"
        + "<% List<String> l = new ArrayList<String>(); l.add(\"a\"); %>\n<p><%= l.size() %></p>\n"
        + "<t:box title=\"<%= l.get(0) %>\">body ${2}<jsp:attribute name=\"footer\">foot</jsp:attribute></t:box>\n");
    assertEquals(List.of(), compile());
    Class<?> c = load(page);
    // dir/index.jsp maps to package jsp_servlet._dir and class __index, and the generated Java
    // source is kept beside the class file.
    assertEquals("jsp_servlet._dir.__index", c.getName());
    assertTrue(javax.servlet.jsp.HttpJspPage.class.isAssignableFrom(c));
    assertTrue(Files.exists(root.resolve("WEB-INF/classes/jsp_servlet/_dir/__index.java")));
  }

  @Test
  void javaErrorInAScriptletIsReportedOnItsLine() throws Exception {
    // The same bad page is checked once for each compiler so their messages can be compared.
    String page = "<html>\n<% int n = \"s\"; %>\n</html>\n";
    check("bad.jsp", page);
    JspLocator good = check("good.jsp", "ok\n");
    assertEquals(List.of("2:Java: incompatible types: String cannot be converted to int"), compile());
    assertEquals("jsp_servlet.__good", load(good).getName()); // javac's failed batch compiled again
    // Clearing the list and rechecking after setting compiler to jdt makes the second batch hold
    // only bad.jsp, compiled with the other compiler.
    locators.clear();
    options.put("compiler", "jdt");
    check("bad.jsp", page);
    assertEquals(List.of("2:Java: Type mismatch: cannot convert from String to int"), compile());
  }

  /** Mended: with javac a syntax error hid the other page's type error, and the good page was not compiled. */
  @Test
  void javacReportsTheErrorsOfEveryPageAndCompilesTheGoodOne() throws Exception {
    check("syntax.jsp", "<% int n = 1 +; %>\n");
    check("type.jsp", "\n<% int x = \"s\"; %>\n");
    JspLocator good = check("good.jsp", "ok\n");
    assertEquals(List.of("1:Java: illegal start of expression",
        "2:Java: incompatible types: String cannot be converted to int"), compile());
    assertEquals("jsp_servlet.__good", load(good).getName());
  }

  @Test
  void aLibraryTagNamedInvokeInATagFileIsNoJspInvoke() throws Exception {
    // A library tag named invoke with an attribute named fragment makes <m:invoke
    // fragment="footer"/> look like jsp:invoke.
    check("WEB-INF/tags/my/invoke.tag", "<%@ attribute name=\"fragment\" %>\nmy ${fragment}\n");
    JspLocator tag = check("WEB-INF/tags/box2.tag", "<%@ taglib prefix=\"m\" tagdir=\"/WEB-INF/tags/my\" %>\n"
        + "<%@ attribute name=\"footer\" fragment=\"true\" %>\n<m:invoke fragment=\"footer\"/>\n");
    assertEquals(List.of(), compile());
    String java = tag._locatorScript.getJavaText();
    // The generated Java must hold no jsp:invoke handling; "footer" reaches the custom tag's
    // setter as a plain string.
    assertFalse(java.contains("syncBeforeInvoke"), java);
    assertTrue(java.contains("__tag0.setFragment(\"footer\");"), java);
  }

  /**
   * Handler class named in d.tld; it adds nothing to TagSupport.
   */
  public static class Def extends javax.servlet.jsp.tagext.TagSupport {
  }

  /** Declares d (AT_END) and it (NESTED). */
  public static class DefTei extends javax.servlet.jsp.tagext.TagExtraInfo {
    /**
     * Returns the same two variables for any tag data: d is declared after the tag ends, and it is
     * declared only inside the body.
     */
    public VariableInfo[] getVariableInfo(javax.servlet.jsp.tagext.TagData data) {
      return new VariableInfo[] { new VariableInfo("d", "java.lang.String", true, VariableInfo.AT_END),
          new VariableInfo("it", "java.lang.Integer", true, VariableInfo.NESTED) };
    }
  }

  @Test
  void scriptingVariablesOfATagReachTheScriptletsOfItsBodyAndAfterIt() throws Exception {
    // The TLD under WEB-INF is found through its uri urn:d by the taglib directive in v.jsp.
    Files.writeString(root.resolve("WEB-INF/d.tld"), "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" "
        + "version=\"2.1\"><tlib-version>1.0</tlib-version><short-name>d</short-name><uri>urn:d</uri><tag>"
        + "<name>def</name><tag-class>" + Def.class.getName() + "</tag-class><tei-class>"
        + DefTei.class.getName() + "</tei-class><body-content>JSP</body-content></tag></taglib>");
    // it is used inside the body, and d is used after the first and the second d:def. An empty
    // error list shows that each variable is declared where these scriptlets use it.
    check("v.jsp", "<%@ taglib prefix=\"d\" uri=\"urn:d\" %>\n<d:def><%= it.intValue() %></d:def>\n"
        + "<%= d.length() %><d:def/><%= d %>\n");
    assertEquals(List.of(), compile());
  }

  @Test
  void tagFileOutsideATagLibraryCompiles() throws Exception {
    // loose.tag lies outside WEB-INF/tags, so it has no TagFileInfo, yet it compiles to
    // jsp_servlet.__loose.
    JspLocator tag = check("loose.tag", "loose\n");
    assertNull(tag.getPage().getDirectives().getTagFileInfo());
    assertEquals(List.of(), compile());
    assertEquals("jsp_servlet.__loose", load(tag).getName());
  }

  /** Mended: in a JSP document the white space between two EL expressions was dropped. */
  @Test
  void whiteSpaceBetweenExpressionsOfAJspDocumentIsTemplateText() throws Exception {
    // The space between the two EL expressions must reach the response, giving "A B" for a=A and
    // b=B.
    JspLocator page = check("doc.jspx", "<p>${param.a} ${param.b}</p>");
    assertEquals("<p>A B</p>", serve(page, "/doc.jspx?a=A&b=B"));
  }

  /** Mended: the functions of a tag library were not bound, so EL calling one failed at request time. */
  @Test
  void elFunctionsOfATagLibraryRunInTextAndAttributes() throws Exception {
    // Function str is bound to String.valueOf(Object), and the library is found through its uri
    // urn:f.
    Files.writeString(root.resolve("WEB-INF/f.tld"), "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" "
        + "version=\"2.1\"><tlib-version>1.0</tlib-version><short-name>f</short-name><uri>urn:f</uri><function>"
        + "<name>str</name><function-class>java.lang.String</function-class>"
        + "<function-signature>java.lang.String valueOf(java.lang.Object)</function-signature></function></taglib>");
    JspLocator page = check("fn.jspx", "<p xmlns:f=\"urn:f\" title=\"${f:str(param.x)}\">${f:str(param.x)}</p>");
    // The call runs both in an attribute and in text, and the xmlns:f declaration stays in the
    // output element.
    assertEquals("<p xmlns:f=\"urn:f\" title=\"7\">7</p>", serve(page, "/fn.jspx?x=7"));
  }
}
