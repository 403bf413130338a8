package weblogic.jsp.internal.jsp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.tagext.PageData;

import weblogic.jsp.compiler.ITextBuffer;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.jsp.ast.IncludedFile;
import weblogic.jsp.internal.jsp.ast.JspNode;
import weblogic.jsp.internal.jsp.ast.Page;
import weblogic.jsp.internal.jsp.ast.TagElement;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;
import weblogic.jsp.internal.jsp.tag.TagNode;
import weblogic.jsp.languages.jsp.IJspDirectives;

/**
 * The XML view of a standard-syntax page, as tag library validators read it: a jsp:root with the
 * page's libraries as namespaces, each element carrying a jsp:id, template text and EL as jsp:text,
 * scripting elements holding their code, request-time attribute values as "%=expr%" and static
 * includes expanded in place.
 */
public class JspXmlViewTransform {

  /** The XML view of the page; jspidToToken gets each jsp:id (Integer) mapped to its tag's name token. */
  public static InputStream makeXmlStream(Page page, IJspDirectives directives, Map jspidToToken) {
    StringBuilder sb = new StringBuilder("<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\"");
    for (Iterator it = directives.getTagLibraries().entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      // A prefix whose library is null gets no namespace. When bit 16 of a TagLibInfoEx's source
      // locations is set, the URI is prefixed with urn:jsptagdir:.
      ITagLibraryFeature.ITagLibInfoEx lib = (ITagLibraryFeature.ITagLibInfoEx) e.getValue();
      // a tag directory's namespace is its urn:jsptagdir: form
      if (lib != null)
        sb.append(" xmlns:").append(e.getKey()).append("=\"").append(lib instanceof TagLibInfoEx
            && (((TagLibInfoEx) lib).getSourceLocations() & 16) != 0 ? "urn:jsptagdir:" : "")
          .append(escape(lib.getURI())).append('"');
    }
    sb.append(" version=\"2.0\">");
    appendChildren(sb, page, page.getTextBuffer(), jspidToToken);
    sb.append("</jsp:root>");
    // Always UTF-8, which is also the XML default when there is no declaration.
    return createBAOS("UTF-8", sb.toString());
  }

  private static void appendChildren(StringBuilder sb, JspNode parent, ITextBuffer text,
                                     Map jspidToToken) {
    // An included file's offsets refer to its own buffer, so its subtree reads that text.
    if (parent instanceof IncludedFile)
      text = ((IncludedFile) parent).getIncludeTokenStream().getTextBuffer();
    for (JspNode node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      TagNode.Tag tag = node instanceof TagElement ? ((TagElement) node).getTag() : null;
      if (tag != null && tag.nameString != null) {
        // a taglib directive is a namespace of jsp:root; an include's text follows as IncludedFile
        if (tag.nameString.equals("jsp:directive.taglib") || tag.nameString.equals("jsp:directive.include"))
          continue;
        // IDs continue from the map's size, so an empty map gives 1, 2, 3… in document order.
        // Existing keys in that range would be overwritten.
        Integer id = Integer.valueOf(jspidToToken.size() + 1);
        jspidToToken.put(id, tag.name);
        sb.append('<').append(tag.nameString);
        // Attributes lacking a name or value, and those given as elements, are left out. A
        // request-time value x is written as "%=x%".
        for (TagNode.Attribute a = tag.attrs; a != null; a = a.next)
          if (a.nameString != null && a.valueString != null && !a.isElement)
            sb.append(' ').append(a.nameString).append("=\"")
              .append(escape(a.isExpr ? "%=" + a.valueString + "%" : a.valueString)).append('"');
        sb.append(" jsp:id=\"").append(id).append("\">");
        // A scripting element's code goes in as bare CDATA, with no jsp:text and no IDs inside.
        if (SCRIPTING.contains(tag.nameString))
          appendText(sb, node.getFirstChild(), text, false);
        else
          appendChildren(sb, node, text, jspidToToken);
        sb.append("</").append(tag.nameString).append('>');
      } else if (node.getNodeType() == 7 || node.getNodeType() == 10) {
        appendText(sb, node, text, true);
      } else {
        // Nodes with no tag name and no text are walked through, so their children still appear.
        appendChildren(sb, node, text, jspidToToken);
      }
    }
  }

  private static final java.util.List SCRIPTING =
      java.util.Arrays.asList("jsp:scriptlet", "jsp:expression", "jsp:declaration");

  /** The node's text (template text or EL) as CDATA, within jsp:text when asked. */
  private static void appendText(StringBuilder sb, JspNode node, ITextBuffer text, boolean jspText) {
    if (node == null || text == null)
      return;
    String s = text.getText(node.getStartingOffset(), node.getEndingOffset() - node.getStartingOffset());
    // A "]]>" in the text would close the section early. It is split as "]]]]><![CDATA[>", where
    // "]]" ends one section and ">" starts the next.
    sb.append(jspText ? "<jsp:text><![CDATA[" : "<![CDATA[").append(s.replace("]]>", "]]]]><![CDATA[>"))
      .append(jspText ? "]]></jsp:text>" : "]]>");
  }

  private static String escape(String s) {
    // "&" must go first, or the "&" of "&lt;" would be escaped again. These three characters are
    // enough for double-quoted attribute values and URIs.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /** The text in the encoding (UTF-8 when none or unknown). */
  public static InputStream createBAOS(String encoding, String text) {
    try {
      return new ByteArrayInputStream(text.getBytes(encoding == null ? "UTF-8" : encoding));
    } catch (UnsupportedEncodingException e) {
      // An encoding name the JVM does not know falls back to UTF-8 instead of failing.
      return new ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  /** The page data handed to TagLibraryValidator.validate. */
  public static class JspPageData extends PageData {
    private final InputStream _in;

    public JspPageData(InputStream in) {
      _in = in;
    }

    public InputStream getInputStream() {
      return _in;
    }
  }
}
