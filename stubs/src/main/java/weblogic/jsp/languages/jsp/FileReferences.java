// Stand-in for the JSP compiler framework type of the same name (outside code): the registry of
// file-reference transforms. Transforms are found through java.util.ServiceLoader
// (IFileReferences.IFileReferenceTransform services, keyed by their class's simple name).
package weblogic.jsp.languages.jsp;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class FileReferences implements IFileReferences {
  private static FileReferences _instance;
  private final Map<String, IFileReferenceTransform> _transforms =
      new HashMap<String, IFileReferenceTransform>();

  public static synchronized IFileReferences get() {
    if (_instance == null) {
      _instance = new FileReferences();
      for (IFileReferenceTransform t : ServiceLoader.load(IFileReferenceTransform.class))
        _instance._transforms.put(t.getClass().getSimpleName(), t);
    }
    return _instance;
  }

  public IFileReferenceTransform getTransform(String refType) {
    return refType == null ? null : _transforms.get(refType);
  }
}
