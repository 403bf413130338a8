/*
 * Builds two XML documents in memory from the same pair of bundles. getTLDFile writes a taglib
 * with the library fields, an optional validator, and each tag with its attributes. getTLDXFile
 * writes a taglib-extension with the uri and the "x."-prefixed properties at library, tag and
 * attribute level. Both walk the "tags" list and each tag's "attributes" list through list(), read
 * values through get(), and write through element(), which drops null values, so any absent key
 * leaves its element out.
 */
package weblogic.jsp.internal.jsp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Writes a TLD and its .tldx from two property bundles. The "_tld" bundle holds: tlib-version,
 * jsp-version, short-name, uri, validator-class, tags (names separated by commas or spaces), and
 * per tag "t.tag-class", "t.tei-class", "t.body-content", "t.attributes", and per attribute
 * "t.a.required", "t.a.rtexprvalue", "t.a.type". Keys "x.p", "t.x.p" and "t.a.x.p" are the .tldx
 * properties p of the library, tag and attribute. The "_tld_loc" bundle holds the texts:
 * display-name, description, "t.description", "t.a.description".
 */
public class TldxGenerator {
  /**
   * Structural keys: versions, names, classes, the tag and attribute lists, and the x.*
   * properties.
   */
  private final ResourceBundle _tld;
  /**
   * Localized texts only: display names and descriptions.
   */
  private final ResourceBundle _loc;

  public TldxGenerator(ResourceBundle tld, ResourceBundle tldLoc) {
    _tld = tld;
    _loc = tldLoc;
  }

  public InputStream getTLDFile() {
    // The declared UTF-8 matches the encoding stream() uses for the bytes.
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<taglib>");
    element(sb, "tlib-version", get(_tld, "tlib-version"));
    element(sb, "jsp-version", get(_tld, "jsp-version"));
    element(sb, "short-name", get(_tld, "short-name"));
    element(sb, "uri", get(_tld, "uri"));
    element(sb, "display-name", get(_loc, "display-name"));
    element(sb, "description", get(_loc, "description"));
    // The validator wrapper is written only when a validator-class key exists, so no empty
    // validator element appears.
    if (get(_tld, "validator-class") != null) {
      sb.append("<validator>");
      element(sb, "validator-class", get(_tld, "validator-class"));
      sb.append("</validator>");
    }
    String[] tags = list(_tld, "tags");
    for (int i = 0; i < tags.length; i++) {
      String t = tags[i];
      sb.append("<tag>");
      element(sb, "name", t);
      element(sb, "tag-class", get(_tld, t + ".tag-class"));
      element(sb, "tei-class", get(_tld, t + ".tei-class"));
      element(sb, "body-content", get(_tld, t + ".body-content"));
      element(sb, "description", get(_loc, t + ".description"));
      // A tag with no attributes key gives an empty array, so the loop writes no attribute
      // elements.
      String[] attrs = list(_tld, t + ".attributes");
      for (int j = 0; j < attrs.length; j++) {
        // Attribute keys are scoped by tag: tag "out" with attribute "value" reads
        // "out.value.required".
        String a = t + "." + attrs[j];
        sb.append("<attribute>");
        element(sb, "name", attrs[j]);
        element(sb, "required", get(_tld, a + ".required"));
        element(sb, "rtexprvalue", get(_tld, a + ".rtexprvalue"));
        element(sb, "type", get(_tld, a + ".type"));
        element(sb, "description", get(_loc, a + ".description"));
        sb.append("</attribute>");
      }
      sb.append("</tag>");
    }
    return stream(sb.append("</taglib>"));
  }

  public InputStream getTLDXFile() {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<taglib-extension>");
    element(sb, "uri", get(_tld, "uri"));
    // An empty prefix picks the library-level keys of the form x.p.
    properties(sb, "");
    String[] tags = list(_tld, "tags");
    for (int i = 0; i < tags.length; i++) {
      sb.append("<tag>");
      element(sb, "name", tags[i]);
      properties(sb, tags[i] + ".");
      String[] attrs = list(_tld, tags[i] + ".attributes");
      for (int j = 0; j < attrs.length; j++) {
        sb.append("<attribute>");
        element(sb, "name", attrs[j]);
        properties(sb, tags[i] + "." + attrs[j] + ".");
        sb.append("</attribute>");
      }
      sb.append("</tag>");
    }
    return stream(sb.append("</taglib-extension>"));
  }

  /** The .tldx properties: keys prefix + "x." + name. */
  private void properties(StringBuilder sb, String prefix) {
    // Properties come out in whatever order getKeys yields them.
    for (Enumeration e = _tld.getKeys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      // Example: prefix "t." and key "t.x.deprecated" give the name "deprecated", since prefix
      // length plus 2 skips the "x.".
      String name = key.startsWith(prefix + "x.") ? key.substring(prefix.length() + 2) : null;
      // A name that still holds a dot is skipped, so only one-level property names become
      // elements.
      if (name != null && name.indexOf('.') == -1)
        element(sb, name, get(_tld, key));
    }
  }

  private static String get(ResourceBundle bundle, String key) {
    try {
      // Trimming keeps spaces around values in the properties file out of the XML.
      return bundle.getString(key).trim();
    } catch (MissingResourceException e) {
      // A missing key yields null, which element() treats as absent.
      return null;
    }
  }

  private static String[] list(ResourceBundle bundle, String key) {
    String value = get(bundle, key);
    // Example: "a, b  c" splits into a, b and c, because each run of commas and whitespace is one
    // separator.
    return value == null || value.length() == 0 ? new String[0] : value.split("[,\\s]+");
  }

  private static void element(StringBuilder sb, String name, String value) {
    // Ampersands are escaped before '<' so that the & inside &lt; is not escaped a second time.
    if (value != null)
      sb.append('<').append(name).append('>')
        .append(value.replace("&", "&amp;").replace("<", "&lt;"))
        .append("</").append(name).append('>');
  }

  private static InputStream stream(StringBuilder sb) {
    // The whole text is encoded once, and the stream reads from that byte array.
    return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
  }
}
