/*
 * Reads JSP tag library descriptors (.tld) and their extension descriptors (.tldx) with a
 * namespace-aware DOM parser and builds TagLibInfoEx objects from them. parseTLD turns the root
 * taglib element into a library through helper parsers for tags, attributes, variables, listeners,
 * tag files, functions and validators. parseTLDX then adds extra properties and links, either to a
 * given library or to one found through the URI maps passed to the constructor. Text values go
 * through a per-instance string cache until doneParsingTaglibs drops it. A command-line entry
 * point writes parsed libraries to serialized .tldo files.
 */
package weblogic.jsp.internal.jsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.jsp.JspExtensionManager;
import weblogic.jsp.internal.jsp.filereferences.FileReferencesImpl;
import weblogic.jsp.internal.jsp.tag.FunctionInfoEx;
import weblogic.jsp.internal.jsp.tag.TagAttrInfoEx;
import weblogic.jsp.internal.jsp.tag.TagFileInfoEx;
import weblogic.jsp.internal.jsp.tag.TagFileSynchronizer;
import weblogic.jsp.internal.jsp.tag.TagFileTagInfo;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.jsp.tag.TagLibDiagnosticList;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;
import weblogic.jsp.internal.jsp.tag.TagListenerInfo;
import weblogic.jsp.internal.jsp.utils.JavaTransformUtils;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;
import weblogic.utils.XXEUtils;

/**
 * One instance can parse many descriptors in turn. The URI maps and the tag file synchronizer
 * exist only when the four-argument constructor is used; parseTagLibEx looks libraries up through
 * the maps, and parseTagFile hands the synchronizer to each tag file.
 */
public class JspTagLibraryParser {
  
  /**
   * Used only to record parse exceptions at FINE level just before they are rethrown.
   */
  private static final Logger LOGGER = Logger.getLogger(JspTagLibraryParser.class.getName());
  /**
   * createTagExtraInfo loads a tei class whose name starts with this prefix through Class.forName
   * instead of the supplied loader.
   */
  private static final String PACKAGE_NAME = JspTagLibraryParser.class.getPackage().getName();
  
  /**
   * Static so that the static main and generateTLDOForJar share it; only the -v command-line
   * option sets it.
   */
  private static boolean verbose = false;

  /**
   * Maps a taglib URI string to a key of _tldResourceMap. Stays null with the one-argument
   * constructor, and getTagLibraryInfo then returns null for every URI.
   */
  private Map _tldMap;
  /**
   * Maps the keys found in _tldMap to TagLibInfoEx instances; its monitor guards the two-step
   * lookup in getTagLibraryInfo.
   */
  private Map _tldResourceMap;
  /**
   * Maps each text value to the first equal String seen, so repeated descriptor values share one
   * instance; set to null by doneParsingTaglibs, after which cacheString returns values unchanged.
   */
  private Map _mapStringCache;
  /**
   * Installed on every DocumentBuilder created by parseTLD and parseTLDX.
   */
  private ErrorHandler _defaultErrorHandler = new JspErrorHandler();
  /**
   * May be null, as main passes it; parseTagFile then uses the fallback class-name computation and
   * still passes the null value to JspLanguageX.findResource.
   */
  private ICPL _cpl;
  /**
   * Handed to each TagFileTagInfo built by parseTagFile; null when the one-argument constructor is
   * used.
   */
  private TagFileSynchronizer tagFileSynchronizer;
  
  /**
   * With no URI maps, getTagLibraryInfo always returns null, so parseTLDX must be given a non-null
   * library to extend.
   */
  public JspTagLibraryParser(ICPL cpl) {
    _mapStringCache = new HashMap();
    _cpl = cpl;
  }

  public JspTagLibraryParser(ICPL cpl, Map tldMap, Map tldResourceMap,
                             TagFileSynchronizer tagFileSynchronizer) {
    _mapStringCache = new HashMap();
    _tldMap = tldMap;
    _tldResourceMap = tldResourceMap;
    _cpl = cpl;
    this.tagFileSynchronizer = tagFileSynchronizer;
  }

  /**
   *  Convenience method to get a taglib descriptor for a URI.
   */
  public TagLibInfoEx getTagLibraryInfo(String strURI) {
    // Both maps are needed because the lookup is two-step: the URI gives a key, and the key gives
    // the library. An unknown URI or a key with no entry yields null.
    if (_tldMap == null || _tldResourceMap == null)
      return null;
    // Both reads happen under the resource map's monitor, so the key taken from _tldMap is
    // resolved in the same critical section.
    synchronized (_tldResourceMap) {
      Object key = _tldMap.get(strURI);
      if (key == null)
        return null;
      return (TagLibInfoEx)_tldResourceMap.get(key);
    }
  }

  public TagLibInfoEx parseTLD(InputStream input, boolean isImplicitTLD) throws Exception {
    // Wraps the stream without a system id, so relative references inside the document cannot be
    // resolved against a base location.
    return parseTLD(new InputSource(input), isImplicitTLD);
  }
  
