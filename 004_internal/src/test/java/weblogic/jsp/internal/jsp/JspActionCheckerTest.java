/*
 * Before each test, builds a web application in a temporary folder containing one TLD with a
 * validator, a TagExtraInfo and typed attributes. A .tldx marks one tag and one attribute
 * deprecated, and an enum is compiled into WEB-INF/classes where only the CPL's class loader sees
 * it. Each test writes a page, runs the JSP analyzer's check on it and compares the diagnostics as
 * "line:message" strings. The locator kept from the last check is then used to find actions and
 * their declared variables. Compiler options come from a mutable map that tests change between
 * checks.
 */
package weblogic.jsp.internal.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICheckResult;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.Application;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.Javelin;
import weblogic.jsp.internal.jsp.ast.Action;
import weblogic.jsp.internal.tokens.TokenStream;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/** Pages parsed and checked as the JSP analyzer does it, on a small web application. */
class JspActionCheckerTest {
  @TempDir
  Path root;
  CPL cpl;
  JspLanguageX lang;
  JspLocator locator;
  final Map<String, String> options = new HashMap<>();
  /**
   * Static because the checker builds Tei itself from its class name in the TLD. It records each
   * name attribute seen, in order, and is cleared in setup.
   */
  static final List<String> teiSaw = new ArrayList<>();

  /** Reports name="bad"; declares the variable v. */
  public static class Tei extends TagExtraInfo {
    /**
     * Returns null, meaning no messages, unless the name is "bad".
     */
    public ValidationMessage[] validate(TagData data) {
      teiSaw.add((String) data.getAttribute("name"));
      return "bad".equals(data.getAttribute("name"))
          ? new ValidationMessage[] { new ValidationMessage(null, "bad name") } : null;
    }

    public VariableInfo[] getVariableInfo(TagData data) {
      return new VariableInfo[] { new VariableInfo("v", "java.lang.String", true, VariableInfo.AT_END) };
    }
  }

  /** Flags each hello of the XML view named "forbidden", then the page as a whole. */
  public static class Validator extends TagLibraryValidator {
    /**
     * Parses the page's XML view and adds a message carrying the jsp:id of every prefix:hello
     * named forbidden; a parse failure becomes a message too. If anything was collected, a final
     * message without an id rejects the page as a whole.
     */
    public ValidationMessage[] validate(String prefix, String uri, PageData page) {
      List<ValidationMessage> msgs = new ArrayList<>();
      try {
        NodeList tags = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(page.getInputStream()).getElementsByTagName(prefix + ":hello");
        for (int i = 0; i < tags.getLength(); i++)
          if ("forbidden".equals(((Element) tags.item(i)).getAttribute("name")))
            msgs.add(new ValidationMessage(((Element) tags.item(i)).getAttribute("jsp:id"), "forbidden"));
      } catch (Exception e) {
        msgs.add(new ValidationMessage(null, e.toString()));
      }
      if (!msgs.isEmpty())
        msgs.add(new ValidationMessage(null, "page rejected"));
      return msgs.toArray(new ValidationMessage[0]);
    }
  }

  /**
   * An abstract class implementing JspPage, accepted by the superclass option.
   */
  public static abstract class Base implements javax.servlet.jsp.JspPage {
  }

