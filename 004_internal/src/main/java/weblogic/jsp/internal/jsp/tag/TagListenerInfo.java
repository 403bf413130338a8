/*
 * Holds the values a tag library descriptor gives for one listener element, fixed at construction;
 * it is Serializable, so it can be written into an object stream.
 */
package weblogic.jsp.internal.jsp.tag;

import java.io.Serializable;

/** A listener declared by a tag library descriptor. */
public class TagListenerInfo implements Serializable {
  private final String _description;
  private final String _displayName;
  private final String _smallIcon;
  private final String _largeIcon;
  private final String _className;

  /**
   * Any value may be null; each is stored as given, without checks.
   */
  public TagListenerInfo(String description, String displayName, String smallIcon,
                         String largeIcon, String className) {
    _description = description;
    _displayName = displayName;
    _smallIcon = smallIcon;
    _largeIcon = largeIcon;
    _className = className;
  }
}
