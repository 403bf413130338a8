package weblogic.jsp.internal.jsp.tag;

import java.net.URI;

import javax.servlet.jsp.tagext.TagVariableInfo;

import weblogic.jsp.compiler.jsp.ITagLibraryFeature;

/**
 * The tag of a tag file (.tag/.tagx). Its attributes and variables are those of the tag file's
 * directives, filled in when the tag file is read; its class is the one generated from the file.
 */
public class TagFileTagInfo extends TagInfoEx {
  private final String _path;
  private final TagFileSynchronizer _sync;
  private URI _tagFileImpl;
  private TagFileInfoEx _tagFileInfo;
  /** The dynamic-attributes name of the tag directive, or null. */
  protected String _dynamicAttributeMapName;

  public TagFileTagInfo(String path, String name, TagFileSynchronizer sync) {
    // Empty arrays rather than null, so getAttributeEx, initAttributeTypes and write work before
    // the directives are read.
    super(name, null, "scriptless", null, null, new TagAttrInfoEx[0], null, null, null,
          new TagVariableInfo[0], false, null);
    _path = path;
    // sync is null for infos read back from a stream; setTagFileImpl then registers nothing.
    _sync = sync;
  }

  public void setTagClassName(String className) {
    _tagClassName = className;
  }

  /** The tag file itself; registers this info for it. */
  public void setTagFileImpl(URI uri) {
    _tagFileImpl = uri;
    if (_sync != null && uri != null)
      _sync.register(uri, this);
  }

  public URI getTagFileImpl() {
    return _tagFileImpl;
  }

  public ITagLibraryFeature.ITagFileInfoEx getTagFileInfo() {
    return _tagFileInfo;
  }

  void setTagFileInfo(TagFileInfoEx info) {
    _tagFileInfo = info;
  }

  private boolean _declared;
  /**
   * Kept apart from the superclass's body content, because setDirectiveInfo can change it later;
   * getBodyContent returns this field.
   */
  private String _bodyContent = "scriptless";

  /** Sets what the tag file's tag, attribute and variable directives declare. */
  public void setDirectiveInfo(TagAttrInfoEx[] attrs, TagVariableInfo[] vars,
                               String dynamicAttributeMapName, String bodyContent) {
    _attrs = attrs;
    _vars = vars;
    _dynamicAttributeMapName = dynamicAttributeMapName;
    // Dynamic attributes are on exactly when the tag directive names a map.
    _dynamicAttributes = dynamicAttributeMapName != null;
    // A null body content keeps the previous value, "scriptless" at first.
    if (bodyContent != null)
      _bodyContent = bodyContent;
    _declared = true;
  }

  /** True once the tag file's directives have been read. */
  public boolean isDeclared() {
    return _declared;
  }

  public String getBodyContent() {
    return _bodyContent;
  }
}
