// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.client;

import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.wlw.lang.StructureCode;

/** Builds an outline of a file; handed in by the client (an IDE). */
public interface IStructureBuilder {
  IStructureNode createNode(StructureCode code, IAstNode node);
  void addChild(IStructureNode parent, IStructureNode child);
}
