/*
 * Builds the servlet source in two walks of the page tree: first the declarations only, as class
 * members, then every element into the body of _jspService. Custom tags without scripting and all
 * fragment bodies are not written in place; each is queued in _pending with the text buffer and
 * include offset of that moment, then written after the service method as a helper method or inner
 * class. Writing a queued item can queue more. EL function references are gathered in _functions
 * as they are met and written last as the static _jspx_fnmap field, which every generated EL call
 * names. Walk state such as _text, _includeOffset, _parentTag and _action is saved and restored
 * around nested generation.
 */
package weblogic.jsp.internal.jsp;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import weblogic.jsp.compiler.ITextBuffer;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.jsp.ast.Action;
import weblogic.jsp.internal.jsp.ast.IncludedFile;
import weblogic.jsp.internal.jsp.ast.JspNode;
import weblogic.jsp.internal.jsp.ast.Page;
import weblogic.jsp.internal.jsp.ast.TagElement;
import weblogic.jsp.internal.jsp.tag.TagFileTagInfo;
import weblogic.jsp.internal.jsp.tag.TagNode;
import weblogic.jsp.internal.jsp.utils.JavaTransformUtils;

/**
 * Turns a parsed JSP page into the Java source of its servlet; TagFileJavaTransform does the same
 * for a tag file. The driver, transform, walks the page and calls the callbacks in order:
 * addBeforePage, addBeforeDeclarations (then the declarations), addInternalLifecycle,
 * addBeforeServiceElements, addActionBefore/addActionAfter and addTagFunctionCall per action
 * with the template text between, addAfterServiceElements (then the helper method of each custom
 * tag and the class of each fragment), addAfterPage. The text goes to the ITransformContext, told
 * which page offset each piece comes from.
 */
public class JspJavaTransform {

    /** The library of the standard actions. */
    public static final String JSP_URI = "http://java.sun.com/JSP/Page";

    /** The action types of the parser (Action.getActionType()). */
    static final int CUSTOM = 0, TEXT = 1, INCLUDE = 2, FORWARD = 3, PARAM = 4, FALLBACK = 6,
        USEBEAN = 7, ATTRIBUTE = 10, BODY = 11, PARAMS = 12, OUTPUT = 16, ROOT = 17, DECLARATION = 18,
        SCRIPTLET = 19, EXPRESSION = 20, DIRECTIVE = 21;

    /**
     * Name of the runtime helper class that the generated code calls for EL evaluation,
     * conversion, parameters, properties and function maps; it is only emitted as text here.
     */
    private static final String RT = "weblogic.jsp.internal.jsp.utils.JspRuntimeUtils";

