// Stand-in for the JSP compiler framework type of the same name (outside code); called members only.
package weblogic.jsp.wlw.util;

import java.util.LinkedHashMap;

/** A small map that keeps insertion order. */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
