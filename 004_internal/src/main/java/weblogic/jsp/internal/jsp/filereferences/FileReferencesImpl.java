package weblogic.jsp.internal.jsp.filereferences;

import java.net.URI;
import java.net.URISyntaxException;

/** Resolution of file references. */
public class FileReferencesImpl {

  /**
   * The path rel inside the directory base (a trailing '/' is implied). Archive URIs
   * ("jar:file:/a.jar!/dir") resolve inside the archive.
   */
  public static URI resolve(URI base, String rel) {
    String s = base.toString();
    // Without the slash, resolve would replace base's last segment instead of going inside it.
    if (!s.endsWith("/"))
      s += "/";
    int bang = s.indexOf("!/");
    try {
      // The multi-argument constructor quotes characters such as spaces in rel instead of
      // rejecting them.
      URI relative = new URI(null, null, rel, null);
      // A jar: URI is opaque and cannot resolve, so the part after '!' is resolved alone and
      // joined back: "jar:file:/a.jar!/dir/" with "x.tld" gives "jar:file:/a.jar!/dir/x.tld".
      if (base.isOpaque() && bang != -1)
        return URI.create(s.substring(0, bang + 1)
                          + URI.create(s.substring(bang + 1)).resolve(relative).toString());
      return URI.create(s).resolve(relative);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
