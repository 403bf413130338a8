// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.java;

import java.io.File;
import java.util.List;

/** A Java compiler bound to a project's class path and options. */
public interface IJavaCompiler {
  /**
   * Compiles the sources into outputDir; adds one line per error or warning to messages. Returns
   * true when there was no error.
   */
  boolean compile(List<File> sources, File outputDir, List<String> messages);
}
