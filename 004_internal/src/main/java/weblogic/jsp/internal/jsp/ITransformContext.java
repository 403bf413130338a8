package weblogic.jsp.internal.jsp;

import weblogic.jsp.compiler.ICPL;

/**
 * Where a Java transform writes the Java source it generates.
 */
public interface ITransformContext {

    /**
     * Text is added as given. Line breaks come from appendNewline or from "\n" inside the text.
     */
    void append(String text);

    void appendNewline();

    void appendOpenCurlyBrace();

    void appendCloseCurlyBrace();

    /**
     * The transform reads the class loader and compiler options from this CPL.
     */
    ICPL getCPL();

    /**
     * Maps the text appended from now on to the page: each character to the one at sourceOffset
     * onwards when verbatim (code copied from the page), else all of it to sourceOffset.
     */
    void mark(int sourceOffset, boolean verbatim);

    /** Records the fully qualified name of the generated class. */
    void setTransformedClassName(String className);
}
