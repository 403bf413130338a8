/*
 * Puts a jar holding one class entry and a class folder on a CPL's binary path, in that order. The
 * test checks that the first becomes a Jar and the second a plain BinaryRoot, that both answer
 * file and directory lookups, and that the path string joins them with ';' in order. Deleting the
 * jar must hand back, as outdated, the source file registered as depending on it, and must leave
 * the jar without its entries.
 */
package weblogic.jsp.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.wlw.util.filesystem.FS;

class JarTest {

  @TempDir
  Path dir;

  @Test
  void findsClassesInAJarOnTheBinaryPathAndOutdatesDependantsOnDelete() throws Exception {
    File jarFile = dir.resolve("lib.jar").toFile();
    // The entry holds two bytes, and only the first is read back below.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jarFile))) {
      zip.putNextEntry(new ZipEntry("com/foo/A.class"));
      zip.write(new byte[] { (byte) 0xCA, (byte) 0xFE });
      zip.closeEntry();
    }
    File classes = dir.resolve("classes").toFile();
    new File(classes, "com/bar").mkdirs();
    Files.write(new File(classes, "com/bar/B.class").toPath(), new byte[] { 1 });

    Application app = new Application(new Javelin(true), "app");
    CPL cpl = app.createCPL("web");
    cpl.initializeBinaryPaths(Arrays.asList(FS.getIFile(jarFile), FS.getIFile(classes)));
    // Binary roots keep the order given to initializeBinaryPaths: the jar at index 0, the folder
    // at 1.
    Jar jar = (Jar) cpl.getBinaryDirs().get(0);
    BinaryRoot root = cpl.getBinaryDirs().get(1);
    assertFalse(root instanceof Jar);

    try (InputStream in = jar.getInputStreamForClass("com/foo/A.class")) {
      assertEquals(0xCA, in.read());
    }
    // A missing entry throws IOException rather than returning null.
    assertThrows(java.io.IOException.class, () -> jar.getInputStreamForClass("com/foo/X.class"));
    assertTrue(jar.doesFileExist("com/foo/A.class"));
    assertTrue(jar.doesDirectoryExist("com/foo"));
    // Directory lookup matches whole path segments: "com/fo" is a prefix of "com/foo" but not a
    // directory.
    assertFalse(jar.doesDirectoryExist("com/fo"));
    assertTrue(root.doesFileExist("com/bar/B.class"));
    assertTrue(root.doesDirectoryExist("com/bar"));
    StringBuilder path = new StringBuilder();
    cpl.getBinaryPathString(path);
    // Absolute paths are joined with ';' in path order.
    assertEquals(jarFile.getAbsolutePath() + ";" + classes.getAbsolutePath(), path.toString());

    ISourceFile page = cpl.addSourceFile(FS.getIFile(dir.resolve("a.jsp").toFile()));
    // Adding the same file a second time returns the same source-file object.
    assertSame(page, cpl.addSourceFile(FS.getIFile(dir.resolve("a.jsp").toFile())));
    app.addDependency(page, jar);
    Set outdated = new HashSet();
    // delete fills the given set with the files depending on the jar; afterwards the class entry
    // no longer exists.
    jar.delete(outdated);
    assertEquals(Set.of(page), outdated);
    assertFalse(jar.doesFileExist("com/foo/A.class"));
  }
}
