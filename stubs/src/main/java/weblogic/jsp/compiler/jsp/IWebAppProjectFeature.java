// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp;

import java.net.URI;

/** The web application a project compiles: its document roots and extra library jars. */
public interface IWebAppProjectFeature {
  URI[] getRoots();
  URI[] getExtraLibs();
}
