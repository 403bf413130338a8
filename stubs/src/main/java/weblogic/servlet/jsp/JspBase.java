// Stand-in for the server's JSP runtime page base class (outside code); called members only.
package weblogic.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/** The class a generated servlet extends: runs _jspInit and jspInit at init, _jspService per request. */
public abstract class JspBase extends HttpServlet implements HttpJspPage {

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    _jspInit();
    jspInit();
  }

  public void destroy() {
    jspDestroy();
  }

  public void jspInit() {
  }

  public void jspDestroy() {
  }

  /** The generated class's own set-up. */
  protected void _jspInit() {
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    _jspService(request, response);
  }
}
