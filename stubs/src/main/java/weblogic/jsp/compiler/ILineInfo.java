// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler;

/** Maps text offsets to lines. */
public interface ILineInfo {
  /** The 0-based line of an offset. */
  int getLine(int offset);
}
