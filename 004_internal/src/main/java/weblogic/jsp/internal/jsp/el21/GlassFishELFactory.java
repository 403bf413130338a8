/*
 * Supplies the GlassFish EL implementation: each instance creates one parser and one expression
 * factory and returns them on every request, while variable mappers and runtime factories are
 * built fresh on each call.
 */
package weblogic.jsp.internal.jsp.el21;

import com.sun.el.ExpressionFactoryImpl;
import com.sun.el.lang.VariableMapperImpl;

import java.util.Properties;

import javax.el.ExpressionFactory;
import javax.el.VariableMapper;

import weblogic.jsp.compiler.DiagnosticList;

class GlassFishELFactory extends ELFactory {

  private static final String BACKWARD_COMPATIBILITY =
    "javax.el.bc2.2";
  private static final Properties PROPERTIES = new Properties();

  static {
     // Read once at class load, defaulting to "false" when the system property is unset.
     String support = System.getProperty(BACKWARD_COMPATIBILITY, "false");
     PROPERTIES.put(BACKWARD_COMPATIBILITY, support);
  }
  private GlassFishELParser parser;
  private ExpressionFactory factory;

  GlassFishELFactory() {
    parser = new GlassFishELParser();
    factory = new ExpressionFactoryImpl(PROPERTIES);
  }

  public ELParser createELParser() {
    return parser;
  }

  public ExpressionFactory createExpressionFactory() {
    return factory;
  }

  public ELChecker createELChecker(ELNode node, DiagnosticList diags) {
    return null;
  }

  public VariableMapper createVariableMapper() {
    return new VariableMapperImpl();
  }

  public ExpressionFactory createRuntimeExpressionFactory(boolean el22Compatible) {
    // When true, compatibility is forced on whatever the system property says; otherwise the
    // load-time setting applies.
    if (el22Compatible) {
      Properties bc22Properties = new Properties();
      bc22Properties.setProperty(BACKWARD_COMPATIBILITY, "true");
      return new ExpressionFactoryImpl(bc22Properties);
    }
    return new ExpressionFactoryImpl(PROPERTIES);
  }
}
