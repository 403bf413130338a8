/*
 * Runs JspParser over pages in a temporary web application that holds one TLD and one tag file,
 * and checks the node tree, directives, resolved tag infos and diagnostics. webApp writes the
 * library files first and then builds a CPL whose web-app feature points its single root at the
 * temp folder, so taglib uris and tag dirs resolve there. parse writes a page and parses it
 * without compiling. names flattens one level of children into strings, and diags renders
 * diagnostics as "line:message", so each test compares plain lists.
 */
package weblogic.jsp.internal.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.Application;
import weblogic.jsp.internal.Ast;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.Javelin;
import weblogic.jsp.internal.jsp.ast.Action;
import weblogic.jsp.internal.jsp.ast.JspNode;
import weblogic.jsp.internal.jsp.ast.Page;
import weblogic.jsp.internal.jsp.ast.TagElement;
import weblogic.jsp.internal.jsp.tag.TagFileTagInfo;
import weblogic.jsp.internal.tokens.TokenStream;
import weblogic.jsp.wlw.util.filesystem.FS;

class JspParserTest {
  @TempDir
  Path root;
  CPL cpl;
  JspLanguageX lang;

  @BeforeEach
  void webApp() throws Exception {
    // Tag hello has a required name attribute that accepts request-time values; pages reach the
    // library through its uri.
    write("WEB-INF/tlds/my.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">"
        + "<tlib-version>1.0</tlib-version><short-name>m</short-name><uri>http://example.com/my</uri>"
        + "<tag><name>hello</name><tag-class>x.Hello</tag-class><body-content>JSP</body-content>"
        + "<attribute><name>name</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute>"
        + "</tag></taglib>");
    // box.tag declares an empty body, dynamic attributes collected in rest, a required title, a
    // fragment f and an AT_END variable v.
    write("WEB-INF/tags/box.tag", "<%@ tag body-content=\"empty\" dynamic-attributes=\"rest\" %>\n"
        + "<%@ attribute name=\"title\" required=\"true\" %>\n<%@ attribute name=\"f\" fragment=\"true\" %>\n"
        + "<%@ variable name-given=\"v\" scope=\"AT_END\" %>\n<b>${title}</b>");
    Javelin javelin = new Javelin(true);
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);
    cpl = new Application(javelin, "app").createCPL("cpl");
    cpl.setClassLoader(getClass().getClassLoader());
    URI[] roots = { root.toUri() };
    // One root, the temp folder, and no extra libraries.
    cpl.setFeature(IWebAppProjectFeature.class, new IWebAppProjectFeature() {
      public URI[] getRoots() { return roots; }
      public URI[] getExtraLibs() { return new URI[0]; }
    });
    lang = new JspLanguageX(javelin);
  }

  private File write(String path, String text) throws Exception {
    Path p = root.resolve(path);
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text).toFile();
  }

  private Ast parse(String path, String text) throws Exception {
    return new JspParser(cpl, FS.getIFile(write(path, text)), lang).parse();
  }

  private static List<String> names(JspNode parent) {
    List<String> names = new ArrayList<>();
    // Only direct children are listed: a TagElement gives its tag name, and any other node gives
    // its node type as a decimal string.
    for (JspNode n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      names.add(n instanceof TagElement ? ((TagElement) n).getTag().nameString : "" + n.getNodeType());
    return names;
  }

  /** Each diagnostic as "line:message" (1-based line). */
  private static List<String> diags(Ast ast) {
    TokenStream ts = (TokenStream) ast.getTokenStream();
    List<String> list = new ArrayList<>();
    for (Diagnostic d : ast.getDiagnosticList(true))
      list.add((ts.getLine(d.getStartingOffset()) + 1) + ":" + d.getMessage());
    return list;
  }

  @Test
  void standardSyntaxPageWithTaglibsIncludeScriptingAndTagFile() throws Exception {
    write("inc.jspf", "<%@ page import=\"java.util.*\" %>inc");
    Ast ast = parse("page.jsp", "<%@ taglib prefix=\"m\" uri=\"http://example.com/my\" %>"
        + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><%@ include file=\"inc.jspf\" %>\n"
        + "<p>${x}</p><%-- c --%><% int i = 0; %><%= i %>"
        + "<m:hello name=\"<%= i %>\"><jsp:attribute name=\"name\">a</jsp:attribute></m:hello>"
        + "<t:box title='${x}'/><jsp:useBean id=\"b\" class=\"java.util.Date\"/>");
    assertEquals(List.of(), diags(ast));
    Page page = (Page) ast.getRoot();
    // The twelve children are listed in source order; the include directive is a node of its own
    // and holds the included file's nodes.
    assertEquals(List.of("jsp:directive.taglib", "jsp:directive.taglib", "jsp:directive.include", "11",
        "7", "10", "7", "jsp:scriptlet", "jsp:expression", "m:hello", "t:box", "jsp:useBean"), names(page));
    // The fourth child is the include directive, and its children come from inc.jspf.
    assertEquals(List.of("jsp:directive.page", "7"), names(page.getFirstChild().getNextSibling()
        .getNextSibling().getNextSibling()));
    // The import is declared only in inc.jspf, yet it reaches the including page's directives.
    assertEquals("java.util.*", page.getDirectives().getPageAttribute("import"));
    // The relative include "inc.jspf" is recorded root-relative as "/inc.jspf".
    assertEquals(Set.of("/inc.jspf"), page.getDirectives().getStaticIncludes());
    assertEquals(Set.of("/WEB-INF/tags/box.tag"), page.getDirectives().getReferencedTagFiles());
    List<Action> actions = new ArrayList<>();
    // Every action must have a resolved tag info; the tag name is the assertion message, so a
    // failure names the action.
    for (JspNode n = page.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Action) {
        actions.add((Action) n);
        assertNotNull(((Action) n).getTag().info, ((Action) n).getTag().nameString);
      }
    // The actions are the three directives, the scriptlet, the expression, m:hello, t:box and
    // jsp:useBean, so index 5 is m:hello, index 6 is t:box and index 3 is the scriptlet.
    Action hello = actions.get(5);
    assertEquals(Action.CUSTOM, hello.getActionType());
    // The first attribute is the <%= i %> expression, kept with its inner text " i "; the next is
    // the jsp:attribute element, whose value is its body "a".
    assertTrue(hello.getTag().attrs.isExpr);
    assertEquals(" i ", hello.getTag().attrs.valueString);
    assertTrue(hello.getTag().attrs.next.isElement);
    assertEquals("a", hello.getTag().attrs.next.valueString);
    TagFileTagInfo box = (TagFileTagInfo) actions.get(6).getTag().info;
    assertTrue(actions.get(6).getTag().attrs.isELExpr);
    assertTrue(box.getAttributeEx("title").isRequired());
    // A fragment attribute takes the JspFragment type and accepts request-time values, although
    // box.tag states neither.
    assertEquals("javax.servlet.jsp.tagext.JspFragment", box.getAttributeEx("f").getTypeName());
    assertTrue(box.getAttributeEx("f").canBeRequestTime());
    assertEquals("<%", actions.get(3).getTag().name.getLexeme());
    assertEquals("v", box.getTagVariableInfos()[0].getNameGiven());
    assertEquals("rest", box.getTagFileInfo().getDynamicAttributeMapName());
    assertEquals("empty", box.getBodyContent());
    assertEquals(Action.USEBEAN, actions.get(7).getActionType());
    assertNotNull(page.getFirstChild().getNextSibling().getNextSibling().getNextSibling().getNextSibling()
        .getNextSibling().getNestedAst());
    // With isELIgnored, ${x} makes no EL node; the page has only the directive and one other node.
    Page ignored = (Page) parse("el.jsp", "<%@ page isELIgnored=\"true\" %>${x}").getRoot();
    assertEquals(List.of("jsp:directive.page", "7"), names(ignored));
  }

  @Test
  void xmlSyntaxTakesTaglibsFromNamespaces() throws Exception {
    Ast ast = parse("doc.jspx", "<?xml version=\"1.0\"?>\n<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\""
        + " version=\"2.0\"><p xmlns:m=\"http://example.com/my\"><m:hello name=\"a&amp;b\"/></p>"
        + "<jsp:scriptlet>int i;</jsp:scriptlet><![CDATA[<b>]]><m:hello/></jsp:root>");
    assertEquals(List.of(), diags(ast));
    Page page = (Page) ast.getRoot();
    assertTrue(page.getDirectives().isXMLDocument());
    Action jspRoot = (Action) page.getFirstChild(); // white space alone is no template in XML
    assertEquals(Action.ROOT, jspRoot.getActionType());
    // The children of jsp:root are the p element, the scriptlet, the CDATA section's node and the
    // last m:hello.
    assertEquals(List.of("p", "jsp:scriptlet", "9", "m:hello"), names(jspRoot));
    Action hello = (Action) jspRoot.getFirstChild().getFirstChild();
    assertNotNull(hello.getTag().info);
    // The &amp; entity in the attribute is decoded to & in the value.
    assertEquals("a&b", hello.getTag().attrs.valueString);
    // Prefixes declared with xmlns are recorded for the XML document.
    assertNotNull(page.getDirectives()._taglibsForXML.get("m"));
    // m is out of scope after </p>: the last m:hello is plain XML
    assertFalse(jspRoot.getFirstChild().getNextSibling().getNextSibling().getNextSibling() instanceof Action);
  }

  @Test
  void jspConfigGivesPreludesXmlSyntaxAndScriptingInvalid() throws Exception {
    // One property group makes *.jsp files scripting-invalid with a prelude; the other treats
    // *.xml files as XML documents.
    write("WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><jsp-config>"
        + "<jsp-property-group><url-pattern>*.jsp</url-pattern><scripting-invalid>true</scripting-invalid>"
        + "<include-prelude>/WEB-INF/pre.jspf</include-prelude></jsp-property-group><jsp-property-group>"
        + "<url-pattern>*.xml</url-pattern><is-xml>true</is-xml></jsp-property-group></jsp-config></web-app>");
    write("WEB-INF/pre.jspf", "pre");
    Ast ast = parse("a.jsp", "a\n<% int i; %>");
    // The prelude's nodes come first; the scriptlet is still parsed as a node, but it yields the
    // single diagnostic.
    assertEquals(List.of("11", "7", "jsp:scriptlet"), names((Page) ast.getRoot()));
    assertEquals(1, diags(ast).size());
    assertTrue(diags(ast).get(0).matches("2:.*<%.*"), diags(ast).toString());
    // The *.xml property group makes d.xml an XML document, so <% x %> inside p is not parsed as a
    // scriptlet and p has one non-tag child.
    Page doc = (Page) parse("d.xml", "<p><% x %></p>").getRoot();
    assertTrue(doc.getDirectives().isXMLDocument());
    assertEquals(List.of("7"), names(doc.getFirstChild()));
  }

  @Test
  void errorsAreReportedAtTheirLines() throws Exception {
    Ast ast = parse("bad.jsp", "<%@ taglib prefix=\"m\" uri=\"http://example.com/my\" %>\n"
        + "<%@ taglib prefix=\"u\" uri=\"http://example.com/none\" %>\n<m:hello name=\"a\">\n"
        + "<m:nope/>\n<jsp:getProperty name=\"a\" property=\"b\"> x </jsp:getProperty>\n"
        + "<%@ include file=\"missing.jspf\" %>\n${x\n");
    List<String> d = diags(ast);
    assertEquals(6, d.size(), d.toString());
    assertTrue(d.get(0).startsWith("2:"), d.toString());
    assertTrue(d.get(1).matches("4:.*m:nope.*"), d.toString());
    assertTrue(d.get(2).matches("5:.*body.*"), d.toString());
    assertTrue(d.get(3).matches("6:.*missing.jspf.*"), d.toString());
    assertTrue(d.get(4).startsWith("7:"), d.toString());
    assertTrue(d.get(5).matches("3:.*m:hello.*"), d.toString());
  }
}
