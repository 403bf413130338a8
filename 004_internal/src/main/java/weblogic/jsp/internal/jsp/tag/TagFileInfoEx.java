package weblogic.jsp.internal.jsp.tag;

import javax.servlet.jsp.tagext.TagFileInfo;

import weblogic.jsp.compiler.jsp.ITagLibraryFeature;

/** A tag file of a library: from a TLD's tag-file element or from a tag directory. */
public class TagFileInfoEx extends TagFileInfo implements ITagLibraryFeature.ITagFileInfoEx {
  private boolean _inTLD;

  public TagFileInfoEx(String name, String path, TagFileTagInfo info) {
    super(name, path, info);
    // Gives the tag info its back link, so every TagFileTagInfo passed in here answers
    // getTagFileInfo.
    info.setTagFileInfo(this);
  }

  public ITagLibraryFeature.ITagInfoEx getTagInfoEx() {
    return (ITagLibraryFeature.ITagInfoEx) getTagInfo();
  }

  public void setIsTagFileInTLD(boolean inTLD) {
    _inTLD = inTLD;
  }

  public boolean getIsTagFileInTLD() {
    return _inTLD;
  }

  public String getDynamicAttributeMapName() {
    // The cast holds because the constructor accepts only a TagFileTagInfo.
    return ((TagFileTagInfo) getTagInfo())._dynamicAttributeMapName;
  }
}
