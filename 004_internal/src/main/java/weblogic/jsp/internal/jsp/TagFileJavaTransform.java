/*
 * Translates a JSP tag file into the Java source of a public final class extending
 * SimpleTagSupport, by appending code as the translator fires its event callbacks. The callbacks
 * must run in page order: addBeforePage writes the package, imports and class header, and
 * addBeforeDeclarations adds stale checks, serialized tag info, attribute properties and
 * setJspContext. addBeforeServiceElements opens doTag and a try block, action callbacks fill it,
 * addAfterServiceElements closes them, and addAfterPage closes the class. Braces opened in one
 * callback are closed in a later one. The generated JspContext field holds a JspContextWrapper,
 * which later generated statements cast to.
 */
package weblogic.jsp.internal.jsp;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.internal.CPL;
import weblogic.jsp.internal.jsp.tag.TagInfoEx;
import weblogic.jsp.internal.jsp.utils.JavaTransformUtils;
import weblogic.jsp.languages.jsp.IJspScriptTransform;

/**
 * Overrides the page-level callbacks of JspJavaTransform so the output is a simple tag handler
 * with a doTag method, and adds handling for the tag-file-only invoke and doBody actions.
 */
public class TagFileJavaTransform extends JspJavaTransform implements
        IJspScriptTransform {

    /**
     * <p>
     * Creates a new TagFileJavaTransform object for converting a JSP tag file
     * into Java.
     * </p>
     */
    public TagFileJavaTransform(ITransformContext context) {
        super(context);
    }

    /**
     * <p>
     * Event callback indicating that the translation of a tag library action is
     * about to begin. A transform is expected to build the corresponding Java
     * code from call in this callback.
     * </p>
     */
    public void addActionBefore(URI uri, String tagName, Map attrs) {
        // An action is treated as standard only when its URI string equals JSP_URI; a null URI or
        // any other library goes to the superclass, so a custom tag named invoke is not
        // intercepted.
        boolean standard = uri != null && JSP_URI.equals(uri.toString());
        if (standard && tagName.equals("invoke"))
            addInvokeTagBefore(attrs, false);
        else if (standard && tagName.equals("doBody"))
            addInvokeTagBefore(attrs, true);
        else
            super.addActionBefore(uri, tagName, attrs);
    }

    /**
     * <p>
     * Event callback indicating that the translation of a tag library action
     * has ended. A transform is expected to build the corresponding Java code
     * from call in this callback.
     * </p>
     */
    public void addActionAfter(URI uri, String tagName, Map attrs) {
        // invoke and doBody produce their whole statement sequence in addActionBefore and have no
        // closing code, so the after event emits nothing for them.
        if (uri != null && JSP_URI.equals(uri.toString())
                && (tagName.equals("invoke") || tagName.equals("doBody")))
            return;

        super.addActionAfter(uri, tagName, attrs);
    }

    /**
     * <p>
     * Event callback indicating that the translation of the page is about to
     * end, Java code to finish the compilation should be generated here.
     * </p>
     */
    public void addAfterPage() {

        // End the doTag method
        appendCloseCurlyBrace();

        append(null, false, false);
    }

    /**
     * <p>
     * Event callback indicating that the translation from taglib actions ended.
     * </p>
     */
    public void addAfterServiceElements() {

        /*
         * Close the try block and rethrow any exception raised during elements
         * processing, wrapping unexpected ones in a JspException
         */
        appendCloseCurlyBrace();

        // Every Throwable from the tag body is caught so that doTag only throws what its throws
        // clause allows.
        addName("catch");
        append("(");
        addIdentifier("java.lang.Throwable");
        addIdentifier("t");
        append(")");
        appendOpenCurlyBrace();
        appendNewline();

        // Each known type is cast before rethrowing so the compiler accepts the throw;
        // SkipPageException, IOException, IllegalStateException and JspException pass through
        // unchanged, while anything else, for example a NullPointerException, is wrapped in a new
        // JspException.
        append("if( t instanceof javax.servlet.jsp.SkipPageException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (javax.servlet.jsp.SkipPageException)t;");
        appendCloseCurlyBrace();
        appendNewline();

        append("if( t instanceof java.io.IOException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (java.io.IOException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        append("if( t instanceof java.lang.IllegalStateException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (java.lang.IllegalStateException)t;");
        appendCloseCurlyBrace();
        appendNewline();
        append("if( t instanceof javax.servlet.jsp.JspException )");
        appendNewline();
        appendOpenCurlyBrace();
        append("throw (javax.servlet.jsp.JspException)t;");
        appendCloseCurlyBrace();

        appendNewline();

        append("throw new javax.servlet.jsp.JspException(t);");
        appendNewline();

        appendCloseCurlyBrace();

        // Finally block
        appendNewline();
        addName("finally");
        appendOpenCurlyBrace();
        appendNewline();
        // The cast holds because the generated setJspContext always stores a JspContextWrapper in
        // jspContext, and the finally block makes syncEndTagFile run whether the body ends
        // normally or by an exception.
        append("((weblogic.servlet.jsp.JspContextWrapper)jspContext).syncEndTagFile();");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();

        // Closes the doTag method opened in addBeforeServiceElements; the class body brace opened
        // in addBeforePage stays open until addAfterPage.
        appendCloseCurlyBrace();
        appendNewline();
    }

    /**
     * Emits, for each declared tag attribute, a private field plus a setter and getter named by
     * toSetterName and toGetterName, followed by optional dynamic-attribute support and a
     * setJspContext that wraps the incoming context with the tag's scripting variables.
     */
    protected void declareAttributesAsBeanProperties() {

        appendNewline();
        // A tag file without tag file info (one outside any tag library) has no attributes or
        // variables, but still gets the JspContext wrapper.
        ITagLibraryFeature.ITagFileInfoEx info = directives.getTagFileInfo();
        ITagLibraryFeature.ITagAttrInfoEx[] attrs = info == null ? new ITagLibraryFeature.ITagAttrInfoEx[0]
                : info.getTagInfoEx().getAttributesEx();
        for (int i = 0; i < attrs.length; i++) {
            ITagLibraryFeature.ITagAttrInfoEx attr = attrs[i];
            String typeName = JavaTransformUtils.convertClassName(attr
                    .getTypeName());
            append("private ");
            append(typeName);
            append(" ");
            append(attr.getName());
            append(";");
            appendNewline();

            append("public void ");
            append(toSetterName(null, attrs[i].getName()));
            append("(");
            append(typeName);
            append(" ");
            append(attr.getName());
            append(") ");
            appendOpenCurlyBrace();
            appendNewline();
            append("this.");
            append(attr.getName());
            append(" = ");
            append(attr.getName());

            append(";");
            appendNewline();
            appendCloseCurlyBrace();
            appendNewline();

            append("public ");
            append(typeName);
            append(" ");
            append(toGetterName(attrs[i].getName()));
            append("() ");
            appendOpenCurlyBrace();
            appendNewline();
            append("return this.");
            append(attr.getName());
            append(";");
            appendNewline();
            appendCloseCurlyBrace();
        }

        // Uses the same hasDynamicAttributes test as the class header in addBeforePage, so the
        // DynamicAttributes interface and its setDynamicAttribute method are always emitted
        // together. Only attributes with a null namespace URI are stored in the map; namespaced
        // ones are ignored by the generated code.
        if (info != null && info.getTagInfoEx().hasDynamicAttributes()) {
            appendNewline();
            append("protected java.util.Map _jspx_dynamic_attrs = new java.util.HashMap();");
            appendNewline();
            append("public void setDynamicAttribute(java.lang.String uri, "
                    + "java.lang.String localName, java.lang.Object value) ");
            appendOpenCurlyBrace();
            appendNewline();
            append("if (uri == null) ");
            appendOpenCurlyBrace();
            appendNewline();
            append("_jspx_dynamic_attrs.put(localName, value);");
            appendNewline();
            appendCloseCurlyBrace();
            appendNewline();
            appendCloseCurlyBrace();
        }
        appendNewline();

        addName("protected");
        addIdentifier("javax.servlet.jsp.JspContext");
        addIdentifier("jspContext");
        append(";");
        appendNewline();
        appendNewline();
        addName("public");
        addName("void");
        addIdentifier("setJspContext");
        append("(");
        addIdentifier("javax.servlet.jsp.JspContext");
        addIdentifier("ctx");
        // The same containsNameFromAttributes test also decides, further down, whether aliasMap or
        // null is passed to the wrapper, which keeps the parameter and its use consistent.
        if (directives.containsNameFromAttributes()) {
            append(", ");
            addIdentifier("java.util.Map");
            addIdentifier("aliasMap");
        }
        append(")");
        appendOpenCurlyBrace();
        appendNewline();
        // The raw context is handed to SimpleTagSupport first; the field assigned at the end of
        // this method then holds the wrapper, which the generated getJspContext returns.
        addName("super");
        append(".");
        addIdentifier("setJspContext");
        append("(");
        addIdentifier("ctx");
        append(")");

        append(";");
        appendNewline();
        // Each list stays null in the generated code when the tag declares no variable of that
        // scope, and the wrapper then receives null for that scope.
        addName("java.util.List");
        addIdentifier("nested");
        append("=");
        addName("null");
        append(";");
        appendNewline();
        addName("java.util.List");
        addIdentifier("atBegin");
        append("=");
        addName("null");
        append(";");
        appendNewline();
        addName("java.util.List");
        addIdentifier("atEnd");
        append("=");
        addName("null");
        append(";");
        appendNewline();

        TagVariableInfo[] vars = info == null ? new TagVariableInfo[0]
                : info.getTagInfoEx().getTagVariableInfos();
        // The seen flags make the generated code create each list once, just before its first add.
        // For example, variables a (NESTED), b (AT_END) and c (NESTED) give nested = new
        // ArrayList(); nested.add("a"); atEnd = new ArrayList(); atEnd.add("b"); nested.add("c");.
        boolean nestedSeen = false;
        boolean atBeginSeen = false;
        boolean atEndSeen = false;
        for (int i = 0; i < vars.length; i++) {
            switch (vars[i].getScope()) {
            case VariableInfo.NESTED:
                if (!nestedSeen) {
                    addIdentifier("nested");
                    append("=");
                    addName("new");
                    addName("java.util.ArrayList");
                    append("(");
                    append(")");
                    append(";");
                    appendNewline();
                }
                addName("nested.add");
                append("(");
                nestedSeen = true;
                break;
            case VariableInfo.AT_BEGIN:
                if (!atBeginSeen) {
                    addIdentifier("atBegin");
                    append("=");
                    addName("new");
                    addName("java.util.ArrayList");
                    append("(");
                    append(")");
                    append(";");
                    appendNewline();
                }
                addName("atBegin.add");
                append("(");
                atBeginSeen = true;
                break;
            case VariableInfo.AT_END:
                if (!atEndSeen) {
                    addIdentifier("atEnd");
                    append("=");
                    addName("new");
                    addName("java.util.ArrayList");
                    append("(");
                    append(")");
                    append(";");
                    appendNewline();
                }
                addName("atEnd.add");
                append("(");
                atEndSeen = true;
                break;
            }
            // Each branch above leaves an open add call, and this completes it with the variable's
            // given name as a string literal.
            addStringLiteral(vars[i].getNameGiven());
            append(")");
            append(";");
            appendNewline();
        }

        // The wrapper replaces the plain context for everything the generated class does through
        // jspContext.
        append("this.jspContext = new weblogic.servlet.jsp.JspContextWrapper");
        append("(ctx, nested, atBegin, atEnd, ");
        if (directives.containsNameFromAttributes()) {
            append("aliasMap);");
        } else {
            append("null);");
        }
        appendNewline();
        appendCloseCurlyBrace();
    }

    /**
     * <p>
     * Event callback indicating the translation is beginning, but just before
     * the declarations are added to the Java file. This is the first chance for
     * a transform to add Java code to the body of the class.
     * </p>
     */
    public void addBeforeDeclarations() {

        // Helper methods, stale checks and the serialized tag info are emitted before the
        // attribute properties and setJspContext, all inside the class body opened by
        // addBeforePage.
        addReleaseTags();
        addReleaseTagDIHelper();
        addStaticIsStale();
        serializeTagInfoEx();

        // make attributes into bean properties now
        declareAttributesAsBeanProperties();

        // Overrides the SimpleTagSupport getter so that doTag's getJspContext call returns the
        // wrapper instead of the raw context.
        append("public javax.servlet.jsp.JspContext getJspContext() ");
        appendOpenCurlyBrace();
        appendNewline();
        append("return this.jspContext;");
        appendNewline();
        appendCloseCurlyBrace();
        appendNewline();

        // _jspx_sout receives fragment output for invoke and doBody, and
        // _jsp_expressionInterceptor is assigned by the generated _jspInit.
        append("private java.io.Writer _jspx_sout;");
        appendNewline();
        append("private javax.servlet.jsp.tagext.JspTag _activeTag;");
        appendNewline();
        append("private weblogic.servlet.jsp.ExpressionInterceptor _jsp_expressionInterceptor;");
        appendNewline();
        JspOptimizedSection.genBlockMethod(this, directives);
    }

    /**
     * Emits two static methods: the one-argument form starts a fresh set of checked tag paths, and
     * the two-argument form records this tag's path in that set. If the path was already there it
     * returns false, which ends reference cycles. For example, if A references B and B references
     * A, A adds A and calls B, B adds B and calls A, and A finds itself already checked and
     * returns false.
     */
    protected void addStaticIsStale() {
        context.appendNewline();
        context.append("public static boolean _staticIsStale"
                + "(weblogic.servlet.jsp.StaleChecker sci) ");
        context.appendOpenCurlyBrace();
        context.appendNewline();
        context.append("return _staticIsStale(sci, new java.util.HashSet<String>());");
        context.appendNewline();
        context.appendCloseCurlyBrace();
        context.appendNewline();

        context.append("public static boolean "
                + "_staticIsStale(weblogic.servlet.jsp.StaleChecker sci, java.util.Set<String> alreadyCheckedTags) ");
        context.appendOpenCurlyBrace();
        context.appendNewline();
        context.append("if(alreadyCheckedTags.contains(\"" + _fileRelative
                + "\")) return false;");
        context.appendNewline();
        context.append("alreadyCheckedTags.add(\"" + _fileRelative + "\");");
        context.appendNewline();
        addStaleCheck(_fileRelative);
        // Static includes and referenced tag files both make this tag stale; a null set from the
        // directives emits no checks.
        Set rgIncludes = directives.getStaticIncludes();
        if (rgIncludes != null) {
            for (Iterator it = rgIncludes.iterator(); it.hasNext();)
                addStaleCheck((String) it.next());
        }
        Set rgTagFiles = directives.getReferencedTagFiles();
        if (rgTagFiles != null) {
            for (Iterator it = rgTagFiles.iterator(); it.hasNext();)
                addTagFileStaleCheck((String) it.next());
        }
        // Not stale if none of the checks above returned
        context.append("return false;");
        context.appendNewline();
        context.appendCloseCurlyBrace();
        context.appendNewline();
    }

    /**
     * Emits a call to the referenced tag class's static stale check, passing the shared set so
     * cycles are still detected. Any Throwable from that call, for example when the class cannot
     * be loaded, is reported as stale by returning true.
     */
    public void addTagFileStaleCheck(String relativePath) {
        String tagFileClassName = computeTagClassName(relativePath, context
                .getCPL());
        context.append("try {");
        context.appendNewline();
        context.append("  if (");
        context.append(tagFileClassName);
        context
                .append("._staticIsStale(sci, alreadyCheckedTags)) return true;");
        context.appendNewline();
        context.append("} catch (java.lang.Throwable e) {");
        context.appendNewline();
        context.append("  return true;");
        context.appendNewline();
        context.append("}");
        context.appendNewline();
    }

    /**
     * <p>
     * Event callback indicating the beginning of the translation process.
     * There's nothing in the file yet.
     * </p>
     */
    public void addBeforePage() {
        // Builds the fully qualified class name as the package prefix plus the package computed
        // from the file path, then a dot and the class name from getClassName, and records it with
        // setTransformedClassName.
        String packagePrefix = ((CPL) context.getCPL()).getPackagePrefix();
        String path = _fileRelative;
        StringBuilder tagClass = new StringBuilder(packagePrefix);

        // //////////////////////////////////
        // package
        //
        tagClass.append(JavaTransformUtils.computePackageNameFromFilePath(path,
                true));
        addName("package");
        addIdentifier(tagClass.toString());
        append(";");
        appendNewline();

        // //////////////////////////////////
        // imports
        //
        addImports();

        // //////////////////////////////////
        // Class declaration
        //
        String className = JavaTransformUtils.getClassName(path);
        tagClass.append('.');
        tagClass.append(className);
        context.setTransformedClassName(tagClass.toString());

        ITagLibraryFeature.ITagInfoEx info = null;

        if (directives.getTagFileInfo() != null) {
            info = directives.getTagFileInfo().getTagInfoEx();
            // The assertion, which only runs when assertions are enabled, checks that the class
            // name recorded in the tag library's TagInfoEx matches the name generated here.
            if (info instanceof TagInfoEx) {
                assert ((TagInfoEx) info).getTagClassName().equals(
                        tagClass.toString());
            }
        }
        appendNewline();
        append("public final class ", false, true);
        append(className);
        append(" extends javax.servlet.jsp.tagext.SimpleTagSupport");
        // Dynamic attribute support is declared only when the tag file info says so; a tag without
        // tag file info never implements DynamicAttributes.
        if (info != null && info.hasDynamicAttributes()) {
            append(" implements javax.servlet.jsp.tagext.DynamicAttributes");
        }
        append(" ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    /**
     * <p>
     * An event callback indicating that the transform should emit the internal
     * JSP lifecycle methods. For a tag file this generates a
     * <code>_jspInit</code> method that sets up the expression interceptor.
     * </p>
     * 
     * @see weblogic.jsp.internal.jsp.JspJavaTransform#addInternalLifecycle()
     */
    public void addInternalLifecycle() {
        // The generated _jspInit looks up the expression interceptor from the servlet config;
        // generated doTag calls it on each invocation, before any body code runs.
        context.appendNewline();
        context.append("protected void _jspInit(javax.servlet.ServletConfig config) ");
        context.appendOpenCurlyBrace();
        context.appendNewline();
        context.append("_jsp_expressionInterceptor = weblogic.jsp.internal.jsp." +
                "utils.JspRuntimeUtils.getExpressionInterceptor(config);");
        context.appendNewline();
        context.appendCloseCurlyBrace();
        context.appendNewline();
        context.appendNewline();

    }

    /**
     * <p>
     * Event callback indicating that the tag library translation started, but
     * there's nothing in the <code>doTag</code> method yet.
     * </p>
     */
    public void addBeforeServiceElements() {

        // ////////////////////////////////////////////////////////////////////
        // doTag
        append("public void doTag() throws javax.servlet.jsp.JspException, java.io.IOException ");

        appendOpenCurlyBrace();
        appendNewline();

        // implicit objects
        append("javax.servlet.jsp.PageContext pageContext = (javax.servlet.jsp.PageContext) getJspContext();");
        appendNewline();
        append("javax.servlet.http.HttpServletRequest request = "
                + "(javax.servlet.http.HttpServletRequest) pageContext.getRequest ();");
        appendNewline();
        append("javax.servlet.http.HttpServletResponse response = "
                + "(javax.servlet.http.HttpServletResponse) pageContext.getResponse();");
        appendNewline();
        append("javax.servlet.http.HttpSession session = "
                + "pageContext.getSession();");
        appendNewline();
        append("javax.servlet.ServletContext application = "
                + "pageContext.getServletContext();");
        appendNewline();
        append("javax.servlet.ServletConfig config = pageContext"
                + ".getServletConfig();");
        appendNewline();
        append("javax.servlet.jsp.JspWriter out = jspContext.getOut();");
        appendNewline();
        append("_jspInit(config);");
        appendNewline();
        // The writer is cast to ByteWriter and given the initial character encoding settings
        // before any output is written.
        append("weblogic.servlet.jsp.ByteWriter _bw = "
                + "(weblogic.servlet.jsp.ByteWriter)out;");
        appendNewline();
        append("javax.servlet.jsp.tagext.JspTag _activeTag = null;");
        appendNewline();
        context.append("_bw.setInitCharacterEncoding"
                + "(_WL_ORIGINAL_ENCODING, _WL_ENCODED_BYTES_OK);");
        context.appendNewline();

        ITagLibraryFeature.ITagFileInfoEx info = directives.getTagFileInfo();
        if (info != null) {
            // Exposes the dynamic attribute map under the name from the directive; this depends on
            // the _jspx_dynamic_attrs field that declareAttributesAsBeanProperties emits when
            // dynamic attributes are declared.
            if (info.getDynamicAttributeMapName() != null) {
                append("pageContext.setAttribute(");
                addStringLiteral(info.getDynamicAttributeMapName());
                append(", _jspx_dynamic_attrs);");
                appendNewline();
            }
            ITagLibraryFeature.ITagAttrInfoEx[] attrs = info.getTagInfoEx().getAttributesEx();
            // Each attribute whose getter returns non-null is published in the JSP context under
            // its own name, and deferred value or method attributes are also registered through
            // ELHelper. Attributes left null are not set at all.
            for (int i = 0; i < attrs.length; i++) {
                ITagLibraryFeature.ITagAttrInfoEx attr = attrs[i];
                append("if (");
                append(toGetterName(attr.getName()));
                append("() != null) ");
                appendOpenCurlyBrace();
                appendNewline();
                append("jspContext.setAttribute(");
                addStringLiteral(attr.getName());
                append(",");
                append(toGetterName(attr.getName()));
                append("());");
                appendNewline();
                if (attrs[i].isDeferredValue()) {
                    append("weblogic.servlet.jsp.ELHelper.mapValueExpression(pageContext,");
                    addStringLiteral(attr.getName());
                    append(",");
                    append(toGetterName(attr.getName()));
                    append("());");
                    appendNewline();
                }
                if (attrs[i].isDeferredMethod()) {
                    append("weblogic.servlet.jsp.ELHelper.mapMethodExpression(pageContext,");
                    addStringLiteral(attr.getName());
                    append(",");
                    append(toGetterName(attr.getName()));
                    append("());");
                    appendNewline();
                }
                appendCloseCurlyBrace();
            }
        }

        if (!directives.getOmitXmlDeclaration()) {
            addXmlDeclaration();
        }

        // Opens the try block that wraps all body elements; addAfterServiceElements closes it and
        // adds the catch and finally clauses.
        append("try ");
        appendOpenCurlyBrace();
        appendNewline();
    }

    /**
     * Emits the code for invoke, or for doBody when isDoBodyTag is true. When no fragment name
     * results, or it is empty, nothing is emitted.
     */
    private void addInvokeTagBefore(Map attrs, boolean isDoBodyTag) {
        String fragment = (String) getAttribute(attrs, "fragment",
                null);
        String var = (String) getAttribute(attrs, "var", null);
        String varReader = (String) getAttribute(attrs, "varReader",
                null);
        String scope = (String) getAttribute(attrs, "scope", null);

        // doBody defaults the fragment name to jspBody if not specified.
        if (fragment == null && isDoBodyTag) {
            fragment = "jspBody";
        }

        if (fragment != null && fragment.length() > 0) {
            // Syncs the wrapper's variables into the caller's context before the fragment runs.
            append("(");
            append("(");
            addName("weblogic.servlet.jsp.JspContextWrapper");
            append(")");
            addIdentifier("jspContext");
            append(")");
            append(".");
            addIdentifier("syncBeforeInvoke");
            append("(");
            append(")");
            append(";");
            appendNewline();

            // A null writer makes JspFragment.invoke write to the current JspWriter; when var or
            // varReader is given, output is captured in a StringWriter instead.
            if (var == null && varReader == null) {
                addIdentifier("_jspx_sout");
                append("=");
                addName("null");
                append(";");
                appendNewline();
            } else {
                addIdentifier("_jspx_sout");
                append("=");
                addName("new");
                addName("java.io.StringWriter");
                append("(");
                append(")");
                append(";");
                appendNewline();
            }
            // The fragment is read through its generated getter and invoked only if it was
            // supplied; otherwise captured output stays empty.
            addName("if");
            append("(");
            addIdentifier(toGetterName(fragment));
            append("(");
            append(")");
            append("!=");
            addName("null");
            append(")");
            addIdentifier(toGetterName(fragment));
            append("(");
            append(")");
            append(".");
            addIdentifier("invoke");
            append("(");
            addIdentifier("_jspx_sout");
            append(")");
            append(";");
            appendNewline();

            // varReader wins when both are present, storing a StringReader over the captured text;
            // otherwise var receives the text as a String.
            if (var != null || varReader != null) {
                addName("pageContext.setAttribute");
                append("(");

                if (varReader != null) {
                    addStringLiteral(varReader);
                    append(",");
                    addName("new");
                    addName("java.io.StringReader");
                    append("(");
                    addName("_jspx_sout.toString");
                    append("(");
                    append(")");
                    append(")");
                } else {
                    addStringLiteral(var);
                    append(",");
                    addName("_jspx_sout.toString");
                    append("(");
                    append(")");
                }

                // Without a scope, the two-argument setAttribute is used, which stores in page
                // scope. For example, var="x" with scope="session" emits
                // pageContext.setAttribute("x", _jspx_sout.toString(),
                // javax.servlet.jsp.PageContext.SESSION_SCOPE);.
                if (scope != null) {
                    append(",");
                    addIdentifier("javax.servlet.jsp.PageContext");
                    append(".");
                    if (scope.equals("request")) {
                        addIdentifier("REQUEST_SCOPE");
                    } else if (scope.equals("session")) {
                        addIdentifier("SESSION_SCOPE");
                    } else if (scope.equals("application")) {
                        addIdentifier("APPLICATION_SCOPE");
                    } else if (scope.equals("page")) {
                        addIdentifier("PAGE_SCOPE");
                    } else { // REQUEST is the default
                        addIdentifier("REQUEST_SCOPE");
                    }
                }
                append(")");
                append(";");
                appendNewline();
            }
        }
    }

    /**
     * Combines the path with the package prefix; the ICPL passed in must be a CPL, otherwise the
     * cast throws ClassCastException.
     */
    public static String computeTagClassName(String path, ICPL cpl) {
        return JavaTransformUtils.computeTagClassName(path,
                ((CPL) cpl).getPackagePrefix());
    }

    private void serializeTagInfoEx() {
        // A tag file without tag file info (one outside any tag library) has nothing to serialize.
        // Only a TagInfoEx instance is serialized; any other implementation emits no
        // _tagx_TagInfo field.
        if (directives.getTagFileInfo() == null)
            return;
        ITagLibraryFeature.ITagInfoEx taginfo = directives.getTagFileInfo().getTagInfoEx();
        // The TagInfoEx is written through an ObjectOutputStream and flushed, and the resulting
        // bytes are emitted as a static String of signed decimal values, each followed by a comma.
        // For example, bytes 5 and -3 become "5,-3,".
        if (taginfo instanceof TagInfoEx) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                ((TagInfoEx) taginfo).write(oos, null);
                oos.flush();
                context
                        .append("public static java.lang.String _tagx_TagInfo = \"");
                byte[] info = baos.toByteArray();
                for (int i = 0; i < info.length; i++) {
                    context.append(Byte.toString(info[i]));
                    context.append(",");
                }
                context.append("\";");
                context.appendNewline();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Emits a call to the helper method generated for tag tw, passing the page objects, the
     * current active tag and the parent. The generated code returns early when that helper returns
     * true.
     */
    public void addTagFunctionCall(ITransformTag tw, ITransformTag parent,
            boolean inJspService, boolean inFragmentHelper) {
        String parentName;

        // The parent is the enclosing tag's variable when there is one. Otherwise it is the tag
        // class instance, qualified with the class name inside a fragment helper's inner class or
        // plain this inside doTag, or null in any other helper.
        if (parent != null)
            parentName = parent.getName();
        else if (inFragmentHelper)
            parentName = JavaTransformUtils.getClassName(this._fileRelative)
                    + ".this";
        else if (inJspService)
            parentName = "this";
        else
            parentName = "null";

        context.appendNewline();
        context.append("if (_jsp");
        // XML documents use helper names with an extra x_ prefix, so the call becomes _jspx_
        // followed by the tag name.
        if (directives.isXMLDocument()) {
            context.append("x_");
        }

        context.append(tw.getName());
        context.append("(request, response, " + "pageContext, _activeTag, "
                + parentName + "))");
        context.appendNewline();

        // doTag and fragment helper bodies are void, so they use a bare return; other tag helper
        // methods return boolean and pass true up to their caller.
        if (inJspService || inFragmentHelper)
            context.append(" return;");
        else
            context.append(" return true;");
        context.appendNewline();
    }

}
