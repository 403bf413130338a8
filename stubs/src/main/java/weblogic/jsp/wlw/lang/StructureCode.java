// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.lang;

/** The kind of an outline node. */
public class StructureCode {
  private final String _name;

  public StructureCode(String name) {
    _name = name;
  }

  public String toString() {
    return _name;
  }
}
