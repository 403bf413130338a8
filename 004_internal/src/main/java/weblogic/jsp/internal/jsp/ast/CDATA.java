/*
 * Models a CDATA section in the JSP syntax tree and adds a CDATA-coded node, with its children's
 * nodes nested beneath it, to a structure tree built through the supplied builder.
 */
package weblogic.jsp.internal.jsp.ast;

import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.client.IStructureBuilder;
import weblogic.jsp.compiler.client.IStructureNode;
import weblogic.jsp.compiler.jsp.DOMStructureX;
import weblogic.jsp.wlw.lang.StructureCode;

/**
 *  Takes care of the CDATA Format
 */
public class CDATA extends JspParentNode {

  public IStructureNode createStructure(IAst ast, IStructureBuilder builder,
    IStructureNode parent) {
    IStructureNode me = builder.createNode(DOMStructureX.CDATA, this);
    builder.addChild(parent, me);
    // This node is attached to the parent first, so its children's structure nests inside the
    // CDATA entry.
    createChildStructure(ast, builder, me);
    return me;
  }

  public int getNodeType() {
    return 9;
  }

  public StructureCode getStructureCode() {
    return DOMStructureX.CDATA;
  }
}