    /** A call prefix:name( in EL, and the method name and parameter types of a function-signature. */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*:\\s*(\\w+)\\s*\\(");
    /**
     * Matches a whole function-signature: group 1 is the last word before the parenthesis, the
     * method name, and group 2 is the raw parameter list. For "java.lang.String f(int,
     * java.lang.String)" the groups are "f" and "int, java.lang.String".
     */
    private static final Pattern SIGNATURE = Pattern.compile("[^(]*?(\\w+)\\s*\\(([^)]*)\\)\\s*");

    /**
     * Declares the session, application and config implicit objects from pageContext; used in the
     * service method, in tag helper methods and in fragment invoke methods so scriptlets see the
     * same names in all three.
     */
    private static final String IMPLICIT = "javax.servlet.http.HttpSession session = pageContext.getSession();\n"
        + "javax.servlet.ServletContext application = pageContext.getServletContext();\n"
        + "javax.servlet.ServletConfig config = pageContext.getServletConfig();\n";

    /**
     * Generated catch body that rethrows _jspx_t unchanged when it is a JspException, IOException,
     * RuntimeException or Error, and wraps anything else in a JspException, so fragment invoke can
     * keep its declared throws clause.
     */
    private static final String RETHROW = "if (_jspx_t instanceof javax.servlet.jsp.JspException) throw "
        + "(javax.servlet.jsp.JspException) _jspx_t;\nif (_jspx_t instanceof java.io.IOException) throw "
        + "(java.io.IOException) _jspx_t;\nif (_jspx_t instanceof java.lang.RuntimeException) throw "
        + "(java.lang.RuntimeException) _jspx_t;\nif (_jspx_t instanceof java.lang.Error) throw "
        + "(java.lang.Error) _jspx_t;\nthrow new javax.servlet.jsp.JspException(_jspx_t);\n";

    /**
     * Receives all generated text; every append, brace and mark goes through it, so the order of
     * calls here is the order of the Java source.
     */
    protected final ITransformContext context;

    /** The directives of the file being transformed. */
    protected JspParser.DirectiveSet directives;

    /** The path of the file being transformed, relative to its web application. */
    protected String _fileRelative;

    /**
     * Set by transform and later read by addVariables for the scripting variables of each custom
     * tag.
     */
    JspLocator _locator;
    /** The text the current nodes' offsets refer to, and the page offset of the static include
     * being generated (-1 in the page itself). */
    private ITextBuffer _text;
    /**
     * Stays -1 in the page itself; enterInclude sets it only for the outermost include, so code
     * from nested static includes maps to the include directive in the top-level page.
     */
    private int _includeOffset = -1;
    /**
     * True while elements are written into _jspService; chooses the statement a skipped page runs
     * and the return form of a helper call.
     */
    private boolean _inService;
    /**
     * True while a fragment class body is written; there custom tags always get helper methods and
     * their scripting variables are not declared.
     */
    private boolean _inFragment;
    /**
     * The handler of the enclosing custom tag, whose name is used as the parent expression of
     * nested tags; null at page level.
     */
    private ITransformTag _parentTag;
    /** The standard action whose callbacks run. */
    private Action _action;
    /** Custom tags and fragments whose helper method or class comes after the service method. */
    private final List _pending = new ArrayList();
    /**
     * Shared counter for every unique generated name (tag handlers, fragments, jsp:attribute
     * strings, jsp:element names); incremented after each use, so names run __tag0,
     * _jspx_fragment1 and so on across kinds.
     */
    private int _count;
    /** The scripting variables declared in the current Java block. */
    private Set _declared = new HashSet();
    /** The jsp-config properties of the file (web.xml), or null; and trimDirectiveWhitespaces. */
    private weblogic.jsp.internal.jsp.config.JspPropertySet _props;
    /**
     * Whether whitespace-only template text is dropped; the page directive wins over the
     * jsp-config property.
     */
    private boolean _trim;
    /** The library functions that the expressions call: prefix:name to the Java that maps it. */
    private final Map _functions = new LinkedHashMap();

    /**
     * One transform per context; the state fields are set by transform, so a caller runs transform
     * before relying on them.
     */
    public JspJavaTransform(ITransformContext context) {
        this.context = context;
    }

    // ------------------------------------------------------------------ driver

    /** Generates the Java of the page or tag file of locator. */
    public void transform(JspLocator locator) {
        // Kept for addVariables, which asks the locator for the scripting variables of each tag.
        _locator = locator;
        Page page = locator.getPage();
        directives = page.getDirectives();
        URI file = locator.getFile().getURI();
        URI rel = JspLanguageX.getRelativePath(file, locator.getCPL());
        // Path used for the class name and the stale check: the path relative to the CPL when it
        // exists, else "/" plus the file name, else the whole URI text.
        _fileRelative = rel != null ? rel.getPath()
            : file.getPath() != null ? "/" + new File(file.getPath()).getName() : file.toString();
        _props = JspLanguageX.findPropertySet(locator.getCPL(), locator.getFile());
        String trim = directives.getPageAttribute("trimDirectiveWhitespaces");
        // An explicit page attribute decides even when false; only when it is absent does the
        // jsp-config property apply, and a missing property means false.
        _trim = trim != null ? "true".equals(trim)
            : _props != null && Boolean.TRUE.equals(_props.getTrimDirectiveWhitespaces());
        // Offsets of the page nodes refer to this buffer; it falls back to the token stream's
        // buffer when the page has none.
        _text = page.getTextBuffer() != null ? page.getTextBuffer()
            : locator.getAst().getTokenStream().getTextBuffer();
        // Class header and members map to the start of the page, since they have no element of
        // their own.
        context.mark(0, false);
        addBeforePage();
        addBeforeDeclarations();
        // First walk: only declarations are written, at class level, before _jspInit and the
        // service method.
        addDeclarations(page.getFirstChild());
        context.mark(0, false);
        addInternalLifecycle();
        addBeforeServiceElements();
        // Set around the second walk only, so helpers and fragments written later see false.
        _inService = true;
        addElements(page.getFirstChild());
        _inService = false;
        context.mark(page.getEndingOffset(), false);
        addAfterServiceElements();
        // Indexed loop reading size each round, because writing a helper or fragment can queue
        // further entries at the end, for nested tags and nested fragments; they are written in
        // the same pass. Each entry restores the text buffer and include offset captured when it
        // was queued, so offsets and marks stay right.
        for (int i = 0; i < _pending.size(); i++) {
            Object[] p = (Object[]) _pending.get(i);
            _text = (ITextBuffer) p[3];
            _includeOffset = ((Integer) p[4]).intValue();
            // A queued Action is a custom tag for a helper method: {action, handler, null, text,
            // offset}; otherwise the entry is a fragment: {class name, body as List or String,
            // owner, text, offset}.
            if (p[0] instanceof Action)
                addTagHelper((Action) p[0], (ITransformTag) p[1]);
            else
                addFragmentClass((String) p[0], p[1], (ITransformTag) p[2]);
        }
        context.mark(page.getEndingOffset(), false);
        // Written after every helper and fragment, because functions() fills _functions while
        // generating; each value adds a .with(...) call to the FunctionMap chain, so the field
        // holds every function used anywhere in the class.
        append("private static final javax.el.FunctionMapper _jspx_fnmap = new " + RT + ".FunctionMap()");
        for (Iterator it = _functions.values().iterator(); it.hasNext();)
            append((String) it.next());
        append(";");
        appendNewline();
        addAfterPage();
    }

    /**
     * Recurses into every child that is neither an include nor a declaration, so declarations
     * nested inside other elements still reach class level.
     */
    private void addDeclarations(JspNode node) {
        for (; node != null; node = node.getNextSibling()) {
            if (node instanceof IncludedFile) {
                enterInclude((IncludedFile) node, true);
            } else if (node instanceof Action && ((Action) node).getActionType() == DECLARATION) {
                // Copies the declaration's Java code as it stands, then a newline so the next
                // member starts on its own line.
                addCode((Action) node);
                appendNewline();
            } else {
                addDeclarations(node.getFirstChild());
            }
        }
    }

    /**
     * Swaps in the include's own text buffer, since the included nodes' offsets refer to that
     * file, and restores buffer and offset afterwards even for nested includes.
     */
    private void enterInclude(IncludedFile inc, boolean declarations) {
        ITextBuffer text = _text;
        int offset = _includeOffset;
        _text = inc.getIncludeTokenStream().getTextBuffer();
        // Only the outermost include sets the offset; a nested include keeps it, mapping
        // everything back to the directive in the page.
        if (_includeOffset < 0)
            _includeOffset = inc._includeInfo.getIncludeStartingOffset();
        if (declarations)
            addDeclarations(inc.getFirstChild());
        else
            addElements(inc.getFirstChild());
        // Restoring here lets the walk continue over the siblings of the include with the page's
        // own buffer.
        _text = text;
        _includeOffset = offset;
    }

    private void addElements(JspNode node) {
        for (; node != null; node = node.getNextSibling())
            addElement(node);
    }

    private void addElements(List nodes) {
        for (Iterator it = nodes.iterator(); it.hasNext();)
            addElement((JspNode) it.next());
    }

    /**
     * Dispatches on the parser's node type: type 7 is written as template text with escapes
     * processed, type 9 writes each child raw, type 10 is evaluated as EL, type 11 is a static
     * include, type 3 an XML element, type 2 an action; any other type only has its children
     * walked.
     */
    private void addElement(JspNode node) {
        switch (node.getNodeType()) {
        case 7:
            addTemplate(node, false);
            break;
        case 9:
            for (JspNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
                addTemplate(child, true);
            break;
        case 10:
            mark(node);
            // The EL text is passed as a string literal and evaluated at run time into a String,
            // using the page's function mapper.
            append("out.write((java.lang.String) " + RT + ".evaluate(");
            addStringLiteral(text(node));
            // functions() is called here only for its effect of registering the functions this
            // expression calls; it always gives "_jspx_fnmap".
            append(", java.lang.String.class, pageContext, " + functions(text(node)) + "));");
            appendNewline();
            break;
        case 11:
            enterInclude((IncludedFile) node, false);
            break;
        case 3:
            addTagElement((TagElement) node);
            break;
        case 2:
            addAction((Action) node);
            break;
        default:
            addElements(node.getFirstChild());
        }
    }

    /**
     * Template text becomes out.write calls; raw is set for the children of type 9 nodes, which
     * skip whitespace trimming and unescaping.
     */
    private void addTemplate(JspNode node, boolean raw) {
        String s = text(node);
        // Whitespace-only text is dropped only when trimDirectiveWhitespaces is on, and never for
        // raw text.
        if (!raw && _trim && s.trim().length() == 0)
            return;
        // In a JSP document entities are decoded, so "&lt;" is written as "<"; in standard syntax
        // only the escaped forms "<\%", "%\>", "\${" and "\#{" lose their backslash.
        if (!raw && directives.isXMLDocument()) {
            s = unescapeXml(s);
        } else if (!raw) {
            s = s.replace("<\\%", "<%").replace("%\\>", "%>").replace("\\${", "${").replace("\\#{", "#{");
        }
        mark(node);
        writeText(s);
    }

    /**
     * Splits the text into out.write calls of at most 8000 characters each: 20000 characters give
     * writes of 8000, 8000 and 4000. Empty text gives no call at all.
     */
    private void writeText(String s) {
        for (int i = 0; i < s.length(); i += 8000) {
            append("out.write(");
            addStringLiteral(s.substring(i, Math.min(s.length(), i + 8000)));
            append(");");
            appendNewline();
        }
    }

    /** An element of a JSP document that is no action: written out, with EL in its attributes. */
    private void addTagElement(TagElement element) {
        // The element is written as literal markup through out.write, except for EL attribute
        // values, which are evaluated at run time.
        TagNode.Tag tag = element.getTag();
        mark(element);
        writeText("<" + tag.nameString);
        for (TagNode.Attribute at = tag.attrs; at != null; at = at.next) {
            // Attributes without a name and tag library namespace declarations are left out of the
            // output.
            if (at.nameString == null || at.isTaglibXMLNS)
                continue;
            writeText(" " + at.nameString + "=\"");
            if (at.isELExpr) {
                // The EL value is evaluated as a String and written between the quotes already
                // written; valueOf gets no owner, so jsp:attribute children are not looked up
                // here.
                append("out.write(" + valueOf(at, "java.lang.String", null) + ");");
                appendNewline();
            } else {
                writeText(at.valueString == null ? "" : at.valueString);
            }
            writeText("\"");
        }
        // An element with no children is closed as "/>"; otherwise its children are walked between
        // the start and end tags.
        if (element.getFirstChild() == null) {
            writeText("/>");
        } else {
            writeText(">");
            addElements(element.getFirstChild());
            writeText("</" + tag.nameString + ">");
        }
    }

    /**
     * Scriptlets, expressions and custom tags are handled first; the types listed as returning
     * produce nothing here, declarations having been written in the first walk and jsp:attribute
     * and jsp:param being read by their parent action.
     */
    private void addAction(Action a) {
        TagNode.Tag tag = a.getTag();
        // An action without a tag produces nothing.
        if (tag == null)
            return;
        int type = a.getActionType();
        switch (type) {
        case SCRIPTLET:
            addCode(a);
            appendNewline();
            return;
        case EXPRESSION:
            mark(a);
            append("out.print(");
            addCode(a);
            append(");");
            appendNewline();
            return;
        case CUSTOM:
            addCustomTag(a);
            return;
        case DECLARATION: case DIRECTIVE: case ATTRIBUTE: case PARAM: case PARAMS: case FALLBACK:
        case OUTPUT:
            return;
        }
        // Sets _action for the callbacks, whose actionValue reads attributes from it; the previous
        // action is restored at the end so nesting returns to the outer action.
        Action action = _action;
        _action = a;
        mark(a);
        URI uri = URI.create(JSP_URI);
        String name = localName(tag.nameString);
        Map attrs = attributeMap(tag);
        addActionBefore(uri, name, attrs);
        // Only these action types have their children walked here; jsp:element walks its own body
        // inside addActionBefore, and include and forward read their jsp:param children there.
        if (type == USEBEAN || type == TEXT || type == BODY || type == ROOT)
            addElements(a.getFirstChild());
        // Set again so addActionAfter sees this action whatever the body generation left in
        // _action.
        _action = a;
        addActionAfter(uri, name, attrs);
        _action = action;
    }

    /** The Java code of a scripting element, mapped character by character to the page. */
    private void addCode(Action a) {
        // The code is the action's first child; an empty scripting element writes nothing.
        JspNode code = a.getFirstChild();
        if (code == null)
            return;
        // Outside an include the code is mapped character by character to its place in the page;
        // inside an include it all maps to the include directive, since the page has no characters
        // of the included file.
        if (_includeOffset >= 0)
            context.mark(_includeOffset, false);
        else
            context.mark(code.getStartingOffset(), true);
        append(text(code));
    }

    /**
     * Custom tags with no resolved tag info produce no code at all.
     */
    private void addCustomTag(Action a) {
        TagNode.Tag tag = a.getTag();
        if (tag.info == null)
            return;
        ITagLibraryFeature.ITagLibInfoEx lib = tag.info.getTagLibraryEx();
        // The library URI goes to the callbacks; a null URI is passed when the library or its URI
        // is missing, which addActionBefore ignores.
        URI uri = lib == null || lib.getURI() == null ? null : URI.create(lib.getURI());
        String name = localName(tag.nameString);
        Map attrs = attributeMap(tag);
        // Each tag gets a unique handler name from _count, such as __tag4; it names the Java
        // variable and, through helperName, the helper method.
        ITransformTag tw = new TransformTag("__tag" + _count++);
        mark(a);
        addActionBefore(uri, name, attrs);
        // A tag whose subtree uses scripting is written inline inside a brace block, so scriptlets
        // in its body see the page's local variables; outside fragments only. Its SKIP_PAGE
        // statement is "return true;" inside a helper method, a thrown SkipPageException in a tag
        // file's service code, and "return;" in the page's service method.
        if (!_inFragment && usesScripting(a)) {
            // The parent expression is the enclosing tag's handler, else "this" in a tag file,
            // else "null" at page level.
            String parent = _parentTag != null ? _parentTag.getName() : directives.isTagFile() ? "this" : "null";
            appendOpenCurlyBrace();
            appendNewline();
            addTagCode(a, tw, parent, !_inService ? "return true;" : directives.isTagFile()
                ? "throw new javax.servlet.jsp.SkipPageException();" : "return;");
            appendCloseCurlyBrace();
            appendNewline();
        } else {
            // Every other tag becomes a call to a helper method written later; the queued entry
            // keeps the current text buffer and include offset for when it is written.
            addTagFunctionCall(tw, _parentTag, _inService, _inFragment);
            _pending.add(new Object[] { a, tw, null, _text, Integer.valueOf(_includeOffset) });
        }
        // After the tag, its AT_BEGIN and AT_END variables are declared or refreshed for the code
        // that follows.
        if (!_inFragment)
            addVariables(tag, true);
        addActionAfter(uri, name, attrs);
    }

    /** The method that runs a custom tag: true when the rest of the page must be skipped. */
    private void addTagHelper(Action a, ITransformTag tw) {
        // The helper maps to the tag's start; its parameters give the body code the names request,
        // response, pageContext, _activeTag and parent that inline code has in the service method.
        mark(a);
        appendNewline();
        append("private boolean " + helperName(tw) + "(javax.servlet.http.HttpServletRequest request, "
            + "javax.servlet.http.HttpServletResponse response, javax.servlet.jsp.PageContext pageContext, "
            + "javax.servlet.jsp.tagext.JspTag _activeTag, javax.servlet.jsp.tagext.JspTag parent) "
            + "throws java.lang.Throwable ");
        appendOpenCurlyBrace();
        appendNewline();
        append("javax.servlet.jsp.JspWriter out = pageContext.getOut();\n" + IMPLICIT);
        // A new method is a new Java scope, so no variable counts as declared yet.
        _declared = new HashSet();
        // Code in a helper is outside the service method and outside fragments, which makes nested
        // helper calls and SKIP_PAGE return true to the caller.
        _inService = false;
        _inFragment = false;
        addTagCode(a, tw, "parent", "return true;");
        // Reached only when no SKIP_PAGE occurred, so the caller continues the page.
        append("return false;");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();
    }

    /**
     * The code that runs custom tag a with the handler variable tw.getName(), child of the tag
     * parent (a Java expression); skipPage is the statement that ends the page on SKIP_PAGE.
     */
    private void addTagCode(Action a, ITransformTag tw, String parent, String skipPage) {
        TagNode.Tag tag = a.getTag();
        String cls = JavaTransformUtils.convertClassName(tag.info.getTagClassName());
        String v = tw.getName();
        // Chooses between the SimpleTag protocol (setJspContext, setJspBody, doTag) and the
        // classic Tag protocol (setPageContext, doStartTag, body loop, doEndTag).
        boolean simple = isSimpleTag(tag.info);
        append(cls + " " + v + " = new " + cls + "();");
        appendNewline();
        if (simple)
            append(v + ".setJspContext(pageContext" + aliasMap(tag) + ");\nif (" + parent + " != null) " + v
                + ".setParent(" + parent + ");\n");
        else
            append(v + ".setPageContext(pageContext);\n" + v + ".setParent(" + RT + ".toTag(" + parent + "));\n");
        ITransformTag parentTag = _parentTag;
        // Nested tags written by the setters and the body take this handler as their parent;
        // restored at the end.
        _parentTag = tw;
        addSetters(a, v);
        // The body is taken before _activeTag is set, but only generated after, so an exception
        // inside the body releases from this tag upward.
        List body = bodyOf(a);
        append("_activeTag = " + v + ";");
        appendNewline();
        if (simple) {
            // A simple tag with a body gets a fragment object whose class is written later; an
            // empty body leaves setJspBody uncalled.
            if (!body.isEmpty())
                append(v + ".setJspBody(" + newFragment(body, tw) + ");\n");
            append(v + ".doTag();\n");
        } else {
            String o = "((java.lang.Object) " + v + ")";
            String res = "_jspx_res" + v;
            append("int " + res + " = " + v + ".doStartTag();\n");
            if (!body.isEmpty()) {
                // The body runs unless doStartTag gives SKIP_BODY; it writes to a pushed
                // BodyContent only for a BodyTag that did not ask for EVAL_BODY_INCLUDE, and the
                // flag remembers whether to pop.
                append("if (" + res + " != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {\n"
                    + "boolean _jspx_pushed" + v + " = false;\n"
                    + "if (" + res + " != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE && " + o
                    + " instanceof javax.servlet.jsp.tagext.BodyTag) {\n"
                    + "out = pageContext.pushBody();\n_jspx_pushed" + v + " = true;\n"
                    + "((javax.servlet.jsp.tagext.BodyTag) " + o
                    + ").setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);\n"
                    + "((javax.servlet.jsp.tagext.BodyTag) " + o + ").doInitBody();\n}\ndo {\n");
                // The do block is a Java scope: variables declared in it must not count as
                // declared after it, so a copy of the set is used inside and the outer set
                // restored after.
                Set declared = _declared;
                _declared = new HashSet(declared);
                // Inside the body the NESTED and AT_BEGIN variables are declared.
                addVariables(tag, false);
                addElements(body);
                _declared = declared;
                // The body repeats while the handler is an IterationTag whose doAfterBody gives
                // EVAL_BODY_AGAIN; other tags run it once.
                append("} while (" + o + " instanceof javax.servlet.jsp.tagext.IterationTag && "
                    + "((javax.servlet.jsp.tagext.IterationTag) " + o + ").doAfterBody() == "
                    + "javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);\n"
                    + "if (_jspx_pushed" + v + ") out = pageContext.popBody();\n}\n");
            }
            // On SKIP_PAGE the tag and its classic parents are released and the caller's skip
            // statement runs; otherwise only this tag is released.
            append("if (" + v + ".doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {\n"
                + "_releaseTags(pageContext, " + v + ");\n" + skipPage + "\n}\n_releaseTag(" + v + ");\n");
        }
        _parentTag = parentTag;
    }

    /**
     * ", aliases" for a tag file whose variables take their names from attributes: the map from
     * each alias to the name the page gives in the attribute; else "".
     */
    private String aliasMap(TagNode.Tag tag) {
        // Only tag files carry name-from-attribute aliases here; other tags get no extra argument.
        if (!(tag.info instanceof TagFileTagInfo))
            return "";
        StringBuilder map = new StringBuilder();
        javax.servlet.jsp.tagext.TagVariableInfo[] vars = tag.info.getTagVariableInfos();
        for (int i = 0; vars != null && i < vars.length; i++) {
            // For a variable whose name comes from attribute "var", with var="item" on the page,
            // this adds .with(nameGiven, "item"); variables whose attribute the page does not set
            // are left out.
            TagNode.Attribute at = vars[i].getNameFromAttribute() == null ? null
                : attribute(tag, vars[i].getNameFromAttribute());
            if (at != null)
                map.append(".with(" + quote(vars[i].getNameGiven()) + ", " + quote(at.valueString) + ")");
        }
        return map.length() == 0 ? "" : ", new " + RT + ".AliasMap()" + map;
    }

    /** Declares the NESTED and AT_BEGIN scripting variables of a tag for the scriptlets of its body. */
    private void addVariables(TagNode.Tag tag, boolean after) {
        // The locator supplies the variables, from the TLD or a TagExtraInfo; null means none.
        javax.servlet.jsp.tagext.VariableInfo[] vars = _locator.getVariableInfo(tag);
        for (int i = 0; vars != null && i < vars.length; i++) {
            int scope = vars[i].getScope();
            // With after set, NESTED is skipped, leaving AT_BEGIN and AT_END for the code after
            // the tag; with after clear, AT_END is skipped, leaving NESTED and AT_BEGIN for the
            // body. Variables marked not to be declared are skipped.
            if (vars[i].getDeclare() && scope != (after ? javax.servlet.jsp.tagext.VariableInfo.NESTED
                : javax.servlet.jsp.tagext.VariableInfo.AT_END)) {
                String type = JavaTransformUtils.convertClassName(vars[i].getClassName());
                String name = vars[i].getVarName();
                // Set.add gives true only the first time a name is seen in this scope, so the type
                // is written once and later occurrences just assign: "String x = ..." then "x =
                // ...".
                append((_declared.add(name) ? type + " " : "") + name + " = (" + type
                    + ") pageContext.findAttribute(" + quote(name) + ");");
                appendNewline();
            }
        }
    }

    /** True when the tag or what it holds uses scripting: it then runs inline, where the page's
     * Java variables are seen. */
    private static boolean usesScripting(JspNode node) {
        // A scriptlet, expression or declaration anywhere in the subtree counts, as does a
        // request-time attribute given in the tag itself rather than by a jsp:attribute element.
        if (node instanceof Action) {
            Action a = (Action) node;
            int type = a.getActionType();
            if (type == SCRIPTLET || type == EXPRESSION || type == DECLARATION)
                return true;
            for (TagNode.Attribute at = a.getTag() == null ? null : a.getTag().attrs; at != null; at = at.next)
                if (at.isExpr && !at.isElement)
                    return true;
        }
        // Searches the whole subtree depth first and stops at the first hit.
        for (JspNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if (usesScripting(child))
                return true;
        return false;
    }

    /** Sets the attributes of a custom tag's handler v. */
    private void addSetters(Action a, String v) {
        // Attributes are set in the order the page gives them.
        TagNode.Tag tag = a.getTag();
        for (TagNode.Attribute at = tag.attrs; at != null; at = at.next) {
            String name = at.nameString;
            // Namespace declarations are not attributes of the handler and are skipped.
            if (name == null || name.equals("xmlns") || name.startsWith("xmlns:") || at.isTaglibXMLNS)
                continue;
            ITagLibraryFeature.ITagAttrInfoEx info = tag.info.getAttributeEx(name);
            // Attributes unknown to the TLD are skipped unless the tag accepts dynamic attributes,
            // where they go to setDynamicAttribute.
            if (info == null && !tag.info.hasDynamicAttributes())
                continue;
            markAttribute(at);
            String value;
            // A fragment attribute becomes a fragment object: from the jsp:attribute element's
            // children when there is one, else from the attribute's text; the fragment's parent
            // field is named after handler v.
            if (info != null && info.isFragment()) {
                Action element = at.isElement ? attributeAction(a, name) : null;
                value = element != null ? newFragment(element.getChildren(), new TransformTag(v))
                    : newFragment(at.valueString == null ? "" : at.valueString, v);
            } else {
                // Dynamic attributes take their value as Object; declared ones take the type from
                // typeOf.
                value = valueOf(at, info == null ? "java.lang.Object" : typeOf(at, info), a);
            }
            if (info == null)
                append("((javax.servlet.jsp.tagext.DynamicAttributes) (java.lang.Object) " + v
                    + ").setDynamicAttribute(null, \"" + name + "\", " + value + ");");
            else
                append(toSetterName(v, info.getName()) + "(" + value + ");");
            appendNewline();
        }
    }

    /**
     * Deferred method and value attributes take the EL object itself; otherwise the introspected
     * type of the attribute wins over the TLD's, with String when neither is known.
     */
    private static String typeOf(TagNode.Attribute at, ITagLibraryFeature.ITagAttrInfoEx info) {
        if (info.isDeferredMethod())
            return "javax.el.MethodExpression";
        if (info.isDeferredValue())
            return "javax.el.ValueExpression";
        String t = at.introspectedType != null ? at.introspectedType : info.getIntrospectedTypeName();
        return t != null ? t : info.getTypeName() != null ? info.getTypeName() : "java.lang.String";
    }

    /**
     * The Java expression of an attribute's value as type; a jsp:attribute with more than text in
     * its body is first written to a String variable.
     */
    private String valueOf(TagNode.Attribute at, String type, Action owner) {
        // Owner is null when no jsp:attribute elements are to be looked up, as for XML elements.
        String t = JavaTransformUtils.convertClassName(type);
        if (at.isElement && owner != null) {
            Action element = attributeAction(owner, at.nameString);
            if (element != null) {
                // A jsp:attribute body is trimmed unless its trim attribute is exactly "false".
                boolean trim = !"false".equals(attributeMap(element.getTag()).get("trim"));
                // If any child is not plain template text (type 7) the body is generated at run
                // time into a String variable and converted.
                for (JspNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n.getNodeType() != 7)
                        return convert(bodyString(element, trim), t);
                // A body of plain text becomes a literal: the text of all children joined,
                // entities decoded in a JSP document, trimmed unless trim is "false".
                StringBuilder sb = new StringBuilder();
                for (JspNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
                    sb.append(directives.isXMLDocument() ? unescapeXml(text(n)) : text(n));
                return literal(trim ? sb.toString().trim() : sb.toString(), t);
            }
        }
        String s = at.valueString == null ? "" : at.valueString;
        // A request-time attribute is the page's Java expression itself, in parentheses.
        if (at.isExpr)
            return "(" + s + ")";
        // a deferred value or method attribute gets the expression itself
        if (t.equals("javax.el.ValueExpression") || t.equals("javax.el.MethodExpression"))
            return "(" + t + ") " + RT + ".deferred(" + quote(s) + ", " + t + ".class, pageContext, "
                + functions(s) + ")";
        // An EL value is evaluated at run time to the boxed type: for type int the result is cast
        // to java.lang.Integer.
        if (at.isELExpr)
            return "(" + boxed(t) + ") " + RT + ".evaluate(" + quote(s) + ", " + boxed(t)
                + ".class, pageContext, " + functions(s) + ")";
        // A plain value is a string literal converted to the type when that is neither String nor
        // Object.
        return literal(s, t);
    }

    /** Maps the functions of the libraries bound to their prefixes that expr calls; gives the mapper. */
    private String functions(String expr) {
        // Each prefix:name( in the text is looked up in the tag library bound to that prefix;
        // calls whose prefix is no TagLibraryInfo, whose function is unknown or whose signature
        // does not match are skipped.
        for (Matcher call = CALL.matcher(expr); call.find();) {
            String name = call.group(1) + ":" + call.group(2);
            Object lib = directives.getTagLibraries().get(call.group(1));
            FunctionInfo f = lib instanceof TagLibraryInfo ? ((TagLibraryInfo) lib).getFunction(call.group(2)) : null;
            Matcher sig = f == null ? null : SIGNATURE.matcher(f.getFunctionSignature());
            // The parameter list becomes class literals: "int, java.lang.String" turns into
            // "int.class, java.lang.String.class", and an empty list gives an empty array. Putting
            // by prefix:name means a second call of the same function replaces its entry but keeps
            // its first position.
            if (sig != null && sig.matches())
                _functions.put(name, ".with(" + quote(name) + ", " + f.getFunctionClass().trim() + ".class, "
                    + quote(sig.group(1)) + ", new java.lang.Class[] {"
                    + sig.group(2).replaceAll("([^,\\s])\\s*(?=,|$)", "$1.class") + "})");
        }
        // Always the name of the field written at the end of transform; the map behind it is
        // complete only once all code is generated.
        return "_jspx_fnmap";
    }

    private String literal(String s, String t) {
        return convert(quote(s), t);
    }

    /**
     * For t int and expression "5" this gives "(java.lang.Integer) RT.convert(\"5\", int.class)"
     * with RT's full name, leaving unboxing to the setter call.
     */
    private static String convert(String stringExpr, String t) {
        if (t.equals("java.lang.String") || t.equals("java.lang.Object"))
            return stringExpr;
        return "(" + boxed(t) + ") " + RT + ".convert(" + stringExpr + ", " + t + ".class)";
    }

    /**
     * The wrapper class of a primitive type name, such as "java.lang.Long" for "long"; any other
     * type name is returned unchanged.
     */
    private static String boxed(String t) {
        String[] p = { "int", "Integer", "char", "Character", "boolean", "Boolean", "byte", "Byte",
            "short", "Short", "long", "Long", "float", "Float", "double", "Double" };
        for (int i = 0; i < p.length; i += 2)
            if (p[i].equals(t))
                return "java.lang." + p[i + 1];
        return t;
    }

    /** Writes the body of a jsp:attribute into a new String variable and gives its name. */
    private String bodyString(Action element, boolean trim) {
        // Pushes a body so the children write into a BodyContent, then reads it into the new
        // variable and pops back to the outer writer; the statements go out before the setter that
        // uses the variable.
        String var = "_jspx_attr" + _count++;
        append("out = pageContext.pushBody();");
        appendNewline();
        addElements(element.getFirstChild());
        append("java.lang.String " + var + " = ((javax.servlet.jsp.tagext.BodyContent) out).getString()"
            + (trim ? ".trim();" : ";"));
        appendNewline();
        append("out = pageContext.popBody();");
        appendNewline();
        return var;
    }

    /** The jsp:attribute child of owner that gives attribute name. */
    private static Action attributeAction(Action owner, String name) {
        // Only direct children are searched, and the first jsp:attribute whose name attribute
        // matches wins; null when there is none.
        for (JspNode n = owner.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Action && ((Action) n).getActionType() == ATTRIBUTE
                && name.equals(attributeMap(((Action) n).getTag()).get("name")))
                return (Action) n;
        return null;
    }

    /** The body of an action: its jsp:body's children, else its children but jsp:attribute. */
    private static List bodyOf(Action a) {
        // A jsp:body child ends the search: its children are the body and any other siblings are
        // left out; without one, every child but jsp:attribute is the body, which may be empty.
        List body = new ArrayList();
        for (JspNode n = a.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Action && ((Action) n).getActionType() == BODY)
                return n.getChildren();
            if (!(n instanceof Action && ((Action) n).getActionType() == ATTRIBUTE))
                body.add(n);
        }
        return body;
    }

    /** Queues the class of a fragment running body, and gives the expression that creates it. */
    private String newFragment(Object body, String owner) {
        // Wraps a handler variable name so that the fragment's parent field takes that name.
        return newFragment(body, new TransformTag(owner));
    }

    private String newFragment(Object body, ITransformTag owner) {
        // Queues the fragment with the current text buffer and include offset; the expression
        // passes the owner's handler as parent to the class written later.
        String name = "_jspx_fragment" + _count++;
        _pending.add(new Object[] { name, body, owner, _text, Integer.valueOf(_includeOffset) });
        return "new " + name + "(pageContext, " + owner.getName() + ")";
    }

    /**
     * The class is an inner class of the servlet, so its code can call the servlet's helper
     * methods and _releaseTags.
     */
    private void addFragmentClass(String name, Object body, ITransformTag owner) {
        appendNewline();
        append("private final class " + name + " extends javax.servlet.jsp.tagext.JspFragment ");
        appendOpenCurlyBrace();
        appendNewline();
        // The parent field is named after the owner's handler, so nested tags in the body, which
        // use that name as their parent expression, refer to the field.
        append("private final javax.servlet.jsp.PageContext pageContext;\n"
            + "private final javax.servlet.jsp.tagext.JspTag " + owner.getName() + ";\n"
            + name + "(javax.servlet.jsp.PageContext pageContext, javax.servlet.jsp.tagext.JspTag parent) "
            + "{ this.pageContext = pageContext; this." + owner.getName() + " = parent; }\n"
            + "public javax.servlet.jsp.JspContext getJspContext() { return pageContext; }\n"
            + "public void invoke(java.io.Writer _jspx_w) throws javax.servlet.jsp.JspException, "
            + "java.io.IOException {\n"
            + "javax.servlet.jsp.JspWriter out = _jspx_w == null ? pageContext.getOut() "
            + ": pageContext.pushBody(_jspx_w);\n"
            + "javax.servlet.http.HttpServletRequest request = "
            + "(javax.servlet.http.HttpServletRequest) pageContext.getRequest();\n"
            + "javax.servlet.http.HttpServletResponse response = "
            + "(javax.servlet.http.HttpServletResponse) pageContext.getResponse();\n" + IMPLICIT
            + "javax.servlet.jsp.tagext.JspTag _activeTag = null;\ntry {\n");
        // Body code is written in fragment mode: nested custom tags become helper calls that
        // return from invoke, and no scripting variables are declared.
        _parentTag = owner;
        _inService = false;
        _inFragment = true;
        // A String body is attribute text written as is; a List body is a list of nodes walked as
        // elements.
        if (body instanceof String)
            writeText((String) body);
        else
            addElements((List) body);
        append("} catch (java.lang.Throwable _jspx_t) {\n" + RETHROW
            + "} finally {\nif (_jspx_w != null) pageContext.popBody();\n}\n}\n");
        appendCloseCurlyBrace();
        appendNewline();
    }

    /** A tag file's tag, or a class that is a SimpleTag through the project's class loader. */
    private boolean isSimpleTag(ITagLibraryFeature.ITagInfoEx info) {
        // Tag file tags are always simple tags.
        if (info instanceof TagFileTagInfo)
            return true;
        try {
            // The class is loaded without being initialized, through the CPL's class loader; any
            // failure, including a missing class, makes the tag be treated as classic.
            return isA(Class.forName(info.getTagClassName(), false, context.getCPL().getClassLoader()),
                "javax.servlet.jsp.tagext.SimpleTag");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Compares class names instead of classes, so the SimpleTag type is found whichever loader
     * defined it; walks superclasses and interfaces recursively and ends at a null superclass.
     */
    private static boolean isA(Class c, String name) {
        if (c == null)
            return false;
        if (c.getName().equals(name) || isA(c.getSuperclass(), name))
            return true;
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
            if (isA(interfaces[i], name))
                return true;
        return false;
    }

    private String helperName(ITransformTag tw) {
        // Handler __tag3 gives "_jsp__tag3", or "_jspx___tag3" in a JSP document.
        return "_jsp" + (directives.isXMLDocument() ? "x_" : "") + tw.getName();
    }

    /**
     * Carries only a name: a handler variable, a fragment owner or a parent field name.
     */
    private static class TransformTag implements ITransformTag {
        private final String _name;

        TransformTag(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }

    // ------------------------------------------------------------------ standard actions

    /**
     * Called before an action's body: generates the standard actions (include, forward,
     * useBean, setProperty, getProperty, element); a custom tag's code comes from its helper method.
     */
    public void addActionBefore(URI uri, String tagName, Map attrs) {
        // Only standard actions with a current _action generate code here; custom tags also call
        // this with their library URI and are ignored.
        if (uri == null || !JSP_URI.equals(uri.toString()) || _action == null)
            return;
        if (tagName.equals("useBean")) {
            addUseBean(attrs);
        } else if (tagName.equals("setProperty")) {
            String bean = "pageContext.findAttribute(" + quote((String) attrs.get("name")) + ")";
            String property = (String) attrs.get("property");
            // property="*" sets every matching request parameter through introspection; otherwise
            // the value attribute is used, else the request parameter named by param, or by the
            // property itself when param is absent.
            if ("*".equals(property)) {
                append(RT + ".introspect(" + bean + ", request);");
            } else {
                String value = attrs.get("value") != null ? actionValue("value", "java.lang.Object")
                    : "request.getParameter(" + quote((String) getAttribute(attrs, "param", property)) + ")";
                append(RT + ".setProperty(" + bean + ", " + quote(property) + ", " + value + ");");
            }
            appendNewline();
        } else if (tagName.equals("getProperty")) {
            append("out.print(" + RT + ".getProperty(pageContext.findAttribute("
                + quote((String) attrs.get("name")) + "), " + quote((String) attrs.get("property")) + "));");
            appendNewline();
        } else if (tagName.equals("include") || tagName.equals("forward")) {
            String url = actionValue("page", "java.lang.String");
            url = addParams(_action, url);
            if (tagName.equals("include")) {
                // The flush flag is true only for flush="true".
                append("pageContext.include(" + url + ", " + "true".equals(attrs.get("flush")) + ");");
            } else {
                append("pageContext.forward(" + url + ");");
                appendNewline();
                // Wrapped in "if (true)" so Java does not reject the statements generated after it
                // as unreachable; the exception ends the page after the forward.
                append("if (true) throw new javax.servlet.jsp.SkipPageException();");
            }
            appendNewline();
        } else if (tagName.equals("element")) {
            addElementAction();
        }
    }

    /** Called after an action's body; closes what addActionBefore opened. */
    public void addActionAfter(URI uri, String tagName, Map attrs) {
        // Closes the "if (bean == null)" block opened in addUseBean, so a useBean body runs only
        // when the bean was created.
        if (uri != null && JSP_URI.equals(uri.toString()) && tagName.equals("useBean")) {
            appendCloseCurlyBrace();
            appendNewline();
        }
    }

    private void addUseBean(Map attrs) {
        String id = (String) attrs.get("id");
        String cls = (String) attrs.get("class");
        // The declared type is the type attribute, falling back to class; it names both the
        // variable's type and the cast.
        String type = JavaTransformUtils.convertClassName((String) getAttribute(attrs, "type", cls));
        String scope = scope((String) attrs.get("scope"));
        append(type + " " + id + " = (" + type + ") pageContext.getAttribute(" + quote(id) + ", " + scope + ");");
        appendNewline();
        append("if (" + id + " == null) ");
        appendOpenCurlyBrace();
        appendNewline();
        // beanName wins over class; with neither, the generated code throws InstantiationException
        // when the bean is not found in its scope.
        if (attrs.get("beanName") != null)
            append(id + " = (" + type + ") java.beans.Beans.instantiate(getClass().getClassLoader(), "
                + actionValue("beanName", "java.lang.String") + ");");
        else if (cls != null)
            append(id + " = new " + JavaTransformUtils.convertClassName(cls) + "();");
        else
            append("if (true) throw new java.lang.InstantiationException(" + quote("no bean " + id) + ");");
        appendNewline();
        // The new bean is stored in its scope inside the same block, so an existing bean is never
        // replaced.
        append("pageContext.setAttribute(" + quote(id) + ", " + id + ", " + scope + ");");
        appendNewline();
    }

    /**
     * scope="request" gives REQUEST_SCOPE; a missing scope gives PAGE_SCOPE.
     */
    private static String scope(String scope) {
        return "javax.servlet.jsp.PageContext." + (scope == null ? "PAGE" : scope.toUpperCase()) + "_SCOPE";
    }

    /** url with the jsp:param children of action (also those in jsp:params) added. */
    private String addParams(Action action, String url) {
        // Each parameter wraps the expression built so far, so params a then b give
        // addParam(addParam(url, a...), b...), added in page order.
        for (JspNode n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Action))
                continue;
            Action a = (Action) n;
            if (a.getActionType() == PARAMS) {
                url = addParams(a, url);
            } else if (a.getActionType() == PARAM) {
                Action saved = _action;
                // _action is switched to the jsp:param so actionValue reads its name and value,
                // then restored for the include or forward.
                _action = a;
                url = RT + ".addParam(" + url + ", " + actionValue("name", "java.lang.String") + ", "
                    + actionValue("value", "java.lang.String") + ")";
                _action = saved;
            }
        }
        return url;
    }

    /** jsp:element: the element named by its name attribute, its jsp:attributes and its body. */
    private void addElementAction() {
        Action a = _action;
        // The element name is evaluated once into a unique variable and used for both start and
        // end tags.
        String name = "_jspx_name" + _count++;
        append("java.lang.String " + name + " = " + actionValue("name", "java.lang.String") + ";");
        appendNewline();
        append("out.write(\"<\" + " + name + ");");
        appendNewline();
        for (JspNode n = a.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Action && ((Action) n).getActionType() == ATTRIBUTE) {
                String attr = (String) attributeMap(((Action) n).getTag()).get("name");
                // A jsp:attribute child is written only when the jsp:element's own tag has an
                // attribute of that name; its value comes through valueOf as a String.
                TagNode.Attribute at = attribute(a.getTag(), attr);
                if (at == null)
                    continue;
                String value = valueOf(at, "java.lang.String", a);
                append("out.write(" + quote(" " + attr + "=\"") + " + " + value + " + \"\\\"\");");
                appendNewline();
            }
        }
        List body = bodyOf(a);
        // Without a body the element is closed as "/>"; with one, the body is walked and closed
        // with the evaluated name.
        if (body.isEmpty()) {
            writeText("/>");
        } else {
            writeText(">");
            addElements(body);
            append("out.write(\"</\" + " + name + " + \">\");");
            appendNewline();
        }
    }

    /** The Java expression of an attribute of the current standard action, as type. */
    private String actionValue(String name, String type) {
        // Null as a Java expression when the current action lacks the attribute.
        TagNode.Attribute at = attribute(_action.getTag(), name);
        return at == null ? "null" : valueOf(at, type, _action);
    }

    // ------------------------------------------------------------------ the page's callbacks

    public void addBeforePage() {
        // The full class name comes from the relative path and the CPL's package prefix; the part
        // before the last dot is the package and the rest the class name.
        String className = JavaTransformUtils.getFullClassName(_fileRelative, false,
            ((CPL) context.getCPL()).getPackagePrefix());
        int dot = className.lastIndexOf('.');
        addName("package");
        append(className.substring(0, dot) + ";");
        appendNewline();
        addImports();
        context.setTransformedClassName(className);
        String base = directives.getPageAttribute("extends");
        // The extends attribute wins, then the superclass compiler option, then JspBase.
        if (base == null)
            base = (String) getCompilerOption("superclass");
        append("public final class " + className.substring(dot + 1) + " extends "
            + (base == null ? "weblogic.servlet.jsp.JspBase" : base));
        // Only isThreadSafe="false" adds SingleThreadModel.
        if ("false".equals(directives.getPageAttribute("isThreadSafe")))
            append(" implements javax.servlet.SingleThreadModel");
        append(" ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    public void addBeforeDeclarations() {
        // Class-level members written before the page's declarations.
        addReleaseTags();
        addReleaseTagDIHelper();
        addStaticIsStale();
        JspOptimizedSection.genBlockMethod(this, directives);
        append("private weblogic.servlet.jsp.ExpressionInterceptor _jsp_expressionInterceptor;");
        appendNewline();
        String info = directives.getPageAttribute("info");
        if (info != null) {
            append("public java.lang.String getServletInfo() { return " + quote(info) + "; }");
            appendNewline();
        }
    }

    public void addInternalLifecycle() {
        // The interceptor field declared in addBeforeDeclarations is set at init from the servlet
        // config.
        append("protected void _jspInit() { _jsp_expressionInterceptor = " + RT
            + ".getExpressionInterceptor(getServletConfig()); }");
        appendNewline();
    }

    public void addBeforeServiceElements() {
        String buffer = directives.getPageAttribute("buffer");
        int size = new weblogic.jsp.internal.jsp.config.ConfigurationParser().parseBuffer(null, buffer, false, false);
        // When parsing gives a negative size, the jsp-config buffer size is used if set and not
        // negative, else 8192.
        if (size < 0)
            size = _props != null && _props.getBufferSize() >= 0 ? _props.getBufferSize() : 8192;
        String contentType = directives.getPageAttribute("contentType");
        if (contentType == null && _props != null)
            contentType = _props.getDefaultContentType();
        // Without a directive or jsp-config default, a JSP document gets XML in UTF-8 and other
        // pages HTML in their page encoding, ISO-8859-1 when none is given.
        if (contentType == null)
            contentType = directives.isXMLDocument() ? "text/xml;charset=UTF-8" : "text/html;charset="
                + (directives.getPageEncoding() == null ? "ISO-8859-1" : directives.getPageEncoding());
        String errorPage = directives.getPageAttribute("errorPage");
        append("public void _jspService(javax.servlet.http.HttpServletRequest request, "
            + "javax.servlet.http.HttpServletResponse response) throws java.io.IOException, "
            + "javax.servlet.ServletException ");
        appendOpenCurlyBrace();
        appendNewline();
        // Page context arguments: error page or null, a session unless session="false", the buffer
        // size, and auto-flush unless autoFlush="false". _originalOut keeps the page's writer so
        // the catch block can pop bodies back to it.
        append("java.lang.Object page = this;\n"
            + "javax.servlet.jsp.tagext.JspTag _activeTag = null;\n"
            + "javax.servlet.jsp.JspFactory _jspFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();\n"
            + "javax.servlet.jsp.PageContext pageContext = _jspFactory.getPageContext(this, request, response, "
            + (errorPage == null ? "null" : quote(errorPage)) + ", "
            + !"false".equals(directives.getPageAttribute("session")) + ", " + size + ", "
            + !"false".equals(directives.getPageAttribute("autoFlush")) + ");\n"
            + "response.setContentType(" + quote(contentType) + ");\n"
            + "javax.servlet.jsp.JspWriter out = pageContext.getOut();\n"
            + "javax.servlet.jsp.JspWriter _originalOut = out;\n" + IMPLICIT);
        // Only an error page gets the exception variable.
        if ("true".equals(directives.getPageAttribute("isErrorPage")))
            append("java.lang.Throwable exception = pageContext.getException();\n");
        // The try block stays open for the elements; addAfterServiceElements closes it.
        append("try ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    public void addAfterServiceElements() {
        // Closes the try opened in addBeforeServiceElements, then the method.
        appendCloseCurlyBrace();
        // A SkipPageException ends the page quietly; other exceptions pop pushed bodies, release
        // the active tag chain and go to the page's error handling. The page context is released
        // in every case.
        append(" catch (java.lang.Throwable _jspx_t) {\n"
            + "if (!(_jspx_t instanceof javax.servlet.jsp.SkipPageException)) {\n"
            + "while (out != null && out != _originalOut) out = pageContext.popBody();\n"
            + "_releaseTags(pageContext, _activeTag);\n"
            + "pageContext.handlePageException(_jspx_t);\n}\n"
            + "} finally {\n_jspFactory.releasePageContext(pageContext);\n}\n");
        appendCloseCurlyBrace();
        appendNewline();
    }

    public void addAfterPage() {
        appendCloseCurlyBrace();
        appendNewline();
    }

    public void addTagFunctionCall(ITransformTag tw, ITransformTag parent, boolean inJspService,
            boolean inFragmentHelper) {
        // A helper returns true when the page must be skipped: void methods (service, fragment
        // invoke) then return, and a helper passes true up to its own caller.
        append("if (" + helperName(tw) + "(request, response, pageContext, _activeTag, "
            + (parent == null ? "null" : parent.getName()) + ")) "
            + (inJspService || inFragmentHelper ? "return;" : "return true;"));
        appendNewline();
    }

    /** A page has no attributes of its own. */
    protected void declareAttributesAsBeanProperties() {
    }

    /** _staticIsStale: true when the page, a file it includes or a tag file it uses changed. */
    protected void addStaticIsStale() {
        append("public static boolean _staticIsStale(weblogic.servlet.jsp.StaleChecker sci) ");
        appendOpenCurlyBrace();
        appendNewline();
        // Checks the page itself, then every static include, then every tag file used.
        addStaleCheck(_fileRelative);
        Set includes = directives.getStaticIncludes();
        for (Iterator it = includes == null ? null : includes.iterator(); it != null && it.hasNext();)
            addStaleCheck((String) it.next());
        Set tagFiles = directives.getReferencedTagFiles();
        append("java.util.Set<java.lang.String> alreadyCheckedTags = new java.util.HashSet<java.lang.String>();");
        appendNewline();
        for (Iterator it = tagFiles == null ? null : tagFiles.iterator(); it != null && it.hasNext();) {
            // Each tag file class checks itself and shares the set of tags already checked; any
            // failure, such as a missing class, counts as stale.
            append("try { if (" + TagFileJavaTransform.computeTagClassName((String) it.next(), context.getCPL())
                + "._staticIsStale(sci, alreadyCheckedTags)) return true; } "
                + "catch (java.lang.Throwable e) { return true; }");
            appendNewline();
        }
        append("return false;");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();
    }

    // ------------------------------------------------------------------ node helpers

    private String text(JspNode node) {
        // Offsets are read from the current buffer, so a node of a static include must be read
        // while that include's buffer is set.
        return _text.getText(node.getStartingOffset(), node.getEndingOffset() - node.getStartingOffset());
    }

    /** Maps what follows to node (to the include directive inside a static include). */
    private void mark(JspNode node) {
        // Inside an include every node maps to the include's starting offset.
        context.mark(_includeOffset >= 0 ? _includeOffset : node.getStartingOffset(), false);
    }

    private void markAttribute(TagNode.Attribute at) {
        // Attribute positions are marked only in the page itself, and only when the attribute has
        // a value node.
        if (_includeOffset < 0 && at.value != null)
            context.mark(at.value.getStartingOffset(), false);
    }

    private static String localName(String name) {
        // "jsp:useBean" gives "useBean"; a name without a colon is returned whole, as indexOf
        // gives -1.
        return name.substring(name.indexOf(':') + 1);
    }

    /** An action's literal attribute values by name. */
    private static Map attributeMap(TagNode.Tag tag) {
        // Insertion ordered; a null tag gives an empty map, and for a repeated name the last value
        // wins.
        Map attrs = new LinkedHashMap();
        for (TagNode.Attribute at = tag == null ? null : tag.attrs; at != null; at = at.next)
            if (at.nameString != null)
                attrs.put(at.nameString, at.valueString);
        return attrs;
    }

    private static TagNode.Attribute attribute(TagNode.Tag tag, String name) {
        // First attribute with that name, or null.
        for (TagNode.Attribute at = tag.attrs; at != null; at = at.next)
            if (name.equals(at.nameString))
                return at;
        return null;
    }

    private static String unescapeXml(String s) {
        // Text without '&' is returned unchanged.
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        // Decodes the five named entities and decimal or hex character references: "a &lt; &#x41;"
        // gives "a < A". Other entities, such as "&nbsp;", stay as written.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("&(lt|gt|amp|quot|apos|#x[0-9a-fA-F]+|#[0-9]+);").matcher(s);
        int last = 0;
        while (m.find()) {
            String e = m.group(1);
            sb.append(s, last, m.start());
            sb.append(e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&"
                : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
                : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16)
                    : Integer.parseInt(e.substring(1)))));
            last = m.end();
        }
        // Appends the text after the last entity.
        return sb.append(s.substring(last)).toString();
    }

    // ------------------------------------------------------------------ output

    public void append(String text) {
        context.append(text);
    }

    /**
     * Appends text (nothing when null), preceded by a newline when newline is set and followed by a
     * space when separate is set.
     */
    public void append(String text, boolean newline, boolean separate) {
        // The newline comes before the text even when text is null.
        if (newline) {
            context.appendNewline();
        }
        if (text != null) {
            context.append(text);
            if (separate) {
                context.append(" ");
            }
        }
    }

    public void appendNewline() {
        context.appendNewline();
    }

    public void appendOpenCurlyBrace() {
        context.appendOpenCurlyBrace();
    }

    public void appendCloseCurlyBrace() {
        context.appendCloseCurlyBrace();
    }

    /** Appends a keyword or name, separated from what follows. */
    public void addName(String name) {
        context.append(name);
        context.append(" ");
    }

    public void addIdentifier(String identifier) {
        addName(identifier);
    }

    /** Appends s as a Java string literal. */
    public void addStringLiteral(String s) {
        context.append(quote(s));
    }

    /** s as a Java string literal. */
    static String quote(String s) {
        // A null string becomes the Java null literal, not a string.
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                // Control characters and anything outside printable ASCII become a Unicode escape
                // of four hex digits, so the generated source is plain ASCII whatever its file
                // encoding.
                if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    // ------------------------------------------------------------------ names

    /** "setName", or "var.setName" when var is given. */
    public String toSetterName(String var, String property) {
        // ("h", "value") gives "h.setValue"; a null var gives "setValue".
        return (var == null ? "" : var + ".") + "set" + capitalize(property);
    }

    public String toGetterName(String property) {
        return "get" + capitalize(property);
    }

    /**
     * Only the first character is uppercased; an empty name stays empty.
     */
    private static String capitalize(String s) {
        return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ------------------------------------------------------------------ generation helpers

    public void addImports() {
        append("import javax.servlet.*;");
        appendNewline();
        append("import javax.servlet.http.*;");
        appendNewline();
        append("import javax.servlet.jsp.*;");
        appendNewline();
        append("import javax.servlet.jsp.tagext.*;");
        appendNewline();
        // the import attribute of the page or tag directive
        String imports = directives == null ? null : directives.getPageAttribute("import");
        // The import attribute is split at commas; each name is trimmed and empty ones are
        // skipped, so "java.util.*, ,java.io.File" gives two imports.
        String[] names = imports == null ? new String[0] : imports.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0) {
                append("import " + names[i].trim() + ";");
                appendNewline();
            }
        }
    }

    /** Declares _releaseTags, which releases a tag and its classic parents. */
    protected void addReleaseTags() {
        append("private static void _releaseTags(javax.servlet.jsp.PageContext pageContext, "
                + "javax.servlet.jsp.tagext.JspTag t) ");
        appendOpenCurlyBrace();
        appendNewline();
        // Walks up from t: a classic tag is released after its parent is read; a simple tag is
        // only passed through to its parent. Release failures are ignored so the walk continues.
        append("while (t != null) ");
        appendOpenCurlyBrace();
        appendNewline();
        append("if (t instanceof javax.servlet.jsp.tagext.Tag) { javax.servlet.jsp.tagext.Tag tmp = "
                + "(javax.servlet.jsp.tagext.Tag) t; t = tmp.getParent(); "
                + "try { tmp.release(); } catch (java.lang.Exception ignore) {} }");
        appendNewline();
        append("else t = ((javax.servlet.jsp.tagext.SimpleTag) t).getParent();");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();
    }

    /** Declares _releaseTag, which releases one classic tag and ignores its failure. */
    protected void addReleaseTagDIHelper() {
        append("private static void _releaseTag(javax.servlet.jsp.tagext.Tag t) ");
        appendOpenCurlyBrace();
        append("try { t.release(); } catch (java.lang.Exception ignore) {}");
        appendCloseCurlyBrace();
        appendNewline();
    }

    /**
     * Adds to a _staticIsStale method a check that the file at path (relative to the web
     * application) is newer than it was when this code was generated.
     */
    protected void addStaleCheck(String path) {
        // The file's time is taken now, during generation, and written into the check; -1 when the
        // resource is not found or not a local file.
        long lastModified = -1;
        URI uri = JspLanguageX.findResource(context.getCPL(), path);
        if (uri != null && "file".equals(uri.getScheme())) {
            lastModified = new File(uri).lastModified();
        }
        append("if (sci.isResourceStale(");
        addStringLiteral(path);
        append(", " + lastModified + "L)) return true;");
        appendNewline();
    }

    /** Writes the XML declaration of the output. */
    protected void addXmlDeclaration() {
        // The encoding in the declaration is read from the response at run time.
        append("out.write(\"<?xml version=\\\"1.0\\\" encoding=\\\"\" + "
                + "response.getCharacterEncoding() + \"\\\"?>\\n\");");
        appendNewline();
    }

    // ------------------------------------------------------------------ lookups

    /** A compiler option of the CPL, or null when it is unset or there are no options. */
    public Object getCompilerOption(String name) {
        // Null without a CPL, without the options feature, or when the option is unset.
        IJspCompilerOptions options = context.getCPL() == null ? null
                : (IJspCompilerOptions) context.getCPL().getFeature(IJspCompilerOptions.class);
        return options == null ? null : options.getCompilerOption(name);
    }

    /** An action attribute's value, or def when the action does not have it. */
    public Object getAttribute(Map attrs, String name, Object def) {
        // A null map or a missing or null value gives def.
        Object value = attrs == null ? null : attrs.get(name);
        return value == null ? def : value;
    }
}
