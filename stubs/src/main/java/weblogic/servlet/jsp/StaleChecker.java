// Stand-in for the server's JSP runtime type of the same name (outside code); called members only.
package weblogic.servlet.jsp;

/** Tells a generated page or tag class whether a file it was generated from has changed. */
public interface StaleChecker {
  /** True when the resource at path (relative to the web application) is not as of lastModified. */
  boolean isResourceStale(String path, long lastModified);
}
