// Stand-in for the server's JSP runtime type of the same name (outside code); called members only.
package weblogic.servlet.jsp;

/** The server's JspWriter, which can write template text as bytes already encoded. */
public interface ByteWriter {
  /** The page's encoding, and whether its template bytes could be encoded in it. */
  void setInitCharacterEncoding(String encoding, boolean encodedBytesOk);
}
