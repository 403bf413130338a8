// Stand-in for the server's JSP runtime type of the same name (outside code); called members only.
package weblogic.servlet.jsp;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The context of a tag file: a page scope of its own, the other scopes of the invoking context,
 * and the tag file's variables (NESTED, AT_BEGIN, AT_END names, aliases to the caller's names)
 * copied to the invoking context before each fragment runs and at the end of the tag file.
 */
public class JspContextWrapper extends PageContext {
  private final JspContext _invoking;
  private final Map<String, Object> _page = new HashMap<String, Object>();
  private final List _nested, _atBegin, _atEnd;
  private final Map _aliases;
  private final Map<String, Object> _saved = new HashMap<String, Object>();
  private ELContext _el;

  public JspContextWrapper(JspContext invoking, List nested, List atBegin, List atEnd, Map aliases) {
    _invoking = invoking;
    _nested = nested;
    _atBegin = atBegin;
    _atEnd = atEnd;
    _aliases = aliases;
    if (nested != null)
      for (Object name : nested)
        _saved.put(alias(name), invoking.getAttribute(alias(name)));
  }

  public void syncBeforeInvoke() {
    copy(_nested);
    copy(_atBegin);
  }

  public void syncEndTagFile() {
    copy(_atBegin);
    copy(_atEnd);
    for (Map.Entry<String, Object> e : _saved.entrySet())
      put(e.getKey(), e.getValue());
  }

  private String alias(Object name) {
    Object a = _aliases == null ? null : _aliases.get(name);
    return (String) (a == null ? name : a);
  }

  private void copy(List names) {
    if (names != null)
      for (Object name : names)
        put(alias(name), _page.get(name));
  }

  private void put(String name, Object value) {
    if (value == null)
      _invoking.removeAttribute(name, PAGE_SCOPE);
    else
      _invoking.setAttribute(name, value);
  }

  private PageContext pc() {
    return (PageContext) _invoking;
  }

  public void setAttribute(String name, Object value) {
    setAttribute(name, value, PAGE_SCOPE);
  }

  /**
   * A null name is kept under the page map's null key in this stub, where a JspContext such as the
   * server's throws NullPointerException for a null name; a null value still removes the page
   * attribute, as there.
   */
  public void setAttribute(String name, Object value, int scope) {
    if (scope != PAGE_SCOPE)
      _invoking.setAttribute(name, value, scope);
    else if (value == null)
      _page.remove(name);
    else
      _page.put(name, value);
  }

  public Object getAttribute(String name) {
    return _page.get(name);
  }

  /**
   * For the page scope a null name reads the map's null key and gives its value or null, whereas
   * the server's JspContext throws NullPointerException on a null name.
   */
  public Object getAttribute(String name, int scope) {
    return scope == PAGE_SCOPE ? _page.get(name) : _invoking.getAttribute(name, scope);
  }

  public Object findAttribute(String name) {
    Object o = _page.get(name);
    if (o != null)
      return o;
    for (int scope = REQUEST_SCOPE; scope <= APPLICATION_SCOPE; scope++)
      if ((scope != SESSION_SCOPE || getSession() != null) && (o = getAttribute(name, scope)) != null)
        return o;
    return null;
  }

  public void removeAttribute(String name) {
    _page.remove(name);
    for (int scope = REQUEST_SCOPE; scope <= APPLICATION_SCOPE; scope++)
      if (scope != SESSION_SCOPE || getSession() != null)
        _invoking.removeAttribute(name, scope);
  }

  public void removeAttribute(String name, int scope) {
    if (scope == PAGE_SCOPE)
      _page.remove(name);
    else
      _invoking.removeAttribute(name, scope);
  }

  public int getAttributesScope(String name) {
    return _page.containsKey(name) ? PAGE_SCOPE : _invoking.getAttributesScope(name) == PAGE_SCOPE ? 0
        : _invoking.getAttributesScope(name);
  }

  public Enumeration<String> getAttributeNamesInScope(int scope) {
    return scope == PAGE_SCOPE ? Collections.enumeration(_page.keySet())
        : _invoking.getAttributeNamesInScope(scope);
  }

  public JspWriter getOut() {
    return _invoking.getOut();
  }

  public JspWriter pushBody(Writer writer) {
    return _invoking.pushBody(writer);
  }

  public BodyContent pushBody() {
    return pc().pushBody();
  }

  public JspWriter popBody() {
    return _invoking.popBody();
  }

  @SuppressWarnings("deprecation")
  public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
    return _invoking.getExpressionEvaluator();
  }

  @SuppressWarnings("deprecation")
  public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
    return _invoking.getVariableResolver();
  }

  /**
   * The invoking context's resolvers and functions, a variable mapper of the tag file's own, and
   * this context as the JspContext its scoped attributes are resolved in.
   */
  public ELContext getELContext() {
    final ELContext parent = _invoking.getELContext();
    if (_el == null && parent != null) {
      final Map<String, ValueExpression> vars = new HashMap<String, ValueExpression>();
      final VariableMapper mapper = new VariableMapper() {
        public ValueExpression resolveVariable(String name) {
          return vars.get(name);
        }

        public ValueExpression setVariable(String name, ValueExpression e) {
          return vars.put(name, e);
        }
      };
      _el = new ELContext() {
        public ELResolver getELResolver() {
          return parent.getELResolver();
        }

        public FunctionMapper getFunctionMapper() {
          return parent.getFunctionMapper();
        }

        public VariableMapper getVariableMapper() {
          return mapper;
        }
      };
      _el.putContext(JspContext.class, this);
    }
    return _el;
  }

  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
      String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
  }

  public void release() {
  }

  public HttpSession getSession() {
    return pc().getSession();
  }

  public Object getPage() {
    return pc().getPage();
  }

  public ServletRequest getRequest() {
    return pc().getRequest();
  }

  public ServletResponse getResponse() {
    return pc().getResponse();
  }

  public Exception getException() {
    return pc().getException();
  }

  public ServletConfig getServletConfig() {
    return pc().getServletConfig();
  }

  public ServletContext getServletContext() {
    return pc().getServletContext();
  }

  public void forward(String path) throws ServletException, IOException {
    pc().forward(path);
  }

  public void include(String path) throws ServletException, IOException {
    pc().include(path);
  }

  public void include(String path, boolean flush) throws ServletException, IOException {
    pc().include(path, flush);
  }

  public void handlePageException(Exception e) throws ServletException, IOException {
    pc().handlePageException(e);
  }

  public void handlePageException(Throwable t) throws ServletException, IOException {
    pc().handlePageException(t);
  }
}
