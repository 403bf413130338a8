/*
 * Works out, for each page URI in a web app, which JSP properties apply and whether the page is
 * compiled as JSP at all. The configuration comes either from a web.xml Reader, parsed lazily by
 * initialize on the first findPropertySet or isJspFile call, or from a ready list of property
 * groups, which needs no parsing. Parsing turns each url-pattern of a jsp-property-group into its
 * own JspPropertyGroup sharing that element's JspPropertySet, and sets app-wide defaults that
 * depend on the web.xml version. findPropertySet merges the groups matching a URI, property by
 * property, over those defaults, while isJspFile checks the set of group URL patterns. main checks
 * these rules through assertions.
 */
package weblogic.jsp.internal.jsp.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weblogic.jsp.internal.jsp.JspTagLibraryParser;
import weblogic.utils.XXEUtils;

/**
 * Models the content and behavior of a JSP XML configuration file.  Offers
 * access to properties relating to JSP files configured in a web app's
 * deployment descriptor.
 */
public class JspConfiguration {

	/**
	 * Set once the groups and default property set are built; after that initialize does nothing,
	 * even if parsing failed, so only the first initialize call reads the Reader.
	 */
	private boolean _initialized = false;

    /**
     * Source of web.xml; null when the instance was built from property groups, which is harmless
     * because that constructor marks the instance initialized.
     */
    private Reader _webXmlReader;
    //List<JspPropertyGroup>
    private List _propertyGroups;
    // Initial values for each JspPropertyGroup.
    private Boolean _defaultIgnoreEL = Boolean.FALSE;   // 2.3- should ignore.
    /**
     * Defaults for any property that no matching group sets. The list constructor and parseWebXml
     * may turn _defaultIgnoreEL to TRUE, and they do so before _defaultPropertySet copies these
     * values.
     */
    private Boolean _defaultScriptingInvalid = Boolean.FALSE;
    /**
     * Stays null, so the default property set leaves is-xml unspecified.
     */
    private Boolean _defaultIsXml = null;
    private Boolean _defaultDeferredSyntaxAllowedAsLiteral = Boolean.FALSE;
    private Boolean _defaultTrimDirectiveWhitespaces = Boolean.FALSE;
    private String _defaultContentType = null;
    /**
     * -1 marks an unset buffer size; findPropertySet takes a group's buffer only when it differs
     * from -1.
     */
    private int _defaultBufferSize = -1;
    private Boolean _errorOnUndeclaredNamespace = Boolean.FALSE;
    /**
     * Passed to ConfigurationParser.parseBuffer for each group's buffer element. Only the list
     * constructor sets it, and that path never parses web.xml, so parsing always passes false.
     */
    private boolean _isCompatible = false;
	/**
	 * Returned as is for a .jsp or .jspx URI when there are no groups or none supplies properties,
	 * so all such callers get this same instance.
	 */
	private JspPropertySet _defaultPropertySet;
    /**
     * URL patterns of all groups, used only by isJspFile; null when there are no groups.
     */
    private Set _groupURLPatterns;

    private final static Logger LOGGER = Logger.getLogger(JspConfiguration.class.getName());

	/**
	 * Constructs a JspConfiguration from a web.xml.
	 */
	public JspConfiguration(Reader aWebXmlReader) throws IllegalArgumentException {
        super();
        // The assert only fires with assertions enabled; the explicit check below rejects null
        // either way.
        assert aWebXmlReader != null : "web.xml Reader must not be null.";
        if (aWebXmlReader == null) {
            throw new IllegalArgumentException("web.xml Reader must not be null.");
        }
		_webXmlReader = aWebXmlReader;
	}

	/**
	 * Constructs a JspConfiguration from jsp property groups.
	 */
	public JspConfiguration(List propertyGroups, boolean is2dot4, boolean isCompatible) {
        super();
		// Pre-2.4 apps ignore EL by default; this must run before _defaultPropertySet is built,
		// since it copies the default.
		if (!is2dot4) {
			_defaultIgnoreEL = Boolean.TRUE;
		}
		_propertyGroups = propertyGroups;
		_isCompatible = isCompatible;
		//Set the default property set.
		_defaultPropertySet = new JspPropertySet(
				_defaultIgnoreEL,
				_defaultScriptingInvalid,
				null, //pageEncoding
				null, //includePrelude,
				null, //includeCoda
				_defaultIsXml,
				_defaultDeferredSyntaxAllowedAsLiteral,
				_defaultTrimDirectiveWhitespaces,
				_defaultContentType,
				_defaultBufferSize,
                _errorOnUndeclaredNamespace);
        populatePatternSet();
		// Marking the instance initialized keeps initialize from trying to parse web.xml, as
		// _webXmlReader is null here.
		_initialized = true;
	}
	
