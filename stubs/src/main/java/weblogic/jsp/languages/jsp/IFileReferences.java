// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.languages.jsp;

import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.IToken;

/** Turns attribute values of a reference type (a .tldx "reftype") into file references. */
public interface IFileReferences {
  /** The transform of a reference type, or null. */
  IFileReferenceTransform getTransform(String refType);

  interface IFileReferenceContext {
    void setTokenRange(DiagnosticList diags, IToken start, IToken end);
  }

  interface IFileReferenceTransform {
    Object stringToReference(IFileReferenceContext context, String value);
  }
}
