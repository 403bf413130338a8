/*
 * Tests that a CDATA node, asked for its outline, makes one node through the builder with code
 * DOMStructureX.CDATA and itself as AST node. It also checks that the new node is added under the
 * given parent, that its child's node is built beneath it, and that its node type is 9.
 */
package weblogic.jsp.internal.jsp.ast;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.client.IStructureBuilder;
import weblogic.jsp.compiler.client.IStructureNode;
import weblogic.jsp.compiler.jsp.DOMStructureX;
import weblogic.jsp.wlw.lang.StructureCode;

class CDATATest {

  /**
   * Keeps what the builder was given, so the test can read back the code, the AST node and the
   * children of each outline node.
   */
  static class Node implements IStructureNode {
    final StructureCode code;
    final IAstNode ast;
    final List<Node> children = new ArrayList<Node>();

    Node(StructureCode code, IAstNode ast) {
      this.code = code;
      this.ast = ast;
    }
  }

  @Test
  void createsItsOutlineNodeUnderItsParentWithItsChildrenBeneath() {
    // createNode only wraps its arguments and addChild only appends to the parent's list, so
    // top.children and n.children show exactly which addChild calls were made.
    IStructureBuilder builder = new IStructureBuilder() {
      public IStructureNode createNode(StructureCode code, IAstNode node) {
        return new Node(code, node);
      }

      public void addChild(IStructureNode parent, IStructureNode child) {
        ((Node) parent).children.add((Node) child);
      }
    };
    CDATA outer = new CDATA();
    CDATA inner = new CDATA();
    outer.addChild(inner);
    Node top = new Node(null, null);

    IStructureNode me = outer.createStructure(null, builder, top);

    assertEquals(List.of(me), top.children);
    Node n = (Node) me;
    assertSame(DOMStructureX.CDATA, n.code);
    assertSame(outer, n.ast);
    assertEquals(1, n.children.size());
    assertSame(inner, n.children.get(0).ast);
    assertEquals(9, outer.getNodeType());
  }
}
