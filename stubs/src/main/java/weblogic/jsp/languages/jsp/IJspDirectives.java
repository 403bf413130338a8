// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

import java.util.Map;

/** The directives of a JSP page. */
public interface IJspDirectives {
  boolean isXMLDocument();
  /** Prefix to tag library (ITagLibraryFeature.ITagLibInfoEx). */
  Map getTagLibraries();
  String getPageEncoding();
}