	/**
	 * If the JspConfiguration has not yet been initialized, this parses
	 * web.xml, and assigns the configuration the global-default
	 * values.
	 */
	public void initialize() {
		if (!_initialized) {
			// Parsing comes first because it may set _defaultIgnoreEL to TRUE for a pre-2.4
			// web.xml, and the default set below copies that value. If parsing throws, the
			// exception is logged inside, and the defaults plus any groups added before the
			// failure still apply.
			parseWebXml();
			//Set the default property set.
			_defaultPropertySet = new JspPropertySet(
					_defaultIgnoreEL,
					_defaultScriptingInvalid,
					null, //pageEncoding
					null, //includePrelude,
					null, //includeCoda
					_defaultIsXml,
					_defaultDeferredSyntaxAllowedAsLiteral,
					_defaultTrimDirectiveWhitespaces,
					_defaultContentType,
					_defaultBufferSize,
                    _errorOnUndeclaredNamespace);

            populatePatternSet();

            _initialized = true;
		}
	}

    /**
	 * Returns the property set that applies to <code>jspURI</code>, or null
	 * if the file is not to be treated as a JSP file.
	 */
	public JspPropertySet findPropertySet(String jspURI) {
		// Triggers the one-time parse of web.xml for instances built from a Reader.
		initialize();
		if (jspURI == null) return null;
		
    	if ((jspURI != null) && (!(jspURI.startsWith("/")))) {
			// Group paths are compared with a leading slash, so 'foo.jsp' is looked up as
			// '/foo.jsp'.
			jspURI = "/" + jspURI;	
		}
    	
    	//jspURI comes in as /pathWithinWebApp.jspURIfragment
		if (_propertyGroups == null) {
			// With no groups, only .jsp and .jspx pages are JSP pages, and all of them get the
			// shared default set.
			if (!(jspURI.endsWith(".jsp") || jspURI.endsWith(".jspx"))) {
				return null;
			}
			return _defaultPropertySet;
		}
		if (jspURI.endsWith(".tag") || jspURI.endsWith(".tagx") 
				) {
			// Tag files never get a property set; with no groups they already return null above,
			// because they are neither .jsp nor .jspx.
			return null;
		}
		
		//Do URLPattern matching, determine the matching set.
		URLPattern uriPattern = new URLPattern(jspURI, false);

		// Each variable holds the group that currently supplies one property; null means the
		// default applies.
		JspPropertyGroup elIgnoredMatch = null;
		JspPropertyGroup scriptingInvalidMatch = null;
		JspPropertyGroup pageEncodingMatch = null;
		List preludes = new ArrayList();
		List codas = new ArrayList();
		JspPropertyGroup isXmlMatch = null;
		JspPropertyGroup deferredSyntaxAllowedAsLiteralMatch = null;
		JspPropertyGroup trimDirectiveWhitespacesMatch = null;
		JspPropertyGroup defaultContentTypeMatch = null;
		JspPropertyGroup bufferMatch = null;
		JspPropertyGroup errorOnUndeclaredNamespaceMatch = null;
		// isMatch records whether any group supplied properties, which prelude-only contributions
		// do not count as; previous is the last group that did.
		boolean isMatch = false;
		JspPropertyGroup previous = null;
		// The url-patterns of one group share its property set, so its preludes and codas are
		// added once per set, however many of its patterns match.
		Set preludeSets = new HashSet();
		//Whichever property is most specific counts.  Since there are a set number
		//of properties, keep track of the property which is the most specific for
		//each property.  An exact match wins; between extension matches a
		//wildcard extension always loses to a specific one.
		Iterator it = _propertyGroups.iterator();
		while (it.hasNext()) {
			JspPropertyGroup jpg = (JspPropertyGroup)it.next();
			JspPropertySet jps = jpg.getPropertySet();
			URLPattern urlPattern = jpg.getUrlPattern();
			//Case 1: exact match
			if (urlPattern.getExtension() == null) {
			    if (!jspURI.equals(urlPattern.getPath()))
			    	continue;

				// Preludes and codas are added before the skip check, so every matching exact
				// group contributes them even when its properties are skipped.
				addPreludesAndCodas(jps, preludeSets, preludes, codas);

				// Only the first exact match for this path supplies properties. Later exact
				// matches of other groups still add their preludes and codas, just above.
				if (isMatch && previous != null && previous.getUrlPattern().getExtension() == null) {
				    //A previous exact match already supplied the properties.
					continue;
				}

				// The skip above looks only at the group matched just before this one. Otherwise
				// every property this group sets overwrites the current holder outright, so an
				// exact match beats an earlier extension match. In the main test, '*.jsp' sets
				// el-ignored true, then 'foo.jsp' replaces it with false for '/foo.jsp'.
				if (jps.getIsXml() != null) isXmlMatch = jpg;
				if (jps.getIgnoreEL() != null) elIgnoredMatch = jpg;
				if (jps.getScriptingInvalid() != null) scriptingInvalidMatch = jpg;
				if (jps.getDeferredSyntaxAllowedAsLiteral() != null) deferredSyntaxAllowedAsLiteralMatch = jpg;
				if (jps.getTrimDirectiveWhitespaces() != null) trimDirectiveWhitespacesMatch = jpg;
				if (jps.getPageEncoding() != null) pageEncodingMatch = jpg;
				if (jps.getDefaultContentType() != null) defaultContentTypeMatch = jpg;
				// Buffer size has no null form, so -1 stands for not set.
				if (jps.getBufferSize() != -1) bufferMatch = jpg;
				if (jps.isErrorOnUndeclaredNamespace() != null) errorOnUndeclaredNamespaceMatch = jpg;
				isMatch = true;
				previous = jpg;
			}
			//Case 2: extension-mapped
			else {
				//Not an interesting property group
				if (urlPattern.getPath() != null && !uriPattern.getPath().equals(urlPattern.getPath())) {
						// A group whose directory contains the uri's directory contributes only
						// its preludes and codas, never its other properties.
						if (uriPattern.getPath().startsWith(urlPattern.getPath() + "/")) {
							// A group whose directory lies above the URI's directory adds only its
							// preludes and codas; groups for unrelated directories add nothing.
							addPreludesAndCodas(jps, preludeSets, preludes, codas);
						}
						continue;
				}
				// A pattern with no path, or with the URI's own path, matches when its extension
				// is '*' or equals the URI's extension.
				if (!urlPattern.getExtension().equals("*") &&
						!urlPattern.getExtension().equals(uriPattern.getExtension()))
				{
					continue;
				}
				addPreludesAndCodas(jps, preludeSets, preludes, codas);
				//If we have a duplicate, take the first one.
				if (isMatch && previous != null && urlPattern.equals(previous.getUrlPattern())) {
					// A group whose pattern equals that of the group matched just before it keeps
					// the earlier group's properties; its preludes and codas were still added.
					continue;
				}
				// getMostSpecific keeps an exact or specific-extension holder but lets any group
				// that sets the value replace a '*' holder. With '*' then '*.jsp' both setting a
				// value, '*.jsp' wins; with '*.jsp' then '*', '*.jsp' still wins.
				isXmlMatch = getMostSpecific(jps.getIsXml(), isXmlMatch, jpg);
				elIgnoredMatch = getMostSpecific(jps.getIgnoreEL(), elIgnoredMatch, jpg);
				scriptingInvalidMatch = getMostSpecific(jps.getScriptingInvalid(), scriptingInvalidMatch, jpg);
				deferredSyntaxAllowedAsLiteralMatch = getMostSpecific(jps.getDeferredSyntaxAllowedAsLiteral(), deferredSyntaxAllowedAsLiteralMatch, jpg);
				trimDirectiveWhitespacesMatch = getMostSpecific(jps.getTrimDirectiveWhitespaces(), trimDirectiveWhitespacesMatch, jpg);
				pageEncodingMatch = getMostSpecific(jps.getPageEncoding(), pageEncodingMatch, jpg);
				if (jps.getDefaultContentType() != null) defaultContentTypeMatch =
					getMostSpecific(jps.getDefaultContentType(), defaultContentTypeMatch, jpg);
				// The guard is needed because the boxed int is never null; without it, a group
				// with -1 could fill an empty slot or take over from a '*' holder.
				if (jps.getBufferSize() != -1)
					bufferMatch = getMostSpecific(jps.getBufferSize(), bufferMatch, jpg);
				errorOnUndeclaredNamespaceMatch = getMostSpecific(jps.isErrorOnUndeclaredNamespace(), errorOnUndeclaredNamespaceMatch, jpg);
				isMatch = true;
				previous = jpg;
			}
		}
		
		//There's no match.  Either return the default property set or null.
		if (!isMatch) {
			// No group supplied properties, so the fallback is the same as with no groups.
			// Preludes gathered only from parent-directory groups are dropped here.
			if (!(jspURI.endsWith(".jsp") || jspURI.endsWith(".jspx"))) {
				return null;
			}
			return _defaultPropertySet;
		}
		
		//Step #2: Bring it all together
		Boolean ignoreEL = _defaultIgnoreEL;
		Boolean scriptingInvalid = _defaultScriptingInvalid;
		// pageEncoding has no app-wide default and stays null unless a group sets it.
		String pageEncoding = null;
		Boolean isXml = _defaultIsXml;
		Boolean deferredSyntaxAllowedAsLiteral = 
			_defaultDeferredSyntaxAllowedAsLiteral;
		Boolean trimDirectiveWhitespaces = _defaultTrimDirectiveWhitespaces;
		String contentType = _defaultContentType;
		int bufferSize = _defaultBufferSize;
		Boolean errorOnUndeclaredNamespace = _errorOnUndeclaredNamespace;

		// Each property takes the value from its chosen group, else keeps the default.
		if (isXmlMatch != null) isXml =
			isXmlMatch.getPropertySet().getIsXml();
		if (elIgnoredMatch != null) {
			ignoreEL = elIgnoredMatch.getPropertySet().getIgnoreEL();
		}
		if (scriptingInvalidMatch != null) scriptingInvalid =
			scriptingInvalidMatch.getPropertySet().getScriptingInvalid();
		if (pageEncodingMatch != null) pageEncoding = pageEncodingMatch.getPropertySet().getPageEncoding();
		if (deferredSyntaxAllowedAsLiteralMatch != null)
			deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteralMatch.getPropertySet().getDeferredSyntaxAllowedAsLiteral();
		if (trimDirectiveWhitespacesMatch != null) trimDirectiveWhitespaces =
			trimDirectiveWhitespacesMatch.getPropertySet().getTrimDirectiveWhitespaces();
		if (defaultContentTypeMatch != null) contentType =
			defaultContentTypeMatch.getPropertySet().getDefaultContentType();
		if (bufferMatch != null) bufferSize = bufferMatch.getPropertySet().getBufferSize();
		if (errorOnUndeclaredNamespaceMatch != null) errorOnUndeclaredNamespace =
			errorOnUndeclaredNamespaceMatch.getPropertySet().isErrorOnUndeclaredNamespace();

		// Empty prelude and coda lists become null, as in the default set, so callers test for
		// null rather than for emptiness.
		return new JspPropertySet(
				ignoreEL,
				scriptingInvalid,
				pageEncoding,
				preludes.size() == 0 ? null : preludes,
				codas.size() == 0 ? null : codas,
				isXml,
				deferredSyntaxAllowedAsLiteral,
				trimDirectiveWhitespaces,
				contentType,
				bufferSize,
                errorOnUndeclaredNamespace);
	}
	
