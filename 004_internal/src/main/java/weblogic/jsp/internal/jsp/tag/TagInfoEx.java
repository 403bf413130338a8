package weblogic.jsp.internal.jsp.tag;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.jsp.JspLocator;
import weblogic.jsp.internal.jsp.JspTagLibraryParser;
import weblogic.jsp.languages.IAnalyzer;

/**
 * A tag of a tag library, with its .tldx properties. The TagExtraInfo is created on demand from
 * the declared tei-class through the project's class loader.
 */
public class TagInfoEx extends TagInfo implements ITagLibraryFeature.ITagInfoEx {
  protected String _tagClassName;
  protected TagAttrInfoEx[] _attrs;
  protected TagVariableInfo[] _vars;
  protected boolean _dynamicAttributes;
  private final String _teiClass;
  private Map _propsEx;
  private boolean _typesInitialized;

  public TagInfoEx(String name, String tagClass, String bodyContent, String description,
                   TagLibInfoEx taglib, TagAttrInfoEx[] attrs, String displayName,
                   String smallIcon, String largeIcon, TagVariableInfo[] vars,
                   boolean dynamicAttributes, String teiClass) {
    // The TagExtraInfo is passed as null and set later by createTagExtraInfo. The arrays are also
    // kept here because the getters read these fields, which TagFileTagInfo replaces after
    // construction.
    super(name, tagClass, bodyContent, description, taglib, null, attrs, displayName, smallIcon,
          largeIcon, vars, dynamicAttributes);
    _tagClassName = tagClass;
    _attrs = attrs;
    _vars = vars;
    _dynamicAttributes = dynamicAttributes;
    _teiClass = teiClass;
  }

  public String getTagClassName() {
    return _tagClassName;
  }

  public TagAttributeInfo[] getAttributes() {
    return _attrs;
  }

  public TagVariableInfo[] getTagVariableInfos() {
    return _vars;
  }

  public boolean hasDynamicAttributes() {
    return _dynamicAttributes;
  }

  /** The attribute of that name; failing that, one whose name differs only in case. */
  public ITagLibraryFeature.ITagAttrInfoEx getAttributeEx(String name) {
    // Exact matches are tried first, so a case-only match never hides an exact one. With "Value"
    // and "value" both declared, "value" finds the second.
    for (int i = 0; i < _attrs.length; i++)
      if (_attrs[i].getName().equals(name))
        return _attrs[i];
    for (int i = 0; i < _attrs.length; i++)
      if (_attrs[i].getName().equalsIgnoreCase(name))
        return _attrs[i];
    return null;
  }

  public ITagLibraryFeature.ITagAttrInfoEx[] getAttributesEx() {
    return _attrs;
  }

  public ITagLibraryFeature.ITagLibInfoEx getTagLibraryEx() {
    return (ITagLibraryFeature.ITagLibInfoEx) getTagLibrary();
  }

  public boolean isDeprecated() {
    return "true".equals(getPropertyEx("deprecated"));
  }

  public String getPropertyEx(String name) {
    return _propsEx == null ? null : (String) _propsEx.get(name);
  }

  public void setPropertyEx(String name, String value) {
    if (_propsEx == null)
      _propsEx = new HashMap();
    _propsEx.put(name, value);
  }

  /** The tei-class the descriptor names, or null. */
  public String getTeiRealClassName() {
    return _teiClass;
  }

  /**
   * Creates the TagExtraInfo: an instance of the tei-class, or, when there is none or it cannot
   * be created, a plain one whose scripting variables are those of the variable elements.
   */
  public void createTagExtraInfo(ClassLoader loader) {
    TagExtraInfo tei = JspTagLibraryParser.createTagExtraInfo(_teiClass, loader);
    if (tei == null)
      tei = new TagExtraInfo() {
        public VariableInfo[] getVariableInfo(TagData data) {
          return getDeclaredVariables(data);
        }
      };
    // The tei learns its tag before it is installed, so it is complete once getTagExtraInfo can
    // return it.
    tei.setTagInfo(this);
    setTagExtraInfo(tei);
  }

