package weblogic.jsp.internal.jsp.tag;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.jsp.JspLanguageX;
import weblogic.jsp.internal.jsp.JspTagLibraryFeature;
import weblogic.jsp.internal.jsp.TagFileJavaTransform;

/**
 * A tag library: from a TLD (with its .tldx extension), or the implicit library of a tag
 * directory. It is written to and read from .tldo/data.do files, and knows the resource it came
 * from, so that a changed descriptor makes it stale.
 */
public class TagLibInfoEx extends TagLibraryInfo
  implements ITagLibraryFeature.ITagLibInfoEx, Cloneable {

  private String _displayName;
  private String _smallIcon;
  private String _largeIcon;
  private List _listeners;
  private String _validator;
  private Map _initParams;
  private TagLibDiagnosticList _diagnostics;
  private boolean _isImplicit;
  private boolean _isValidImplicit = true;
  private boolean _extended;
  private Map _propsEx;
  private Map _links;
  private int _sourceLocations;
  private URI _resourceFile;     // the file whose time stamp is kept
  private long _timestamp;
  private URI _resource;         // the descriptor itself (a file or an archive entry)
  private URI _resourceFileEx;   // the .tldx file
  private long _timestampEx;
  private Set _dependencies = new HashSet(); // IFiles of the pages that use the library
  private Map _taglibs;          // prefix -> library, of the page being checked

  public TagLibInfoEx(String tlibVersion, String jspVersion, String shortName,
                      String displayName, String smallIcon, String largeIcon, String uri,
                      String description, List tags, List listeners, String validator,
                      Map initParams, List functions, TagLibDiagnosticList diagnostics) {
    // prefix is null until setPrefix. The protected TagLibraryInfo fields are set directly below.
    super(null, uri);
    this.urn = uri;
    this.tlibversion = tlibVersion;
    this.jspversion = jspVersion;
    this.shortname = shortName;
    this.info = description;
    // Each tag must be a TagInfoEx, because write casts every element.
    this.tags = (TagInfo[]) tags.toArray(new TagInfo[tags.size()]);
    this.functions = (FunctionInfo[]) functions.toArray(new FunctionInfo[functions.size()]);
    // Starts with no tag files; addTagFile replaces the array with a longer one.
    this.tagFiles = new TagFileInfo[0];
    _displayName = displayName;
    _smallIcon = smallIcon;
    _largeIcon = largeIcon;
    _listeners = listeners;
    _validator = validator;
    _initParams = initParams;
    _diagnostics = diagnostics;
  }

  /** The implicit library of a tag directory such as "/WEB-INF/tags/x". */
  public TagLibInfoEx(String tlibVersion, String shortName, String tagDirName) {
    this(tlibVersion, null, shortName, null, null, null, tagDirName, null, new ArrayList(),
         new ArrayList(), null, null, new ArrayList(), new TagLibDiagnosticList());
    // An implicit library has no urn; its uri is the tag directory name.
    this.urn = null;
  }

  /**
   * The short name of a tag directory's library: "tags" for /WEB-INF/tags, otherwise the path
   * below /WEB-INF/tags/ with '/' turned into '-'.
   */
  public static String getTagFileShortName(String dir) {
    // "/WEB-INF/tags/a/b/" gives "a-b", and "/WEB-INF/tags" gives "tags". A dir without the marker
    // uses the whole path: "/META-INF/tags/x" gives "META-INF-tags-x".
    int i = dir.indexOf("/WEB-INF/tags");
    String rest = i == -1 ? dir : dir.substring(i + "/WEB-INF/tags".length());
    while (rest.startsWith("/"))
      rest = rest.substring(1);
    while (rest.endsWith("/"))
      rest = rest.substring(0, rest.length() - 1);
    return rest.length() == 0 ? "tags" : rest.replace('/', '-');
  }

  /** True for a .tag or .tagx file under /WEB-INF/tags/ or /META-INF/tags/. */
  public static boolean isValidTagFileLocation(String path) {
    // The markers may appear anywhere, so a path inside an archive URI such as
    // "jar:...!/META-INF/tags/x.tag" also qualifies.
    return (path.endsWith(".tag") || path.endsWith(".tagx"))
        && (path.indexOf("/WEB-INF/tags/") != -1 || path.indexOf("/META-INF/tags/") != -1);
  }

  public TagLibraryInfo[] getTagLibraryInfos() {
    List list = new ArrayList();
    // The map is null until setTagLibs. Values that are not TagLibraryInfo are skipped.
    if (_taglibs != null)
      for (Iterator it = _taglibs.values().iterator(); it.hasNext();) {
        Object o = it.next();
        if (o instanceof TagLibraryInfo)
          list.add(o);
      }
    return (TagLibraryInfo[]) list.toArray(new TagLibraryInfo[list.size()]);
  }

  public void setTagLibs(Map prefixToLibrary) {
    _taglibs = prefixToLibrary;
  }

  public Object clone() {
    try {
      // Object.clone is shallow: the clone shares the maps and the dependency set. addTagFile
      // replaces the array, so a tag file added to one copy does not show in the other.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so this branch is not expected to be reached.
      throw new InternalError(e.toString());
    }
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getTlibVersion() {
    return tlibversion;
  }

  public void setTlibVersion(String version) {
    tlibversion = version;
  }

  public void setRequiredVersion(String version) {
    jspversion = version;
  }

  public String getValidator() {
    return _validator;
  }

  public Map getValidatorInitParameters() {
    return _initParams;
  }

  public String getPropertyEx(String name) {
    return _propsEx == null ? null : (String) _propsEx.get(name);
  }

  public void setPropertyEx(String name, String value) {
    if (_propsEx == null)
      _propsEx = new HashMap();
    _propsEx.put(name, value);
  }

  /** A .tldx link: the library of uri is meant under prefix. */
  public void setLink(String prefix, String uri) {
    if (_links == null)
      _links = new HashMap();
    _links.put(prefix, uri);
  }

  /** Libraries with the .tldx property dontenum="true" are left out of getTagLibraries. */
  public boolean getDontEnum() {
    return "true".equals(getPropertyEx("dontenum"));
  }

  public boolean isExtended() {
    return _extended;
  }

  public void setExtended(boolean extended) {
    _extended = extended;
  }

  public boolean getIsImplicit() {
    return _isImplicit;
  }

  public void setIsImplicit(boolean implicit) {
    _isImplicit = implicit;
  }

  public boolean getIsValidImplicit() {
    return _isValidImplicit;
  }

  public void setIsValidImplicit(boolean valid) {
    _isValidImplicit = valid;
  }

  /** Bits: 1 web.xml, 2 WEB-INF TLD, 4 library jar, 8 found on demand, 16 tag directory. */
  public void addSourceLocation(int location) {
    // The bits are ORed, so a library found in several places keeps them all: a WEB-INF TLD also
    // found in a jar gives 2|4 = 6.
    _sourceLocations |= location;
  }

  public int getSourceLocations() {
    return _sourceLocations;
  }

  public void setResource(URI file, long timestamp, URI resource) {
    _resourceFile = file;
    _timestamp = timestamp;
    _resource = resource;
  }

  public void setResourceEx(URI file, long timestamp) {
    _resourceFileEx = file;
    _timestampEx = timestamp;
  }

  public URI getResource() {
    return _resource;
  }

  public Set getDependencies() {
    return _dependencies;
  }

  /** True when the descriptor (or its .tldx) has changed or gone since it was read. */
  public boolean isStale() {
    return isChanged(_resourceFile, _timestamp) || isChanged(_resourceFileEx, _timestampEx);
  }

  private static boolean isChanged(URI file, long timestamp) {
    // Only local files are checked. A null URI or a jar entry never makes the library stale.
    if (file == null || !"file".equals(file.getScheme()))
      return false;
    File f = new File(file);
    // Any difference counts, an older time stamp as well as a newer one, and so does a deleted
    // file.
    return !f.exists() || f.lastModified() != timestamp;
  }

  /**
   * Called for each taglib directive that resolves to this library: the page becomes a
   * dependant, and the descriptor's own diagnostics are reported at the directive.
   */
  public void validate(JspTagLibraryFeature.TagLibraryContext ctx) {
    // The dependency is recorded even when nothing is reported; as a Set, a page is held once.
    if (ctx.file != null)
      _dependencies.add(ctx.file);
    if (ctx.diags == null || ctx.tokenError == null)
      return;
    int start = ctx.tokenError.getStartingOffset();
    int end = ctx.tokenError.getEndingOffset();
    if (_diagnostics != null)
      _diagnostics.report(ctx.diags, start, end);
    // An invalid implicit library is reported under its uri, the tag directory name.
    if (_isImplicit && !_isValidImplicit)
      ctx.diags.add(start, end, "jsp.taglib.implicit-tld.invalid", new Object[] { uri },
                    Diagnostic.Severity.ERROR);
  }

  /** The tag, or the tag of the tag file, of that name. */
  public TagInfo getTagEx(String name) {
    // Declared tags are searched first, so a tag wins over a tag file with the same name.
    TagInfo tag = getTag(name);
    if (tag == null) {
      TagFileInfo tf = getTagFile(name);
      if (tf != null)
        tag = tf.getTagInfo();
    }
    return tag;
  }

  public void addTagFile(TagFileInfoEx tagFile) {
    // Copy on add keeps arrays handed out earlier unchanged; each add costs a full copy.
    TagFileInfo[] files = new TagFileInfo[tagFiles.length + 1];
    System.arraycopy(tagFiles, 0, files, 0, tagFiles.length);
    files[tagFiles.length] = tagFile;
    tagFiles = files;
  }

  public ITagLibraryFeature.ITagFileInfoEx[] getTagFilesEx() {
    ITagLibraryFeature.ITagFileInfoEx[] files = new ITagLibraryFeature.ITagFileInfoEx[tagFiles.length];
    // Every element came through addTagFile as a TagFileInfoEx, so the copy cannot hit an
    // ArrayStoreException.
    System.arraycopy(tagFiles, 0, files, 0, files.length);
    return files;
  }

  /**
   * The tag file at path (relative to the web application, e.g. "/WEB-INF/tags/x/a.tag") as a
   * tag of this library; made once, and registered with the synchronizer under its file.
   */
  public ITagLibraryFeature.ITagFileInfoEx createTagFileEx(String path, ICPL cpl,
                                                           TagFileSynchronizer sync) {
    // The same path returns the existing object, so repeated calls neither duplicate the tag file
    // nor register it again.
    for (int i = 0; i < tagFiles.length; i++)
      if (tagFiles[i].getPath().equals(path))
        return (ITagLibraryFeature.ITagFileInfoEx) tagFiles[i];
    // "/WEB-INF/tags/x/a.tag" gives "a", "b.v.tagx" gives "b.v", and a name without a dot is kept
    // whole.
    String name = path.substring(path.lastIndexOf('/') + 1);
    name = name.substring(0, name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.'));
    TagFileTagInfo info = new TagFileTagInfo(path, name, sync);
    info.setTagClassName(TagFileJavaTransform.computeTagClassName(path, cpl));
    // setTagFileImpl registers with sync only when a resource is found.
    info.setTagFileImpl(JspLanguageX.findResource(cpl, path));
    info.setTagLibrary(this);
    TagFileInfoEx tagFile = new TagFileInfoEx(name, path, info);
    addTagFile(tagFile);
    return tagFile;
  }

  /** Drops what belongs to one use of the library (its dependants, a page's taglib map). */
  public void minimize() {
    // The set is cleared in place, so a set obtained earlier from getDependencies also becomes
    // empty.
    _dependencies.clear();
    _taglibs = null;
  }

  public void write(ObjectOutputStream out) throws IOException {
    // read depends on these indices 0 to 24. Dependencies and the page's taglib map are not
    // written, so a library read back starts without them.
    out.writeObject(new Object[] { tlibversion, jspversion, shortname, _displayName, _smallIcon,
        _largeIcon, uri, urn, prefix, info, _validator, _initParams, _listeners, _diagnostics,
        _propsEx, _links, _isImplicit, _isValidImplicit, _extended, _sourceLocations,
        _resourceFile, _timestamp, _resource, _resourceFileEx, _timestampEx });
    out.writeInt(tags.length);
    for (int i = 0; i < tags.length; i++)
      ((TagInfoEx) tags[i]).write(out, null);
    out.writeInt(functions.length);
    for (int i = 0; i < functions.length; i++)
      out.writeObject(new String[] { functions[i].getName(), functions[i].getFunctionClass(),
          functions[i].getFunctionSignature() });
    out.writeInt(tagFiles.length);
    for (int i = 0; i < tagFiles.length; i++) {
      // Every tag file's info must be a TagFileTagInfo. Only the name, path, class name, file and
      // the in-TLD flag are written, so tag files read back stay undeclared until the file is read
      // again.
      TagFileTagInfo tag = (TagFileTagInfo) tagFiles[i].getTagInfo();
      out.writeObject(new Object[] { tagFiles[i].getName(), tagFiles[i].getPath(),
          tag.getTagClassName(), tag.getTagFileImpl(),
          ((TagFileInfoEx) tagFiles[i]).getIsTagFileInTLD() });
    }
  }

  public static TagLibInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object[] a = (Object[]) in.readObject();
    List tags = new ArrayList();
    // The count runs down, but tags are appended in stream order, so the order is kept.
    for (int i = in.readInt(); i > 0; i--)
      tags.add(TagInfoEx.read(in));
    List functions = new ArrayList();
    for (int i = in.readInt(); i > 0; i--) {
      String[] f = (String[]) in.readObject();
      functions.add(new FunctionInfoEx(f[0], f[1], f[2]));
    }
    TagLibInfoEx lib = new TagLibInfoEx((String) a[0], (String) a[1], (String) a[2],
        (String) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[9], tags,
        (List) a[12], (String) a[10], (Map) a[11], functions, (TagLibDiagnosticList) a[13]);
    lib.urn = (String) a[7];
    lib.prefix = (String) a[8];
    lib._propsEx = (Map) a[14];
    lib._links = (Map) a[15];
    lib._isImplicit = (Boolean) a[16];
    lib._isValidImplicit = (Boolean) a[17];
    lib._extended = (Boolean) a[18];
    lib._sourceLocations = (Integer) a[19];
    // The stored time stamps are restored, so isStale compares against the descriptor as it was
    // when it was parsed.
    lib.setResource((URI) a[20], (Long) a[21], (URI) a[22]);
    lib.setResourceEx((URI) a[23], (Long) a[24]);
    for (int i = 0; i < lib.tags.length; i++)
      lib.tags[i].setTagLibrary(lib);
    for (int i = in.readInt(); i > 0; i--) {
      Object[] f = (Object[]) in.readObject();
      // The arguments are (path, name). A null synchronizer means tag files read back are not
      // registered.
      TagFileTagInfo tag = new TagFileTagInfo((String) f[1], (String) f[0], null);
      tag.setTagClassName((String) f[2]);
      tag.setTagFileImpl((URI) f[3]);
      tag.setTagLibrary(lib);
      TagFileInfoEx tagFile = new TagFileInfoEx((String) f[0], (String) f[1], tag);
      tagFile.setIsTagFileInTLD((Boolean) f[4]);
      lib.addTagFile(tagFile);
    }
    return lib;
  }
}
