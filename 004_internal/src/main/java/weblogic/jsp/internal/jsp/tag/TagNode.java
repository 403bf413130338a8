package weblogic.jsp.internal.jsp.tag;

import weblogic.jsp.compiler.IAst;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;

/** A parsed tag (an action or custom tag) and its attributes, as the parser builds them. */
public class TagNode {

  public static class Tag {
    /** The first attribute; the others follow through Attribute.next. */
    public Attribute attrs;
    /** The tag's library tag, resolved by the parser; null when unknown. */
    public ITagLibraryFeature.ITagInfoEx info;
    public IToken name;
    public String nameString;
  }

  /**
   * Holds the tokens and their text side by side; the getters return the text.
   */
  public static class Attribute {
    public IToken name;
    public IToken value;
    public String nameString;
    public String valueString;
    /** The declared type, the setter's type, and the deferred-value type. */
    public String type;
    public String introspectedType;
    public String expectedTypeName;
    /**
     * A singly linked list; null ends it.
     */
    public Attribute next;
    /** A request-time expression (<%= %>), an EL value, a jsp:attribute element. */
    public boolean isExpr;
    public boolean isELExpr;
    public boolean isElement;
    public boolean isDynamic;
    public boolean isFragment;
    public boolean isDeferredValue;
    public boolean isTaglibXMLNS;
    /** The tree of the language nested in the value (EL, ...), or null. */
    public IAst nestedAst;

    /**
     * The text, not the token; null if the parser did not set it.
     */
    public String getName() {
      return nameString;
    }

    public String getValue() {
      return valueString;
    }

    public IAst getNestedAst() {
      return nestedAst;
    }
  }
}
