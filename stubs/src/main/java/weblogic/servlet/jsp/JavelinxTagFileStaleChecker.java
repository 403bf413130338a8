// Stand-in for the server's JSP runtime class of the same name (outside code), which the JSP
// checker finds by reflection; called members only.
package weblogic.servlet.jsp;

import java.io.File;
import java.net.URI;

import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;

/** Tells the checker whether the class generated from a tag file must be generated again. */
public class JavelinxTagFileStaleChecker {
  /**
   * Stale when the loader cannot load the tag class, or when its _staticIsStale finds a file it
   * was generated from changed under the web application's roots.
   */
  public static boolean isClassStale(String tagClass, ClassLoader loader,
                                     final IWebAppProjectFeature project) {
    try {
      return (Boolean) Class.forName(tagClass, true, loader)
        .getMethod("_staticIsStale", StaleChecker.class).invoke(null, new StaleChecker() {
          public boolean isResourceStale(String path, long lastModified) {
            for (URI root : project.getRoots()) {
              File file = new File(new File(root), path);
              if (file.exists())
                return file.lastModified() != lastModified;
            }
            return true;
          }
        });
    } catch (Throwable t) {
      return true;
    }
  }
}
