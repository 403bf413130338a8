/*
 * Parses a TLD from a stream, from a file with its sibling .tldx, and from a jar entry, and checks
 * each result against the same expectations. assertDemo and assertDemoExtended are static and
 * package-visible so that TagLibraryBuildToolTest can apply them to libraries read back from .tldo
 * files. The last test shows that a duplicate function is kept only once and is reported only when
 * the library is validated against a page's taglib directive.
 */
package weblogic.jsp.internal.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.ILanguage;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.jsp.tag.TagFileInfoEx;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;
import weblogic.jsp.wlw.util.filesystem.FS;

class JspTagLibraryParserTest {

  @TempDir
  Path dir;

  /**
   * Reads from tldtest/ on the test class path; the result is null if the resource is absent.
   */
  static InputStream resource(String name) {
    return JspTagLibraryParserTest.class.getClassLoader().getResourceAsStream("tldtest/" + name);
  }

  /** Checks a library parsed from tldtest/demo.tld (also used by the build tool's test). */
  static void assertDemo(TagLibInfoEx tli) {
    assertEquals("http://example.org/demo", tli.getURI());
    assertEquals("http://example.org/demo", tli.getReliableURN());
    assertEquals("demo", tli.getShortName());
    assertEquals("2.1", tli.getRequiredVersion());
    assertEquals("org.example.DemoValidator", tli.getValidator());
    assertEquals(Collections.singletonMap("strict", "true"), tli.getValidatorInitParameters());
    assertEquals(2, tli.getTags().length);
    TagInfoEx hello = (TagInfoEx) tli.getTag("hello");
    assertSame(tli, hello.getTagLibrary());
    assertEquals("org.example.HelloTag", hello.getTagClassName());
    assertEquals("empty", hello.getBodyContent());
    // Asking for "NAME" finds the attribute declared as "name", so attribute lookup here ignores
    // case.
    ITagLibraryFeature.ITagAttrInfoEx name = hello.getAttributeEx("NAME");
    assertEquals("name", name.getName());
    assertTrue(name.isRequired() && name.canBeRequestTime());
    assertEquals("java.lang.Integer", name.getTypeName());
    TagVariableInfo item = tli.getTag("loop").getTagVariableInfos()[0];
    assertEquals("item", item.getNameGiven());
    assertEquals(VariableInfo.NESTED, item.getScope());
    TagFileInfo box = tli.getTagFile("box");
    assertEquals("/WEB-INF/tags/box.tag", box.getPath());
    assertTrue(((TagFileInfoEx) box).getIsTagFileInTLD());
    assertSame(tli, box.getTagInfo().getTagLibrary());
    // With the parser built on null, a tag file entry's class name takes the default jsp_servlet
    // prefix.
    assertTrue(box.getTagInfo().getTagClassName().startsWith("jsp_servlet."));
    assertEquals(1, tli.getFunctions().length);
    assertEquals("org.example.Fn", tli.getFunction("upper").getFunctionClass());
  }

  /** Checks the extension of tldtest/demo.tldx. */
  static void assertDemoExtended(TagLibInfoEx tli) {
    assertTrue(tli.isExtended());
    assertEquals("true", tli.getPropertyEx("validatorex"));
    TagInfoEx hello = (TagInfoEx) tli.getTagEx("hello");
    assertTrue(hello.isDeprecated());
    assertEquals("file", hello.getAttributeEx("name").getPropertyEx("reftype"));
  }

  @Test
  void parsesATldStreamIntoTheLibraryModel() throws Exception {
    assertDemo(new JspTagLibraryParser(null).parseTLD(resource("demo.tld"), false));
  }

  @Test
  void parsesATldFileWithItsSiblingTldxAndNoticesAChange() throws Exception {
    File tld = dir.resolve("demo.tld").toFile();
    Files.copy(resource("demo.tld"), tld.toPath());
    Files.copy(resource("demo.tldx"), dir.resolve("demo.tldx"));
    // Given a File, the parser also picks up demo.tldx lying beside demo.tld.
    TagLibInfoEx tli = new JspTagLibraryParser(null).parseTLD(tld);
    assertDemo(tli);
    assertDemoExtended(tli);
    assertEquals(tld.toURI(), tli.getResource());
    assertFalse(tli.isStale());
    // Moving the modification time back by ten seconds is enough to make the library stale; it
    // need not be newer.
    tld.setLastModified(tld.lastModified() - 10000);
    assertTrue(tli.isStale());
  }

  @Test
  void parsesTheTaglibEntryOfAJarWithItsTldxEntry() throws Exception {
    File jar = dir.resolve("demo.jar").toFile();
    // The jar holds META-INF/taglib.tld with its META-INF/taglib.tldx next to it.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
      zip.putNextEntry(new ZipEntry("META-INF/taglib.tld"));
      resource("demo.tld").transferTo(zip);
      zip.putNextEntry(new ZipEntry("META-INF/taglib.tldx"));
      resource("demo.tldx").transferTo(zip);
    }
    TagLibInfoEx tli = new JspTagLibraryParser(null).parseTLD(jar);
    assertDemo(tli);
    assertDemoExtended(tli);
    // The library's resource is a jar: URL naming the entry inside the jar file.
    assertEquals("jar:" + jar.toURI() + "!/META-INF/taglib.tld", tli.getResource().toString());
  }

  @Test
  void aDuplicateFunctionIsDroppedAndReportedAtTheTaglibDirective() throws Exception {
    // dup.tld declares function f twice; only the one with class A survives.
    TagLibInfoEx tli = new JspTagLibraryParser(null).parseTLD(resource("dup.tld"), false);
    assertEquals(1, tli.getFunctions().length);
    assertEquals("A", tli.getFunction("f").getFunctionClass());

    DiagnosticList diags = new DiagnosticList((ILanguage) null, null);
    // A token at offsets 3 to 9 takes the place of the taglib directive that diagnostics are
    // attached to.
    IToken directive = new IToken() {
      public String getLexeme() { return "taglib"; }
      public int getStartingOffset() { return 3; }
      public int getEndingOffset() { return 9; }
    };
    tli.validate(new JspTagLibraryFeature.TagLibraryContext(
        FS.getIFile(dir.resolve("page.jsp").toFile()), directive, diags));
    // The duplicate is reported as an ERROR at the directive's starting offset, and the validated
    // page becomes the library's only dependency.
    Diagnostic d = diags.get(false, Diagnostic.Severity.INFO).get(0);
    assertEquals("The function \"f\" is declared more than once.", d.getMessage());
    assertEquals(Diagnostic.Severity.ERROR, d.getSeverity());
    assertEquals(3, d.getStartingOffset());
    assertEquals(Collections.singleton(FS.getIFile(dir.resolve("page.jsp").toFile())), tli.getDependencies());
  }
}