  @BeforeEach
  void webApp() throws Exception {
    // Filled in turn with name, rtexprvalue and type.
    String attr = "<attribute><name>%s</name><rtexprvalue>%s</rtexprvalue><type>%s</type></attribute>";
    // hello requires name. n is an int, color is the enum p.Color, fixed takes no request-time
    // value, and was is deprecated by the .tldx. old has a JSP body and declares w through
    // name-given.
    write("WEB-INF/t.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">"
        + "<tlib-version>1.0</tlib-version><short-name>t</short-name><uri>urn:t</uri>"
        + "<validator><validator-class>" + Validator.class.getName() + "</validator-class></validator>"
        + "<tag><name>hello</name><tag-class>x.Hello</tag-class><tei-class>" + Tei.class.getName()
        + "</tei-class><body-content>empty</body-content>"
        + "<attribute><name>name</name><required>true</required></attribute>"
        + String.format(attr, "n", true, "int") + String.format(attr, "color", true, "p.Color")
        + String.format(attr, "fixed", false, "java.lang.String") + String.format(attr, "was", false, "java.lang.String")
        + "</tag><tag><name>old</name><tag-class>x.Old</tag-class><body-content>JSP</body-content><variable><name-given>w</name-given></variable></tag></taglib>");
    write("WEB-INF/t.tldx", "<taglib-extension><uri>urn:t</uri><tag><name>old</name><deprecated>true</deprecated></tag>"
        + "<tag><name>hello</name><attribute><name>was</name><deprecated>true</deprecated></attribute></tag></taglib-extension>");
    // a class that only the web application's class loader sees
    File src = write("src/p/Color.java", "package p; public enum Color { RED, GREEN }");
    File classes = root.resolve("WEB-INF/classes").toFile();
    classes.mkdirs();
    // A return code of 0 means Color compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));

    Javelin javelin = new Javelin(true);
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);
    cpl = new Application(javelin, "app").createCPL("cpl");
    // The options are read from the live map, so a change to it takes effect on the next check.
    cpl.setFeature(IJspCompilerOptions.class, (IJspCompilerOptions) options::get);
    // The parent is the test's loader, so Tei, Validator and Base also resolve; the URL adds
    // p.Color.
    cpl.setClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader()));
    URI[] roots = { root.toUri() };
    cpl.setFeature(IWebAppProjectFeature.class, new IWebAppProjectFeature() {
      public URI[] getRoots() { return roots; }
      public URI[] getExtraLibs() { return new URI[0]; }
    });
    lang = new JspLanguageX(javelin);
    teiSaw.clear();
  }

  private File write(String path, String text) throws Exception {
    Path p = root.resolve(path);
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text).toFile();
  }

  /** Parses and checks the page; each diagnostic as "line:message". */
  private List<String> check(String path, String text) throws Exception {
    // The environment records no dependencies and offers no earlier check results, so each check
    // starts fresh.
    locator = (JspLocator) lang.createAnalyzer(cpl, FS.getIFile(write(path, text))).check(null,
        new IAnalyzer.ILanguageEnvironment() {
          public void addDependency(IFile file, boolean binary) {}
          public ICheckResult getLastCheckResult(IFile file, String key) { return null; }
        }, null);
    TokenStream ts = (TokenStream) locator.getAst().getTokenStream();
    List<String> list = new ArrayList<>();
    for (Diagnostic d : locator.getDiagnosticList(true))
      list.add((ts.getLine(d.getStartingOffset()) + 1) + ":" + d.getMessage());
    return list;
  }

  private static final String TAGLIB = "<%@ taglib uri=\"urn:t\" prefix=\"t\" %>\n";

  /** The tags of that name in the page, in order. */
  private List<Action> tags(String name) {
    List<Action> list = new ArrayList<>();
    // Walks only the page's direct children, so nested actions are not returned.
    for (weblogic.jsp.internal.jsp.ast.JspNode n = locator.getPage().getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Action && name.equals(((Action) n).getTag().nameString))
        list.add((Action) n);
    return list;
  }

  @Test
  void attributeErrors() throws Exception {
    // xmlns:x is unknown on a custom tag. NAME is reported for its case yet still counts as name.
    // "abc" is no int, and that tag lacks name. PINK is not a Color constant.
    assertEquals(Arrays.asList("2:Unknown attribute \"xmlns:x\".",
        "3:The attribute \"NAME\" is not written in the case that the tag library declares.",
        "4:The value cannot be converted to type int.",
        "4:The required attribute \"name\" is missing.",
        "5:Unknown attribute \"nosuch\".",
        "5:The class p.Color cannot be loaded, or its property editor rejects the value."),
        check("a.jsp", TAGLIB
        + "<t:hello name=\"a\" xmlns:x=\"urn:x\"/>\n"
        + "<t:hello NAME=\"b\" n=\"12\" color=\"RED\"/>\n"
        + "<t:hello n=\"abc\"/>\n"
        + "<t:hello name=\"c\" nosuch=\"1\" color=\"PINK\"/>\n"));
    // the TagExtraInfo gets the value of an attribute written in another case
    assertEquals(Arrays.asList("a", "b", null, "c"), teiSaw);
  }

  @Test
  void bodyDeprecatedAndRequestTimeValues() throws Exception {
    // jsp:text allows no action inside it, and old is deprecated. fixed has rtexprvalue false, so
    // <%= %> is rejected, and was is deprecated.
    assertEquals(Arrays.asList("2:The body of this action holds content that it does not allow.",
        "3:This tag is deprecated.",
        "4:This attribute does not accept a request-time value.",
        "4:This attribute is deprecated."),
        check("b.jsp", TAGLIB
        + "<jsp:text><t:hello name=\"a\"/></jsp:text>\n"
        + "<t:old/>\n"
        + "<t:hello name=\"a\" fixed=\"<%= 1 %>\" was=\"1\"/>\n"));
    // a tag without tei-class declares the variables of its TLD
    assertEquals("w", locator.getVariableInfo(tags("t:old").get(0).getTag())[0].getVarName());
  }

  @Test
  void teiValidateTldValidatorAndDtd() throws Exception {
    // a message with a jsp:id lands on its tag; one without stays at the page's start
    assertEquals(Arrays.asList("2:Invalid tag: bad name", "3:Tag library validation failed: forbidden",
        "1:Tag library validation failed: page rejected"),
        check("c.jsp", TAGLIB + "<t:hello name=\"bad\"/>\n<t:hello name=\"forbidden\"/>\n<t:hello name=\"ok\"/>\n"));
    // The hello rejected by its TagExtraInfo has no variable info; the third, named ok, has v.
    List<Action> tags = tags("t:hello");
    assertNull(locator.getVariableInfo(tags.get(0).getTag()));
    assertEquals("v", locator.getVariableInfo(tags.get(2).getTag())[0].getVarName());

    String dtd = "<!DOCTYPE p [<!ELEMENT p (#PCDATA)>]>\n";
    assertEquals(Arrays.asList(), check("d.jspx", dtd + "<p>caf\u00e9 \u20ac</p>\n"));
    List<String> diags = check("e.jspx", dtd + "<p><q/></p>\n");
    assertTrue(diags.get(0).startsWith("2:The page does not conform to its DTD: ") && diags.get(0).contains("\"q\""), diags.toString());
  }

  @Test
  void superclassOption() throws Exception {
    String page = TAGLIB + "<t:hello name=\"forbidden\"/>\n";
    List<String> validator = Arrays.asList("2:Tag library validation failed: forbidden",
                                           "1:Tag library validation failed: page rejected");
    // unset: nothing to check, and the validators still run
    assertEquals(validator, check("f.jsp", page));
    // A superclass that implements JspPage gives the same diagnostics as none.
    options.put("superclass", Base.class.getName());
    assertEquals(validator, check("f.jsp", page));
    options.put("superclass", "java.lang.Object");
    assertEquals("1:The page superclass java.lang.Object does not implement javax.servlet.jsp.JspPage.", check("f.jsp", page).get(0));
    options.put("superclass", "no.Such");
    assertEquals("1:The page superclass cannot be loaded.", check("f.jsp", page).get(0));
  }
}
