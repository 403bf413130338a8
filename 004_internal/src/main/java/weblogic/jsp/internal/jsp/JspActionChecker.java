/*
 * Checks the actions of a parsed JSP page. A depth-first walk over the node tree validates each
 * action's attributes, body, TagExtraInfo or grammar validator and declared variables. After the
 * walk it checks the page superclass option, runs the tag library validators and validates against
 * a DTD if the page declares one. During the walk a node stack, a list of enclosing tag names and
 * a chain of variable-scope maps move in step with the recursion, so validators that call back
 * through the context interface see the current position. Diagnostics go to the top of a stack of
 * lists: each action and each static include gets its own list, and on pop that list is copied
 * into the page's list, with include diagnostics moved onto the include directive. check() must
 * run first, because it pushes the page list that every report depends on.
 */
package weblogic.jsp.internal.jsp;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspPage;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.IAstNode;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.compiler.jsp.TagLibraryValidatorEx;
import weblogic.jsp.internal.jsp.ast.Action;
import weblogic.jsp.internal.jsp.ast.IncludedFile;
import weblogic.jsp.internal.jsp.ast.JspNode;
import weblogic.jsp.internal.jsp.ast.Page;
import weblogic.jsp.internal.jsp.ast.Template;
import weblogic.jsp.internal.jsp.tag.TagFileTagInfo;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.jsp.tag.TagNode;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.IIncludeInfo;
import weblogic.jsp.languages.jsp.FileReferences;
import weblogic.jsp.languages.jsp.IFileReferences;
import weblogic.jsp.languages.jsp.IJspDirectives;
import weblogic.jsp.languages.jsp.IJspTagValidator;
import weblogic.jsp.languages.jsp.transition.JspQualifiedName;
import weblogic.jsp.languages.jsptransition.schema.IQualifiedName;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;
import weblogic.utils.XXEUtils;

/**
 * Validators receive this object through getTagGrammar(this), so the IValidatorContext methods
 * below read the walk state as it stands while the current action is being checked.
 */
public class JspActionChecker implements IJspTagValidator.IValidatorContext
{
    /**
     * Key under which check() stores a tag file's declared attribute list with
     * setCheckResultCookie.
     */
    private final static String TAGFILE = "tagfile_cookie";

    /**
     * Source of the locator, language environment and file-reference context; the accessors at the
     * end of the class read all shared state through it.
     */
    private JspCheckContext  _checker;
    /**
     * Every node currently being visited, from the page's top level down to the current node.
     * checkActions pushes before handling a node and pops in a finally block, so the stack stays
     * balanced on continue or exception; getTagLibraryFromPrefix scans it from the top.
     */
    private List _stack = new ArrayList();

    /**
     * A stack of DiagnosticList objects with each list corresponding to the
     * JSP document, an action being checked, or a JSP fragment (from the static
     * include of a file). The last DiagnosticList on the stack is the list
     * currently being filled. The first element of the stack is the list
     * for the JSP source document.
     */
    private List<DiagnosticList> _stackDiagnosticLists = new ArrayList<DiagnosticList>();

    /**
     * The outermost static include currently being checked.
     */
    private IncludedFile _outermostInclude;

    // the tag currently being checked
    private TagNode.Tag _tagCurrent;

    // nested version of _tagCurrent (holds ancestors; outermost first)
    private List            _tags = new ArrayList();

    // the current set of declared variables
    private Map         _variables = new HashMap();

    /**
     * Sentinel key under which each scope map stores the enclosing scope map. Because it is a
     * plain Object, it can never collide with a String variable name looked up by getVariable.
     */
    private static Object PARENT = new Object();

    /**
     * Looked up once in the constructor and used to resolve xmlns URIs to tag libraries.
     */
    private ITagLibraryFeature _taglibFeature;
    // tag libraries whose tag files have already been checked
    private Set<ITagLibraryFeature.ITagLibInfoEx> checkedTagLibs = new HashSet<ITagLibraryFeature.ITagLibInfoEx>();


    /**
     * Read once when the class is loaded; it is true only when the system property is set to
     * "true", ignoring case. Setting the property later has no effect.
     */
    private static final boolean isJSTLCoreValidatorDisabled = Boolean
            .getBoolean("weblogic.jsp.disableJSTLCoreValidator");


    /**
     * _checker must be assigned before the feature lookup, because getLocator() reads it.
     */
    public JspActionChecker(JspCheckContext checker) {
        _checker = checker;
        _taglibFeature = (ITagLibraryFeature)
            getLocator().getCPL().getFeature(ITagLibraryFeature.class);
    }

    //////////////////////////////////////////////////////////////////////
    // IValidatorContext
    //////////////////////////////////////////////////////////////////////

    public VariableInfo getVariable(String name) {
        // Looks only in the current scope map. Each nested map starts as a copy of its enclosing
        // map, so variables from outer scopes are found here too.
        return (VariableInfo)_variables.get(name);
    }

    public IJspDirectives getDirectives() {
        // Directives of the locator's page, shared by every action on it.
        return getPage().directives;
    }

    public List getOuterTags() {
        // Returns the live list, not a copy. While a validator runs inside checkActionStart it
        // holds only the ancestors of the action being checked, outermost first, because
        // checkActions appends the current tag's name after that check returns.
        return _tags;
    }

    public IQualifiedName getTagName() {
        // Depends on _tagCurrent, which is set by checkActionStart, so it is meaningful only while
        // an action is being checked.
        return JspParser.getQualifiedName(_tagCurrent.nameString);
    }

    public boolean isTagLibraryPrefix(String prefix, String uri) {
        ITagLibraryFeature.ITagLibInfoEx libInfo
            = (ITagLibraryFeature.ITagLibInfoEx)getDirectives().getTagLibraries().get(prefix);
        // True only when the prefix is mapped to a library whose reliable URN equals uri; uri is
        // dereferenced, so it must not be null.
        return libInfo != null && uri.equals(libInfo.getReliableURN());
    }

