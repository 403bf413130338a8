// Stand-in for the JSP compiler framework type of the same name (outside code): the registry of
// .tldx extensions, read from the class path resources META-INF/jsp-extensions.properties
// (reliable URN = resource path of its .tldx).
package weblogic.jsp.compiler.jsp;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JspExtensionManager {
  private static Map<String, URI> _tldx;

  /** The .tldx registered for a tag library's reliable URN, or null. */
  public static synchronized URI getTldxLocation(String urn) {
    if (_tldx == null) {
      _tldx = new HashMap<String, URI>();
      ClassLoader loader = JspExtensionManager.class.getClassLoader();
      try {
        Enumeration<URL> e = loader.getResources("META-INF/jsp-extensions.properties");
        while (e.hasMoreElements()) {
          Properties p = new Properties();
          try (InputStream in = e.nextElement().openStream()) {
            p.load(in);
          }
          for (String key : p.stringPropertyNames()) {
            URL url = loader.getResource(p.getProperty(key));
            if (url != null && !_tldx.containsKey(key))
              _tldx.put(key, url.toURI());
          }
        }
      } catch (Exception ex) {
        // an unreadable registry registers nothing
      }
    }
    return _tldx.get(urn);
  }
}