	private static void addPreludesAndCodas(JspPropertySet jps, Set preludeSets, List preludes, List codas) {
		if (!preludeSets.add(jps)) return;
		if (jps.getPreludes() != null) preludes.addAll(jps.getPreludes());
		if (jps.getCodas() != null) codas.addAll(jps.getCodas());
	}

	/**
	 * Returns true if <code>jspURI</code> should be compiled as a JSP file,
     * and false otherwise.
	 * <p>
     * This method returns true either if the file extension is *.jsp or *.jspx,
     * or if the file matches one of the url patterns of the jsp-property-groups.
	 * 
	 * @param jspURI to check
	 * @return true if <code>jspURI</code> should be compiled as a JSP file.
	 */
	public boolean isJspFile(String jspURI) {
        // Lazily parses web.xml, as findPropertySet does. _groupURLPatterns stays null when there
        // are no groups; then only .jsp and .jspx files are JSP files.
        initialize();
        if (jspURI == null) {
            return false;
        }
        // The .jsp and .jspx extensions are JSP pages whatever the groups say.
        if (jspURI.endsWith(".jsp") || jspURI.endsWith(".jspx")) {
            return true;
        }
        if ((_groupURLPatterns == null) || (_groupURLPatterns.size() == 0)) {
            return false;
        }
        // Same slash rule as findPropertySet, so exact patterns compare alike.
        if (!(jspURI.startsWith("/"))) {
            jspURI = "/" + jspURI;
        }
        URLPattern uriPattern = new URLPattern(jspURI, false);
        Iterator i = _groupURLPatterns.iterator();
        while (i.hasNext()) {
            URLPattern urlPattern = (URLPattern)i.next();
            if (urlPattern.getExtension() == null) {
                //Exact match.
                if (jspURI.equals(urlPattern.getPath())) {
                    return true;
                }
                else continue;
            }
            // An extension pattern counts when it has no path or has the URI's exact path. Unlike
            // findPropertySet, a group for a parent directory does not count here.
            if (urlPattern.getPath() == null ||
                    urlPattern.getPath().equals(uriPattern.getPath())) {
                if (urlPattern.getExtension().equals("*") ||
                        urlPattern.getExtension().equals(uriPattern.getExtension())) {
                    return true;
                }
                else continue;
            }
        }
        return false;
	}
	
