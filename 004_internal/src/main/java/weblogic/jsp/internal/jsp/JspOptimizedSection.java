package weblogic.jsp.internal.jsp;

/**
 * Generates the members through which a generated class writes its template text as bytes
 * encoded once in the page's encoding.
 */
public class JspOptimizedSection {

    /**
     * Declares _WL_ORIGINAL_ENCODING (the page encoding), _WL_ENCODED_BYTES_OK (false once the
     * encoding fails) and _getBytes(String), which encodes a block of template text.
     */
    public static void genBlockMethod(JspJavaTransform transform, JspParser.DirectiveSet directives) {
        String encoding = directives == null ? null : directives.getPageEncoding();
        if (encoding == null) {
            encoding = directives != null && directives.isXMLDocument() ? "UTF-8" : "ISO-8859-1";
        }
        transform.append("private static final java.lang.String _WL_ORIGINAL_ENCODING = ");
        transform.addStringLiteral(encoding);
        transform.append(";");
        transform.appendNewline();
        transform.append("private static boolean _WL_ENCODED_BYTES_OK = true;");
        transform.appendNewline();
        transform.append("private static byte[] _getBytes(java.lang.String block) ");
        transform.appendOpenCurlyBrace();
        transform.appendNewline();
        transform.append("try { return block.getBytes(_WL_ORIGINAL_ENCODING); }");
        transform.appendNewline();
        transform.append("catch (java.io.UnsupportedEncodingException u) { _WL_ENCODED_BYTES_OK = false; }");
        transform.appendNewline();
        transform.append("return null;");
        transform.appendNewline();
        transform.appendCloseCurlyBrace();
        transform.appendNewline();
    }
}
