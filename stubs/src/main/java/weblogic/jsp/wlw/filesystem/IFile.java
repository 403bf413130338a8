// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.filesystem;

import java.io.File;
import java.net.URI;

/**
 * A file named by a URI: a local file, or an entry of an archive ("jar:file:/a.jar!/x"). Instances
 * come from weblogic.jsp.wlw.util.filesystem.FS and are equal when their URIs are.
 */
public interface IFile {
  URI getURI();

  boolean exists();

  String getDisplayPath();

  /** The local file, or null for an archive entry. */
  File getFile();

  IFile getCanonicalIFile();

  /** The directory holding this file, or null at a root. */
  IFile getParentIFile();
}
