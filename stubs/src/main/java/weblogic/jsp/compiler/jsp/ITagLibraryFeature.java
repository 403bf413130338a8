// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.compiler.jsp;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/** The tag libraries a project knows, looked up by taglib URI and prefix. */
public interface ITagLibraryFeature {
  ITagLibInfoEx getTagLibraryInfo(String uri, String prefix);
  /** format: 0 uri or file path, 1 tag directory, 2 urn:jsptagdir:/urn:jsptld: forms. */
  ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int format);
  ITagLibInfoEx[] getTagLibraries();
  ITagLibInfoEx[] getTagLibraries(int sourceFilter);
  URI getTLDfileLocation(String uri);
  ITagFileInfoEx getTagFileInfo(URI uri, boolean create);

  interface ITagLibInfoEx {
    String getReliableURN();
    String getURI();
    String getPrefixString();
    String getValidator();
    Map getValidatorInitParameters();
    String getPropertyEx(String name);
    ITagFileInfoEx[] getTagFilesEx();
    void setTagLibs(Map prefixToLibrary);
    /** The files (IFile) that use this library. */
    Set getDependencies();
  }

  interface ITagInfoEx {
    ITagAttrInfoEx getAttributeEx(String name);
    ITagAttrInfoEx[] getAttributesEx();
    ITagLibInfoEx getTagLibraryEx();
    boolean isDeprecated();
    boolean hasDynamicAttributes();
    TagExtraInfo getTagExtraInfo();
    String getTagClassName();
    TagVariableInfo[] getTagVariableInfos();
  }

  interface ITagAttrInfoEx {
    String getName();
    String getTypeName();
    String getIntrospectedTypeName();
    boolean isDeprecated();
    boolean isFragment();
    boolean canBeRequestTime();
    boolean isRequired();
    boolean isDeferredValue();
    boolean isDeferredMethod();
    String getPropertyEx(String name);
  }

  interface ITagFileInfoEx {
    ITagInfoEx getTagInfoEx();
    boolean getIsTagFileInTLD();
    String getPath();
    String getDynamicAttributeMapName();
  }
}
