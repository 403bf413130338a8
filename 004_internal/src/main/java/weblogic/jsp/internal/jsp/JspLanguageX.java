package weblogic.jsp.internal.jsp;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.IJavelin;
import weblogic.jsp.compiler.ILocator;
import weblogic.jsp.internal.Ast;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.jsp.config.JspConfiguration;
import weblogic.jsp.internal.jsp.config.JspPropertySet;
import weblogic.jsp.internal.jsp.filereferences.FileReferencesImpl;
import weblogic.jsp.languages.IAnalyzer;
import weblogic.jsp.languages.Language;
import weblogic.jsp.languages.jsp.IJspCheckContext;
import weblogic.jsp.languages.jsp.IJspExtensionChecker;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.filesystem.FS;

/**
 * The JSP language: files are found relative to the web application's roots, and the extension
 * checkers are the IJspExtensionChecker services on the class path.
 */
public class JspLanguageX extends Language {
  private List _extensionCheckers;

  public JspLanguageX(IJavelin javelin) {
    super(javelin);
  }

  /**
   * The analyzer of a JSP page or tag file: parses it (unless given its tree) into a Page with its
   * JspLocator, then checks it; the locator holds the result.
   */
  public IAnalyzer createAnalyzer(final ICPL cpl, final IFile file) {
    return new IAnalyzer() {
      public ILocator check(Object ast, IAnalyzer.ILanguageEnvironment env, IJspCheckContext outer) {
        Ast tree = ast instanceof Ast ? (Ast) ast : new JspParser(cpl, file, JspLanguageX.this).parse();
        JspLocator locator = new JspLocator(cpl, file, tree);
        new JspCheckContext(locator, env).check();
        return locator;
      }
    };
  }

  public synchronized List getExtensionCheckers() {
    if (_extensionCheckers == null) {
      _extensionCheckers = new ArrayList();
      for (IJspExtensionChecker checker : ServiceLoader.load(IJspExtensionChecker.class,
                                                             JspLanguageX.class.getClassLoader()))
        _extensionCheckers.add(checker);
    }
    return _extensionCheckers;
  }

  private static URI[] getRoots(ICPL cpl) {
    IWebAppProjectFeature webapp = cpl == null ? null
        : (IWebAppProjectFeature) cpl.getFeature(IWebAppProjectFeature.class);
    return webapp == null || webapp.getRoots() == null ? new URI[0] : webapp.getRoots();
  }

  /** The existing file at path ("/a/b.tld" or "a/b.tld") under one of the roots, or null. */
  public static URI findResource(ICPL cpl, String path) {
    String rel = path.startsWith("/") ? path.substring(1) : path;
    URI[] roots = getRoots(cpl);
    for (int i = 0; i < roots.length; i++) {
      URI uri = FileReferencesImpl.resolve(roots[i], rel);
      if ("file".equals(uri.getScheme()) ? new File(uri).exists() : FS.getIFile(uri).exists())
        return uri;
    }
    return null;
  }

  /** The file's path from its root, as "/dir/page.jsp"; null when it is under no root. */
  public static URI getRelativePath(URI file, ICPL cpl) {
    URI[] roots = getRoots(cpl);
    for (int i = 0; i < roots.length; i++) {
      String root = roots[i].toString();
      URI rel = URI.create(root.endsWith("/") ? root : root + "/").relativize(file);
      if (!rel.equals(file))
        return URI.create("/" + rel.getRawPath());
    }
    return null;
  }

  /** web.xml URI -> { last modified, its JspConfiguration } */
  private static final Map _configurations = new HashMap();

  /** The jsp-config properties of a page from the application's WEB-INF/web.xml; null when none apply. */
  public static JspPropertySet findPropertySet(ICPL cpl, IFile page) {
    URI webXml = cpl == null ? null : findResource(cpl, "/WEB-INF/web.xml");
    URI path = webXml == null ? null : getRelativePath(page.getURI(), cpl);
    if (path == null)
      return null;
    Long modified = Long.valueOf("file".equals(webXml.getScheme()) ? new File(webXml).lastModified() : 0);
    synchronized (_configurations) {
      Object[] entry = (Object[]) _configurations.get(webXml);
      if (entry == null || !modified.equals(entry[0])) {
        try (Reader in = new InputStreamReader(FS.getInputStream(FS.getIFile(webXml)),
                                               StandardCharsets.UTF_8)) {
          JspConfiguration config = new JspConfiguration(in);
          config.findPropertySet("/"); // reads web.xml while it is open
          entry = new Object[] { modified, config };
        } catch (Exception e) {
          entry = new Object[] { modified, null };  // an unreadable web.xml leaves the defaults
        }
        _configurations.put(webXml, entry);
      }
      return entry[1] == null ? null : ((JspConfiguration) entry[1]).findPropertySet(path.getPath());
    }
  }

  public static IFile getIFileForPath(ICPL cpl, String path) {
    URI uri = findResource(cpl, path);
    return uri == null ? null : FS.getIFile(uri);
  }

  /** The compiler option backwardCompatible="true" relaxes some checks into warnings. */
  public static boolean isBackwardCompatible(ICPL cpl) {
    IJspCompilerOptions options = cpl == null ? null
        : (IJspCompilerOptions) cpl.getFeature(IJspCompilerOptions.class);
    return options != null && "true".equalsIgnoreCase(options.getCompilerOption("backwardCompatible"));
  }
}