	/**
	 * Picks which group supplies one property. newJpg takes over only when it sets the value and
	 * the current holder is absent or has extension '*'. An exact holder has a null extension and
	 * is never displaced, nor is a specific-extension holder, so the first of those wins.
	 */
	private JspPropertyGroup getMostSpecific(Object testVal,
            JspPropertyGroup curJpg, JspPropertyGroup newJpg) {
		if (testVal != null &&
			(curJpg == null ||
		    (curJpg.getUrlPattern().getExtension() != null &&
			curJpg.getUrlPattern().getExtension().equals("*")))) {
			return newJpg;
		}
		return curJpg;
	}

	private void parseWebXml() {
        // The context class loader is switched to this class's loader only while web.xml is
        // parsed, and the finally block restores it even when parsing throws.
        boolean isContextCLSet = false;
        Thread thread = Thread.currentThread();
        ClassLoader cl = thread.getContextClassLoader();

		try {
            //Parse with this class's loader as the context class loader.
            if (cl != this.getClass().getClassLoader()) {
                isContextCLSet = true;
                thread.setContextClassLoader(
                        this.getClass().getClassLoader());
            }
            Document doc = loadWebXml();
			if (doc == null) {
				return;
			}
			// A pre-2.4 version or a root other than web-app skips jsp-config entirely: no groups
			// are built, EL is ignored by default, and isXml stays null.
			if (!is2dot4WebApp(doc)) {
				_defaultIgnoreEL = Boolean.TRUE;
				return;	//return with default isXml = null
			}
            NodeList nl = doc.getElementsByTagName("jsp-config");
            // Only the first jsp-config element is read; item(0) is null when there is none.
            Element jspConfig = (Element)nl.item(0);
			if (jspConfig != null) {
				parsePropertyGroups(jspConfig.getElementsByTagName("jsp-property-group"));
			}
		} 
		catch (Exception e) {
            // Any failure, including malformed XML, is logged at FINE only; the object then runs
            // with the defaults and whatever groups were added before the failure.
            LOGGER.log(Level.FINE, "Exception occur while parsing web.xml.", e);
		} 
        finally {
            if (isContextCLSet) {
                thread.setContextClassLoader(cl);
            }
        }
	}

