package weblogic.jsp.internal.jsp;

import java.io.File;
import java.net.URI;
import java.util.Map;

import weblogic.jsp.compiler.jsp.IJspCompilerOptions;

/**
 * Base of the transforms that turn a parsed JSP page or tag file into Java source. The driver calls
 * the callbacks in order: addBeforePage, addBeforeDeclarations, addInternalLifecycle,
 * addBeforeServiceElements, addActionBefore/addActionAfter and addTagFunctionCall per action,
 * addAfterServiceElements, addAfterPage. The text goes to the ITransformContext.
 */
public abstract class JspJavaTransform {

    protected final ITransformContext context;

    /** The directives of the file being transformed. */
    protected JspParser.DirectiveSet directives;

    /** The path of the file being transformed, relative to its web application. */
    protected String _fileRelative;

    public JspJavaTransform(ITransformContext context) {
        this.context = context;
    }

    public abstract void addBeforePage();

    public abstract void addBeforeDeclarations();

    public abstract void addInternalLifecycle();

    public abstract void addBeforeServiceElements();

    public abstract void addAfterServiceElements();

    public abstract void addAfterPage();

    public abstract void addTagFunctionCall(ITransformTag tag, ITransformTag parent,
            boolean inJspService, boolean inFragmentHelper);

    protected abstract void declareAttributesAsBeanProperties();

    protected abstract void addStaticIsStale();

    /** Called before an action's body; a custom tag's code comes from its helper method. */
    public void addActionBefore(URI uri, String tagName, Map attrs) {
    }

    public void addActionAfter(URI uri, String tagName, Map attrs) {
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
                if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        context.append(sb.append('"').toString());
    }

    // ------------------------------------------------------------------ names

    /** "setName", or "var.setName" when var is given. */
    public String toSetterName(String var, String property) {
        return (var == null ? "" : var + ".") + "set" + capitalize(property);
    }

    public String toGetterName(String property) {
        return "get" + capitalize(property);
    }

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
    }

    /** Declares _releaseTags, which releases a tag and its classic parents. */
    protected void addReleaseTags() {
        append("private static void _releaseTags(javax.servlet.jsp.PageContext pageContext, "
                + "javax.servlet.jsp.tagext.JspTag t) ");
        appendOpenCurlyBrace();
        appendNewline();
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
        append("out.write(\"<?xml version=\\\"1.0\\\" encoding=\\\"\" + "
                + "response.getCharacterEncoding() + \"\\\"?>\\n\");");
        appendNewline();
    }

    // ------------------------------------------------------------------ lookups

    /** A compiler option of the CPL, or null when it is unset or there are no options. */
    public Object getCompilerOption(String name) {
        IJspCompilerOptions options = context.getCPL() == null ? null
                : (IJspCompilerOptions) context.getCPL().getFeature(IJspCompilerOptions.class);
        return options == null ? null : options.getCompilerOption(name);
    }

    /** An action attribute's value, or def when the action does not have it. */
    public Object getAttribute(Map attrs, String name, Object def) {
        Object value = attrs == null ? null : attrs.get(name);
        return value == null ? def : value;
    }
}
