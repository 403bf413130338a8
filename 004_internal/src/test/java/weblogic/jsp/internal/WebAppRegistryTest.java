/*
 * Exercises the tag-library registry JspTagLibraryFeature and the Javelin command on web
 * applications written into a temporary folder. The libraries come from web.xml, WEB-INF folders,
 * jars, wars and tag directories, and change listeners return the pages to re-check. Helpers write
 * files and zip archives, and build a CPL from a Javelin with the web-app and tag-library feature
 * classes set. Command tests call Javelin.run with a PrintStream and compare the exit code with
 * the exact printed diagnostics. The remaining tests query the registry or the CPL directly.
 */
package weblogic.jsp.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.ICPLFeature;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.jsp.JspTagLibraryFeature;
import weblogic.jsp.internal.jsp.JspTagLibraryFeature.TagLibraryContext;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.languages.jsp.IJspExtensionChecker;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/** The tag-library registry of a web application, its change listeners and the CPL they run on. */
public class WebAppRegistryTest {
  @TempDir
  File dir;

  /**
   * A minimal TLD that declares one tag, t, with an empty body under the given uri.
   */
  static String tld(String uri) {
    return "<taglib xmlns='http://java.sun.com/xml/ns/javaee' version='2.1'><tlib-version>1.0</tlib-version>"
        + "<short-name>s</short-name><uri>" + uri + "</uri><tag><name>t</name><tag-class>p.T</tag-class>"
        + "<body-content>empty</body-content></tag></taglib>";
  }

