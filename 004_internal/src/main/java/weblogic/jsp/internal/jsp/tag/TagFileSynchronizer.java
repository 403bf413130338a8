package weblogic.jsp.internal.jsp.tag;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, for each tag file, the tag infos that stand for it, so that all of them can be found
 * (and brought up to date) when the tag file is read.
 */
public class TagFileSynchronizer {
  private final Map _instances = new HashMap(); // URI -> List of TagFileTagInfo

  /** The tag infos registered for a tag file; empty when there is none. */
  public synchronized List getTagInfoInstances(URI tagFile) {
    List list = (List) _instances.get(tagFile);
    // Returns a copy, so callers can iterate without the lock while other threads register.
    return list == null ? new ArrayList() : new ArrayList(list);
  }

  synchronized void register(URI tagFile, TagFileTagInfo info) {
    List list = (List) _instances.get(tagFile);
    if (list == null)
      _instances.put(tagFile, list = new ArrayList());
    // A second registration of the same info (by equals) adds nothing, so repeated setTagFileImpl
    // calls leave one entry.
    if (!list.contains(info))
      list.add(info);
  }
}
