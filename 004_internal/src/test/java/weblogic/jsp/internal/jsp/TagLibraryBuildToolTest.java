/*
 * Runs the tag library build tool, JspTagLibraryParser.main, both inside the test and as a
 * separate java process, and reads back what it writes: one .tldo per library, or a data.do
 * holding every TLD of a jar. jar builds archives from name and text pairs, tld writes a minimal
 * one-tag library, and readTldo deserializes a .tldo with TagLibInfoEx.read. The last two tests
 * look at the default feature instance, which loads the built-in libraries the build wrote.
 */
package weblogic.jsp.internal.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;

/** JspTagLibraryParser.main, the build tool that writes .tldo and data.do files. */
class TagLibraryBuildToolTest {

  @TempDir
  Path dir;

  private static TagLibInfoEx readTldo(File file) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return TagLibInfoEx.read(in);
    }
  }

  /**
   * entriesAndTexts alternates entry name and text, so its length must be even; e.g.
   * ("META-INF/a.tld", text) gives one entry, and an odd count throws at i + 1.
   */
  private File jar(String name, String... entriesAndTexts) throws Exception {
    File jar = dir.resolve(name).toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
      for (int i = 0; i < entriesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entriesAndTexts[i]));
        zip.write(entriesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return jar;
  }

  /**
   * A null uri leaves out the uri element; the subprocess test uses this to make the tool fail.
   */
  private static String tld(String uri, String tag) {
    return "<taglib><tlib-version>1.0</tlib-version><short-name>s</short-name>"
        + (uri == null ? "" : "<uri>" + uri + "</uri>")
        + "<tag><name>" + tag + "</name><tag-class>T</tag-class></tag></taglib>";
  }

  @Test
  void aTldOnTheClassPathBecomesATldoThatReadsBackWhole() throws Exception {
    // The output subfolder that matches the resource path is made before the run.
    new File(dir.toFile(), "tldtest").mkdirs();
    // demo.tld has a tag-file entry: without a CPL its class takes the default package prefix
    JspTagLibraryParser.main(new String[] { "-o" + dir, "tldtest/demo" });
    TagLibInfoEx tli = readTldo(dir.resolve("tldtest/demo.tldo").toFile());
    JspTagLibraryParserTest.assertDemo(tli);
    JspTagLibraryParserTest.assertDemoExtended(tli);
  }

  @Test
  void propertyBundlesBecomeATldoThroughTheTldxGenerator() throws Exception {
    new File(dir.toFile(), "tldtest").mkdirs();
    // -p makes the tool build the library from tldtest/gen property bundles, not from a TLD file.
    JspTagLibraryParser.main(new String[] { "-p", "-o" + dir, "tldtest/gen" });
    TagLibInfoEx tli = readTldo(dir.resolve("tldtest/gen.tldo").toFile());
    assertEquals("http://example.org/gen", tli.getURI());
    assertEquals("Generated library", tli.getInfoString());
    assertTrue(tli.getDontEnum());
    TagInfoEx panel = (TagInfoEx) tli.getTag("panel");
    assertEquals("org.example.Panel", panel.getTagClassName());
    assertEquals("A panel", panel.getInfoString());
    assertTrue(panel.isDeprecated());
    assertTrue(panel.getAttributeEx("title").isRequired());
    ITagLibraryFeature.ITagAttrInfoEx href = ((TagInfoEx) tli.getTag("link")).getAttributeEx("href");
    assertTrue(href.canBeRequestTime());
    assertEquals("url", href.getPropertyEx("reftype"));
  }

  @Test
  void everyTldOfAJarGoesIntoDataDoWithTheImplicitFlagOfItsEntry() throws Exception {
    // Three TLDs: two under META-INF and one under META-INF/tags.
    File jar = jar("two.jar", "META-INF/one.tld", tld("urn:one", "a"), "META-INF/two.tld",
                   tld("urn:two", "b"), "META-INF/tags/implicit.tld",
                   "<taglib version=\"2.0\"><tlib-version>1.0</tlib-version><short-name>i</short-name><uri>urn:i</uri></taglib>");
    // an output folder ending in "implicit" must not make every library implicit
    JspTagLibraryParser.main(new String[] { "-j" + jar, "-fcom/ex/implicit", "-o" + dir, "x" });
    JspTagLibraryFeature.DataObject data;
    try (ObjectInputStream in = new ObjectInputStream(
        new FileInputStream(dir.resolve("com/ex/implicit/data.do").toFile()))) {
      data = (JspTagLibraryFeature.DataObject) in.readObject();
    }
    // The map is keyed by each library's uri, one entry per TLD in the jar.
    Map<String, TagLibInfoEx> map = data.getTldResourceMap();
    assertEquals(3, map.size());
    assertNotNull(map.get("urn:one").getTag("a"));
    assertNotNull(map.get("urn:two").getTag("b"));
    assertFalse(map.get("urn:one").getIsImplicit());
    // Only the entry under META-INF/tags is flagged implicit.
    assertTrue(map.get("urn:i").getIsImplicit());
  }

  /**
   * Launches a new JVM with the test's class path, in workDir, with stdout and stderr merged into
   * out.txt, and returns the exit status, which an in-process call to main would not give.
   */
  private int run(File workDir, String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = JspTagLibraryParser.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
        .redirectOutput(new File(workDir, "out.txt")).start().waitFor();
  }

  @Test
  void jarModeWritesUnderTheWorkingFolderWithoutOutputAndFailsWithoutATruncatedFile()
      throws Exception {
    File work = dir.resolve("work").toFile();
    work.mkdirs();
    File jar = jar("one.jar", "META-INF/one.tld", tld("urn:one", "a"));
    // With no -o, data.do is written under the working folder.
    assertEquals(0, run(work, "-j" + jar, "-fcom/ex", "x"));
    assertTrue(new File(work, "com/ex/data.do").isFile());

    File bad = jar("bad.jar", "META-INF/nouri.tld", tld(null, "a"));
    // A library without a uri makes the tool exit with status 2 and leave no data.do behind.
    assertEquals(2, run(work, "-j" + bad, "-fcom/bad", "x"));
    assertFalse(new File(work, "com/bad/data.do").exists());
  }

  @Test
  void theBuiltInLibrariesThatTheBuildWroteAreLoaded() {
    ITagLibraryFeature feature = JspTagLibraryFeature.getDefaultImpl();
    ITagLibraryFeature.ITagLibInfoEx std = feature.getTagLibraryInfo("http://java.sun.com/JSP/Page", "jsp");
    TagInfoEx include = (TagInfoEx) ((TagLibInfoEx) std).getTag("include");
    assertTrue(include.getAttributeEx("page").isRequired());
    assertFalse(include.getAttributeEx("flush").canBeRequestTime());
    assertEquals("jsp", std.getPrefixString());
    TagLibInfoEx directives = (TagLibInfoEx) feature.getTagLibraryInfo(
        "http://www.bea.com/workshop/jsp-directives-1.0", "d");
    assertNotNull(directives.getTag("taglib").getAttributes());
    assertNotNull(feature.getTagLibraryInfo("http://www.bea.com/workshop/css-tags-1.0", "c"));
    // The default instance holds four libraries in all.
    assertEquals(4, feature.getTagLibraries().length);
  }

  @Test
  void theDefaultInstanceHasNoWebAppSoATagFileGetsNoLibrary() {
    // The default instance has no web application, so a tag file URI yields no TagFileInfo.
    assertNull(JspTagLibraryFeature.getDefaultImpl().getTagFileInfo(dir.resolve("WEB-INF/tags/t.tag").toUri(), true));
  }
}
