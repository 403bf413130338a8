package weblogic.jsp.internal.jsp;

import weblogic.jsp.compiler.ICPL;

/**
 * Where a Java transform writes the Java source it generates.
 */
public interface ITransformContext {

    void append(String text);

    void appendNewline();

    void appendOpenCurlyBrace();

    void appendCloseCurlyBrace();

    ICPL getCPL();

    /** Records the fully qualified name of the generated class. */
    void setTransformedClassName(String className);
}