  /**
   * Parent folders are created first, so nested paths such as WEB-INF/a/b/deep.tld work.
   */
  static File write(File root, String path, String text) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  /**
   * Entries come as name/data pairs. Data is either a String written as UTF-8 or a File whose
   * bytes are copied, which lets a jar be placed inside another archive. An odd count makes
   * nameData[i + 1] throw ArrayIndexOutOfBoundsException.
   */
  static File jar(File file, Object... nameData) throws Exception {
    file.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < nameData.length; i += 2) {
        z.putNextEntry(new ZipEntry((String) nameData[i]));
        Object data = nameData[i + 1];
        z.write(data instanceof File ? Files.readAllBytes(((File) data).toPath()) : ((String) data).getBytes("UTF-8"));
      }
    }
    return file;
  }

  /**
   * A token spanning offsets 3 to 7; a diagnostic about an unknown uri is placed at its start, 3.
   */
  static final IToken TOKEN = new IToken() {
    public String getLexeme() { return "uri"; }
    public int getStartingOffset() { return 3; }
    public int getEndingOffset() { return 7; }
  };

  /** A web app in a folder, with the command's features on one CPL. */
  CPL webApp(File root) throws Exception {
    // Registers the implementations that the CPL's features resolve to, so the registry() cast to
    // JspTagLibraryFeature holds.
    Javelin javelin = new Javelin(true);
    javelin.setFeatureClass(IWebAppProjectFeature.class, Javelin.WebAppProject.class);
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);
    return new Application(javelin, "app").createWebAppCPL(root);
  }

  JspTagLibraryFeature registry(CPL cpl) {
    return (JspTagLibraryFeature) cpl.getFeature(ITagLibraryFeature.class);
  }

  /**
   * Each library's reliable URN is followed by a space, so a single library "urn:wx" gives "urn:wx
   * ".
   */
  static String uris(ITagLibraryFeature.ITagLibInfoEx[] libs) {
    StringBuilder sb = new StringBuilder();
    for (ITagLibraryFeature.ITagLibInfoEx lib : libs)
      sb.append(lib.getReliableURN()).append(' ');
    return sb.toString();
  }

  @Test
  void registryFindsEveryLibraryOfAWebAppAndReportsUnknownOnes() throws Exception {
    // web.xml maps urn:webxml to wx.tld, which also declares its own uri urn:wx, so both names
    // resolve below.
    write(dir, "WEB-INF/web.xml", "<web-app xmlns='http://java.sun.com/xml/ns/javaee'><jsp-config><taglib>"
        + "<taglib-uri>urn:webxml</taglib-uri><taglib-location>/WEB-INF/tlds/wx.tld</taglib-location>"
        + "</taglib></jsp-config></web-app>");
    write(dir, "WEB-INF/tlds/wx.tld", tld("urn:wx"));
    write(dir, "WEB-INF/a/b/deep.tld", tld("urn:deep"));
    // Two TLDs in one jar, one directly in META-INF and one in a subfolder of it.
    jar(new File(dir, "WEB-INF/lib/lib.jar"), "META-INF/taglib.tld", tld("urn:jar"), "META-INF/x/two.tld", tld("urn:jar2"));
    write(dir, "WEB-INF/tags/x/box.tag", "<%@ tag body-content='empty' %>box");
    // An implicit.tld in a tag directory supplies the version 1.1 read below.
    write(dir, "WEB-INF/tags/x/implicit.tld", "<taglib version='2.1'><tlib-version>1.1</tlib-version><short-name>x</short-name></taglib>");
    JspTagLibraryFeature reg = registry(webApp(dir));

    // Every one of these uris resolves, including the standard JSP one.
    for (String uri : new String[] { "urn:webxml", "urn:wx", "urn:deep", "urn:jar", "urn:jar2", "http://java.sun.com/JSP/Page" })
      assertNotNull(reg.getTagLibraryInfo(uri, "p"), uri);
    // A tag directory is addressed as urn:jsptagdir: followed by its path. It carries version 1.1
    // from implicit.tld and one tag file, box.tag.
    TagLibInfoEx tagDir = (TagLibInfoEx) reg.getTagLibraryInfo("urn:jsptagdir:/WEB-INF/tags/x", "x", 2);
    assertEquals("1.1", tagDir.getTlibVersion());
    assertEquals(1, tagDir.getTagFilesEx().length);
    assertNotNull(reg.getTagLibraryInfo("/WEB-INF/tags/x/", "x", 1));
    // getTagLibraries(1) yields only urn:wx, the library that web.xml maps, while
    // getTagLibraries(4) yields two here.
    assertEquals("urn:wx ", uris(reg.getTagLibraries(1)));
    assertEquals(2, reg.getTagLibraries(4).length);

    DiagnosticList diags = new DiagnosticList((weblogic.jsp.compiler.ILanguage) null, null);
    IFile page = FS.getIFile(write(dir, "a.jsp", ""));
    // An unknown uri looked up with a context returns null and records one error at the token's
    // start offset, 3.
    assertNull(reg.getTagLibraryInfo("urn:nowhere", "n", 0, new TagLibraryContext(page, TOKEN, diags)));
    assertEquals(1, diags.get(true, weblogic.jsp.compiler.Diagnostic.Severity.ERROR).size());
    assertEquals(3, diags.iterator().next().getStartingOffset());
  }

  @Test
  void commandChecksEveryPageAndFailsOnErrors() throws Exception {
    // my.tld declares tag t with no attributes, so any attribute on m:t is unknown.
    write(dir, "WEB-INF/my.tld", tld("urn:my"));
    write(dir, "ok.jsp", "<%@ taglib prefix='m' uri='urn:my' %>\n<m:t/>");
    write(dir, "sub/bad.jsp", "<%@ taglib prefix='m' uri='urn:my' %>\n<%@ taglib prefix='n' uri='urn:no' %>\n<m:t a='1'/>");
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // With no page named, every page is checked, and the exit code 1 reports that bad.jsp has
    // errors. ok.jsp prints nothing.
    assertEquals(1, Javelin.run(new String[] { "-Dcompiler=none", dir.getPath() }, new java.io.PrintStream(out, true)));
    String bad = new File(dir, "sub/bad.jsp").getPath();
    assertEquals(bad + ":2:28: error: Unknown tag library.\n" + bad + ":3:6: error: Unknown attribute \"a\".\n", out.toString());
    out.reset();
    // Naming ok.jsp after the root checks that page alone. It is clean, so the exit code is 0 and
    // nothing is printed.
    assertEquals(0, Javelin.run(new String[] { "-Dcompiler=none", dir.getPath(), "ok.jsp" }, new java.io.PrintStream(out, true)));
    assertEquals("", out.toString());
  }

  /** Mended: a tag file declared in a TLD was never read, so its attribute directives were lost. */
  @Test
  void tagFileDeclaredInATldKeepsItsDirectives() throws Exception {
    write(dir, "WEB-INF/tags/panel.tag", "<%@ attribute name='title' required='true' %>[${title}]");
    write(dir, "WEB-INF/t.tld", "<taglib xmlns='http://java.sun.com/xml/ns/javaee' version='2.1'><tlib-version>1.0"
        + "</tlib-version><short-name>t</short-name><uri>urn:t</uri><tag-file><name>panel</name>"
        + "<path>/WEB-INF/tags/panel.tag</path></tag-file></taglib>");
    String page = write(dir, "index.jsp", "<%@ taglib prefix='t' uri='urn:t' %>\n<t:panel title='T'/><t:panel/>").getPath();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    assertEquals(1, Javelin.run(new String[] { "-Dcompiler=none", dir.getPath(), "index.jsp" }, new java.io.PrintStream(out, true)));
    // Column 22 is the tag name of the second t:panel, which lacks title; the first one passes.
    assertEquals(page + ":2:22: error: The required attribute \"title\" is missing.\n", out.toString());
  }

  /** Mended: what an extension checker (Flagger, in META-INF/services) reported was lost. */
  @Test
  void extensionCheckerDiagnosticsLandOnThePage() throws Exception {
    String page = write(dir, "x.jsp", "<p>\nok flagme</p>").getPath();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    assertEquals(1, Javelin.run(new String[] { "-Dcompiler=none", dir.getPath() }, new java.io.PrintStream(out, true)));
    assertEquals(page + ":2:4: error: Flagged x.\n" + page + ":2:4: warning: This attribute is deprecated.\n", out.toString());
  }

  /** Reports on the text "flagme": an error from its own bundle, and a warning of the compiler's. */
  public static class Flagger implements IJspExtensionChecker {
    public void check(IJspCheckContext context, IAnalyzer.ILanguageEnvironment env) {
      // Searches the raw text buffer, so the offset is absolute within the page.
      final int at = context.getAst().getTokenStream().getTextBuffer().getText().indexOf("flagme");
      if (at < 0)
        return;
      // A bare node covering the six characters of "flagme" gives both diagnostics their range.
      IAstNode node = new IAstNode() {
        public int getStartingOffset() { return at; }
        public int getEndingOffset() { return at + 6; }
      };
      // The key is resolved through the given bundle, whose pattern fills {0} with "x".
      context.addDiagnostic(node, "flagged", new Object[] { "x" }, 0, new ListResourceBundle() {
        protected Object[][] getContents() { return new Object[][] { { "flagged", "Flagged {0}." } }; }
      });
      // No bundle is given, so the key resolves to the compiler's own message, "This attribute is
      // deprecated.".
      context.addDiagnostic(node, "jsp.action.attr.deprecated", null, 1, null);
    }

    public void afterCheck(IJspCheckContext context) {}
  }

  @Test
  void aPageNamedAloneCompilesWithItsStaleTagFileOnly() throws Exception {
    File tag = write(dir, "WEB-INF/tags/box.tag", "<%@ attribute name='title' %>[${title}]");
    write(dir, "index.jsp", "<%@ taglib prefix='t' tagdir='/WEB-INF/tags' %>\n<t:box title='x'/>");
    // Its modification time shows whether a run regenerated the tag's class.
    File tagClass = new File(dir, "WEB-INF/classes/jsp_servlet/_web_inf/_tags/__box.class");
    String[] args = { dir.getPath(), "index.jsp" };
    java.io.PrintStream out = new java.io.PrintStream(new java.io.ByteArrayOutputStream(), true);
    // The first run generates both the page class and the tag class.
    assertEquals(0, Javelin.run(args, out));
    long generated = tagClass.lastModified();
    assertTrue(generated > 0 && new File(dir, "WEB-INF/classes/jsp_servlet/__index.class").exists());
    assertEquals(0, Javelin.run(args, out));
    assertEquals(generated, tagClass.lastModified()); // up to date: not generated again
    // Moving the source's time two seconds (2000 ms) ahead makes it newer than its class, so the
    // next run regenerates it.
    assertTrue(tag.setLastModified(tag.lastModified() + 2000));
    assertEquals(0, Javelin.run(args, out));
    assertNotEquals(generated, tagClass.lastModified());
  }

  /** Mended: the tag classes of a -d folder outside the application were never judged, those of WEB-INF/classes were. */
  @Test
  void tagClassesAreJudgedInTheOutputFolder() throws Exception {
    File app = new File(dir, "app");
    write(app, "WEB-INF/tags/box.tag", "box");
    write(app, "index.jsp", "<%@ taglib prefix='t' tagdir='/WEB-INF/tags' %>\n<t:box/>");
    java.io.PrintStream out = new java.io.PrintStream(new java.io.ByteArrayOutputStream(), true);
    assertEquals(0, Javelin.run(new String[] { app.getPath(), "index.jsp" }, out)); // a fresh box class in WEB-INF/classes
    // -d sends output to a folder outside the application. The box class must be generated there
    // despite the fresh copy in WEB-INF/classes, and then left alone on the second run.
    String[] args = { "-d", new File(dir, "out").getPath(), app.getPath(), "index.jsp" };
    File tagClass = new File(dir, "out/jsp_servlet/_web_inf/_tags/__box.class");
    assertEquals(0, Javelin.run(args, out));
    long generated = tagClass.lastModified();
    assertTrue(generated > 0);
    assertEquals(0, Javelin.run(args, out));
    assertEquals(generated, tagClass.lastModified());
  }

  /** Mended: a jar in a .war's WEB-INF/lib was marked as a web.xml library, and a .tldx closed the rest of its jar. */
  @Test
  void jarsInsideAWarAreReadWholeAndNotAsWebXmlLibraries() throws Exception {
    File war = new File(dir, "app.war");
    // lib.jar carries one TLD, and lib2.jar a .tldx followed by a TLD. Both are first written to
    // dir, then copied in as bytes.
    jar(war, "WEB-INF/web.xml", "<web-app/>",
        "WEB-INF/lib/lib.jar", jar(new File(dir, "lib.jar"), "META-INF/taglib.tld", tld("urn:jar")),
        "WEB-INF/lib/lib2.jar", jar(new File(dir, "lib2.jar"), "META-INF/a.tldx",
            "<taglib-extension><uri>urn:a</uri></taglib-extension>", "META-INF/b.tld", tld("urn:b")));
    // WarRoot returns this static uri as its only root; it is shared state, set before the CPL is
    // built.
    WarRoot.root = war.toURI();
    Javelin javelin = new Javelin(true);
    javelin.setFeatureClass(IWebAppProjectFeature.class, WarRoot.class);
    javelin.setFeatureClass(ITagLibraryFeature.class, JspTagLibraryFeature.class);
    CPL cpl = new Application(javelin, "war").createCPL("war");
    cpl.setClassLoader(getClass().getClassLoader());
    JspTagLibraryFeature reg = registry(cpl);

    // urn:b, which follows the .tldx in lib2.jar, still resolves. No library counts under 1, and
    // both jar TLDs come back under 4.
    assertNotNull(reg.getTagLibraryInfo("urn:b", "b"));
    assertEquals(0, reg.getTagLibraries(1).length);
    assertEquals(2, reg.getTagLibraries(4).length);
  }

  /**
   * A web-app feature whose single root is the static root field, with no extra libraries and a
   * setCPL that does nothing.
   */
  public static class WarRoot implements IWebAppProjectFeature, ICPLFeature {
    static URI root;
    public void setCPL(ICPL cpl) {}
    public URI[] getRoots() { return new URI[] { root }; }
    public URI[] getExtraLibs() { return new URI[0]; }
  }

  /** Mended: a tag directory created on demand was mapped to its first tag file. */
  @Test
  void tagFileFoundLaterMapsItsDirectory() throws Exception {
    write(dir, "WEB-INF/web.xml", "<web-app/>");
    JspTagLibraryFeature reg = registry(webApp(dir));
    // Written after the registry was built, so the registry learns of this tag directory only when
    // getTagFileInfo is asked for the file.
    File tag = write(dir, "WEB-INF/tags/late/n.tag", "n");
    assertNotNull(reg.getTagFileInfo(tag.toURI(), true));
    // The directory, not the tag file, is mapped: appending "/" to the stored location gives the
    // folder's URI.
    assertEquals(tag.getParentFile().toURI().toString(), reg.getTLDfileLocation("/WEB-INF/tags/late") + "/");
    assertNotNull(reg.getTagLibraryInfo("/WEB-INF/tags/late", "l", 0));
  }

  /** Incremental re-check; mended: removeChangeListener threw a ClassCastException. */
  @Test
  void changedTldGivesItsPagesToRecheckUntilItsListenerIsRemoved() throws Exception {
    write(dir, "WEB-INF/web.xml", "<web-app/>");
    File tld = write(dir, "WEB-INF/my.tld", tld("urn:my"));
    CPL cpl = webApp(dir);
    JspTagLibraryFeature reg = registry(cpl);
    IFile page = FS.getIFile(write(dir, "a.jsp", ""));
    Object sf = cpl.addSourceFile(page);
    // The lookup, made with the page in its context, ties the page to my.tld, which is what makes
    // fileChanged return it later.
    reg.getTagLibraryInfo("urn:my", "m", 0, new TagLibraryContext(page, TOKEN, new DiagnosticList((weblogic.jsp.compiler.ILanguage) null, null)));

    // Renaming the tag to u changes the TLD. fileChanged then returns the page's source file, and
    // the registry rereads the TLD so that tag u exists.
    write(dir, "WEB-INF/my.tld", tld("urn:my").replace("<name>t</name>", "<name>u</name>"));
    assertEquals(Collections.singleton(sf), cpl._app.fileChanged(FS.getIFile(tld)));
    assertNotNull(((TagLibInfoEx) reg.getTagLibraryInfo("urn:my", "m")).getTag("u"));

    // The listener is a nested class, reached through its binary name with '$'.
    Class listener = Class.forName(JspTagLibraryFeature.class.getName() + "$TldChangeListener");
    assertNotNull(cpl.getFileListener(listener));
    // Once removed, the listener is no longer found, and a further change returns no pages.
    cpl.removeChangeListener(listener);
    assertNull(cpl.getFileListener(listener));
    assertEquals(0, cpl._app.fileChanged(FS.getIFile(tld)).size());
  }

  /** Mended: the binary root of a class file was never found, and the schema type loader was dropped. */
  @Test
  void cplFindsTheBinaryRootOfAClassFileAndKeepsItsSchemaTypeLoader() throws Exception {
    // The class file is empty; the root is found from its location under WEB-INF/classes.
    File cls = write(dir, "WEB-INF/classes/p/A.class", "");
    CPL cpl = webApp(dir);
    assertEquals(FS.getIFile(new File(dir, "WEB-INF/classes")), cpl.getBinaryRootForClassFile(FS.getIFile(cls)));
    // The CPL must hand back the very same loader instance it was given.
    com.bea.xml.SchemaTypeLoader stl = new com.bea.xml.SchemaTypeLoader() {};
    cpl.setSchemaTypeLoader(stl);
    assertSame(stl, cpl.getSchemaTypeLoader());
  }
}