	private void parsePropertyGroups(NodeList nl) {
        for (int i = 0; i < nl.getLength(); i++) {
            // Each url-pattern becomes a separate group sharing one JspPropertySet instance, in
            // document order. findPropertySet relies on that order for first-wins, and on the
            // sharing for adding preludes once per set.
            Element jpg = (Element)nl.item(i);
            List urlPatterns = new ArrayList();
			JspPropertySet propertySet = parsePropertyGroup(jpg.getChildNodes(),
					urlPatterns);
			// A jsp-property-group without url-pattern adds nothing, because its property set is
			// null.
			if (urlPatterns.size() != 0) {
				Iterator it = urlPatterns.iterator();
				while (it.hasNext()) {
					try {
				        // A pattern the URLPattern constructor rejects with
				        // IllegalArgumentException is dropped; the group's other patterns are
				        // still added.
				        URLPattern urlPattern = new URLPattern((String)it.next(), true);
						if (urlPattern != null) {
							// _propertyGroups stays null until a valid pattern exists, which sends
							// findPropertySet down its no-group path.
							if (_propertyGroups == null) _propertyGroups = new ArrayList();
							_propertyGroups.add(new JspPropertyGroup(urlPattern, propertySet));
						}
					} catch (IllegalArgumentException iae) {
						//Invalid url patterns are skipped.
					}
				}
			}
		}
	}

