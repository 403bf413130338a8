package weblogic.jsp.internal.jsp.el21;

import javax.el.ExpressionFactory;
import javax.el.VariableMapper;

import weblogic.jsp.compiler.DiagnosticList;

/**
 * The EL back end: the parser and checker of EL in pages, and the expression factories of the
 * runtime. newInstance() creates the one implementation, which works on com.sun.el.
 */
public abstract class ELFactory {

  public static ELFactory newInstance() {
    // A new factory on each call; ELLanguage keeps one in a static field.
    return new GlassFishELFactory();
  }

  /**
   * ELLanguage asks for a new parser for each expression it checks.
   */
  public abstract ELParser createELParser();

  public abstract ExpressionFactory createExpressionFactory();

  /** A checker of a parsed expression, or null when the back end has none. */
  public abstract ELChecker createELChecker(ELNode node, DiagnosticList diags);

  public abstract VariableMapper createVariableMapper();

  /** With el22Compatible the factory behaves as EL 2.2 does. */
  public abstract ExpressionFactory createRuntimeExpressionFactory(boolean el22Compatible);
}