  /**
   * Parse the given file for a TagLibInfo
   */
  public TagLibInfoEx parseTLD(InputSource input,
                               boolean isImplicitTLD) throws Exception {
    // Builds a fresh factory and builder on every call, so no parser state is shared between
    // calls.
    DocumentBuilderFactory dbf = null;
    boolean isContextCLSet = false;
    Thread thread = Thread.currentThread();
    ClassLoader cl = thread.getContextClassLoader();
    try {
      if(cl != this.getClass().getClassLoader()) {
        // Make sure that other getContextClassLoader() calls send back the proper version
        isContextCLSet = true;
        thread.setContextClassLoader(this.getClass().getClassLoader());
      }
      // The factory comes from XXEUtils. Namespace awareness matters: every parse method compares
      // getLocalName, which would return null for elements from a non-namespace-aware builder and
      // fail on equals. Coalescing folds CDATA into the surrounding text so getTextValue usually
      // sees a single text node.
      dbf = XXEUtils.createDocumentBuilderFactoryInstance();
	    dbf.setIgnoringElementContentWhitespace(true);
      dbf.setCoalescing(true);
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // Known DOCTYPE public ids are answered from class-path DTD resources. Any other id gets
      // null, leaving resolution to the parser's default behaviour.
      db.setEntityResolver(new JSPEntityResolver());
      db.setErrorHandler(_defaultErrorHandler);
      // isImplicitTLD is passed through unchanged; it only changes validity checks and the default
      // version inside parseTagLib.
      return parseTagLib(db.parse(input).getDocumentElement(),
                         isImplicitTLD);
    } catch (Exception e) {
      // The exception is logged and then rethrown unchanged, so callers see the original type and
      // message.
      LOGGER.log(Level.FINE, "Exception occurs while parsing TLD.", e);
      throw e;
    } finally {
      // The context loader is restored only when it was replaced, and the restore runs on both
      // success and failure.
      if(isContextCLSet) thread.setContextClassLoader(cl);
    }
  }
  
  public TagLibInfoEx parseTLDX(TagLibInfoEx info,
                                InputStream input) throws Exception {
    // Same wrapping as the parseTLD stream overload.
    return parseTLDX(info, new InputSource(input));
  }
  
  /**
   *  Parse the extended .tldx descriptor and use the information in
   *  the given taglib. Note, the taglib argument can be null, and the
   *  same taglib instance will be used to extend if non null.
   */
  public TagLibInfoEx parseTLDX(TagLibInfoEx info,
                                InputSource input) throws Exception {
    // Uses the same context class loader swap as parseTLD so that the factory lookup sees this
    // class's loader.
    boolean isContextCLSet = false;
    Thread thread = Thread.currentThread();
    ClassLoader cl = thread.getContextClassLoader();
    try {
      if(cl != this.getClass().getClassLoader()) {
        // Make sure that other getContextClassLoader() calls send back the proper version
        isContextCLSet = true;
        thread.setContextClassLoader(this.getClass().getClassLoader());
      }
      // Same factory settings as parseTLD, but no entity resolver is set on this builder.
      DocumentBuilderFactory dbf = XXEUtils.createDocumentBuilderFactoryInstance();
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setCoalescing(true);
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(_defaultErrorHandler);
      Document doc = db.parse(input);
      
      // When a library with the same URI is already registered in the maps, the argument is
      // dropped. parseTagLibEx then finds the registered instance through the document's uri
      // element and extends that instance instead of the argument.
      if (info != null) {
        TagLibInfoEx checkinfo = getTagLibraryInfo(info.getURI());
        if (checkinfo != null)
          info = null;  // Already in our tag map
      }
      // The result may be null when no library can be found or it is already extended; see
      // parseTagLibEx.
      return parseTagLibEx(info, doc.getDocumentElement());
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Exception occurs while parsing TLDX.", e);
      throw e;
    } finally {
      if(isContextCLSet) thread.setContextClassLoader(cl);
    }
  }
  
  /**
   * Returns true only after a registered extension has been found and parsed. It returns false
   * when the library is already extended, has no reliable URN, or has no extension registered for
   * that URN, and callers then fall back to a sibling .tldx file.
   */
  private boolean extendTldWithRegisteredTldx(TagLibInfoEx info) throws Exception {
    if (info.isExtended())
      return false; // Already loaded
    String strReliableURN = info.getReliableURN();
    if (strReliableURN == null)
      return false;  // No identify resource
    URI uriRegistered = JspExtensionManager.getTldxLocation(strReliableURN);
    if (uriRegistered == null)
      return false; // No registered extension
    IFile file = FS.getIFile(uriRegistered);
    // The return value is ignored; any extension applies to the library instance chosen inside
    // parseTLDX.
    parseTLDX(info, FS.getInputStream(file));
    return true;
  }

  /**
   *  Parse a .jar file TLD entry and return the internal descriptor.
   */
  public TagLibInfoEx parseTLD(JarFile jar, ZipEntry entry) throws Exception {
    TagLibInfoEx info;
    // Jar entries are never treated as an implicit TLD.
    info = parseTLD(jar.getInputStream(entry), false);
    // A registered extension takes precedence; the sibling entry is tried only when
    // extendTldWithRegisteredTldx returns false.
    if (info != null && !extendTldWithRegisteredTldx(info)) {
      // Lets see if we can extend with a .tldx file
      ZipEntry tldx = jar.getEntry(entry.getName() + "x");
      if (tldx != null) {
        InputStream istream = jar.getInputStream(tldx);
        if (istream != null)
          parseTLDX(info, istream);
      }
    }
    return info;
  }

  /**
   * Parse the given file for a TagLibInfo
   */
  public TagLibInfoEx parseTLD(File tldFile) throws Exception {
    // A missing file raises FileNotFoundException carrying only the file's simple name.
    if (tldFile.exists()) {
      // For a jar file only the fixed META-INF/taglib.tld entry is read; other descriptors in the
      // jar are ignored here.
      if (tldFile.getName().endsWith(".jar")) {
        JarFile jar = null;
        jar = new JarFile(tldFile);
        ZipEntry entry = jar.getEntry("META-INF/taglib.tld");
        TagLibInfoEx info;
        try {
          info = parseTLD(jar, entry);
        } finally {
          // The jar is closed before setResource runs; that call only uses the File and the entry
          // name, not the open jar.
          jar.close();
        }
        // The resource is recorded as the jar's URI, its modification time, and a URI for the
        // entry inside the jar built by JspTagLibraryFeature.
        info.setResource(tldFile.toURI(), tldFile.lastModified(),
                         JspTagLibraryFeature.getJarEntryURI(tldFile.toURI(),
                                                entry.getName()));
        return info;
      } else {
        // A file counts as the implicit TLD only when its name is exactly implicit.tld, ignoring
        // case; the English locale keeps lower-casing independent of the default locale.
        TagLibInfoEx info = parseTLD(new FileInputStream(tldFile),
                                     tldFile.getName().toLowerCase(Locale.ENGLISH).
                                     equals("implicit.tld"));
        info.setResource(tldFile.toURI(), tldFile.lastModified(),
                         tldFile.toURI());
        if (!extendTldWithRegisteredTldx(info)) {
          // Lets see if we can extend with a .tldx file
          File tldxFile = new File(tldFile.getPath() + "x");
          if (tldxFile.exists()) {
            parseTLDX(info, new FileInputStream(tldxFile));
            info.setResourceEx(tldxFile.toURI(), tldxFile.lastModified());
          }
        }
        return info;
      }

    } else
      throw new FileNotFoundException(tldFile.getName());
  }