	/**
	 * Collects one jsp-property-group's children; urlPatterns is an output list filled here for
	 * the caller. A repeated single-valued element keeps its last value, while include-prelude and
	 * include-coda accumulate in document order.
	 */
	private JspPropertySet parsePropertyGroup(NodeList kids, List urlPatterns) {
		String pageEncoding = null;
		Boolean scriptingInvalid = null;
		Boolean ignoreEL = null;
		Boolean isXml = null;
		Boolean deferredSyntaxAllowedAsLiteral = null;
		Boolean trimDirectiveWhitespaces = null;
		List includePrelude = new ArrayList();
		List includeCoda = new ArrayList();		
		String defaultContentType = null;
        String buffer = null;
        Boolean errorOnUndeclaredNamespace = null;
        
		for (int kid = 0; kid < kids.getLength(); kid++) {
            Node node = kids.item(kid);
			// Only element children count; whitespace text and comments between them are skipped.
			if (node instanceof Element) {
				Element element = (Element) node;
				String tag = element.getTagName();

				if ("url-pattern".equals(tag)) {
					urlPatterns.add(getNodeBodyValue(element));
				}
				else if ("el-ignored".equals(tag)) {
					ignoreEL = getNodeBooleanValue(element);
				}
				else if ("scripting-invalid".equals(tag)) {
					scriptingInvalid = getNodeBooleanValue(element);
				}
				else if ("page-encoding".equals(tag)) {
					pageEncoding = getNodeBodyValue(element);
				}
				else if ("include-prelude".equals(tag)) {
					includePrelude.add(getNodeBodyValue(element));
				}
				else if ("include-coda".equals(tag)) {
					includeCoda.add(getNodeBodyValue(element));
				}
				else if ("is-xml".equals(tag)) {
					isXml = getNodeBooleanValue(element);
				}
				else if ("deferred-syntax-allowed-as-literal".equals(tag)) {
					deferredSyntaxAllowedAsLiteral = getNodeBooleanValue(element);
				}
				else if ("trim-directive-whitespaces".equals(tag)) {
					trimDirectiveWhitespaces = getNodeBooleanValue(element);
				}
				else if ("default-content-type".equals(tag)) {
					defaultContentType = getNodeBodyValue(element);
				}
				else if ("buffer".equals(tag)) {
                    buffer = getNodeBodyValue(element);
				}
				else if ("error-on-undeclared-namespace".equals(tag)) {
					errorOnUndeclaredNamespace = getNodeBooleanValue(element);
				}
			}
		}
		// No url-pattern means no group, so the buffer is not parsed.
		if (urlPatterns.size() == 0) return null;
        ConfigurationParser parser = new ConfigurationParser();
		// The buffer text, which may be null, is converted by ConfigurationParser using the
		// compatibility flag.
		int bufferSize = 
			parser.parseBuffer(null, buffer, false, _isCompatible);
		return new JspPropertySet(
				ignoreEL,
				scriptingInvalid,
				pageEncoding,
				includePrelude.size() == 0 ? null : includePrelude,
				includeCoda.size() == 0 ? null : includeCoda,
				isXml,
				deferredSyntaxAllowedAsLiteral,
				trimDirectiveWhitespaces,
				defaultContentType,
				bufferSize, 
                errorOnUndeclaredNamespace);
	}
	/**
	 * Returns the trimmed text of the first child only when that child is a text node; an empty
	 * element, or one whose first child is a comment or element, yields null.
	 */
	private static String getNodeBodyValue(Node node) {
		Node firstChild = node.getChildNodes().item(0);
		if (firstChild != null
			&& firstChild instanceof Text) {
			return ((firstChild.getNodeValue()).trim());
		}
		return null;
	}

	/**
	 * Null text stays null, meaning unset; otherwise Boolean.valueOf gives TRUE only for 'true' in
	 * any letter case, so 'XYZ' gives FALSE, as main checks.
	 */
	private static Boolean getNodeBooleanValue(Node node) {
		String text = getNodeBodyValue(node);
		if (text != null) {
			return Boolean.valueOf(text);
		}
		return null;
	}

