// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.filesystem.spi;

/** File encodings; Context is what a project offers to encoding lookups. */
public interface IEncoding {
  interface Context {
  }
}
