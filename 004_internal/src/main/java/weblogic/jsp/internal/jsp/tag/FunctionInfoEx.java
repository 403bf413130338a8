package weblogic.jsp.internal.jsp.tag;

import javax.servlet.jsp.tagext.FunctionInfo;

/** An EL function of a tag library. Two functions are equal when their names are: a library may
 *  declare a name only once. */
public class FunctionInfoEx extends FunctionInfo {
  public FunctionInfoEx(String name, String klass, String signature) {
    super(name, klass, signature);
  }

  public boolean equals(Object o) {
    // Matches any FunctionInfo by name alone, ignoring class and signature; hashCode below agrees.
    return o instanceof FunctionInfo && getName().equals(((FunctionInfo) o).getName());
  }

  /**
   * A null name makes equals and hashCode throw.
   */
  public int hashCode() {
    return getName().hashCode();
  }
}
