// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.util.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.zip.ZipFile;

import weblogic.jsp.wlw.filesystem.IFile;

/**
 * Creates IFiles for local files and archive entries, and opens them.
 */
public class FS {

  public static IFile getIFile(URI uri) {
    return uri == null ? null : new UriFile(uri);
  }

  public static IFile getIFile(File file) {
    return file == null ? null : new UriFile(file.getAbsoluteFile().toURI());
  }

  /** A relative path of scheme "file" is taken from the working folder. */
  public static IFile getIFile(String scheme, String path) {
    if ("file".equals(scheme) && !path.startsWith("/"))
      return getIFile(new File(path));
    try {
      return new UriFile(new URI(scheme, null, path, null));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The child named path: a file under a directory, or the entry path of an archive. */
  public static IFile getIFile(IFile parent, String path) {
    File f = parent.getFile();
    if (f != null && f.isFile())
      return new UriFile(URI.create("jar:" + parent.getURI() + "!/" + (path.startsWith("/") ? path.substring(1) : path)));
    if (f != null)
      return getIFile(new File(f, path));
    String base = parent.getURI().toString();
    return new UriFile(URI.create(base.endsWith("/") ? base + path : base + "/" + path));
  }

  public static InputStream getInputStream(IFile file) throws IOException {
    if (file.getFile() != null)
      return new FileInputStream(file.getFile());
    URLConnection c = file.getURI().toURL().openConnection();
    c.setUseCaches(false);
    return c.getInputStream();
  }

  private static final class UriFile implements IFile {
    private final URI _uri;

    UriFile(URI uri) {
      _uri = uri.normalize();
    }

    public URI getURI() {
      return _uri;
    }

    public File getFile() {
      return "file".equals(_uri.getScheme()) ? new File(_uri) : null;
    }

    public boolean exists() {
      File f = getFile();
      if (f != null)
        return f.exists();
      String s = _uri.toString();
      int bang = s.indexOf("!/");
      if (!s.startsWith("jar:") || bang < 0)
        return false;
      try (ZipFile zip = new ZipFile(new File(URI.create(s.substring(4, bang))))) {
        String entry = s.substring(bang + 2);
        return zip.getEntry(entry) != null || zip.getEntry(entry + "/") != null;
      } catch (Exception e) {
        return false;
      }
    }

    public String getDisplayPath() {
      File f = getFile();
      return f != null ? f.getPath() : _uri.toString();
    }

    public IFile getCanonicalIFile() {
      try {
        File f = getFile();
        return f == null ? this : new UriFile(f.getCanonicalFile().toURI());
      } catch (IOException e) {
        return this;
      }
    }

    public IFile getParentIFile() {
      File f = getFile();
      if (f != null)
        return f.getParentFile() == null ? null : FS.getIFile(f.getParentFile());
      String s = _uri.toString();
      int slash = s.lastIndexOf('/', s.length() - 2);
      return slash < 0 || s.charAt(slash - 1) == '!' ? null : new UriFile(URI.create(s.substring(0, slash + 1)));
    }

    public boolean equals(Object o) {
      return o instanceof UriFile && ((UriFile) o)._uri.equals(_uri);
    }

    public int hashCode() {
      return _uri.hashCode();
    }

    public String toString() {
      return getDisplayPath();
    }
  }
}