  /**
   * Builds a library from the root taglib element in two passes over its children. In an implicit
   * TLD, any child other than tlib-version, jsp-version and short-name, or a JSP version below
   * 2.0, marks the library invalid, while still parsing it. Returns null only when the element is
   * null.
   */
  private TagLibInfoEx parseTagLib(Element taglib, boolean isImplicitTLD) {
    String tlibVersion = null;
    String jspVersion = null;
    String shortName = null;
    String uri = null;
    String description = null;
    String displayName = null;
    String smallIcon = null;
    String largeIcon = null;
    String validator = null;
    Map validatorInitParams = null;
    boolean isWellKnown = false;
    boolean isValidImplicitTLD = true;
    boolean is2dot0 = false;
    List tags = new ArrayList();
    List tagListeners = new ArrayList();
    List tagFiles = new ArrayList();
    List functions = new ArrayList();
    TagLibDiagnosticList diagnostics = new TagLibDiagnosticList();
    
    if (taglib == null)
      return null;

    // The root version attribute is read first; it wins over any jsp-version element found later.
    if (taglib.getAttributes() != null) {
      Node verNode;
      verNode = taglib.getAttributes().getNamedItem("version");
      jspVersion = verNode != null ? verNode.getNodeValue() : null;
    }
    
    // Find the URI first, since it decides whether the tags are well known
    Node node = taglib.getFirstChild();
    while (node != null) {
      if (node.getNodeType() != Node.ELEMENT_NODE ||
          !(node.getLocalName().equals("uri"))) {
        node = node.getNextSibling();
        continue;
      }
      // A uri element is one of the children that makes an implicit TLD invalid.
      if (isImplicitTLD)
        isValidImplicitTLD = false;
      uri = getTextValue(node);
      isWellKnown = isWellKnown(uri);
      break;
    }
    
    node = taglib.getFirstChild();
    while (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        // Both the hyphenated and the run-together element names are accepted here and for
        // jsp-version and short-name.
        if (node.getLocalName().equals("tlib-version") ||
            node.getLocalName().equals("tlibversion")) {
          tlibVersion = getTextValue(node);
        } else if (node.getLocalName().equals("jsp-version") || 
                   node.getLocalName().equals("jspversion")) {
          // Kept only when the root element had no version attribute.
          if (jspVersion == null)
            jspVersion = getTextValue(node);
        } else if (node.getLocalName().equals("short-name") || 
                   node.getLocalName().equals("shortname")) {
          shortName = getTextValue(node);
        } else if (node.getLocalName().equals("display-name")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          displayName = getTextValue(node);
        } else if (node.getLocalName().equals("small-icon")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          smallIcon = getTextValue(node);
        } else if (node.getLocalName().equals("large-icon")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          largeIcon = getTextValue(node);
        } else if (node.getLocalName().equals("description")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          // Descriptions go through getLongTextValue so that single line breaks become spaces.
          description = getLongTextValue(node);
        } else if (node.getLocalName().equals("validator")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          // parseValidator returns a two-slot array of class name and init-param map. Only
          // non-null slots are copied, so a later validator element lacking a class keeps the
          // earlier class.
          Object[] ret = parseValidator(node);
          if (ret[0] != null)
            validator = (String) ret[0];
          if (ret[1] != null)
            validatorInitParams = (Map) ret[1];
        } else if (node.getLocalName().equals("tag")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          // isWellKnown reaches parseAttribute, where it forces attribute types to String.
          TagInfoEx ti = parseTag((Element) node, isWellKnown);
          // Tags without a name element come back as null and are dropped.
          if (ti != null)
            tags.add(ti);
        } else if (node.getLocalName().equals("listener")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          TagListenerInfo listener = parseTagListener((Element) node);
          if (listener != null)
            tagListeners.add(listener);
        }
        else if (node.getLocalName().equals("tag-file")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          TagFileInfoEx tfi = parseTagFile((Element) node);
          if (tfi != null) {
            // Marks the tag file as declared in a TLD before it is attached to the library after
            // construction.
            tfi.setIsTagFileInTLD(true);
            tagFiles.add(tfi);
          }
        }
        else if (node.getLocalName().equals("function")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
          FunctionInfoEx func = parseFunction((Element) node);
          if (func != null) {
            // Equality is decided by FunctionInfoEx.equals. A repeated function is reported as an
            // ERROR diagnostic on the library and is not added a second time.
            if (functions.contains(func)) {
              diagnostics.add("jsp.taglib.duplicate-function", new Object[] { func.getName() }, Diagnostic.Severity.ERROR);
            }
            else {
              functions.add(func);
            }
          }
        }
        else if (node.getLocalName().equals("taglib-extension")) {
          if (isImplicitTLD)
            isValidImplicitTLD = false;
        }
      }
      node = node.getNextSibling();
    }
    
