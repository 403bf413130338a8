// Stand-in for the JSP compiler framework type of the same name (outside code): a qualified tag
// or attribute name (qualifier may be null).
package weblogic.jsp.languages.jsp.transition;

import weblogic.jsp.languages.jsptransition.schema.IQualifiedName;

public class JspQualifiedName implements IQualifiedName {
  private final String _qualifier;
  private final String _name;

  public JspQualifiedName(String qualifier, String name) {
    _qualifier = qualifier;
    _name = name;
  }

  public String toString() {
    return _qualifier == null ? _name : _qualifier + ":" + _name;
  }
}