    /**
     * In standard syntax the prefix is a direct key into the page's taglib map. In XML syntax the
     * prefix is bound by xmlns attributes on enclosing elements, so the node stack is searched
     * from the innermost node outward and the nearest declaration wins. For example, prefix "c"
     * matches an attribute named "xmlns:c", and the empty prefix matches "xmlns". Returns null
     * when no enclosing action declares it.
     */
    public ITagLibraryFeature.ITagLibInfoEx getTagLibraryFromPrefix(String strPrefix) {
        if (!getDirectives().isXMLDocument()) {
            return (ITagLibraryFeature.ITagLibInfoEx)getDirectives().getTagLibraries().get(strPrefix);
        } else {
            // Find the tag lib by finding the XMLNS tag and mapping it to the prefix
            String strXMLNSName = "".equals(strPrefix) ? "xmlns" : "xmlns:" + strPrefix;
            for (int i = _stack.size()-1; i >= 0; i--) {
                Object o = _stack.get(i);
                // The scan stops at the first stack entry that is not an AST node, even if
                // declarations exist further out.
                if (!(o instanceof IAstNode))
                    break;
                IAstNode node = (IAstNode)o;
                if (node instanceof Action) {
                    Action action = (Action)node;
                    TagNode.Tag tag = action.getTag();
                    if (tag != null) {
                        for (TagNode.Attribute attr=tag.attrs; attr != null; attr=attr.next) {
                            if (attr.nameString.equals(strXMLNSName)) {
                                String strURI = attr.valueString;
                                // The matched attribute's value is resolved as a library URI
                                // together with the prefix being looked up.
                                return _taglibFeature.getTagLibraryInfo(strURI, strPrefix, 2);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Order matters. The page list is pushed first so getDiagnosticList works. The walk then
     * records variable information and per-action diagnostics. After that come the superclass
     * check, the tag library validators and the tag-file cookie.
     */
    public void check() {
        // Bottom of the diagnostic stack. Every list pushed later by pushAction or
        // pushStaticInclude is copied into this same page list when it is popped.
        _stackDiagnosticLists.add(getLocator().getDiagnosticList(false));

        // sets up _variables
        checkActions(getPage());

        // The options feature may be missing; in that case the superclass check is skipped.
        IJspCompilerOptions option =  (IJspCompilerOptions)
            getLocator().getCPL().getFeature(IJspCompilerOptions.class);
        // With no superclass option the page keeps the default base class; nothing to check.
        if (option != null && option.getCompilerOption("superclass") != null) {
            Class clazz = null;
            String superName = option.getCompilerOption("superclass");
            try {
                // Loaded through the project's class loader, so the class must be visible to the
                // project, not just to this checker's own loader.
                clazz = getLocator().getCPL().getClassLoader().loadClass(superName);
            }
            catch (ClassNotFoundException ex) {
                // Fall through and report an error below.
            }

            if (clazz != null) {
                // A class that loads but does not implement JspPage, for example a plain servlet
                // base class, yields illegal-superclass. A class that fails to load yields
                // unknown-superclass instead.
                if (!JspPage.class.isAssignableFrom(clazz)) {
                    addDiagnostic("jsp.page.illegal-superclass",
                                  getPage().getFirstToken(),
                                  new Object[] { superName },
                                  Diagnostic.Severity.ERROR);
                }
            } else {
                // The superclass could not be loaded
                addDiagnostic("jsp.page.unknown-superclass",
                              getPage().getFirstToken(),
                              null,
                              Diagnostic.Severity.ERROR);
            }
        }
        // Runs after the walk has popped every action and include list, so validator diagnostics
        // land directly in the page's list.
        callValidators(getPage());

        // Only for tag files: the tag's declared attributes are collected and published under the
        // TAGFILE cookie.
        if (getLocator().getPage().directives.isTagFile()) {
            ITagLibraryFeature.ITagFileInfoEx info =
                getLocator().getPage().directives.getTagFileInfo();
            if (info != null) {
                ITagLibraryFeature.ITagInfoEx tagInfo = info.getTagInfoEx();
                // Attribute types are resolved before the attribute array is read, but only when
                // the info is a TagFileTagInfo.
                if (tagInfo instanceof TagFileTagInfo)
                    ((TagFileTagInfo)tagInfo).initAttributeTypes(_checker._langEnv, getLocator());
                // Copies the array into a list; a tag file with no attributes publishes an empty
                // list.
                List attrs = new ArrayList();
                ITagLibraryFeature.ITagAttrInfoEx[] attrInfo = tagInfo.getAttributesEx();
                for (int i = 0; i < attrInfo.length; i++) {
                    attrs.add(attrInfo[i]);
                }
                _checker.setCheckResultCookie(TAGFILE,
                attrs
                );
            }
        }
    }

    /**
     * Walks siblings iteratively and children recursively. For an Action (node type 2), it pushes
     * a diagnostic list, checks the start tag, appends the tag name to _tags and opens a variable
     * scope; after the children it undoes these in reverse order. For an IncludedFile (node type
     * 11), it pushes and pops an include list. Example: for <a><b/></a> the lists A then B are
     * pushed, B is copied into the page list first, then A.
     */
    private void checkActions(JspNode element) {
        for (; element != null; element = element.getNextSibling()) {
            Action action=null;
            _stack.add(element);
            try {
                if (element.getNodeType() == 2) {
                    action = (Action)element;
                    TagNode.Tag tagCurrent = action.getTag();
                    // An action without a tag is skipped together with all its children; the
                    // finally block still pops it from _stack.
                    if (tagCurrent == null)
                        continue;
                    pushAction(action);
                    checkActionStart(action);
                    _tags.add(JspParser.getQualifiedName(tagCurrent.nameString));
                    // Uses the variable info that checkActionStart just recorded for this tag:
                    // AT_BEGIN goes into the enclosing scope and NESTED into the new one.
                    startScope(getVariableInfo(tagCurrent));
                } else if (element.getNodeType() == 11) {
                    pushStaticInclude((IncludedFile)element);
                }

                // Children are checked before the scope closes, so they see this action's NESTED
                // variables.
                checkActions(element.getFirstChild());

                if (element.getNodeType() == 2) {
                    TagNode.Tag tag = action.getTag();
                    // Restores the enclosing scope and then adds AT_END variables, so siblings
                    // that follow see them but this action's body does not.
                    endScope(getVariableInfo(tag));
                    _tags.remove(_tags.size() - 1);
                    popAction(action);
                } else if (element.getNodeType() == 11) {
                    popStaticInclude((IncludedFile) element);
                }
            } finally {
                // Pops in a finally block so the stack stays LIFO even when a check throws; the
                // assert confirms it removed the node it pushed.
                Object o = _stack.remove(_stack.size() - 1);
                assert o == element;
            }
        }
    }

    /**
     * Sets _tagCurrent, then registers XML-namespace tag libraries. If the tag has info, it
     * validates each attribute into a TagData table, checks the body, runs the grammar or
     * TagExtraInfo validation, checks variable names taken from attributes and brings stale
     * tag-file classes up to date.
     */
    protected void checkActionStart(Action action) {
        _tagCurrent = action.getTag();
        if (_tagCurrent == null)
            return;

        // In XML syntax, each xmlns attribute value is resolved as a library URI even when the tag
        // itself is unknown. A resolved library is given the directive set's XML taglib map, and
        // the attribute is flagged as a taglib declaration.
        if (getDirectives().isXMLDocument()) {
            for (TagNode.Attribute attr=_tagCurrent.attrs; attr != null; attr=attr.next) {
                if (attr.name == null) continue;

                // Handling metadata tags (taglib attributes)
                String strName = attr.getName();
                if (strName.equals("xmlns") || strName.startsWith("xmlns:")) {
                    ITagLibraryFeature.ITagLibInfoEx info =
                        _taglibFeature.getTagLibraryInfo(attr.getValue(), "", 2);
                    if (info != null) {
                        info.setTagLibs(((JspParser.DirectiveSet)getDirectives())._taglibsForXML);
                        attr.isTaglibXMLNS = true;
                    }
                }
            }
        }

        if (_tagCurrent.info == null)
            // Can't do any further checks without the tag.
            return;

        ITagLibraryFeature.ITagInfoEx tagInfo = _tagCurrent.info;

        ((TagInfoEx) tagInfo).initAttributeTypes(_checker._langEnv, getLocator());

        // The first time a library is met during this check, the tag files declared in its TLD are
        // checked as well.
        checkTagFilesInTagLib(tagInfo.getTagLibraryEx());

        if (tagInfo.isDeprecated()) {
            addDiagnostic("jsp.action.tag.deprecated",
                          _tagCurrent.name, null, Diagnostic.Severity.WARNING);
        }

        // Maps attribute names to their static value, or to TagData.REQUEST_TIME_VALUE. Attributes
        // that fail a check are left out, so a required attribute with a bad value is also
        // reported as missing further on.
        Hashtable attrs = new Hashtable();

        // Validate tag's attributes

        for (TagNode.Attribute attr=_tagCurrent.attrs; attr != null; attr=attr.next) {
            if (attr.name == null)
                // Malformed entity
                continue;

            String name = attr.getName();
            // getAttributeEx can return an entry whose declared name differs in case from the name
            // written; that case is accepted with the invalid-case warning below.
            ITagLibraryFeature.ITagAttrInfoEx attrInfo = _tagCurrent.info.getAttributeEx(name);
            if (attrInfo == null) {
                // xmlns attributes in XML syntax are namespace declarations, not tag attributes,
                // so they are never reported as unknown.
                if (getDirectives().isXMLDocument() && (name.equals("xmlns") ||
                    name.startsWith("xmlns:")))
                    // XML metadata tag
                    continue;

                // A tag that accepts dynamic attributes takes any unknown name; the attribute is
                // only marked dynamic.
                if (_tagCurrent.info.hasDynamicAttributes()) {
                    attr.isDynamic = true;
                } else {
                    boolean isBackwardCompatible =
                        JspLanguageX.isBackwardCompatible (getCPL());
                    // An unknown attribute is an error, except that it becomes a warning when
                    // backward compatibility is enabled and the tag belongs to the standard JSP
                    // action namespace.
                    boolean warnOnly = isBackwardCompatible && // turn into warning
                        // for compat. otherwise an error.
                        // and for JSP spec tags
                        "http://java.sun.com/JSP/Page".equals(
                                _tagCurrent.info.getTagLibraryEx().getURI());
                    addDiagnostic("jsp.action.attr.unknown", attr.name,
                                  new Object[] { attr.getName() },
                                  warnOnly ?
                                  Diagnostic.Severity.WARNING : Diagnostic.Severity.ERROR);
                }
            } else {
                if (!name.equals(attrInfo.getName()))
                    addDiagnostic("jsp.action.tag.invalid-case", attr.name,
                                  new Object[] { attr.getName() },
                                  Diagnostic.Severity.WARNING);
                if (attrInfo.isDeprecated()) {
                    addDiagnostic("jsp.action.attr.deprecated", attr.name, null,
                                  Diagnostic.Severity.WARNING);
                }

                // Copies the declared type, introspected type and fragment flag onto the attribute
                // node.
                attr.type = attrInfo.getTypeName();
                attr.introspectedType = attrInfo.getIntrospectedTypeName();
                attr.isFragment = attrInfo.isFragment();

                // Branch order matters. A request-time expression is accepted only if the
                // attribute allows it. An element-form attribute with no value is skipped and not
                // added to attrs. A missing value is an error. EL is always request-time.
                // Otherwise the literal must convert to the declared type, or to the expected type
                // for deferred values. Example: type int with "12" is stored; "abc" fails
                // Integer.valueOf and is reported as a bad conversion.
                if (attr.isExpr) {
                    if (attrInfo.canBeRequestTime()) {
                        attrs.put(name, TagData.REQUEST_TIME_VALUE);
                    } else {
                        addDiagnostic("jsp.action.attr.no-request-time", attr.name,
                                      null, Diagnostic.Severity.ERROR);
                    }
                } else if (attr.isElement && attr.value == null) {
                    continue;
                } else if (attr.value == null) {   // If the attribute value is missing
                    addDiagnostic("jsp.action.attr.no-value", attr.name,
                                  null, Diagnostic.Severity.ERROR);
                } else if (attr.isELExpr) {        // If the value is EL
                    attrs.put(name, TagData.REQUEST_TIME_VALUE);
                } else if (isConvertable(attr.isDeferredValue ? attr.expectedTypeName : attr.type,
                                         attr.getValue(), attr.value)) {
                    attrs.put(name, attr.getValue());
                    // When a file-reference context exists and the attribute's "reftype" property
                    // names a registered transform, the static value is also recorded as a file
                    // reference spanning the value token.
                    if (getFileReferenceContext() != null) {
                        IFileReferences.IFileReferenceTransform transform =
                            FileReferences.get().getTransform(
                                attrInfo.getPropertyEx("reftype"));
                        if (transform != null) {
                            getFileReferenceContext().setTokenRange(getDiagnosticList(),
                                                                    attr.value, attr.value);
                            transform.stringToReference(getFileReferenceContext(),
                                                        attr.getValue());
                        }
                    }
                }
            }
        }

        // Body restrictions are checked after the attributes and before TagExtraInfo validation.
        checkActionBody(action);

        TagExtraInfo extraInfo = _tagCurrent.info.getTagExtraInfo();
        // The TagExtraInfo is created on first use through the project class loader; the assert
        // relies on creation always producing one.
        if (extraInfo == null) {
            ((TagInfoEx) _tagCurrent.info).createTagExtraInfo(getCPL().getClassLoader());
            extraInfo = _tagCurrent.info.getTagExtraInfo();
        }

        assert extraInfo != null : "no tag extra info";

        // There are two validation paths. Grammar validators implementing IJspTagValidator are
        // driven through isValid. Plain TagExtraInfo classes get the standard validate and
        // getVariableInfo calls.
        if (extraInfo instanceof IJspTagValidator) {
            // Check that the TagExtraInfo class being used to validate this
            // action is consistent with the one used by the TagInfoEx object that
            // was actually loaded to represent this action's tag.

            if (_tagCurrent.info instanceof TagInfoEx) {
                String teiRealClassName = ((TagInfoEx) _tagCurrent.info).getTeiRealClassName();

                // A TagExtraInfo whose class name differs from the recorded real class name is
                // reported, but validation still goes on with the instance at hand.
                if (teiRealClassName != null && !extraInfo.getClass().getName().equals(teiRealClassName))
                    addDiagnostic("jsp.action.tei.failed-instantiation",
                                  _tagCurrent.name, new String [] { teiRealClassName },
                                  Diagnostic.Severity.ERROR);
            }

            IJspTagValidator.ITagGrammar grammar = ((IJspTagValidator) extraInfo).getTagGrammar(this);
            // Variable info from the grammar is recorded only when the whole grammar run
            // succeeded.
            if (isValid(grammar, _tagCurrent, attrs))
                addVariableInfo(_tagCurrent, grammar.getVariableInfo());
        } else {
            // TagDataEx adds a case-insensitive fallback, so required attributes written in
            // another case are still found.
            TagData tagData = new TagDataEx(attrs);

            // Make sure all required attributes are valid
            ITagLibraryFeature.ITagAttrInfoEx[] infos = _tagCurrent.info.getAttributesEx();
            // Reports every required attribute absent from attrs, including those dropped above
            // for invalid values.
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].isRequired()
                    && tagData.getAttribute(infos[i].getName()) == null)
                    addDiagnostic("jsp.action.attr.missing", _tagCurrent.name,
                                  new String [] { infos[i].getName() },
                                  Diagnostic.Severity.ERROR);
            }

            // Validate TagExtraInfo
            try {
                // validate runs even when required attributes are missing. If it returns messages,
                // each becomes an error and no variable info is recorded. Any Throwable from the
                // TagExtraInfo code becomes a single exception diagnostic.
                ValidationMessage[] msgs = extraInfo.validate(tagData);

                if (msgs != null && msgs.length > 0) {
                    for (ValidationMessage msg : msgs) {
                        addDiagnostic("jsp.action.tei.invalid",
                                      _tagCurrent.name, new Object[] { msg.getMessage()},
                                      Diagnostic.Severity.ERROR);
                    }
                } else {
                    VariableInfo[] info = extraInfo.getVariableInfo(tagData);
                    if (info != null)
                        addVariableInfo(_tagCurrent, info);
                }
            } catch (Throwable e) {
                addDiagnostic("jsp.action.tei.exception",
                              _tagCurrent.name, new Object[] { extraInfo.getClass().getName(), e },
                              Diagnostic.Severity.ERROR);
            }
        }

        // Validate TagVariableInfo's from attributes
        TagVariableInfo[] tvi = tagInfo.getTagVariableInfos();
        for (int i = 0; i < tvi.length; i++) {
            // A variable whose name comes from an attribute needs that attribute to be declared,
            // required and free of request-time values; otherwise the tag is reported.
            String nameFromAttr = tvi[i].getNameFromAttribute();
            if (nameFromAttr != null) {
                ITagLibraryFeature.ITagAttrInfoEx attr =
                    tagInfo.getAttributeEx(nameFromAttr);
                if (attr != null) {
                    if (!attr.isRequired() || attr.canBeRequestTime()) {
                        addDiagnostic("jsp.action.variable-info.invalid",
                                      _tagCurrent.name, null, Diagnostic.Severity.ERROR);
                    }
                } else {
                    addDiagnostic("jsp.action.variable-info.unknown-attr",
                                  _tagCurrent.name, new String [] { nameFromAttr },
                                  Diagnostic.Severity.ERROR);
                }
            }
        }
        // Make sure if _tagCurrent is a tag-file that it is up-to-date
        if (tagInfo instanceof TagFileTagInfo) {
            URI uri = ((TagFileTagInfo) tagInfo).getTagFileImpl();
            // For a tag-file tag with an implementation URI whose class is stale, the tag file is
            // added to the project sources and its check result is requested from the language
            // environment.
            if (uri != null && isTagClassStale(tagInfo.getTagClassName())) {
                IFile tagFile = FS.getIFile(uri);
                getLocator().getCPL().addSourceFile(tagFile);
                _checker.getLanguageEnvironment().getLastCheckResult(tagFile, tagInfo.getTagClassName());
            }
        }
    }

    /**
     * Skipped inside tag files. Otherwise each library is processed once per checker. Stale
     * tag-file classes are rebuilt through the language environment; current ones only get their
     * attribute types resolved.
     */
    private void checkTagFilesInTagLib(ITagLibraryFeature.ITagLibInfoEx tagLib) {
        if (getLocator().getPage().directives.isTagFile())
            // Don't check for tag files from a tag file
            return;

        // Set.add returns false for a library already seen, which prevents repeated work on later
        // tags from the same library.
        if (checkedTagLibs.add(tagLib)) {
            ITagLibraryFeature.ITagFileInfoEx[] tagFiles = tagLib.getTagFilesEx();
            if (tagFiles != null) {
                // The loop condition ends iteration at the first tag file that is not declared in
                // the TLD, rather than skipping it.
                for (int i = 0; i < tagFiles.length && tagFiles[i].getIsTagFileInTLD(); i++) {
                    IFile tagFile = JspLanguageX.getIFileForPath(getCPL(), tagFiles[i].getPath());
                    // The first tag file that cannot be found ends the whole method, so later tag
                    // files in the array are not examined.
                    if (tagFile == null || !tagFile.exists()) {
                        return;
                    }
                    if (isTagClassStale(tagFiles[i].getTagInfoEx().getTagClassName())) {
                        getCPL().addSourceFile(tagFile);
                        _checker.getLanguageEnvironment().getLastCheckResult(tagFile, tagFiles[i].getTagInfoEx().getTagClassName());
                    } else {
                        ((TagInfoEx) tagFiles[i].getTagInfoEx()).initAttributeTypes(_checker._langEnv, getLocator());
                    }
                }
            }
        }        
    }

    /**
     * Asks a stale-checker class, located by name and called through reflection, whether tagClass
     * is out of date for the project's class loader and web-app feature. Any failure while looking
     * up or invoking it yields false, so the class is treated as current.
     */
    private boolean isTagClassStale(String tagClass) {
        Boolean isStale = Boolean.TRUE;

        try {
            final Class checkerClass =
                     Class.forName(
                       "weblogic.servlet.jsp.JavelinxTagFileStaleChecker");

           final Method isClassStaleMethod =
                            checkerClass.getDeclaredMethod("isClassStale",
                              new Class[] {
                                              String.class,
                                              ClassLoader.class,
                                              IWebAppProjectFeature.class});

            isStale = (Boolean)
                isClassStaleMethod.invoke(null,
                    new Object[]{tagClass,
                                 getCPL().getClassLoader(),
                                 getCPL().getFeature(
                                              IWebAppProjectFeature.class)} );
        } catch (Throwable ex) {
            // swallow this
            return Boolean.FALSE;
        }
        return isStale.booleanValue();
    }

    private void checkActionBody(Action action) {
        // Indexed by node type; a 1 marks a child type allowed in the body. Node types at or
        // beyond the array length are always allowed.
        final int [] valid = new int [12];

        // Only jsp:text and jsp:params restrict their body. Every other action type returns without
        // inspecting its children.
        switch (action.getActionType()) {
        // jsp:text allows node types 9, 7 and 10.
        case Action.TEXT:
            valid[9] = 1;
            valid[7] = 1;
            valid[10] = 1;
            break;
        // jsp:params allows only actions (node type 2).
        case Action.PARAMS:
            valid[2] = 1;
            break;
        default:
            // no body restrictions for other action types
            return;
        }

        for (JspNode child = action.getFirstChild();
                child != null; child = child.getNextSibling()) {
            int type = child.getNodeType();
            if (type >= valid.length || valid[type] != 0)
                // If the node type is outside of the range or is allowed,
                // go on to the next node.
                continue;

            // Special case: allow templates that contain only whitespace.
            if (type == 7 && isWhitespace((Template) child))
                continue;

            // Only the first disallowed child is reported. _tagCurrent is this action's tag
            // because checkActionStart set it just before.
            addDiagnostic("jsp.action.body-not-empty",
                          _tagCurrent.name, null, Diagnostic.Severity.ERROR);
            return;
        }
    }

    /**
     * Drives the grammar in a fixed order: begin, the required-attribute check, recordValue for
     * each attribute, then end. Once any step fails, the remaining recordValue calls and end are
     * skipped. A name is split at its first dot into qualifier and local name: "a.b.c" becomes
     * qualifier "a" and name "b.c".
     */
    private boolean isValid(IJspTagValidator.ITagGrammar grammar, TagNode.Tag tag, Hashtable attrs) {
        boolean valid = true;
        if (!grammar.begin(tag.name, tag.name))
            valid = false;

        TagData tagData = new TagDataEx(attrs);

        // Make sure all required attributes are valid
        ITagLibraryFeature.ITagAttrInfoEx[] infos = tag.info.getAttributesEx();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].isRequired()
                && tagData.getAttribute(infos[i].getName()) == null) {
                addDiagnostic("jsp.action.attr.missing", _tagCurrent.name,
                              new String [] { infos[i].getName() },
                              Diagnostic.Severity.ERROR);
                valid = false;
            }
        }

        for (TagNode.Attribute attr=tag.attrs; attr != null; attr=attr.next) {
            if (attr.name == null)
                continue;

            String qual = null;
            String name = attr.nameString;
            int index = name.indexOf('.');
            if (index != -1) {
                qual = name.substring(0, index);
                name = name.substring(index+1);
            }
            IQualifiedName qname = new JspQualifiedName(qual, name);

            // Ignore XMLNS's
            if (getDirectives().isXMLDocument() && (name.equals("xmlns") ||
                name.startsWith("xmlns:")))
                continue;

            if (valid)
                grammar.recordValue(qname, attr.getValue(), attr.value);
        }
        if (valid && !grammar.end(tag.name, tag.name))
            valid = false;

        return valid;
    }

    /**
     * AT_BEGIN variables go into the enclosing map before it is copied, so they are visible in the
     * body and also after the tag. Example: outer {x}, a tag with AT_BEGIN y and NESTED z gives
     * outer {x,y}, body {x,y,z}, and {x,y} again after endScope.
     */
    private void startScope(VariableInfo[] vars) {
        // process AT_BEGIN scope beans in the enclosing scope before the body
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.AT_BEGIN)
                    declareVariable(vars[i]);
            }
        }

        // A shallow copy linked back to the enclosing map through PARENT; endScope follows that
        // link.
        Map newVars = new HashMap(_variables);
        newVars.put(PARENT, _variables);
        _variables = newVars;

        // NESTED scope beans are only visible within the body
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.NESTED)
                    declareVariable(vars[i]);
            }
        }
    }

    private void endScope(VariableInfo[] vars) {
        // Must pair with a preceding startScope. The top-level map has no PARENT entry, so an
        // unmatched call would leave _variables null.
        _variables = (Map)_variables.get(PARENT);

        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getScope() == VariableInfo.AT_END)
                    declareVariable(vars[i]);
            }
        }
    }

    private void declareVariable(VariableInfo var)
    {
        // A later declaration of the same name replaces the earlier one in the same map.
        _variables.put(var.getVarName(), var);
    }

    private static class TagDataEx extends TagData
    {
        @SuppressWarnings({"rawtypes"})
        public TagDataEx(Hashtable attrs) {
            super(attrs);
        }

        public TagDataEx(Object [][] attrs) {
            super(attrs);
        }

        /**
         * Falls back to a case-insensitive search when the exact key is absent. Example: a lookup
         * for "value" finds a stored "Value". If several keys match ignoring case, the last one
         * enumerated wins.
         */
        public Object getAttribute(String attName) {
            Object att = super.getAttribute(attName);

            if (att == null) {
                for (Enumeration e=getAttributes(); e.hasMoreElements(); ) {
                    Object o = e.nextElement();
                    if (o.toString().equalsIgnoreCase(attName))
                        att = super.getAttribute(o.toString());
                }
            }
            return att;
        }
    }

    /**
     * String, Object and JspFragment always pass. Primitive and wrapper names are checked by
     * parsing. Byte.valueOf("300") throws NumberFormatException, and charAt(0) on an empty value
     * throws; both are caught by the outer handler and reported as bad conversions.
     * Boolean.valueOf never throws, so any text passes for boolean. A null type fails on the first
     * equals and is reported with no arguments.
     */
    private boolean isConvertable(String type, String value, IToken token) {
        boolean result = false;
        try {
            if (type.equals("String") || type.equals("java.lang.String"))
                result = true; // no need to convert
            else if (type.equals("boolean")
                     || type.equals("Boolean") || type.equals("java.lang.Boolean")) {
                   Boolean.valueOf(value);
                result = true;
            } else if (type.equals("char")
                       || type.equals("Character") || type.equals("java.lang.Character")) {
                value.charAt(0);
                result = true;
            } else if (type.equals("byte")
                    || type.equals("Byte") || type.equals("java.lang.Byte")) {
                Byte.valueOf(value);
                result = true;
            } else if (type.equals("short")
                    || type.equals("Short") || type.equals("java.lang.Short")) {
                Short.valueOf(value);
                result = true;
            } else if (type.equals("int")
                    || type.equals("Integer") || type.equals("java.lang.Integer")) {
                Integer.valueOf(value);
                result = true;
            } else if (type.equals("long")
                    || type.equals("Long") || type.equals("java.lang.Long")) {
                Long.valueOf(value);
                result = true;
            } else if (type.equals("float")
                    || type.equals("Float") || type.equals("java.lang.Float")) {
                Float.valueOf(value);
                result = true;
            } else if (type.equals("double")
                    || type.equals("Double") || type.equals("java.lang.Double")) {
                Double.valueOf(value);
                result = true;
            } else if (type.equals("Object") || type.equals("java.lang.Object")
                || type.equals("javax.servlet.jsp.tagext.JspFragment")) {
                result = true;
            } else {
                try {
                    // Other types are loaded through the project loader and converted with a
                    // JavaBeans PropertyEditor. A failure to load the class, or an exception from
                    // setAsText, both end in the not-found diagnostic.
                    Class clazz = getCPL().getClassLoader().loadClass(type);
                    PropertyEditor editor = PropertyEditorManager.findEditor(clazz);
                    if (editor != null) {
                        editor.setAsText(value);
                        result = true;
                    }
                    else
                        addDiagnostic("jsp.action.attr.bean-conversion.no-editor",
                                      token, new Object [] { type }, Diagnostic.Severity.ERROR);
                } catch (Throwable t) {
                    addDiagnostic("jsp.action.attr.bean-conversion.not-found",
                                  token, new Object [] { type }, Diagnostic.Severity.ERROR);
                }
            }
        } catch (Exception e) {
            addDiagnostic("jsp.action.attr.bad-conversion",
                          token, (type != null ? new Object [] { type } : null),
                          Diagnostic.Severity.ERROR);
        }
        return result;
    }

    /**
     * Silently drops the diagnostic when there is no token or no current list. It goes into the
     * list on top of the stack, that is, the list of the innermost action or include being
     * checked.
     */
    private void addDiagnostic(String msg,
                               IToken token, Object[] args, Diagnostic.Severity severity) {
        if (token == null)
            return;

        DiagnosticList list = getDiagnosticList();
        if (list == null)
            return;

        list.add(token.getStartingOffset(), token.getEndingOffset(),
                 msg, args, severity);
    }

    /**
     * Only space, tab, CR and LF count as whitespace; an empty template counts as whitespace.
     */
    private boolean isWhitespace(Template template) {
        String strText = getText(template.getStartingOffset(), template.getEndingOffset());
        for (int i = 0; i < strText.length(); i++) {
            char ch = strText.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
                return false;
        }
        return true;
    }

    private String getText(int start, int end) {
        // Converts the end-exclusive range into the start-and-length form that getText expects.
        return getLocator().getAst().getTokenStream().getTextBuffer().getText(start, end - start);
    }


    /**
     * For each library marked for validation, the standard TagLibraryValidator runs first. Then,
     * if the library has the "validatorex" property, the same validator class is also run as a
     * TagLibraryValidatorEx with the whole check context. Finally, a page with a DOCTYPE is parsed
     * with a validating XML parser.
     */
    protected void callValidators(Page page) {
        PageData pd = null;
        // get MAP of JSP IDs to patch into validation message maps if they exist
        Map jspidToToken = new HashMap();

        Map taglibs = ((JspParser.DirectiveSet)getDirectives())._taglibsToValidate;

        for (Iterator it = taglibs.values().iterator(); it.hasNext(); ) {
            ITagLibraryFeature.ITagLibInfoEx tli = (ITagLibraryFeature.ITagLibInfoEx) it.next();

            // Null entries in the taglib map are skipped.
            if (tli == null) continue;

            if (tli.getValidator() != null) {
                // Skip the JSTL validator when it has been disabled
                // via system property
                if (!(isJSTLCoreValidatorDisabled
                        && tli.getValidator().toLowerCase()
                        .startsWith("org.apache.taglibs.standard.tlv."))) {
                    // The XML view is built once and shared by every validator; building it also
                    // fills jspidToToken.
                    if (pd == null) {
                        // Get Ids from Tokens and prepare input stream for Tag library validators
                        pd = getPageView(page, jspidToToken);
                    }

                    callTaglibValidator(tli, pd, page.getFirstToken(), jspidToToken);
                }
            }

            String strValidatorEx = tli.getPropertyEx("validatorex");
            if (strValidatorEx != null) {
                try {
                    ClassLoader classLoader = getCPL().getClassLoader();
                    // Nothing happens when there is no class loader or no validator name. Any
                    // exception, including a failed cast to TagLibraryValidatorEx, becomes a
                    // class_not_found warning.
                    if (classLoader != null && tli.getValidator() != null) {
                        Class clazzValidatorEx = classLoader.loadClass(tli.getValidator());
                        TagLibraryValidatorEx tlvx =
                            (TagLibraryValidatorEx) clazzValidatorEx.newInstance();
                        tlvx.validate(_checker);
                    }
                } catch (Exception e) {
                    addDiagnostic("jsp.validator.class_not_found", page.getFirstToken(),
                                  new Object [] { tli.getValidator() },
                                  Diagnostic.Severity.WARNING);
                }
            }
        }

        if (((JspParser.DirectiveSet)getDirectives())._containsDoctypeDecl) {
            // Validate the page against its DTD; errors are reported through JspErrorHandler
            try {
                // The factory comes from the XXE utility and is set to validate against the page's
                // DTD; the whole text buffer is parsed.
                DocumentBuilderFactory dbf = XXEUtils.createDocumentBuilderFactoryInstance();
                dbf.setIgnoringElementContentWhitespace(true);
                dbf.setCoalescing(true);
                dbf.setValidating(true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setErrorHandler(new JspErrorHandler(page.getFirstToken()));
                db.parse(new InputSource(new StringReader(getLocator().getAst().getTokenStream().
                        getTextBuffer().getText())));
            }
            catch (Throwable e) {
                // ignored
            }
        }
    }

    /**
     * Anchors every DTD message at a single token, the page's first; the line and column are only
     * in the exception text. Warnings are ignored.
     */
    private class JspErrorHandler implements ErrorHandler {

        IToken _errToken;

        public JspErrorHandler(IToken errToken) {
            _errToken = errToken;
        }

        private void reportError(SAXParseException e) {
            addDiagnostic("jsp.validator.failed_DTD_validation", _errToken,
                          new Object[] {e.toString()},
                          Diagnostic.Severity.ERROR);
        }

        public void error(SAXParseException e) throws SAXException {
            reportError(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            reportError(e);
        }

        public void warning(SAXParseException e) throws SAXException {
        }

    }

    /**
     * Loads the validator class, instantiates it, sets its init parameters and validates with the
     * library's prefix and URI. Each stage that fails reports its own error and returns. Messages
     * that carry a jsp id are reported at the token recorded for that id.
     */
    private void callTaglibValidator(ITagLibraryFeature.ITagLibInfoEx tli,
                                     PageData page, IToken errToken, Map jspidToToken) {
        if (page == null) return;

        Class clazz = null;
        TagLibraryValidator tlv = null;

        try {
            ClassLoader classLoader = getCPL().getClassLoader();
            if (classLoader != null && tli.getValidator() != null)
                clazz = classLoader.loadClass(tli.getValidator());
        } catch (Throwable e) {
            addDiagnostic("jsp.validator.class_not_found", errToken,
                          new Object[] { tli.getValidator() },
                          Diagnostic.Severity.ERROR);
            return;
        }

        ValidationMessage[] validationMsg = null;
        try {
            tlv = (TagLibraryValidator) clazz.newInstance();
        } catch (Throwable e) {
            addDiagnostic("jsp.validator.class_not_instantiated", errToken,
                          new Object[] { tli.getValidator() },
                          Diagnostic.Severity.ERROR);
            return;
        }

        try {
            tlv.setInitParameters(tli.getValidatorInitParameters());
            validationMsg = tlv.validate(tli.getPrefixString(), tli.getURI(), page);
        } catch (Throwable t) {
            addDiagnostic("jsp.validator.validator_exception", errToken,
                          new Object[] { tli.getValidator(), t.toString() },
                          Diagnostic.Severity.ERROR);
            return;
        } finally {
            // release is called after setInitParameters and validate, including when validate
            // throws.
            tlv.release();
        }

        if (validationMsg != null && validationMsg.length > 0) {
            for (int i = 0; i < validationMsg.length; i++) {
                String id = validationMsg[i].getId();
                String message = validationMsg[i].getMessage();

                // A message that carries a jsp id is moved to the token recorded for that id while
                // the XML view was built. Messages with no id or an unmapped id stay at errToken.
                IToken token = errToken;
                if (id != null) {
                    // jspidToToken is keyed by Integer, so the string id is converted before
                    // lookup.
                    Integer idObj = new Integer(id);
                    if (jspidToToken.containsKey(idObj)) {
                        token = (IToken) jspidToToken.get(idObj);
                    }
                }
                // Messages with null text are dropped.
                if (message != null) {
                    addDiagnostic("jsp.validator.failed_validation", token,
                                  new Object[] { message },
                                  Diagnostic.Severity.ERROR);
                }
            }
        }
    }

    /**
     * A page in standard syntax is transformed into its XML view, which records jsp ids in
     * jspidToToken. A page already in XML syntax is used as written, encoded with the page
     * encoding, and the map stays empty, so all its validator messages land on the page's first
     * token.
     */
    private PageData getPageView(Page page, Map jspidToToken) {

        InputStream pageStream = null;

        if(!getDirectives().isXMLDocument()) {
            // build the XML view of a non XML page
            pageStream = JspXmlViewTransform.makeXmlStream(page, getDirectives(), jspidToToken);

        } else {     // XML view of page supplied by user
            String pageText = getText(page.getStartingOffset(), page.getEndingOffset());
            pageStream = JspXmlViewTransform.createBAOS(getDirectives().getPageEncoding(), pageText);
        }

        return new JspXmlViewTransform.JspPageData(pageStream);
    }

    /**
     * Push a static include onto the include stack.
     */
    protected void pushStaticInclude(IncludedFile include)
    {
        // Set only when no include is active; nested includes leave it unchanged, and only the
        // outermost include clears it on pop.
        if(_outermostInclude == null)
        {
            _outermostInclude = include;
        }

        // The new list uses the included stream's line info, so offsets inside the included file
        // resolve to that file's lines.
        _stackDiagnosticLists.add(new DiagnosticList(
            getLocator().getLanguage(), include.getIncludeTokenStream().getAbsoluteLineInfo()));
    }

    /**
     * Pop a static include off of the include stack. Add the diagnostics
     * from the include to the page's diagnostic list.
     */
    protected void popStaticInclude(IncludedFile include)
    {
        // Removes the list pushed by the matching pushStaticInclude; checkActions pairs the two
        // calls.
        DiagnosticList listChecked = _stackDiagnosticLists.remove(_stackDiagnosticLists.size() - 1);

        // Map the diagnostics from the file included to the outer file.
        mapDiagnostics(listChecked, getLocator().getDiagnosticList(false), include._includeInfo);

        // Also map the diagnostics reported while parsing the included file.
        mapDiagnostics(include.getIncludeTokenStream().
                       getDiagnosticList(), getLocator().getDiagnosticList(false),
                       include._includeInfo);

        IFile file = include._includeInfo.getFile();
        // Registers the included file as a dependency of the page.
        if(file != null)
            getLangEnv().addDependency(file, false);

        if(_outermostInclude == include)
            _outermostInclude = null;
    }

    /*
      This method and popAction(Action) keep a stack of diagnostic
      lists, one for each action being checked.
    */
    protected void pushAction(Action action)
    {
            // Offsets are resolved with the line info of the include the action came from, or of
            // the page stream when the action is in the page itself.
            _stackDiagnosticLists.add(new DiagnosticList(
                getLocator().getLanguage(),
                action.getIncludeInfo() == null? getLocator().getAst().getTokenStream().
                getAbsoluteLineInfo() : action.getIncludeInfo().getTokenStream().getAbsoluteLineInfo()));
    }

    protected void popAction(Action action)
    {
        DiagnosticList listChecked =
            _stackDiagnosticLists.remove(_stackDiagnosticLists.size() - 1);

        // Map the diagnostics from the action to the page's list.
        mapDiagnostics(listChecked, getLocator().getDiagnosticList(false), action.getIncludeInfo());
    }

    /*
    ** Map the diagnostics from the included file to the top-level
    ** file. This method is called recursively so it reaches into all
    ** the nested diagnostic lists.
    **
    ** listFrom:   DiagnosticList containing the diagnostics for the included file.
    ** listTo:     DiagnosticList containing the diagnostics to push the include onto.
    ** currentInclude:    Include information from the include that is being mapped.
    */
    protected void mapDiagnostics(DiagnosticList listFrom, DiagnosticList listTo,
                                  IIncludeInfo currentInclude)
    {
        // Marks the source list read-only before copying, then copies the entries returned by
        // get(false, INFO) and recurses into each nested list with the same include info.
        listFrom.setReadOnly();

        mapDiagnostics(listFrom.get(false, Diagnostic.Severity.INFO), listTo, currentInclude);
        for(DiagnosticList listNested : listFrom.getNestedDiagnosticLists())
        {
            mapDiagnostics(listNested, listTo, currentInclude);
        }
    }

    /*
    ** Map the diagnostics to push the errors in bulk.
    ** listFrom:   List containing the diagnostics for the include.
    ** listTo:     DiagnosticList containing the diagnostics to push the include onto.
    ** currentInclude:    Include information from the include that is being mapped.
    */
     protected void mapDiagnostics(List listFrom, DiagnosticList listTo,
                                   IIncludeInfo currentInclude)
    {
        if(listFrom.isEmpty())
            return;

        if(currentInclude != null)
        {
            IIncludeInfo includeInfo = currentInclude;
            int endOffset = includeInfo.getIncludeEndingOffset();
            int startOffset = includeInfo.getIncludeStartingOffset();

            // Walks up to the root include, leaving startOffset and endOffset at the span of the
            // directive in the top-level page.
            for(IIncludeInfo parent = includeInfo.getParentInclude(); parent != null;
                parent = parent.getParentInclude())
            {
                startOffset = parent.getIncludeStartingOffset();
                endOffset = parent.getIncludeEndingOffset();
            }

            for (Iterator it = listFrom.iterator(); it.hasNext();) {
                Diagnostic diag = (Diagnostic) it.next();

                listTo.add(startOffset,
                           endOffset, includeInfo.getDiagnosticMsgID(),
                           new Object []
                           { includeInfo.getFile().getDisplayPath(),
                             new Integer(includeInfo.getLineInfo().getLine(diag.getStartingOffset()) + 1),
                             diag.getMessage() },
                           diag.getSeverity());
            }
        }
        else    // No includes
        {
            for (Iterator it = listFrom.iterator(); it.hasNext();) {
                Diagnostic diag = (Diagnostic) it.next();

                // With no include, offsets, message and severity are copied unchanged.
                listTo.add(diag.getStartingOffset(),
                           diag.getEndingOffset(), diag.getMessage(), diag.getSeverity());
            }
        }
    }

    private void addVariableInfo(TagNode.Tag tag, VariableInfo[] info)
    {
        // Stored on the locator keyed by tag; startScope and endScope read it back through
        // getVariableInfo.
        getLocator().putVariableInfo(tag, info);
    }

    private VariableInfo[] getVariableInfo(TagNode.Tag tag)
    {
        return getLocator().getVariableInfo(tag);
    }

    public IAnalyzer.ILanguageEnvironment getLangEnv() {
        return _checker._langEnv;
    }

    public JspLocator getLocator() {
        return _checker._locator;
    }

    public IFileReferences.IFileReferenceContext getFileReferenceContext()
    {
        return _checker._fileRefContext;
    }

    public Page getPage() {
        return getLocator().getPage();
    }

    public ICPL getCPL() {
        return _checker._locator.getCPL();
    }

    public DiagnosticList getDiagnosticList() {
        // Top of the diagnostic stack. It must not be called before check() pushes the page list,
        // because get(-1) on an empty list throws.
        return _stackDiagnosticLists.get(_stackDiagnosticLists.size() - 1);
    }
}