	/**
	 * Decides whether web.xml declares version 2.4 or later; a root other than web-app counts as
	 * older.
	 */
	private static boolean is2dot4WebApp(Document doc) {
		if (doc == null) return true;
		Element webApp = doc.getDocumentElement();
		if (!"web-app".equals(webApp.getTagName())) {
			return false;
		}
		float version = 0F;
		// A missing or non-numeric version attribute makes parseFloat throw, leaving 0, so a bare
		// web-app root is pre-2.4; '2.5' passes and '2.3' fails.
		try {
			version = Float.parseFloat(webApp.getAttribute("version"));
		}
		catch (Exception ignoreAndLeaveAtZero) {
		}
		return version >= 2.4F;
	}
	
    private Document loadWebXml() throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = XXEUtils.createDocumentBuilderFactoryInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// External entities and DTD references are handed to JSPEntityResolver first.
		db.setEntityResolver(new JspTagLibraryParser.JSPEntityResolver());
        // Consumes _webXmlReader, which is one reason parsing happens only once per instance.
        return db.parse(new InputSource(_webXmlReader));
    }
    
	private void populatePatternSet() {
		// With no groups, _groupURLPatterns stays null; isJspFile then accepts only .jsp and .jspx.
		if (_propertyGroups == null || _propertyGroups.size() == 0) {
			return;
		}
		_groupURLPatterns = new HashSet();
		Iterator i = _propertyGroups.iterator();
		while (i.hasNext()) {
			JspPropertyGroup group = (JspPropertyGroup)i.next();
			_groupURLPatterns.add(group.getUrlPattern());
		}
	}
    
    /**
     * Self-check of the parsing and matching rules; the assert statements only run with assertions
     * enabled, for example with java -ea.
     */
    public static void main(String[] args) {
    	//web.xml without a version
		String testData = "<web-app></web-app>";
		JspConfiguration jc = new JspConfiguration(new StringReader(testData));
		JspPropertySet jps = jc.findPropertySet("foo.jsp");
		// No version attribute means pre-2.4, so EL is ignored by default.
		assert jps.getIgnoreEL() == Boolean.TRUE;
		//2.4 web.xml
		testData = "<web-app version=\"2.4\"></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		jps = jc.findPropertySet("foo.jsp");
		assert jps.getIgnoreEL() == Boolean.FALSE;
		// There are no groups here, so tag files return null through the .jsp/.jspx check.
		assert jc.findPropertySet("/src/foo.tag") == null;
		assert jc.findPropertySet("/src/foo.tagx") == null;
		assert jc.findPropertySet("/src/foo.jsp") != null;
		assert jc.findPropertySet("/src/foo.jspx") != null;

		testData = "<web-app version=\"2.4\"><jsp-config></jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		// An empty jsp-config and a group without url-pattern both leave _propertyGroups null.
		jps = jc.findPropertySet("foo.jsp");

		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group></jsp-property-group></jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		jps = jc.findPropertySet("foo.jsp");

		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group></jsp-property-group></jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		jps = jc.findPropertySet("foo.jsp");

		assert jps.getIgnoreEL() == Boolean.FALSE;
		
		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group>" +
				"<url-pattern>*</url-pattern><el-ignored>true</el-ignored>" +
				"<scripting-invalid>true</scripting-invalid>" +
				"<page-encoding>new-encoding</page-encoding>" +
				"<include-prelude>prelude.jspf</include-prelude>" +
				"<include-coda>coda.jspf</include-coda>" +
				"<is-xml>false</is-xml>" +
				"</jsp-property-group></jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		// The '*' pattern matches foo.jsp, and every property it sets replaces a default.
		jps = jc.findPropertySet("foo.jsp");
		assert jps.getIgnoreEL() == Boolean.TRUE;
		assert jps.getScriptingInvalid() == Boolean.TRUE;
		assert "new-encoding".equals(jps.getPageEncoding());
		assert jps.getPreludes().size() == 1;
		assert "prelude.jspf".equals(jps.getPreludes().get(0));
		assert jps.getCodas().size() == 1;
		assert "coda.jspf".equals(jps.getCodas().get(0));
		assert jps.getIsXml() == Boolean.FALSE;
		assert jc.findPropertySet("/src/foo.tag") == null;
		assert jc.findPropertySet("/src/foo.tagx") == null;

		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group>" +
		"<url-pattern>*</url-pattern><el-ignored>XYZ</el-ignored>" +
		"<scripting-invalid>XYZ</scripting-invalid>" +
		"<page-encoding>new-encoding</page-encoding>" +
		"<include-prelude>prelude.jspf</include-prelude>" +
		"<include-coda>coda.jspf</include-coda>" +
		"<is-xml>XYZ</is-xml>" +
		"</jsp-property-group></jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		jps = jc.findPropertySet("foo.jsp");
		// 'XYZ' parses as FALSE through Boolean.valueOf.
		assert jps.getIgnoreEL() == Boolean.FALSE;
		assert jps.getScriptingInvalid() == Boolean.FALSE;
		assert "new-encoding".equals(jps.getPageEncoding());
		assert jps.getIsXml() == Boolean.FALSE;
		
		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group>" +
			"<url-pattern>*.jsp</url-pattern>" +
			"<el-ignored>true</el-ignored>" +
			"</jsp-property-group>" +
			"<jsp-property-group>" +
			"<url-pattern>foo.jsp</url-pattern>" +
			"<el-ignored>false</el-ignored>" +
			"</jsp-property-group>" +
			"<jsp-property-group>" +
			"<url-pattern>/svg/*.svg</url-pattern>" +
			"<is-xml>false</is-xml>" +
			"</jsp-property-group>" +
			"</jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		jps = jc.findPropertySet("foo.jsp");
		JspPropertySet jps2 = jc.findPropertySet("bar.jsp");
		assert jps.getPreludes() == null;
		assert jps.getCodas() == null;
		assert jps.getIgnoreEL() == Boolean.FALSE;
		assert jps2.getIgnoreEL() == Boolean.TRUE;
		// .java matches no group and is not .jsp, so the result is null.
		assert jc.findPropertySet("/src/foo.java") == null;
		jps = jc.findPropertySet("/svg/foo.svg");
		assert jps != null;
		assert jps.getIsXml() == Boolean.FALSE;
		assert jc.findPropertySet("/src/foo.tag") == null;
		assert jc.findPropertySet("/src/foo.tagx") == null;	
		
		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group>" +
			"<url-pattern>*.jsp</url-pattern>" +
			"<url-pattern>/foo/*.jsp</url-pattern>" +
			"<include-prelude>prelude.jspf</include-prelude>" +
			"<include-coda>coda.jspf</include-coda>" +
			"</jsp-property-group>" +
			"</jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		// Both patterns belong to one element and share a set, so '/foo/bar.jsp', matching both,
		// still gets a single prelude and coda.
		jps = jc.findPropertySet("bar.jsp");
		jps2 = jc.findPropertySet("/foo/bar.jsp");
		assert jps != null;
		assert jps2 != null;
		assert jps.getPreludes().size() == 1;
		assert "prelude.jspf".equals(jps.getPreludes().get(0));
		assert jps.getCodas().size() == 1;
		assert "coda.jspf".equals(jps.getCodas().get(0));
		assert jps.getPreludes().equals(jps2.getPreludes());
		assert jps.getCodas().equals(jps2.getCodas());

		testData = "<web-app version=\"2.4\"><jsp-config><jsp-property-group>" +
			"<url-pattern>*.jsp</url-pattern>" +
			"<include-prelude>a.jspf</include-prelude>" +
			"<include-prelude>b.jspf</include-prelude>" +
			"</jsp-property-group>" +
			"<jsp-property-group>" +
			"<url-pattern>/foo/*.jsp</url-pattern>" +
			"<include-prelude>a.jspf</include-prelude>" +
			"<include-prelude>c.jspf</include-prelude>" +
			"</jsp-property-group>" +
			"</jsp-config></web-app>";
		jc = new JspConfiguration(new StringReader(testData));
		// Two groups with different sets both match '/foo/bar.jsp', so all four preludes appear in
		// group order, with 'a.jspf' twice; 'bar.jsp' matches only '*.jsp'.
		jps = jc.findPropertySet("/foo/bar.jsp");
		jps2 = jc.findPropertySet("bar.jsp");
		assert jps.getPreludes().size() == 4;
		assert "a.jspf".equals(jps.getPreludes().get(0));
		assert "b.jspf".equals(jps.getPreludes().get(1));
		assert "a.jspf".equals(jps.getPreludes().get(2));
		assert "c.jspf".equals(jps.getPreludes().get(3));
		assert jps2.getPreludes().size() == 2;
		assert "a.jspf".equals(jps2.getPreludes().get(0));
		assert "b.jspf".equals(jps2.getPreludes().get(1));
    }
}
