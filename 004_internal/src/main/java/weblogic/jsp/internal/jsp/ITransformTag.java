package weblogic.jsp.internal.jsp;

/**
 * A custom tag as the Java transform sees it: the name of its generated helper method.
 */
public interface ITransformTag {

    /**
     * Also the name of the Java variable that holds the tag handler.
     */
    String getName();
}
