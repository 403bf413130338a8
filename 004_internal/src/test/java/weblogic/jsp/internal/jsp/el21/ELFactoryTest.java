/*
 * Checks that ELFactory.newInstance gives the GlassFish factory, which reuses one
 * ExpressionFactory and gives no EL checker here, and that its runtime factory coerces null to
 * Long as 0 with the EL 2.2 flag and as null without it.
 */
package weblogic.jsp.internal.jsp.el21;

import static org.junit.jupiter.api.Assertions.*;

import javax.el.ExpressionFactory;

import org.junit.jupiter.api.Test;

class ELFactoryTest {

  @Test
  void createsTheGlassFishFactoryWhoseRuntimeFactoryHonoursTheEl22Flag() {
    ELFactory f = ELFactory.newInstance();
    assertTrue(f instanceof GlassFishELFactory);
    assertTrue(f.createELParser() instanceof GlassFishELParser);
    assertSame(f.createExpressionFactory(), f.createExpressionFactory());
    assertNotNull(f.createVariableMapper());
    assertNull(f.createELChecker(new ELNode(), null));

    ExpressionFactory el22 = f.createRuntimeExpressionFactory(true);
    ExpressionFactory el30 = f.createRuntimeExpressionFactory(false);
    assertEquals(0L, el22.coerceToType(null, Long.class));
    assertNull(el30.coerceToType(null, Long.class));
  }
}