    if (isImplicitTLD) {
      // Since the implicit.tld is not defined to be a version 2.0 without
      // a version specified, we implicitly define it to be 2.0
      if (jspVersion != null) {
        try {
          // "2.1" gives true and "1.2" gives false. An unparsable string such as "2.x" leaves
          // is2dot0 false, so the library is marked invalid.
          is2dot0 = Float.parseFloat(jspVersion) >= 2.0;
        } catch (Exception e) {
          // float parse exceptions ignored here
        }
        if (!is2dot0) 
          isValidImplicitTLD = false;
      } else {
        // An implicit TLD with no version at all is taken as version 2.0 and stays valid on that
        // account.
        jspVersion = "2.0";
      }
    }
    
    TagLibInfoEx info = new TagLibInfoEx(tlibVersion, jspVersion, shortName,
                                       displayName, smallIcon, largeIcon,
                                       uri, description, tags, tagListeners,
                                       validator, validatorInitParams,
                                       functions, diagnostics);
    info.setIsImplicit(isImplicitTLD);
    if (isImplicitTLD) {
      // The validity flag is set only for implicit libraries.
      info.setIsValidImplicit(isValidImplicitTLD);
    }          
    
    // Tags are built with a null library, so each one is linked back here after the library
    // exists.
    for (int i = 0; i < info.getTags().length; i++)
      info.getTags()[i].setTagLibrary(info);
    // Tag files are not passed to the constructor; each is linked to the library and then added
    // through addTagFile.
    for (int i = 0; i < tagFiles.size(); i++) {
      ((TagFileInfoEx) tagFiles.get(i)).getTagInfo().setTagLibrary(info);
      info.addTagFile((TagFileInfoEx) tagFiles.get(i));
    }
    