  /** The variables of the variable elements for this use; a name-from-attribute needs a literal. */
  private VariableInfo[] getDeclaredVariables(TagData data) {
    List list = new ArrayList();
    TagVariableInfo[] vars = getTagVariableInfos();
    for (int i = 0; vars != null && i < vars.length; i++) {
      Object name = vars[i].getNameGiven();
      // A name-given always wins; the attribute is looked up only when no name is given.
      if (name == null && vars[i].getNameFromAttribute() != null)
        name = data.getAttribute(vars[i].getNameFromAttribute());
      // Only a String counts. An absent attribute (null) or a request-time value
      // (TagData.REQUEST_TIME_VALUE, not a String) declares no variable.
      if (name instanceof String)
        list.add(new VariableInfo((String) name, vars[i].getClassName(), vars[i].getDeclare(),
                                  vars[i].getScope()));
    }
    // Returns an empty array, not null, when there are no variables.
    return (VariableInfo[]) list.toArray(new VariableInfo[list.size()]);
  }

  /**
   * Records, for each attribute, the type of the tag class's setter. A tag class that cannot be
   * loaded leaves the declared types.
   */
  public void initAttributeTypes(IAnalyzer.ILanguageEnvironment env, JspLocator locator) {
    // After a success this does nothing. A failed attempt leaves the flag false, so the next call
    // tries again. Without a tag class name there is nothing to introspect.
    if (_typesInitialized || _tagClassName == null)
      return;
    try {
      Class clazz = locator.getCPL().getClassLoader().loadClass(_tagClassName);
      PropertyDescriptor[] pds = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
      for (int i = 0; i < pds.length; i++) {
        // getAttributeEx also matches a name that differs only in case, so the property "value"
        // can type the attribute "Value".
        TagAttrInfoEx attr = (TagAttrInfoEx) getAttributeEx(pds[i].getName());
        // Read-only properties are skipped, and so are indexed ones without a plain accessor,
        // whose property type is null.
        if (attr != null && pds[i].getWriteMethod() != null && pds[i].getPropertyType() != null)
          attr.setIntrospectedTypeName(pds[i].getPropertyType().getName());
      }
      _typesInitialized = true;
    } catch (Throwable e) {
      // the declared types stay
    }
  }

  /** Writes the tag; read gives it back. The context is not used (callers pass null). */
  public void write(ObjectOutputStream out, Object context) throws IOException {
    // Index 7 is the tei class and index 8 the dynamic-attributes flag. read passes them to the
    // constructor in the other order, so it goes by index here, not by position.
    out.writeObject(new Object[] { getTagName(), _tagClassName, getBodyContent(),
        getInfoString(), getDisplayName(), getSmallIcon(), getLargeIcon(), _teiClass,
        _dynamicAttributes, _propsEx });
    // _attrs and _vars must not be null here; the counts written let read size its arrays.
    out.writeInt(_attrs.length);
    for (int i = 0; i < _attrs.length; i++)
      _attrs[i].write(out);
    out.writeInt(_vars.length);
    for (int i = 0; i < _vars.length; i++) {
      TagVariableInfo v = _vars[i];
      out.writeObject(new Object[] { v.getNameGiven(), v.getNameFromAttribute(),
          v.getClassName(), v.getDeclare(), v.getScope() });
    }
  }

  public static TagInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object[] a = (Object[]) in.readObject();
    TagAttrInfoEx[] attrs = new TagAttrInfoEx[in.readInt()];
    for (int i = 0; i < attrs.length; i++)
      attrs[i] = TagAttrInfoEx.read(in);
    TagVariableInfo[] vars = new TagVariableInfo[in.readInt()];
    for (int i = 0; i < vars.length; i++) {
      Object[] v = (Object[]) in.readObject();
      vars[i] = new TagVariableInfo((String) v[0], (String) v[1], (String) v[2],
                                    (Boolean) v[3], (Integer) v[4]);
    }
    // The tag library is null here; TagLibInfoEx.read sets it afterwards. The TagExtraInfo is not
    // written, so createTagExtraInfo must run again after a read.
    TagInfoEx tag = new TagInfoEx((String) a[0], (String) a[1], (String) a[2], (String) a[3],
        null, attrs, (String) a[4], (String) a[5], (String) a[6], vars, (Boolean) a[8],
        (String) a[7]);
    tag._propsEx = (Map) a[9];
    return tag;
  }
}
