// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.util;

import java.util.LinkedHashSet;

/** A small set that keeps insertion order. */
public class ArraySet<E> extends LinkedHashSet<E> {
}
