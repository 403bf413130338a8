// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp;

import weblogic.jsp.wlw.lang.StructureCode;

/** Outline kinds of JSP document nodes. */
public class DOMStructureX {
  public static final StructureCode CDATA = new StructureCode("CDATA");
}
