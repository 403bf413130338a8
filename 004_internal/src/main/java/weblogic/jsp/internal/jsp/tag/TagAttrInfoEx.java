/*
 * Extends TagAttributeInfo with an introspected setter type and a lazily created map of .tldx
 * properties, and serializes itself by hand. write packs all twelve values into one Object array
 * and read unpacks them by index, so the two methods must keep the same order.
 */
package weblogic.jsp.internal.jsp.tag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;

import weblogic.jsp.compiler.jsp.ITagLibraryFeature;

/**
 * An attribute of a tag, with the .tldx properties and the type found on the tag class's setter.
 * An attribute without a declared type is a String, as the JSP specification says.
 */
public class TagAttrInfoEx extends TagAttributeInfo implements ITagLibraryFeature.ITagAttrInfoEx {
  private String _introspectedType;
  private Map _propsEx;

  public TagAttrInfoEx(String name, boolean required, String type, Object introspectedType,
                       boolean reqTime, boolean fragment, String description,
                       boolean deferredValue, boolean deferredMethod, String expectedType,
                       String methodSignature) {
    super(name, required, type == null ? "java.lang.String" : type, reqTime, fragment,
          description, deferredValue, deferredMethod, expectedType, methodSignature);
    // Any object is reduced to its toString text, and null lets the getter fall back to the
    // declared type.
    _introspectedType = introspectedType == null ? null : introspectedType.toString();
  }

  /** The parameter type of the tag class's setter, else the declared type. */
  public String getIntrospectedTypeName() {
    return _introspectedType != null ? _introspectedType : getTypeName();
  }

  void setIntrospectedTypeName(String type) {
    _introspectedType = type;
  }

  public boolean isDeprecated() {
    // Only the exact string "true" counts, so "TRUE" or a missing property means not deprecated.
    return "true".equals(getPropertyEx("deprecated"));
  }

  public String getPropertyEx(String name) {
    return _propsEx == null ? null : (String) _propsEx.get(name);
  }

  public void setPropertyEx(String name, String value) {
    // The map is created on the first set, so an attribute with no properties carries none.
    if (_propsEx == null)
      _propsEx = new HashMap();
    _propsEx.put(name, value);
  }

  void write(ObjectOutputStream out) throws IOException {
    // getTypeName is already defaulted to java.lang.String, so an attribute read back keeps the
    // same type.
    out.writeObject(new Object[] { getName(), isRequired(), getTypeName(), _introspectedType,
        canBeRequestTime(), isFragment(), getDescription(), isDeferredValue(),
        isDeferredMethod(), getExpectedTypeName(), getMethodSignature(), _propsEx });
  }

  static TagAttrInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object[] a = (Object[]) in.readObject();
    // The Boolean casts unbox without failing because write boxed them from primitive getters, so
    // they are never null.
    TagAttrInfoEx attr = new TagAttrInfoEx((String) a[0], (Boolean) a[1], (String) a[2], a[3],
        (Boolean) a[4], (Boolean) a[5], (String) a[6], (Boolean) a[7], (Boolean) a[8],
        (String) a[9], (String) a[10]);
    // The properties map is restored as read, not through setPropertyEx, and stays null if it was
    // null when written.
    attr._propsEx = (Map) a[11];
    return attr;
  }
}
