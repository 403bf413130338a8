// Stand-in for the server's JSP runtime type of the same name (outside code); called members only.
package weblogic.servlet.jsp;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.jsp.PageContext;

/** Maps a tag file's deferred attributes into the EL variables of its context. */
public class ELHelper {

  public static void mapValueExpression(PageContext pc, String name, Object value) {
    if (value instanceof ValueExpression)
      map(pc, name, (ValueExpression) value);
  }

  public static void mapMethodExpression(PageContext pc, String name, Object value) {
    if (value instanceof MethodExpression)
      map(pc, name, new Constant(value));
  }

  private static void map(PageContext pc, String name, ValueExpression ve) {
    ELContext el = pc.getELContext();
    VariableMapper vm = el == null ? null : el.getVariableMapper();
    if (vm != null)
      vm.setVariable(name, ve);
  }

  /** A read-only expression whose value is fixed. */
  private static final class Constant extends ValueExpression {
    private final Object _value;

    Constant(Object value) {
      _value = value;
    }

    public Object getValue(ELContext context) {
      return _value;
    }

    public void setValue(ELContext context, Object value) {
      throw new javax.el.PropertyNotWritableException();
    }

    public boolean isReadOnly(ELContext context) {
      return true;
    }

    public Class<?> getType(ELContext context) {
      return _value.getClass();
    }

    public Class<?> getExpectedType() {
      return Object.class;
    }

    public String getExpressionString() {
      return null;
    }

    public boolean equals(Object o) {
      return o instanceof Constant && ((Constant) o)._value == _value;
    }

    public int hashCode() {
      return System.identityHashCode(_value);
    }

    public boolean isLiteralText() {
      return false;
    }
  }
}