    return info;
  }
  
  /**
   * Reads description, display-name and listener-class. Returns null when no listener-class
   * element is present, and the caller then skips the listener.
   */
  private TagListenerInfo parseTagListener(Element listenerNode) {
    String description = null;
    String displayName = null;
    String smallIcon = null;
    String bigIcon = null;
    String className = null;
    
    for (Node node = listenerNode.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("description")) {
          description = getTextValue(node);
        } else if (node.getLocalName().equals("display-name")) {
          displayName = getTextValue(node);
        } else if (node.getLocalName().equals("listener-class")) {
          className = getTextValue(node);
        }
      }
    }
    if (className == null) {
      return null; // error
    }
    else {
      return new TagListenerInfo (description, displayName, 
                               smallIcon, bigIcon, className);
    }
  }
  
  /**
   *  Parse the extended <taglib> element, this will update and extend the
   *  given taglib instance, if non null. 
   */
  private TagLibInfoEx parseTagLibEx(TagLibInfoEx info,
                                   Element taglib) {
    for (Node node = taglib.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("uri")) {
            // We want to find the tag library information for this URI
            if (info == null) {
              // Only checked when assertions are enabled; otherwise the lookup simply returns null
              // with no maps.
              assert _tldMap != null && _tldResourceMap != null : "Must pass info, if no maps supplied in constructor.";
              info = getTagLibraryInfo(getTextValue(node));
            }
        } else {
          // No info, can't process the rest, 
          // or, already extended, can't process the rest, 
          if (info == null || info.isExtended())
            return null;
          
          if (node.getLocalName().equals("tag")) {
            // Load in the extended tag information
            for (Node name = node.getFirstChild(); name != null; name = name.getNextSibling()) {
              if (name.getNodeType() == Node.ELEMENT_NODE) {
                if (name.getLocalName().equals("name")) {
                  TagInfoEx tag = (TagInfoEx)info.getTagEx(getTextValue(name));
                  if (tag != null)
                    parseTagEx(tag, (Element)node);
                }
                // Whatever it is, only the first element child is examined; if it is not name, the
                // tag element is skipped.
                break;  // Only the first element can name the tag
              }
            }
          } else if (node.getLocalName().equals("link")) {
            parseTagLibraryLink(info, (Element)node);
          } else if (!node.getLocalName().equals("name")) {
            // Some other custom property, just save it
            info.setPropertyEx(node.getLocalName(), getTextValue(node));
          }
        }
      }
    }
    // Marking the library as extended makes any later extension pass on it return null at its
    // first non-uri element.
    if (info != null)
      info.setExtended(true);
    return info;
  }
  /**
   * Needs both name and path; if either is missing the result is null and parseTagLib skips the
   * entry.
   */
  private TagFileInfoEx parseTagFile(Element tag) {
    String name = null;
    String path = null;
    for (Node node = tag.getFirstChild(); 
         node != null; 
         node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("name")) {
          name = getTextValue(node);
        } else if (node.getLocalName().equals("path")) {
          path = getTextValue(node);
        }
      }
    }
    if (name != null && path != null) {
      TagFileTagInfo tfti = new TagFileTagInfo(path, name, tagFileSynchronizer);
      // Without a CPL (the build tool) the class name takes the CPL's default package prefix.
      tfti.setTagClassName(_cpl != null ? TagFileJavaTransform.computeTagClassName(path, _cpl)
                           : JavaTransformUtils.computeTagClassName(path, "jsp_servlet"));
      // Looks up the tag file resource by path; _cpl may be null here.
      tfti.setTagFileImpl(JspLanguageX.findResource(_cpl, path));
      return new TagFileInfoEx(name, path, tfti);
    } else {
      return null;
    }
  }
  
  /**
   * Returns null unless name, function-class and function-signature are all present.
   */
  private FunctionInfoEx parseFunction(Element tag) {
    String name = null;
    String klazz = null;
    String signature = null;
    for (Node node = tag.getFirstChild(); 
         node != null; 
         node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("name")) {
          name = getTextValue(node);
        } else if (node.getLocalName().equals("function-class")) {
          klazz = getTextValue(node);
        } else if (node.getLocalName().equals("function-signature")) {
          signature = getTextValue(node);
        }
      }
    }
    if (name != null && klazz != null && signature != null) {
      return new FunctionInfoEx(name, klazz, signature);
    } else {
      return null;
    }
  }
  
  /**
   * A link without both prefix and uri is ignored.
   */
  private void parseTagLibraryLink(TagLibInfoEx info, Element link) {
    String prefix = null;
    String uri = null;
    
    for (Node node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("prefix")) {
          prefix = getTextValue(node);
        } else if (node.getLocalName().equals("uri")) {
          uri = getTextValue(node);
        } 
      }
    }
    if (prefix != null && uri != null) 
      info.setLink(prefix, uri);
  }

  /**
   * Returns null when there is no name element, so a tag is only required to have a name; tagClass
   * may stay null. Body content defaults to "JSP" when no body-content element is present.
   */
  private TagInfoEx parseTag(Element tag, boolean isWellKnown) {
    String name = null;
    String tagClass = null;
    String teiClass = null;
    String bodyContent = "JSP";
    String displayName = null;
    String smallIcon = null;
    String largeIcon = null;
    String description = null;
    boolean dynamicAttributes = false;
    List attributes = new ArrayList();
    List variables = new ArrayList();
    
    for (Node node = tag.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("name")) {
          name = getTextValue(node);
        } else if (node.getLocalName().equals("tei-class") || 
                   node.getLocalName().equals("teiclass")) {
          teiClass = getTextValue(node);
        } else if (node.getLocalName().equals("tag-class") || 
                   node.getLocalName().equals("tagclass")) {
          tagClass = getTextValue(node);
        } else if (node.getLocalName().equals("body-content") || 
                   node.getLocalName().equals("bodycontent")) {
          bodyContent = getTextValue(node);
        } else if (node.getLocalName().equals("display-name")) {
          displayName = getTextValue(node);
        } else if (node.getLocalName().equals("small-icon")) {
          smallIcon = getTextValue(node);
        } else if (node.getLocalName().equals("large-icon")) {
          largeIcon = getTextValue(node);
        } else if (node.getLocalName().equals("icon")) {
          // Text nodes inside icon have a null local name and are skipped by the null check. A
          // later icon or small-icon/large-icon element overwrites earlier values in document
          // order.
          for (Node subNode = node.getFirstChild(); subNode != null; subNode = subNode.getNextSibling()) {
            if (subNode.getLocalName() != null) {
              if (subNode.getLocalName().equals("small-icon")) {
                smallIcon = getTextValue(subNode);
              } else if (subNode.getLocalName().equals("large-icon")) {
                largeIcon = getTextValue(subNode);
              }
            }
          }
        } else if (node.getLocalName().equals("description")) {
          description = getLongTextValue(node);
        } else if (node.getLocalName().equals("attribute")) {
          // Attributes and variables keep document order in the arrays built below.
          attributes.add(parseAttribute((Element) node, isWellKnown));
        } else if (node.getLocalName().equals("variable")) {
          variables.add(parseVariable((Element) node));
        } else if (node.getLocalName().equals("dynamic-attributes")) {
          dynamicAttributes = Boolean.valueOf(getTextValue(node)).booleanValue();
        }
      }
    }
    

    TagAttrInfoEx[] attrs = new TagAttrInfoEx[attributes.size()];
    attrs = (TagAttrInfoEx[])attributes.toArray(attrs);
    TagVariableInfo[] vars = new TagVariableInfo[variables.size()];
    vars = (TagVariableInfo[])variables.toArray(vars);

    TagInfoEx info = null;
    
    if (name != null) {
      // The null library is replaced by a back-link set in parseTagLib.
      info = new TagInfoEx(name, tagClass, bodyContent, description, null,
        attrs, displayName, smallIcon, largeIcon, vars, dynamicAttributes, teiClass);
    }
    
    return info;
  }

  /**
   * Returns a two-slot array: slot 0 holds the validator-class text and slot 1 a map of init
   * params. Both slots stay null when their elements are absent.
   */
  private Object[] parseValidator(Node node) {
    Object[] ret = new Object[2];
    ret[0] = null;
    ret[1] = null;

    // Collect the validator class and its init parameters
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getLocalName().equals("validator-class")) {
          ret[0] = getTextValue(child);
        } else if (child.getLocalName().equals("init-param")) {
          // The map is created on the first init-param, even if that parameter is incomplete and
          // ends up not stored.
          if (ret[1] == null) {
            ret[1] = new HashMap();
          }

          String paramName = null;
          String paramValue = null;
          for (Node param = child.getFirstChild(); param != null; param = param.getNextSibling()) {
            if (param.getNodeType() == Node.ELEMENT_NODE) {
              if (param.getLocalName().equals("param-name")) {
                paramName = getTextValue(param);
              } else if (param.getLocalName().equals("param-value")) {
                paramValue = getTextValue(param);
              }
            }
          }

          // Parameters lacking a name or a value are dropped; a repeated name keeps the last
          // value.
          if (paramName != null && paramValue != null) {
            ((Map) ret[1]).put(paramName, paramValue);
          }
        }
      }
    }

    return ret;
  }


  /**
	 * Create an instance of the given 'tei-class' from the tld
	 */
	public static TagExtraInfo createTagExtraInfo(String teiClass, ClassLoader loader) {
	  if (teiClass == null)
	    return null;

		TagExtraInfo tei = null;
		try {
			// Use the explicit loader if one is supplied, except for classes of this package
			if (loader == null || teiClass.startsWith(PACKAGE_NAME)) {
				tei = (TagExtraInfo) Class.forName(teiClass).newInstance();
			} else {
				tei = (TagExtraInfo) loader.loadClass(teiClass).newInstance();
			}
		} catch (Throwable e) {
			// IGNORE
		}
		 
		return tei;
	}


  /**
   * Only attributes whose first element child is a name matching an existing attribute are
   * extended; unknown names are ignored. Other children except name become string properties of
   * the tag.
   */
  private void parseTagEx(TagInfoEx info, Element tag) {
    for (Node node = tag.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("attribute")) {
          for (Node name = node.getFirstChild(); name != null; name = name.getNextSibling()) {
            if (name.getNodeType() == Node.ELEMENT_NODE) {
              if (name.getLocalName().equals("name")) {
                TagAttrInfoEx attribute = (TagAttrInfoEx) info.getAttributeEx(getTextValue(name));
                if (attribute != null)
                  parseAttributeEx(attribute, (Element) node);
              }
              break;
            }
          }
        } else if (!node.getLocalName().equals("name")) {
          // Some other custom property, just save it
          info.setPropertyEx(node.getLocalName(), getTextValue(node));
        }
      }
    }
  }

  /**
   * required and rtexprvalue are true only for the exact texts "true" or "yes". fragment uses
   * Boolean.valueOf, which ignores case and treats "yes" as false. A deferred-value or
   * deferred-method element sets its flag merely by being present.
   */
  private TagAttributeInfo parseAttribute(Element attribute, boolean isWellKnown) {
    String name = null;
    boolean required = false;
    boolean reqTime = false;
    String type = null;
    String description = null;
    boolean fragment = false;
    boolean defValue = false;
    boolean defMethod = false;
    String expectedType = "java.lang.Object";
    String methodSignature = "void method()";

    for (Node node = attribute.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals("name")) {
          name = getTextValue(node);
        } else if (node.getLocalName().equals("required")) {
          String value = getTextValue(node);
          if (value.equals("true") || value.equals("yes"))
            required = true;
        } else if (node.getLocalName().equals("rtexprvalue")) {
          String value = getTextValue(node);
          if (value.equals("true") || value.equals("yes"))
            reqTime = true;
        } else if (node.getLocalName().equals("deferred-value")) {
          defValue = true;
          Node subNode = node.getFirstChild();
          while (subNode != null) {
            if (subNode.getLocalName() != null && subNode.getLocalName().equals("type")) {
              // A nested type replaces the default only when its text is non-empty; the same holds
              // for method-signature below.
              expectedType = getTextValueWithDefault(subNode, expectedType);
            }
            subNode = subNode.getNextSibling();
          }
        } else if (node.getLocalName().equals("deferred-method")) {
          defMethod = true;
          Node subNode = node.getFirstChild();
          while (subNode != null) {
            if (subNode.getLocalName() != null && subNode.getLocalName().equals("method-signature")) {
              methodSignature = getTextValueWithDefault(subNode, methodSignature);
            }
            subNode = subNode.getNextSibling();
          }
        } else if (node.getLocalName().equals("type")) {
          type = getTextValue(node);
        } else if (node.getLocalName().equals("description")) {
          description = getLongTextValue(node);
        } else if (node.getLocalName().equals("fragment")) {
          fragment = Boolean.valueOf(getTextValue(node)).booleanValue();
        }
      }
    }

    // A fragment attribute is always a runtime value of type JspFragment.
    if (fragment) {
      reqTime = true;
      type = "javax.servlet.jsp.tagext.JspFragment";
    } 
    // The type survives only for runtime attributes of a library that is not well known. Example:
    // a fragment in a well-known library becomes java.lang.String, and an rtexprvalue attribute
    // with no type element in another library gets a null type.
    type = (!isWellKnown && reqTime) ? type : "java.lang.String";
    return new TagAttrInfoEx(name, required, type, null, reqTime, fragment, description, 
                           defValue, defMethod, expectedType, methodSignature);
  }

  
  /**
   * Stores every element child except name as a string property of the attribute.
   */
  private void parseAttributeEx(TagAttrInfoEx info, Element attribute) {
    for (Node node = attribute.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE)   
        if (!node.getLocalName().equals("name"))
          // Some other custom property, just save it
          info.setPropertyEx(node.getLocalName(), getTextValue(node));
    }            
  }

  /**
   * Defaults are a declared String variable with NESTED scope. declare becomes false only for
   * "false" or "no". scope changes only for the exact texts AT_BEGIN or AT_END; any other value
   * keeps NESTED.
   */
  private TagVariableInfo parseVariable(Element variable) {
	String nameGiven = null;
	String nameAttribute = null;
    String variableClass = "java.lang.String";
	boolean declare = true;
	int scope = VariableInfo.NESTED;

    for (Node node = variable.getFirstChild(); node != null; node = node.getNextSibling()) {
	  if (node.getNodeType() == Node.ELEMENT_NODE) {
		if (node.getLocalName().equals("name-given")) {
          nameGiven = getTextValue(node);
	    }
        else if (node.getLocalName().equals("name-from-attribute")) {
          nameAttribute = getTextValue(node);
		}
		else if (node.getLocalName().equals("variable-class")) {
          variableClass = getTextValue(node);
		}
		else if (node.getLocalName().equals("declare")) {
		  String value = getTextValue(node);
		  if (value.equals("false") || value.equals("no")) {
            declare = false;
		  }
		}
		else if (node.getLocalName().equals("scope")) {
		  String value = getTextValue(node);
		  if (value.equals("AT_BEGIN")) { 
            scope = VariableInfo.AT_BEGIN;
		  }
		  else if (value.equals("AT_END")) {
            scope = VariableInfo.AT_END;
		  }
		}
	  }
	}

    return new TagVariableInfo(nameGiven, nameAttribute, variableClass,
                               declare, scope);
  }   
  
  /**
   * Falls back to the default when the text is null or empty, e.g. an empty type element keeps
   * java.lang.Object.
   */
  private String getTextValueWithDefault(Node node, String defaultValue) {
    String result = getTextValue(node);
    if (result != null && !"".equals(result)) {
      return result;
    }
    return defaultValue;
  }

  /**
   * Reads only the first child's value, trimmed; an element with no children gives "" rather than
   * null, which is why callers can call equals on the result.
   */
  private String getTextValue(Node node) {
    Node child = node.getFirstChild();

    if (child == null)
      return "";
    return cacheString(child.getNodeValue().trim());
  }

  /**
   *  Get text value, converting newlines in the text into spaces.
   */
  private String getLongTextValue(Node node) {
    String     value = getTextValue(node);
    
    if (value.indexOf('\r') == -1 && value.indexOf('\n') == -1)
      return value;
    // Ok, have newlines to filter out....
    StringBuilder sb = new StringBuilder();
    char        ch;
    int         len;
    int         start = 0;
    
    for (int i = 0; i < value.length(); i++) {
      ch = value.charAt(i);
      switch (ch) {
        case '\r':
        case '\n':
          sb.append(ch);
          continue;
        case ' ':
        case '\t':
          // Whitespace directly after an ordinary character is kept as a normal character; only
          // whitespace following line breaks, or before the first character, is skipped.
          if (start == 0 || start < sb.length())
            continue;
      }
      // Ok, append a space for each group of newlines
      len = sb.length();
      if (start == 0)
        sb.delete(0, len);
      else if (start < len && (len - start == 1 || sb.substring(start).equals("\r\n")))
        sb.replace(start, len, " ");
      sb.append(ch);  // Add non newline character
      start = sb.length();
    }
    if (start < sb.length())
      sb.delete(start, sb.length());
    return cacheString(sb.toString());
  }
  
  
  /**
   * Exact, case-sensitive comparison against three fixed URIs; a null URI gives false.
   */
  private boolean isWellKnown(String uri) {
    return ("http://java.sun.com/JSP/Page".equals(uri) || 
            "http://www.bea.com/workshop/jsp-tags-html-1.0".equals(uri) || 
            "http://www.bea.com/workshop/jsp-directives-1.0".equals(uri));
  }
  
  /**
   *  Internal class to resolve known DTD public ids from class path resources
   */
  public static class JSPEntityResolver implements EntityResolver {
    /**
     * Maps DOCTYPE public ids to class-path DTD resource names, filled with four entries by the
     * constructor.
     */
    private Map _entityCatalog;
    
    public JSPEntityResolver() {
      // Initialize the entity resources maps
      _entityCatalog = new HashMap();
      addEntityResource(TLD_PUBLIC_ID_12, "weblogic/jsp/internal/jsp/taglib-1_2.dtd");
      addEntityResource(TLD_PUBLIC_ID_11, "weblogic/jsp/internal/jsp/taglib.dtd");      
      addEntityResource(WEBAPP_PUBLIC_ID_22, "weblogic/jsp/internal/jsp/web-app-2_2.dtd");
      addEntityResource(WEBAPP_PUBLIC_ID_23, "weblogic/jsp/internal/jsp/web-app-2_3.dtd");
    }

    /**
     * Returns null when there is no public id, the id is not in the catalog, or the resource
     * cannot be found. Only the public id is set on the returned source, not the system id.
     */
    public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException { 
      if (publicId == null)
        return null;
      InputSource ins = null;
      EntityResource resource = (EntityResource) _entityCatalog.get(publicId);
      if (resource == null)
          return null;
      InputStream resin = resource.getResourceAsStream();
      if (resin == null)
          return null;
      ins = new InputSource(resin);
      ins.setPublicId(publicId);
      return ins;
    }
    
    public void addEntityResource(String publicId, String resourceName) {
      // Registering the same public id again replaces the earlier resource.
      _entityCatalog.put(publicId, new EntityResource(resourceName));
    }
    
    protected static class EntityResource {
      private final String _name;
      
      public EntityResource(String name) { _name = name; }
      public String getResourceName() { return _name; }
      /**
       * The resource is looked up through the class loader of this object's runtime class.
       */
      public java.io.InputStream getResourceAsStream() {
        return getClass().getClassLoader().getResourceAsStream(_name);
      }
    }
    
    private static final String TLD_PUBLIC_ID_11 = "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN";
    private static final String TLD_PUBLIC_ID_12 = "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN";
    private static final String WEBAPP_PUBLIC_ID_22 = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
    private static final String WEBAPP_PUBLIC_ID_23 = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";

  }
  /**
   * All three callbacks are empty, so problems reported to this handler are neither logged nor
   * rethrown by it.
   */
  private class JspErrorHandler implements ErrorHandler {
    public void error(SAXParseException e) throws SAXException {}
    public void fatalError(SAXParseException e) throws SAXException {}
    public void warning(SAXParseException e) throws SAXException {}
  }

  /**
   * Command-line tool. Every argument except the last must be an option starting with '-' or '/'
   * followed by a letter, and the last argument is the resource path. Example: -v -oout tags/core
   * sets verbose, output "out" and path "tags/core". Exit codes are 1 for bad arguments, 2 for a
   * parse failure and 3 for a write failure.
   */
  public static void main(String[] args) { 
    String output = null;     // output directory
    String jarFile = null;    // jar file to process
    String packagePrefix = null;
    boolean prop = false;     // Use .properties file parsing?

    // Parse the command line params
    try {
      // No arguments at all, a bad prefix, a too-short option or an unknown letter all throw a
      // RuntimeException, which the catch turns into the usage message and exit code 1.
      if (args.length == 0)
        throw new RuntimeException();
      for (int i = 0; i < args.length - 1; i++) {
        String arg = args[i];
        if (arg.length() < 2)
          throw new IllegalArgumentException();
        char ch = arg.charAt(0);
        if (ch != '-' && ch != '/')
          throw new IllegalArgumentException();
        switch (arg.charAt(1)) {
          case 'V':
          case 'v':
            verbose = true;
            break;
          case 'p':
          case 'P':
            prop = true;
            break;
          case 'O':
          case 'o':
            output = arg.substring(2);
            break;
          case 'J':
          case 'j':
            jarFile = arg.substring(2);
            break;
          case 'F':
          case 'f':
            packagePrefix = arg.substring(2);
            break;  
          default:
            throw new IllegalArgumentException();
        }
      }
    } catch (RuntimeException e) {
      System.err.println("Usage: java " + JspTagLibraryParser.class.getName() +
                          " [-v] [-p] [-o<output-dir>] <resource-path>");
      System.exit(1);
    }

    String path = args[args.length - 1];
    
    TagLibInfoEx tli = null;
    try {
      JspTagLibraryParser parser = new JspTagLibraryParser(null);
      ClassLoader loader = parser.getClass().getClassLoader();
      // Properties mode: the bundles path_tld and path_tld_loc are loaded through this class's
      // loader, and TldxGenerator produces both descriptors from them. A path ending in
      // "implicit", ignoring case, is parsed as the implicit TLD.
      if (prop) {
        // parse properties file
        if (verbose)
          System.out.println("Loading " + path + " properties.");
        ResourceBundle propTld = ResourceBundle.getBundle(path + "_tld",
             Locale.getDefault(), loader);
        ResourceBundle propTld_loc = ResourceBundle.getBundle(path + "_tld_loc",
            Locale.getDefault(), loader);
        if (verbose)
          System.out.println("Parsing " + path + " tag-library descriptor.");
        TldxGenerator gen = new TldxGenerator(propTld, propTld_loc);
        tli = parser.parseTLD(new InputSource(gen.getTLDFile()),
                              path.toLowerCase(Locale.ENGLISH).endsWith("implicit"));
        parser.parseTLDX(tli, new InputSource(gen.getTLDXFile()));
      } else if (jarFile != null && packagePrefix != null) {
        String dir = output == null ? packagePrefix : output + "/" + packagePrefix;
        if (verbose)
          System.out.println("Parsing " + jarFile + " tag-library descriptor to " + dir);
        new File(dir).mkdirs();
        ZipFile jar = new ZipFile(jarFile);
        try {
          generateTLDOForJar(dir, parser, jar);
        } catch (Throwable e) {
          jar.close();
          System.err.println("\tERROR: Unable to write " + dir + "/" + JspTagLibraryFeature.TAGLIB_TLDO_NAME);
          e.printStackTrace(System.err);
          new File(dir, JspTagLibraryFeature.TAGLIB_TLDO_NAME).delete();
          System.exit(2);
        }
        jar.close();
        return;
      } else {
        // parse .tld/.tldx files
        if (verbose)
          System.out.println("Parsing " + path + " tag-library descriptor.");
        // Default mode reads path.tld from the class path; a path.tldx resource is merged when it
        // exists.
        tli = parser.parseTLD(loader.getResourceAsStream(path + ".tld"), 
                              path.toLowerCase(Locale.ENGLISH).endsWith("implicit"));
        // A sibling .tldx is merged when there is one.
        InputStream tldx = loader.getResourceAsStream(path + ".tldx");
        if (tldx != null)
          parser.parseTLDX(tli, tldx);
      }
      // Runs on the library from either parsing branch before it is written.
      tli.minimize();
    } catch (Exception e) {
      System.err.println("\tERROR: Unable to parse file.");
      e.printStackTrace(System.err);
      System.exit(2);
    }
    // Now write the object to the given file
    try {
      File out;
      // Without -o, path.tldo is read as a URI string; File(URI) accepts only an absolute file
      // URI, so any other path fails and ends with exit code 3.
      if (output == null)
        out = new File(new URI(path + ".tldo"));
      else {
        // With -o, the file name is resolved against the output directory's URI.
        out = new File(FileReferencesImpl.resolve(new File(output).toURI(), 
                                                  path + ".tldo"));
      }        
        
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(out));
      tli.write(oos);
      oos.close();
    } catch (Exception e) {
      System.err.println("\tERROR: Unable to write output file.");
      e.printStackTrace(System.err);
      System.exit(3);
    }
  }
  
  /**
   * Parses every jar entry whose name contains META-INF anywhere and ends in "tld" (.tldx entries
   * do not match). Results are keyed by URI, so a later library with the same URI replaces an
   * earlier one, and libraries without a uri element share the null key. No .tldx merging happens
   * here; the map is written as one serialized DataObject into the given directory.
   */
  private static void generateTLDOForJar(String path, JspTagLibraryParser parser, 
      ZipFile jar) throws Exception {
    Enumeration e = jar.entries();
    ZipEntry entry;
    String name;
    TagLibInfoEx tli = null;    
    Map<String,TagLibInfoEx> map = new HashMap<String,TagLibInfoEx>();
    
    while (e.hasMoreElements()) {
      entry = (ZipEntry) e.nextElement();
      name = entry.getName();
      if (name.indexOf("META-INF") != -1 && name.endsWith("tld")) {
        if (verbose) 
          System.out.println("processing tld " + name);
        tli = parser.parseTLD(jar.getInputStream(entry), name.toLowerCase(Locale.ENGLISH).endsWith("implicit.tld"));
        map.put(tli.getURI(), tli);
      }
    }   
    JspTagLibraryFeature.DataObject dataObject = new JspTagLibraryFeature.DataObject(map);
    File target = new File(path,JspTagLibraryFeature.TAGLIB_TLDO_NAME);
    ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(target));
    try {
      os.writeObject(dataObject);
    } finally {
      os.close();
    }
  }
  
  /**
   * Returns the first-seen String equal to str, e.g. every "JSP" body-content value ends up as one
   * shared instance. Null input gives null, and once the cache has been dropped the input is
   * returned unchanged.
   */
  private String cacheString(String str) {
    if (str == null)
      return null;
    if (_mapStringCache == null)
      return str;
    
    String strCache;
    
    strCache = (String)_mapStringCache.get(str);
    if (strCache != null)
      return strCache;
    _mapStringCache.put(str, str);
    return str;
  }

  /**
   * Releases the cache after a batch of parses. Parsing still works afterwards; it just stops
   * sharing strings.
   */
  public void doneParsingTaglibs() {
    _mapStringCache = null;
  }
}
