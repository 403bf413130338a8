/*
 * Collects tag library descriptors for a JSP compiler project and resolves taglib directives to
 * parsed library metadata. Setting the ICPL rebuilds everything: built-in libraries loaded from
 * serialized resources come first, then each web root (a directory, a .war or a jar URI) is
 * scanned for web.xml taglib entries, TLD files, TLDs inside WEB-INF/lib archives and tag-file
 * directories, and finally extra libraries and extension data objects are added. All results go
 * into shared maps keyed by taglib URI, file path or tag directory, each pointing to a resource
 * URI that keys the parsed TagLibInfoEx. Lookups go through the same maps, and file listeners
 * reparse web.xml and TLD files when they change.
 */
package weblogic.jsp.internal.jsp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.jsp.compiler.Diagnostic;
import weblogic.jsp.compiler.DiagnosticList;
import weblogic.jsp.compiler.FileChange;
import weblogic.jsp.compiler.ICPL;
import weblogic.jsp.compiler.ICPLFeature;
import weblogic.jsp.compiler.IFileListener;
import weblogic.jsp.compiler.ISourceFile;
import weblogic.jsp.compiler.IToken;
import weblogic.jsp.compiler.jsp.IJspCompilerOptions;
import weblogic.jsp.compiler.jsp.ITagLibraryFeature;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.jsp.filereferences.FileReferencesImpl;
import weblogic.jsp.internal.jsp.tag.TagFileInfoEx;
import weblogic.jsp.internal.jsp.tag.TagFileSynchronizer;
import weblogic.jsp.internal.jsp.tag.TagFileTagInfo;
import weblogic.jsp.internal.jsp.tag.TagLibInfoEx;
import weblogic.jsp.wlw.filesystem.IFile;
import weblogic.jsp.wlw.util.ArrayMap;
import weblogic.jsp.wlw.util.ArraySet;
import weblogic.jsp.wlw.util.filesystem.FS;
import weblogic.utils.XXEUtils;

/**
 * Each map registration is first-writer-wins, so the order of the init steps decides which library
 * wins when two sources claim the same URI.
 */
public class JspTagLibraryFeature implements ITagLibraryFeature, ICPLFeature
{
	public static final String TAGLIB_TLDO_NAME = "data.do";
	public static final String JSTL = "org/apache/taglibs/standard/";
	public static final String JSF2 = "com/sun/faces/";
	private final static Logger LOGGER = Logger.getLogger(JspTagLibraryFeature.class.getName());

	/**
	 * Shared instance used when no ICPL object can be provided; it only knows
	 * the built-in tag libraries.
	 */
	private static JspTagLibraryFeature implDefault = null;

	/**
	 * Lazily builds one shared instance with a null ICPL; init then stops after the built-in
	 * libraries, so this instance knows only those.
	 */
	public static synchronized ITagLibraryFeature getDefaultImpl()
	{
		if (implDefault == null)
		{
			implDefault = new JspTagLibraryFeature();
			implDefault.setCPL(null);
		}

		return implDefault;
	}

	/**
	 * Classpath prefixes probed for a serialized DataObject; each is joined with TAGLIB_TLDO_NAME,
	 * so the first is looked up as its prefix followed by "data.do".
	 */
	private static final String [] EXTENSION_LOCATIONS =
	{
		    JSTL, JSF2
	};
	
	/**
	 * Recreated on every init and given the same URI and resource maps, so the parser can register
	 * what it finds in them directly.
	 */
	private JspTagLibraryParser         _parser;
	/**
	 * The built-in tables are static and shared by all instances; initBuiltInTaglibs fills them
	 * once per class loader.
	 */
	private static TagLibInfoEx         tliHtml;
	private static TagLibInfoEx         tliCSS;
	private static TagLibInfoEx         tliStandard;
	private static TagLibInfoEx         tliStandard_compat;
	private static TagLibInfoEx         tliDirectives;

	/**
	 * Pseudo web root derived from a binary path when no real WEB-INF root is found; when set, it
	 * replaces the entry root for archive lookups and supplies the scheme for root-based taglib
	 * URIs.
	 */
	protected URI _projectRootHack;

	/**
	 * Taglib URI (declared URI, reliable URN or bare TLD file name) to resource URI; entries are
	 * added only if the key is absent.
	 */
	private Map                         _tldURIMap;		// URI -> URI
	/**
	 * Root-based paths ("/WEB-INF/...") and implicit.tld URI strings to resource URIs;
	 * resolveRelativeTaglibURI checks it first.
	 */
	protected Map                       _tldFileMap; 	// Relative file path -> URI
	/**
	 * Tag directory path such as "/WEB-INF/tags" to the resource URI of the library built for it.
	 */
	private Map                         _tldTagdirMap;	// Path -> URI
	/**
	 * Resource URI to parsed TagLibInfoEx. It is also the lock that guards this map and the two
	 * URI maps together.
	 */
	private Map                         _tldResourceMap;
	/**
	 * Archive URIs already scanned, so each jar's TLDs are parsed only once per init.
	 */
	public Set                        	_jarSet;
	/**
	 * Physical locations of binary archives; only used by init when no web root with WEB-INF is
	 * found, so with this empty list that fallback never runs.
	 */
	protected URI[] getBinaryPaths()
	{
		return new URI[0];	// JAR binaries physical paths
	}
	protected ICPL getCPL()
	{
		return _cpl;
	}
	private ICPL _cpl;
	/**
	 * Created once per instance and kept across init calls, so tag-file instances registered with
	 * it outlive a re-init.
	 */
	private TagFileSynchronizer tagFileSynchronizer = new TagFileSynchronizer();
	
	/**
	 * Replaces the project and rebuilds every map from scratch; anything registered before is
	 * dropped.
	 */
	public void setCPL(ICPL cpl)
	{
		_cpl = cpl;
		init();
		// The parser is told parsing is finished only after the whole init sequence has run.
		if (_parser != null)
			_parser.doneParsingTaglibs();
	}

	protected Object getDataStore()
	{
		// TODO: Propagate persisted TLDO data
		return null;
	}

    protected static final String PROP = ITagLibraryFeature.class.getName();
    
    private static final boolean PARSE_ALL_TAGLIBS = false;
    
    private static ThreadLocal localLoader = new ThreadLocal();

    /**
     * Where a taglib directive came from. diags may be null to suppress diagnostics; when it is
     * not null, tokenError must be set because its offsets mark the error range.
     */
    public static class TagLibraryContext
    {
        public TagLibraryContext(IFile file, IToken tokenError, DiagnosticList diags)
        {
            this.file = file;
            this.tokenError = tokenError;
            this.diags = diags;
        }
        
        public final IFile file;
        public final IToken tokenError;
        public final DiagnosticList diags;
    }
    
    /**
     * Resolves a taglib URI that names a TLD path rather than a registered URI. It tries the
     * cached path map first, then parses the file on demand through addTagLibraryInfoFile. Returns
     * null when there is no context, when the scheme differs from the referencing file's, or when
     * the file is not found.
     */
    protected URI resolveRelativeTaglibURI(String strURI, TagLibraryContext ctx)
    {
        // this also handles file URIs with absolute (root based) paths
        URI ret = null;

        ret = (URI)_tldFileMap.get(strURI);
        if( ret != null )
            return ret;
        
        // Without a context there is no referencing file to resolve against, so only cached paths
        // can be answered.
        if (ctx == null)
            return null;

        try
        {
            IFile entry = ctx.file;
            
            String scheme = entry.getURI().getScheme();
            
            // Root-based paths take the pseudo root's scheme, so "/WEB-INF/c.tld" is checked
            // against that scheme instead of the referencing file's.
            if (_projectRootHack != null && strURI.startsWith("/"))
                scheme = _projectRootHack.getScheme();

            String strURIScheme = URI.create(strURI).getScheme();
            
            
            if ( (strURIScheme != null) && !strURIScheme.equals(scheme) )
                return null;
            
            // A malformed strURI makes URI.create throw IllegalArgumentException, which lands in
            // the general catch below and becomes an invalid-taglib diagnostic; an IOException
            // only leaves the result null.
            ret = addTagLibraryInfoFile(entry.getURI(), strURI);
        }
        catch(IOException e)
        {         
            // File not found.
        }
        catch (Exception e)
        {
            if( ctx.diags != null )
            {
                ctx.diags.add(ctx.tokenError.getStartingOffset(), ctx.tokenError.getEndingOffset(),
                              "jsp.directive.taglib.invalid", null, Diagnostic.Severity.ERROR);
            }
        }
        return ret;
    }
    
	/**
	 * Built-in libraries are registered before any project source, so a project TLD declaring one
	 * of their URIs cannot replace them in _tldURIMap.
	 */
	protected void init()
	{
		// Fills the static tables before addBuiltInTaglibs reads them.
		initBuiltInTaglibs();
		_tldFileMap = new ArrayMap();
	    _tldURIMap = new ArrayMap();
        _tldTagdirMap = new ArrayMap();
		_tldResourceMap = new HashMap();
	    _jarSet = new ArraySet();
        _parser = new JspTagLibraryParser(_cpl, _tldURIMap, _tldResourceMap, tagFileSynchronizer);

        boolean webInf = false;

        addBuiltInTaglibs();
        addPersistedTaglibs();

        // With no project there are no roots, extra libraries or class loader to scan, so init
        // ends after built-ins.
        if (_cpl == null)
            return;
        
        IWebAppProjectFeature webapp = 
            (IWebAppProjectFeature)_cpl.getFeature(IWebAppProjectFeature.class);

        if (webapp != null)
        {
            // Each root is classified by scheme: a jar: URI or a file: URI ending in ".war" is
            // opened as an archive and needs a WEB-INF/web.xml entry, while any other file: URI
            // needs a WEB-INF directory.
            URI[] paths = webapp.getRoots();
            for (int i=0; i<paths.length; i++)
            {
                URI rootPath = paths[i];
                // The archive is closed in the finally block below, so every init(rootPath, jar)
                // step must finish reading before returning.
                if (rootPath.getScheme().equals("jar"))
                {
                    JarFile jar = null;
                    try
                    {
                        jar = new JarFile(rootPath.getPath());
                        if (jar.getEntry("WEB-INF/web.xml") == null)
                            continue;
                        init(rootPath, jar);
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        if (jar != null)
                        {
                            try { jar.close(); } catch (Exception e) {}
                        }
                    }
                }
                else if (rootPath.getScheme().equals("file") &&
                         rootPath.getSchemeSpecificPart().endsWith(".war"))
                {
                    JarFile jar = null;
                    try
                    {
                        jar = new JarFile(rootPath.getSchemeSpecificPart());
                        if (jar.getEntry("WEB-INF/web.xml") == null)
                            continue;
                        init(rootPath, jar);
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        if (jar != null)
                        {
                            try { jar.close(); } catch (Exception e) {}
                        }
                    }
                }
                else if (rootPath.getScheme().equals("file"))
                {
                    // Directory roots without WEB-INF are skipped and do not count as web roots.
                    if (!(new File(FileReferencesImpl.resolve(rootPath,"WEB-INF")).exists()))
                        continue;
                    init(rootPath);
                }
                // Reached for every root that was not skipped, which turns off the binary-path
                // fallback below.
                webInf = true;
            }
        }
        
        // Fallback for projects with no usable web root. For a binary path
        // "/x/app/WEB-INF/lib/a.jar", pos is the index of "/WEB-INF/", so the pseudo root becomes
        // file:/x/app/ and is scanned like a directory root.
        if (!webInf)
        {
            URI[] binaryPaths = getBinaryPaths();
            for (int i=0; i<binaryPaths.length; i++)
            {
                String path = binaryPaths[i].getPath();
                int pos;

                if  ( ((pos = path.indexOf("/WEB-INF/")) != -1) ||
                      ((pos = path.indexOf("/web-inf/")) != -1) )
                {
                    try
                    {
                        // Only the first binary path that yields a pseudo root is used, because of
                        // the break after a successful init.
                        _projectRootHack = new URI("file", null, path.substring(0, pos+1), null);
                        init(_projectRootHack);
                        // TODO: Add support for multiple pseudo roots
                        break;
                    }
                    catch (Exception e) { /* ignore */ }
                }
            }
        }
		// Extra libraries are scanned after the web roots, so URIs already mapped from a root keep
		// their resources.
		initFromExtraLibs(webapp != null ? webapp.getExtraLibs() : null);
        
        // Extension libraries come last and only fill URIs that nothing earlier claimed.
        initAndAddExtensionTagLibs();
    }
	
  /**
   * Serialized snapshot of a resource map. It writes its own compact form: an entry count followed
   * by key and library pairs, with each library written through TagLibInfoEx.write.
   */
  public static class DataObject implements Serializable
  {
      private Map<String, TagLibInfoEx> _tldResourceMap;

      public DataObject(Map tldResourceMap)
      {
          _tldResourceMap = tldResourceMap;
      }

      public Map<String, TagLibInfoEx> getTldResourceMap()
      {
          return _tldResourceMap;
      }

      /**
       * The count is written before the entries, and readObject depends on this exact order.
       */
      private void writeObject(ObjectOutputStream out) throws IOException
      {
          out.writeInt(_tldResourceMap.size());
          Iterator<Map.Entry<String, TagLibInfoEx>> it = _tldResourceMap.entrySet().iterator();
          while (it.hasNext())
          {
              Map.Entry<String, TagLibInfoEx> entry = it.next();
              TagLibInfoEx tli = entry.getValue();
              out.writeUTF(entry.getKey());
              tli.write(out);
          }
      }

      /**
       * Entries whose library reports stale are dropped, so the map can end up with fewer entries
       * than the count read.
       */
      private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
      {
          _tldResourceMap = new HashMap();
          int len = in.readInt();
          // Stale entries are skipped
          for (int i=0; i<len; i++)
          {
        	  String key = in.readUTF();
        	  if (key == null)
        		  continue;
              // The library must always be read, even if it is then skipped, to keep the stream
              // aligned with the next key.
              TagLibInfoEx tli = TagLibInfoEx.read(in);
              if (tli.isStale())
            	  continue;
              _tldResourceMap.put(key, tli);
          }
      }
  }
  
  /**
   * A null array means the webapp feature is absent; each URI is treated as a local jar file.
   */
  private void initFromExtraLibs(URI[] uris)
  {
      if (uris == null)
          return;

      for (URI uri : uris)
          parseTLDsFromJar(new File(uri),null);
  }
  
  /**
   * Reads the prebuilt DataObjects through the project's class loader and registers each entry,
   * using its string key as both taglib URI and resource URI.
   */
  private void initAndAddExtensionTagLibs() 
  {
      ClassLoader loader = _cpl.getClassLoader();

      List<DataObject> dataObjects = loadDataObjects(loader);
      for (DataObject dataObject : dataObjects)
      {
          for (Map.Entry<String, TagLibInfoEx> entry : dataObject.getTldResourceMap().entrySet())
          {
              try
              {
                  // A key that is not a valid URI is printed and skipped; the other entries are
                  // still registered.
                  addTagLibraryResource(entry.getKey(), 
                          new URI(entry.getKey()),
                          entry.getValue(), 
                          _tldURIMap, false);
              }
              catch (URISyntaxException e)
              {
                  e.printStackTrace();
              }
          }
      }
  }

  /**
   * Returns only the locations whose resource was found and read, so the list may be empty but is
   * never null.
   */
  private static List<DataObject> loadDataObjects(ClassLoader loader) 
  {
      List<DataObject> list = new ArrayList<DataObject>();
      for ( String extensionURI : EXTENSION_LOCATIONS)
      {
          DataObject dataObject = loadDataObject(extensionURI, loader);
          if (dataObject != null)
              list.add(dataObject);
      }
      
      return list;
  }
  
  /**
   * Returns null when the resource is missing or cannot be deserialized; any read error is
   * printed, not thrown.
   */
  public static DataObject loadDataObject(String extensionURI, ClassLoader loader)
  {
      InputStream in = loader.getResourceAsStream(extensionURI + TAGLIB_TLDO_NAME);
      if (in == null) {
          return null;
      }
      ObjectInputStream ois = null;
      try
      {
          // Closing the ObjectInputStream in finally also closes the underlying resource stream.
          ois = new ObjectInputStream(in);
          return (DataObject)ois.readObject();
      } 
      catch (Exception e)
      {
          e.printStackTrace();
          return null;
      }
      finally
      {
          if (ois != null)
          {
              try
              {
                  ois.close();
              } 
              catch (IOException eio)
              {
                  eio.printStackTrace();
              }
          }
      }
  }
	
	/**
	 * Maps the four built-in URIs to themselves as resource URIs and registers the static tables.
	 * The standard JSP table is chosen by the compiler option "rtexprvalueJspParamName":
	 * Boolean.valueOf gives true only for "true", ignoring case, and true selects the compat
	 * table.
	 */
	private void addBuiltInTaglibs()
	{
		try
		{
            boolean bkCompat = false;
            
            if( getCPL() != null ) {
                IJspCompilerOptions compilerOption = (IJspCompilerOptions)getCPL().getFeature(IJspCompilerOptions.class);
                if (compilerOption != null) {
                    String option = compilerOption.getCompilerOption("rtexprvalueJspParamName");
                    if ( option != null )
                        bkCompat = Boolean.valueOf(option);    
                }
            }
            
			addTagLibraryResource("http://www.bea.com/workshop/jsp-tags-html-1.0", new URI("http://www.bea.com/workshop/jsp-tags-html-1.0"), tliHtml, _tldURIMap, false);
			addTagLibraryResource("http://www.bea.com/workshop/css-tags-1.0",      new URI("http://www.bea.com/workshop/css-tags-1.0"     ), tliCSS,  _tldURIMap, false);
			// Only one of the two standard tables is registered, so the option must be set before
			// setCPL for the choice to take effect.
			addTagLibraryResource("http://java.sun.com/JSP/Page",                  new URI("http://java.sun.com/JSP/Page"                 ), (bkCompat) ? tliStandard_compat : tliStandard, _tldURIMap, false);
			addTagLibraryResource("http://www.bea.com/workshop/jsp-directives-1.0",new URI("http://www.bea.com/workshop/jsp-directives-1.0"), tliDirectives, _tldURIMap, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronizing on the class lets concurrent instances share one load; a non-null tliHtml
	 * marks the tables as already loaded.
	 */
	private static void initBuiltInTaglibs()
	{
		synchronized (JspTagLibraryFeature.class)
		{
			if (tliHtml != null)
				return;

			try
			{
				ObjectInputStream ois;
				ClassLoader loader = JspTagLibraryFeature.class.getClassLoader();
				// Each table is read in turn from a classpath resource; a missing resource makes
				// the constructor fail and the exception is printed, leaving later tables null.
				ois = new ObjectInputStream(loader.getResourceAsStream("weblogic/jsp/internal/jsp/html.tldo"));
				tliHtml = TagLibInfoEx.read(ois);
				ois.close();

				ois = new ObjectInputStream(loader.getResourceAsStream("weblogic/jsp/internal/css/css.tldo"));
				tliCSS = TagLibInfoEx.read(ois);
				ois.close();

				ois = new ObjectInputStream(loader.getResourceAsStream("weblogic/jsp/internal/jsp/standard_compat.tldo"));
				tliStandard_compat = TagLibInfoEx.read(ois);
				ois.close();
                
				ois = new ObjectInputStream(loader.getResourceAsStream("weblogic/jsp/internal/jsp/standard.tldo"));
				tliStandard = TagLibInfoEx.read(ois);
				ois.close();

				ois = new ObjectInputStream(loader.getResourceAsStream("weblogic/jsp/internal/jsp/directives.tldo"));
				tliDirectives = TagLibInfoEx.read(ois);
				ois.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Restores libraries from the data store when one exists. Source-location bit 0x10 marks
	 * tag-directory libraries, which go into the tag directory map by their reliable URN; the
	 * others are added to the URI map.
	 */
	private void addPersistedTaglibs()
	{
		Object ds = getDataStore();
		if (ds == null)
			return;
		DataObject data = null;
		if (data != null)
		{
			_tldResourceMap.putAll(data.getTldResourceMap());
			Iterator it = _tldResourceMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				URI resourceURI  = (URI)entry.getKey();
				TagLibInfoEx tli = (TagLibInfoEx)entry.getValue();
				if ((tli.getSourceLocations() & 0x10) != 0)
				{
					String strURI = tli.getReliableURN();
					_tldTagdirMap.put(strURI, resourceURI);
					continue;
				}
				// make updated reliable URN map
				String strURI = tli.getReliableURN();
				if (strURI != null)
					addTagLibraryURI(strURI, resourceURI);
			}
		}
	}

	/**
	 * Directory roots are processed in a fixed order: web.xml first, so its explicit taglib URIs
	 * claim their keys before scanned TLDs, archives and tag directories.
	 */
	private void init(URI rootPath)
	{
		assert(rootPath.getScheme().equals("file"));

		initFromWebXML(rootPath);
		initFromTLDs(rootPath);
		initFromJars(rootPath);
		initFromTagFiles(rootPath, FileReferencesImpl.resolve(rootPath, "WEB-INF/tags"));
	}
	
	/**
	 * Same order as the directory variant, with every lookup done against entries of the open
	 * archive.
	 */
	private void init(URI rootPath, JarFile jar)
	{
		initFromWebXML(rootPath, jar);
		initFromTLDs(rootPath, jar);
		initFromJars(rootPath, jar);
		initFromTagFiles(rootPath, jar);
	}

	/**
	 * Maps a directive URI to a resource URI according to its format. Callers already hold the
	 * _tldResourceMap lock; taking it again here is re-entrant.
	 */
	private URI resolveTaglibURI(final String strURI, final int URIFormat,
			final TagLibraryContext ctx)
	{
		synchronized (_tldResourceMap)
		{
			URI ret = null;
			switch (URIFormat)
			{
			// Format 0 is a plain uri attribute: a registered URI wins, and otherwise it is
			// treated as a TLD path.
			case 0:
				ret = (URI) _tldURIMap.get(strURI);
				if (ret != null)
					return ret;

				return resolveRelativeTaglibURI(strURI, ctx);
			// Format 1 is a tagdir attribute; "/WEB-INF/tags/" is looked up as "/WEB-INF/tags".
			case 1:
				String localTaglibURI = removeTrailingSlash(strURI);
				return (URI) _tldTagdirMap.get(localTaglibURI);
			// Format 2 accepts URNs. For example "urn:jsptagdir:/WEB-INF/tags/" loses its trailing
			// slash, then its prefix, and "/WEB-INF/tags" is looked up in the tag directory map;
			// "urn:jsptld:" strips to a path resolved like format 0.
			case 2:
				localTaglibURI = removeTrailingSlash(strURI);
				String strJspTagdirURN = "urn:jsptagdir:";
				String strJspTldURN = "urn:jsptld:";
				if (localTaglibURI.startsWith(strJspTagdirURN))
					return (URI) _tldTagdirMap.get(localTaglibURI.substring(strJspTagdirURN.length()));

				if (localTaglibURI.startsWith(strJspTldURN))
					return resolveRelativeTaglibURI(localTaglibURI.substring(strJspTldURN.length()), ctx);

				URI uri = (URI) _tldURIMap.get(localTaglibURI);
				if (uri == null)
					uri = resolveRelativeTaglibURI(localTaglibURI, ctx);
				return uri;
			default:
				assert(false);
			}
			return null;
		}
	}
	
	/**
	 * Removes a single trailing slash, so "a//" becomes "a/" and "" stays "".
	 */
	private String removeTrailingSlash(String strURI)
	{
		if (strURI.endsWith("/"))
			strURI = strURI.substring(0, strURI.length()-1);
		return strURI;
	}

	/**
	 * Builds the URI of an entry inside the archive that jarURI names, through the file-system
	 * layer.
	 */
	public static URI getJarEntryURI(final URI jarURI, final String entry)
	{
		return FS.getIFile(FS.getIFile(jarURI), entry).getURI();
	}

	/**
	 * Returns a copy of the cached library with the directive's URI and, when the library declares
	 * none, its prefix, so per-page changes never touch the shared instance. Null URI or prefix
	 * returns null without diagnostics.
	 */
	public ITagLibraryFeature.ITagLibInfoEx getTagLibraryInfo(final String strURI, final String strPrefix, 
			final int URIFormat, final TagLibraryContext ctx)
	{
	    if( strURI != null && strPrefix != null )
	    {
			TagLibInfoEx clone = null;
			TagLibInfoEx tli = null;
			URI uri = null;
			// The lookup and the map read happen under one lock so the URI cannot be removed
			// between them.
			synchronized (_tldResourceMap)
			{
				uri = resolveTaglibURI(strURI, URIFormat, ctx);
				tli = (TagLibInfoEx) _tldResourceMap.get(uri);
			}

			// A plain format-2 URI that did not resolve returns null silently, with no
			// unknown-taglib diagnostic.
			if ((uri == null) && (URIFormat == 2) && 
					!strURI.startsWith("urn:jsptagdir:") && !strURI.startsWith("urn:jsptld:"))
				return null;

			if (tli != null)
			{
				// Requires that TagLibInfoEx.clone returns a TagLibInfoEx, which the cast
				// enforces.
				clone = (TagLibInfoEx) tli.clone();
				clone.setURI(strURI);
				if (clone.getPrefixString() == null)
					clone.setPrefix(strPrefix);
			}
	
			// Validation runs on the cached library, not the clone, and reports through the
			// context's diagnostics.
			if (ctx != null && ctx.diags != null)
			{
				if (tli != null)
					tli.validate(ctx);
				else
					// taglib not found.
					ctx.diags.add(ctx.tokenError.getStartingOffset(),
							ctx.tokenError.getEndingOffset(),
							"jsp.directive.taglib.unknown", null,
							Diagnostic.Severity.ERROR);
			}
	
			return clone;
	    }
	    
	    return null;
	}

	/**
	 * Return a URI to the tld file relative to CPL, or null if it cannot be found
	 * @param strURI taglib uri
	 * @param entry URI of the referencing file, used to resolve relative paths
	 */
	private URI findResource (String strURI, URI entry)
	{
		// Root-based paths ("/x.tld") are looked up directly; relative ones are first resolved
		// against the referencing file's path within the project, then tried as given.
		URI resourceURI = null;
		boolean fileRel = !strURI.startsWith("/");
		if (!fileRel)
		{
			resourceURI = JspLanguageX.findResource(_cpl, strURI);
		}
		else
		{
			if (entry != null)
			{
				URI relative = JspLanguageX.getRelativePath(entry, _cpl);
				resourceURI = relative.resolve(URI.create(strURI)).normalize();
				resourceURI = JspLanguageX.findResource(_cpl, resourceURI.getPath());
			}
			// A final fallback prefixes WEB-INF: "x.tld" and "/x.tld" both become "WEB-INF/x.tld".
			if (resourceURI == null)
				resourceURI = JspLanguageX.findResource(_cpl, strURI);
		}

		// Possibly WLW file resource in the WEB-INF dir
		if (resourceURI == null)
			resourceURI = JspLanguageX.findResource(_cpl, "WEB-INF" + (fileRel ? "/" : "") + strURI);

		if (resourceURI == null)
			return null;
		
		return resourceURI;
	}
	
	/**
	 * Finds a TLD referenced by a directive and parses it on demand, marking it with source bit 8.
	 * Returns the resource URI even when nothing was parsed, or null when no resource was found.
	 */
	protected URI addTagLibraryInfoFile (URI entry, String strURI) throws Exception
	{
		URI resourceURI = findResource(strURI, entry);
		if (resourceURI == null)
			return null;
		try
		{
			// Already-parsed resources and non-file resources are returned without parsing; only
			// local files can be read here.
			if (_tldResourceMap.containsKey(resourceURI) || !"file".equals(resourceURI.getScheme()))
				return resourceURI;
	
			File file = new File(resourceURI);
			if (file.exists())
			{
				TagLibInfoEx tli = _parser.parseTLD(file);
				if (tli != null)
				{
					// Passing null as the map means the directive's own URI is not added to
					// _tldURIMap; only the TLD's reliable URN is.
					tli.addSourceLocation(8);
					addTagLibraryResource(strURI, resourceURI, tli, null, true);
				}
			}
	
			return resourceURI;
		}
		finally
        {
		    // Runs even if parsing throws, so a root-based path keeps mapping to its resource and
		    // later lookups hit _tldFileMap first.
		    if(strURI.startsWith("/"))
                _tldFileMap.put(strURI, resourceURI);
        }
	}

	/**
	 * Archive counterpart of addTagLibraryInfoFile: the TLD is looked up relative to the
	 * referencing entry, then as a bare entry name, then under WEB-INF, and the last candidate URI
	 * is returned even if no entry exists.
	 */
	protected URI addTagLibraryInfoJar(URI entryRoot, URI entry, String strURI) throws Exception 
	{
		// The TLD may be at the root of the archive, or relative to the entry or WEB-INF.
		// If a pseudo project root was derived from the binary paths, it is used instead of entryRoot.
		
		URI fileURI = _projectRootHack == null ? entryRoot : _projectRootHack;

		URI resourceURI;
		String entryPath;
		// A leading slash is removed to form an archive entry name, so "/WEB-INF/c.tld" becomes
		// "WEB-INF/c.tld".
		boolean fileRel = !strURI.startsWith("/");
		if (fileRel)
		{
			resourceURI = FileReferencesImpl.resolve(getJarEntryURI(fileURI,
					entry.getFragment()), strURI);
			entryPath = strURI;
		}
		else
		{
			entryPath = strURI.substring(1);
			resourceURI = getJarEntryURI(fileURI, entryPath);
		}

		try
		{
			// Each candidate is checked against the cache before opening the archive, so repeat
			// lookups cost no I/O.
			if (_tldResourceMap.containsKey(resourceURI))
				return resourceURI;

			JarFile jar = null;
			try
			{
				jar = new JarFile(fileURI.getPath());
				
				// TODO: Search the whole JAR file for this?

				ZipEntry zipe = jar.getEntry(entryPath);
				if (zipe == null)
				{
					if (fileRel)
					{
						// For relative names the resource URI is recomputed for the entry named
						// exactly by strURI, replacing the one resolved against the referencing
						// entry.
						entryPath = strURI;
						resourceURI = getJarEntryURI(fileURI, entryPath);
						if (_tldResourceMap.containsKey(resourceURI))
							return resourceURI;
						zipe = jar.getEntry(entryPath);
					}
					if (zipe == null)
					{
						// For "c.tld" this tries "WEB-INF/c.tld"; for "/c.tld" it also tries
						// "WEB-INF/c.tld".
						entryPath = "WEB-INF" + (fileRel ? "/" : "") + strURI;
						resourceURI = getJarEntryURI(fileURI, entryPath);
						if (_tldResourceMap.containsKey(resourceURI))
							return resourceURI;
						zipe = jar.getEntry(entryPath);
						if (zipe == null)
							return resourceURI;
					}
				}

				// Parsing happens outside the resource-map lock, as the locking note below
				// requires.
				TagLibInfoEx tli = _parser.parseTLD(jar, zipe);
				if (tli != null)
				{
					tli.addSourceLocation(8);
					addTagLibraryResource(strURI, resourceURI, tli, null, true);
				}
			}
			finally
			{
				if (jar != null)
				{
					try { jar.close(); } catch (Exception e) {}
				}
			}
			return resourceURI;
		}
		finally
		{
		    // Same bookkeeping as addTagLibraryInfoFile: root-based URIs are cached even when
		    // parsing failed.
		    if(strURI.startsWith("/"))
		        _tldFileMap.put(strURI, resourceURI);
		}
	}

	/**
	 * Filter is a bit mask matched against each library's source locations; Integer.MAX_VALUE
	 * disables it. For example, locations 5 (bits 1 and 4) pass filter 1, while locations 2 fail
	 * it. Libraries marked not to enumerate are always left out.
	 */
	public ITagLibraryFeature.ITagLibInfoEx[] getTagLibraries(int filter)
	{
	    ITagLibraryFeature.ITagLibInfoEx[] exs = null;
		synchronized (_tldResourceMap)
		{
			ArrayList list = new ArrayList(_tldResourceMap.size());
			Iterator it = _tldResourceMap.values().iterator();
			while (it.hasNext()) 
			{
				TagLibInfoEx library = (TagLibInfoEx)it.next();
				if (library.getDontEnum())
					continue;
				if ((filter != Integer.MAX_VALUE) && ((library.getSourceLocations() & filter) == 0))
					continue;
				list.add(library);
			}
			
			exs = (ITagLibraryFeature.ITagLibInfoEx[]) list.toArray(new ITagLibraryFeature.ITagLibInfoEx[list.size()]);
		}
		
		return exs;
	}
	
	/**
	 * Returns every enumerable library, with no source filter.
	 */
	public ITagLibraryFeature.ITagLibInfoEx[] getTagLibraries()
	{
		return getTagLibraries(Integer.MAX_VALUE);
	}

	public ITagLibraryFeature.ITagLibInfoEx getTagLibraryInfo(String uri, String prefix)
	{
		return getTagLibraryInfo(uri, prefix, 0);
	}

	public ITagLibraryFeature.ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int URIFormat)
	{
		return getTagLibraryInfo(uri, prefix, URIFormat, null);
	}
	
	/**
	 * Resolves as format 0 with no context, so an unregistered path is only found if _tldFileMap
	 * already holds it.
	 */
	public URI getTLDfileLocation(String strURI)
	{
		URI uri;
		synchronized (_tldResourceMap)
		{
			uri = resolveTaglibURI(strURI, 0, null);
		}
	
		return uri;
	}
	
	// In multi-threading environment, all accesses to _tldResourceMap, _tldURIMap, and _tldTagdirMap should be done
	// in synchronized scope. But if some of them are already synchronized (i.e., synchronized(_tldResourceMap)), then
	// it is okay not to do synchronization as long as the outer code of the scope is synchronized. However, calling 
	// parser.parseTLD is always out of synchronized(_tldResourceMap).
	
	private void addTagLibraryURI (final String uri, final URI resourceURI)
	{
		// Keeps the first mapping for a URI; later calls with the same URI are ignored.
		synchronized (_tldResourceMap)
		{
			if (!_tldURIMap.containsKey(uri))
				_tldURIMap.put(uri, resourceURI);
		}
	}
	
	/**
	 * Same first-wins rule for the path map, under the same lock.
	 */
	private void addTagLibraryFileURI(String uri, URI resourceURI)
    {
        synchronized (_tldResourceMap)
        {
            if (!_tldFileMap.containsKey(uri))
                _tldFileMap.put(uri, resourceURI);
        }        
    }
	
	/**
	 * Registers a library under up to three keys: the given URI in the given map, its reliable URN
	 * in _tldURIMap, and its resource URI in _tldResourceMap. Each insert happens only if the key
	 * is absent, so the first registration of a resource keeps its library instance.
	 */
	private void addTagLibraryResource(String uri, URI resourceURI,
			TagLibInfoEx tli, Map map, boolean minimize)
	{
		// A missing resource or library is ignored, which lets callers pass failed parse results
		// without checking.
		if ((resourceURI == null) || (tli == null))
			return;
		
		synchronized (_tldResourceMap)
		{
			if (uri != null && map != null && !map.containsKey(uri))
				map.put(uri, resourceURI);
			
			// An empty reliable URN is treated like null and not registered.
			uri = tli.getReliableURN();
			if (uri != null && uri.length() > 0 && !_tldURIMap.containsKey(uri))
				_tldURIMap.put(uri, resourceURI);

			if (!_tldResourceMap.containsKey(resourceURI))
			{
				_tldResourceMap.put(resourceURI, tli);
			}
		}
	}
	
	/**
	 * Registers a listener so later edits to web.xml are reparsed, then parses it once now.
	 */
	private void initFromWebXML(URI root)
	{
		File fileWebXML = new File(FileReferencesImpl.resolve(root, "WEB-INF/web.xml"));
		if (fileWebXML.exists())
		{
			_cpl.addChangeListener(new WebXmlChangeListener(root, fileWebXML), WebXmlChangeListener.class);
			parseTldFromWebXML(fileWebXML, null, root);
		}
	}
	
	/**
	 * Parses web.xml with a namespace-aware DOM and registers each taglib element through
	 * addTagLib; a failure on one element does not stop the rest.
	 */
	private void parseTldFromWebXML(File fileWebXML, JarFile jar, URI root)
	{
		assert (fileWebXML != null || jar != null):"fileWebXML and jar cannot both be null";

		DocumentBuilderFactory dbf = null;
		boolean isContextCLSet = false;		
		InputStream in = null;
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		try
		{
			// The context class loader is switched to this class's loader while parsing and
			// restored in the finally block, only if it was changed.
			if (cl != this.getClass().getClassLoader())
			{
				isContextCLSet = true;
				thread.setContextClassLoader(this.getClass().getClassLoader());
			}

			// The factory comes from the XXE utility, and the parser's entity resolver is set
			// right after.
			dbf = XXEUtils.createDocumentBuilderFactoryInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setCoalescing(true);
			dbf.setNamespaceAware(true);

            try
            {
              DocumentBuilder db = dbf.newDocumentBuilder();
              db.setEntityResolver(new JspTagLibraryParser.JSPEntityResolver());
              if (jar != null)
              	in = jar.getInputStream(jar.getJarEntry("WEB-INF/web.xml"));
              else
            	in = new BufferedInputStream(new FileInputStream(fileWebXML));
              Document doc= db.parse(in);
              // The "*" namespace matches taglib elements with or without a namespace.
              NodeList nl = doc.getElementsByTagNameNS("*", "taglib");
              
              for (int iTagLib=0; iTagLib < nl.getLength(); iTagLib++)
              {
              	Element elTagLib = (Element) nl.item(iTagLib);
                  try
                  {
                      addTagLib(root, jar, elTagLib);
                  }
                  catch (Exception e)
                  {
                      // Ignore unparsable locations
                  }
              }
            }
            catch(Exception e)
            {
                LOGGER.log( Level.FINE, "Exception occurs while Parsing web.xml", e );
            }
		}
		finally
		{
			try
            {
                // Only the stream opened on a local file is closed here; the archive stream
                // belongs to the JarFile, which the caller closes.
                if (in != null && jar == null)
                    in.close();
            }
            catch (IOException e)
            {
            }
			if (isContextCLSet)
				thread.setContextClassLoader(cl);
		}
	}
	
	/**
	 * Does nothing when the archive has no WEB-INF/web.xml entry.
	 */
	private void initFromWebXML(URI root, JarFile jar)
	{
		ZipEntry entry = jar.getJarEntry("WEB-INF/web.xml");
		if (entry != null)
			parseTldFromWebXML(null, jar, root);
	}

	/**
	 * Reads taglib-uri and taglib-location from a taglib element and registers the library. A
	 * location ending in ".tld" is parsed directly with source bit 1; one ending in ".jar" is
	 * scanned with the URI as explicit URI for its META-INF/taglib.tld.
	 */
	private void addTagLib(URI root, JarFile jar, Element elTagLib) throws Exception
	{
		NodeList nl = elTagLib.getChildNodes();

		String strURI = null;
		String strLocation = null;

		for (int i=0; i < nl.getLength(); i++)
		{
			Node dnChild = nl.item(i);
			if (dnChild.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elChild = (Element) dnChild;
				// Only children holding exactly one text node are read, so a value with comments
				// or nested markup is ignored.
				if (elChild.getChildNodes().getLength() == 1 && elChild.getFirstChild().getNodeType() == Node.TEXT_NODE)
				{
					String strValue = elChild.getFirstChild().getNodeValue().trim();

					if (elChild.getLocalName().equals("taglib-uri"))
						strURI = strValue;

					else if (elChild.getLocalName().equals("taglib-location"))
					{
						strLocation = strValue;
						// The leading slash is dropped: "/WEB-INF/c.tld" becomes "WEB-INF/c.tld",
						// which works both as an archive entry name and as input to findResource.
						if (strLocation.startsWith("/"))
							strLocation = strLocation.substring(1);
					}
				}
			}
		}

		// A URI already mapped, for example by a built-in library, keeps its mapping and this
		// element is skipped.
		if (strLocation != null && strURI != null && !_tldURIMap.containsKey(strURI))
		{
			URI resourceURI;
			// For directories the resource may be null if findResource fails; the File constructor
			// below then throws and the caller skips the element.
			if (jar == null)
				resourceURI = findResource(strLocation, null);
			else
				resourceURI = getJarEntryURI (root, strLocation);
			try
			{
				// The library is already registered, but the finally block still maps this URI to
				// the existing resource.
				if (_tldResourceMap.containsKey(resourceURI))
	              return;
	
				if (jar == null)
				{
					File file = new File(resourceURI);
					if (strLocation.endsWith(".tld"))
					{
						TagLibInfoEx tli = _parser.parseTLD(file);
						tli.setURI(strURI);
						tli.addSourceLocation(1);
						addTagLibraryResource(strURI, resourceURI, tli, _tldURIMap, true);
						// copy reliable URN into TLDURIMap as soon as parseTLD is called.
						if (tli.getReliableURN() != null)
							addTagLibraryURI(tli.getReliableURN(), resourceURI);
					}
					else if (strLocation.endsWith(".jar"))
						parseTLDsFromJar(file,strURI);
				}
				else
				{
					// When the entry is missing, the name is retried under WEB-INF before giving
					// up.
					ZipEntry entry = jar.getEntry(strLocation);
					if (entry == null)
					{
						boolean fileRel = strLocation.startsWith("/");
	
						// Possibly WLW file resource in the WEB-INF dir
						entry = jar.getEntry("WEB-INF" + (fileRel ? "" : "/") + strLocation);
						if (entry == null)
							return;
					}
	
					if (strLocation.endsWith(".tld"))
					{
						TagLibInfoEx tli = _parser.parseTLD(jar, entry);
						tli.setURI(strURI);
						tli.addSourceLocation(1);
						addTagLibraryResource(strURI, resourceURI, tli, _tldURIMap, true);
						// copy reliable URN into TLDURIMap as soon as parseTLD is called.
						if (tli.getReliableURN() != null)
							addTagLibraryURI(tli.getReliableURN(), resourceURI);
					}
					else if (strLocation.endsWith(".jar"))
						parseTLDsFromJar(root, jar, entry, strURI);
				}
			}
			finally
			{
			    // Runs even if the entry was missing or parsing failed, so the declared URI always
			    // maps to its location.
			    addTagLibraryURI(strURI, resourceURI);
			}
		}
	}

	/**
	 * Collects every .tld file under WEB-INF recursively, watches them all with one listener, then
	 * parses each.
	 */
	private void initFromTLDs(URI root)
	{
		URI webInfURI = FileReferencesImpl.resolve(root, "WEB-INF/");
		File fileWebInf = new File(webInfURI);
		List tldList = new ArrayList();
		findTLDs (fileWebInf, tldList);
		_cpl.addChangeListener(new TldChangeListener(root, tldList), TldChangeListener.class);
		
		Iterator i = tldList.iterator();
		while (i.hasNext())
		{
			File file = (File)i.next();
			parseTldFile(file, root);
		}
	}
	
	/**
	 * Parses one TLD file with source bit 2. The bare file name is also mapped in _tldURIMap, and
	 * an implicit.tld file is mapped by its URI string so initFromTagFiles can find it.
	 */
	private void parseTldFile(File file, URI root)
	{
		URI resourceURI = file.toURI();
		// A cached file still gets its name and implicit mappings, which a re-init needs because
		// those maps are rebuilt.
		if (_tldResourceMap.containsKey(resourceURI))
		{
			addTagLibraryURI(file.getName(), resourceURI);			
			if (file.getName().toLowerCase(Locale.ENGLISH).equals("implicit.tld"))
				addTagLibraryFileURI(resourceURI.toString(), resourceURI);			
			return;
		}
		try
		{
			TagLibInfoEx tli = _parser.parseTLD(file);
		
			String uri = tli.getURI();
			if (uri == null)
			{
				// A TLD without its own URI gets its root-based path: root file:/app/ and file
				// /app/WEB-INF/a/b.tld give "/WEB-INF/a/b.tld".
				uri = "/" + root.relativize(resourceURI).toString();
				tli.setURI(uri);
			}
			tli.addSourceLocation(2);
			addTagLibraryResource(uri, resourceURI, tli, _tldFileMap, true);
			// Registered after the resource itself, so a directive naming just "b.tld" resolves to
			// this file unless an earlier file of the same name claimed it.
			addTagLibraryURI(file.getName(), resourceURI);
			if (file.getName().toLowerCase(Locale.ENGLISH).equals("implicit.tld"))
				addTagLibraryFileURI(resourceURI.toString(), resourceURI);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Depth-first walk; list() returns null for a missing or unreadable directory, which ends that
	 * branch.
	 */
	private void findTLDs(File dir, List tldList)
	{
		String[] files = dir.list();
		if (files == null)
			return;
		for (int i = 0; i < files.length; ++ i)
		{
			File child = new File(dir, files[i]);
			if (child.isDirectory())
				findTLDs(child, tldList);

			else if (child.isFile() && files[i].endsWith(".tld"))
				tldList.add(child);
		}
	}

	/**
	 * Archive counterpart of initFromTLDs: every entry under WEB-INF/ ending in ".tld", at any
	 * depth, is parsed with source bit 2.
	 */
	private void initFromTLDs(URI root, JarFile jar)
	{
		Enumeration entries = jar.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String name = entry.getName();
			if (name.startsWith("WEB-INF/") && name.endsWith(".tld"))
			{
				URI resourceURI = getJarEntryURI(root, name);
				if (_tldResourceMap.containsKey(resourceURI))
		            continue;
				try
				{
					TagLibInfoEx tli = _parser.parseTLD(jar, entry);
					// The library's timestamp is the archive file's modification time, since
					// entries have no separate file.
					File file = new File(root.getPath());
					tli.setResource(root, file.lastModified(), resourceURI);
	
					String uri = tli.getURI();
					if (uri == null)
					{
						// Without a declared URI the entry path is used, so "WEB-INF/x.tld"
						// becomes "/WEB-INF/x.tld".
						uri = "/" + name;
						tli.setURI(uri);
					}
					tli.addSourceLocation(2);
					addTagLibraryResource(uri, resourceURI, tli, _tldURIMap, true);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Scans each .jar directly inside WEB-INF/lib; listFiles returns null when the directory is
	 * missing, and then nothing is scanned.
	 */
	private void initFromJars(URI root)
	{
		URI webInfLibURI = FileReferencesImpl.resolve(root, "WEB-INF/lib");
		File fileWebInfLib = new File(webInfLibURI);
		File webInfLib[] = fileWebInfLib.listFiles(
			new FileFilter()
			{
			    public boolean accept( File pathname )
			    {
			        String fileName = pathname.getName();
			        
			        if ( fileName.endsWith(".jar") )
			            return true;
			        
			        return false;
			    }
			}
		);
		
		if (webInfLib != null)
		{
			for (int i = 0; i < webInfLib.length; ++ i)
			{
				File file = webInfLib[i];
				parseTLDsFromJar(file,null);
			}
		}
	}

	/**
	 * Nested archives under WEB-INF/lib/ at any depth are scanned from within the outer archive.
	 */
	private void initFromJars(URI root, JarFile jar)
	{
		Enumeration entries = jar.entries();

		while (entries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String name = entry.getName();
			if (name.startsWith("WEB-INF/lib/") && name.endsWith(".jar"))
				parseTLDsFromJar(root, jar, entry, null);
		}
	}

	/**
	 * Builds one library for a tag directory and its .tag and .tagx files, then recurses into
	 * subdirectories, so each directory becomes its own library. Settings are copied from a parsed
	 * implicit.tld in the same directory when one exists; otherwise version 2.0 is required.
	 */
	private void initFromTagFiles(URI root, URI path)
	{
		File fileTagDir = new File(path);

		// Subdirectories are accepted too so the loop below can recurse; a missing directory gives
		// null and nothing is added.
		File[] rgFiles = fileTagDir.listFiles(
			new FileFilter()
			{
			    public boolean accept( File file )
			    {
			        if ( file.getName().endsWith(".tag") || 
			                file.getName().endsWith(".tagx") ||
			                file.isDirectory() )
			            return true;
			        return false;
			    }
			});

		if (rgFiles != null)
		{
			// Root file:/app/ and path file:/app/WEB-INF/tags/ give "/WEB-INF/tags/"; the short
			// name is taken before the trailing slash is removed, and the key becomes
			// "/WEB-INF/tags".
			String resourceName = "/" + root.relativize(path).toString();
			String shortName = TagLibInfoEx.getTagFileShortName(resourceName);

			resourceName = removeTrailingSlash(resourceName);
			TagLibInfoEx tli = null;

			// When the directory name is already a registered URI, that library gets the tag files
			// instead of a new one.
			if (!_tldURIMap.containsKey(resourceName))
			{
				tli = new TagLibInfoEx ("1.0", shortName, resourceName);
				TagLibInfoEx tliImplicit = null;
				String dirPath = root.resolve(path).toString();
				// This string must match the key parseTldFile stored for implicit.tld, which is
				// the file URI string, so implicit.tld must be parsed before tag directories, as
				// init does.
				String implicitPath = (!dirPath.endsWith("/") ? dirPath + "/" : dirPath) + "implicit.tld";
				URI implicitURI = (_tldFileMap.containsKey(implicitPath) ? (URI)_tldFileMap.get(implicitPath) : null);
				if (implicitURI != null)
				{
					// if static URI, take info. from actual implicit.tld
					synchronized (_tldResourceMap)
					{			                      
					  // Runs under the lock because the resource map may be changed by a file
					  // listener.
					  if (_tldResourceMap.containsKey(implicitURI))
					  {
					      tliImplicit = (TagLibInfoEx)_tldResourceMap.get(implicitURI);
					      tli.setRequiredVersion(tliImplicit.getRequiredVersion());
					      tli.setTlibVersion( tliImplicit.getTlibVersion() );
					      tli.setIsImplicit( tliImplicit.getIsImplicit() );
					      tli.setIsValidImplicit( tliImplicit.getIsValidImplicit() );
					  }
					}
				}
				else 
				{
					// otherwise, tagdir, requires 2.0
					tli.setRequiredVersion("2.0");
				}

				// Bit 16 marks tag-directory libraries; getTagLibraries can filter on it.
				tli.addSourceLocation(16);
				tli.setResource(path, fileTagDir.lastModified(), path);
				// The directory is registered in the path map and the tag directory map but not in
				// _tldURIMap, because _tldURIMap is passed to neither.
				_tldFileMap.put(resourceName, fileTagDir.toURI());
				addTagLibraryResource(resourceName, fileTagDir.toURI(), tli, _tldTagdirMap, false);
			}
			else
			{
				// The library registered for that URI is reused only if its resource is still
				// cached; otherwise tli stays null and the tag files here are skipped.
				URI resourceURI = (URI)_tldURIMap.get(resourceName);
				if (_tldResourceMap.containsKey(resourceURI))
					tli = (TagLibInfoEx)_tldResourceMap.get(resourceURI);
			}

			for (int i = 0; i < rgFiles.length; ++ i)
			{
				File file = rgFiles[i];
				URI resourceURI = file.toURI();
				// Subdirectories are processed with the same root, so their keys read like
				// "/WEB-INF/tags/sub".
				if (file.isDirectory())
					initFromTagFiles(root, file.toURI());

				else if (tli != null)
				{
					// Tag files are created under their root-based path, for example
					// "/WEB-INF/tags/x.tag".
					ITagLibraryFeature.ITagFileInfoEx tfi = tli.createTagFileEx("/" + root.relativize(resourceURI).toString(), _cpl, tagFileSynchronizer);
					// When the library's resource is not this tag directory, point the tag at the actual tag file
					if (tfi != null && !tli.getResource().equals(root.resolve(path)))
					{
						ITagLibraryFeature.ITagInfoEx tagInfo = tfi.getTagInfoEx();
						if (tagInfo instanceof TagFileTagInfo)
						        ((TagFileTagInfo)tagInfo).setTagFileImpl(resourceURI);
					}
				}
			}
		}
	}
	
	/**
	 * Archive counterpart: the library for each tag file's parent directory is created the first
	 * time one of its files is seen and reused for the rest, whatever the entry order.
	 */
	private void initFromTagFiles(URI root, JarFile jar)
	{
		Enumeration entries = jar.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String name = entry.getName();
			// Only .tag and .tagx entries whose names start with "WEB-INF/tags" are used.
			if (!name.startsWith("WEB-INF/tags") || (!name.endsWith(".tag") && !name.endsWith(".tagx")))
				continue;

			URI resourceURI = null;
			TagLibInfoEx tli = null;

			// For "WEB-INF/tags/a/b.tag" the parent directory key becomes "/WEB-INF/tags/a".
			int idx = name.lastIndexOf("/");
			if (idx != -1)
			{
				// starts with "WEB-INF/tags"
				String resourceName = "/" + name.substring(0, idx);
				// The directory's resource URI is an archive entry URI, so the cache check below
				// detects a library that an earlier file in the same directory created.
				resourceURI = getJarEntryURI(root, resourceName);
		
				// Check and create happen under one lock so two callers cannot build two libraries
				// for one directory.
				synchronized (_tldResourceMap)
				{
				  if (_tldResourceMap.containsKey(resourceURI))
				    tli = (TagLibInfoEx)_tldResourceMap.get(resourceURI);
				  if (tli == null)
				  {
				    String shortName = TagLibInfoEx.getTagFileShortName(resourceName);
				    tli = new TagLibInfoEx ("1.0", shortName, resourceName);
				    tli.addSourceLocation(16);
				    _tldFileMap.put(resourceName, resourceURI);
				    addTagLibraryResource (resourceName, resourceURI, tli, _tldTagdirMap, false);
				  }
				}
		
				if (tli != null)
					tli.createTagFileEx("/" + name, _cpl, tagFileSynchronizer);
			}
		}
	}

	/**
	 * Scans one archive file for TLDs, registering each with source bit 4, or bit 1 when web.xml
	 * gave an explicit URI for its META-INF/taglib.tld. TLDX entries are parsed and only given the
	 * archive's resource and timestamp. Any error, even an Error, is swallowed so one bad archive
	 * does not stop the scan.
	 */
	private void parseTLDsFromJar (File file, String explicitURI)
	{
		if (file == null)
			throw new IllegalArgumentException("JspTagLibraryFeature.parseTLDsFromJar : file is null");
		JarFile jar = null;
		try
		{
			URI fileURI = file.toURI();
            // A revisit only adds the explicit URI mapping; the archive is not read again.
            if(_jarSet.contains(fileURI))
            {
              if (explicitURI != null)
              {
                URI resourceURI = getJarEntryURI(fileURI, "META-INF/taglib.tld");
                if (_tldResourceMap.containsKey(resourceURI))
                  addTagLibraryURI(explicitURI, resourceURI);
              }
              return;
            }
            // Marked before opening, so an archive that fails to open is still not retried during
            // this init.
            _jarSet.add(fileURI);
			jar = new JarFile(file);
			Enumeration en = jar.entries();
			Set tldEntries = new ArraySet();
			while (en.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) en.nextElement();
				String name = entry.getName();
				if (name.endsWith(".tld"))
				{
                    boolean fFromWebXML = false;
					String uri = null;
					URI resourceURI = getJarEntryURI(fileURI, name);
					// META-INF/taglib.tld is keyed by the archive URI itself, so the archive path
					// in a web.xml location resolves straight to it.
					if (name.equals("META-INF/taglib.tld"))
					{
						resourceURI = fileURI;
						if (explicitURI != null)
                        {
                            fFromWebXML = true;
                            uri = explicitURI;
                        }
					}
		             
					// An already-cached library is reused but still mapped under this archive's
					// URI below.
					TagLibInfoEx tli = (TagLibInfoEx)_tldResourceMap.get(resourceURI);
					if (tli == null)
					{
					    try
					    {
					        tli = _parser.parseTLD(jar, entry);
					        // The resource is the archive, with its timestamp, and each tag file
					        // gets its library set after parsing.
					        tli.setResource(fileURI, file.lastModified(), resourceURI);
	                        if (fFromWebXML)
	                            tli.addSourceLocation(1);
	                        else
	                            tli.addSourceLocation(4);

	                        ITagLibraryFeature.ITagFileInfoEx[] tagFiles = tli.getTagFilesEx();
	                        for (int i = 0; i < tagFiles.length; ++ i)
	                        {
	                          TagFileInfoEx tagFile = (TagFileInfoEx)tagFiles[i];
	                          tagFile.getTagInfo().setTagLibrary(tli);
	                        }
					    }
					    catch (Exception e)
			            {
			            }
					}
                    if (tli != null)
                    {
						if (uri == null)
							uri = tli.getURI();
						if (uri == null)
							uri = resourceURI.toString();
						// Records the .tld name so a later .tldx of the same base name is skipped;
						// this only works when the .tld entry comes first.
						tldEntries.add(name);
                        addTagLibraryResource(uri, resourceURI, tli, _tldURIMap, true);
                    }
				}
				else if (name.endsWith(".tldx"))
				{
				    // .tldx and .tld files are strictly alternates of each other
					if (tldEntries.contains(name.substring(0, name.length()-1)))
						continue;
                    // For "a.tldx", substring drops the final character to test "a.tld".
                    try
                    {
                        TagLibInfoEx tli = _parser.parseTLDX(null, jar.getInputStream(entry));
                        tli.setResourceEx(fileURI, file.lastModified());
                    }
                    catch (Exception e)
                    {
                    }
				}
			}
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (jar != null)
			{
				try { jar.close(); } catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * Nested-archive counterpart of the File variant, reading the inner archive as a stream from
	 * the outer one. Its URI is the outer entry's URI, and timestamps come from the outer root.
	 */
	private void parseTLDsFromJar(URI root, JarFile jar, ZipEntry entry, String explicitURI)
	{
		if (entry == null)
			throw new IllegalArgumentException("JspTagLibraryFeature.parseTLDsFromJar : entry is null");
		ZipInputStream zip = null;
		try
		{
			URI zipURI = getJarEntryURI(root, entry.getName());
            // Same revisit rule as the File variant, keyed by the nested archive's entry URI.
            if(_jarSet.contains(zipURI))
            {
              if (explicitURI != null)
              {
                URI resourceURI = getJarEntryURI(zipURI, "META-INF/taglib.tld");
                if (_tldResourceMap.containsKey(resourceURI))
                  addTagLibraryURI(explicitURI, resourceURI);
              }
              return;
            }
            _jarSet.add(zipURI);
			// Entries are read in stream order, so the .tld and .tldx pairing depends on their
			// order inside the nested archive.
			zip = new ZipInputStream(jar.getInputStream(entry));
			Set tldEntries = new ArraySet();
			ZipEntry zipe;
			while ((zipe = zip.getNextEntry()) != null)
			{
				String name = zipe.getName();
				if (name.endsWith(".tld"))
				{
					boolean fFromWebXML = false;
					String uri = null;
					URI resourceURI = getJarEntryURI(zipURI, name);
					// Any entry whose URI ends in "/taglib.tld" is keyed by the nested archive's
					// URI; if several match, the first one registered keeps that key.
					if (resourceURI.toString().endsWith("/taglib.tld"))
					{
						resourceURI = zipURI;
				        if (explicitURI != null)
                        {
                            fFromWebXML = true;
                            uri = explicitURI;
                        }
					}
					
		            TagLibInfoEx tli = (TagLibInfoEx)_tldResourceMap.get(resourceURI);
					if (tli == null)
					{
					    try
					    {
					        // The wrapper keeps the parser from closing the shared ZipInputStream,
					        // which must stay open to read the next entry.
					        tli = _parser.parseTLD(new UncloseableInputStream(zip), false);
                            File file = new File(root);
                            tli.setResource(root, file.lastModified(), resourceURI);
                            if (fFromWebXML)
                                tli.addSourceLocation(1);
                            else
                                tli.addSourceLocation(4);
					    }
					    catch (Exception e)
			            {
			            }
					}
                    if (tli != null)
                    {
						if (uri == null)
							uri = tli.getURI();
						if (uri == null)
							uri = resourceURI.toString();
						tldEntries.add(name);
                        addTagLibraryResource(uri, resourceURI, tli, _tldURIMap, true);
                    }
				}
				else if (name.endsWith(".tldx"))
				{
				    // .tldx and .tld files are strictly alternates of each other
					if (tldEntries.contains(name.substring(0, name.length()-1)))
						continue;
                    try
                    {
                        // Same wrapper for TLDX parsing; the result only gets the root as its
                        // resource and the root's timestamp.
                        TagLibInfoEx tli = _parser.parseTLDX(null, new UncloseableInputStream(zip));
                        File file = new File(root);
                        tli.setResourceEx(root, file.lastModified());
                    }
                    catch (Exception e)
                    {
                    }
				}
			}
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (zip != null)
			{
				try { zip.close(); } catch (Throwable t) { }
			}
		}
	}

	/**
	 * Returns the tag file info for an already-known tag file, or, when create is set, builds it
	 * in the library of its parent directory. The file must be at a valid tag-file location under
	 * one of the project's web roots.
	 */
	public ITagLibraryFeature.ITagFileInfoEx getTagFileInfo(URI uri, boolean create)
	{
		// Only the first registered instance is used.
		List instances = tagFileSynchronizer.getTagInfoInstances(uri);
		if (instances.size() > 0)
		{
			// there should only be one tag per tag file
			TagFileTagInfo tagInfo = (TagFileTagInfo)instances.get(0);
			return tagInfo.getTagFileInfo();
		}

		// Without create, an unknown tag file returns null.
		if (create)
		{
			String path = uri.toString();
			int idx = path.lastIndexOf('/');
			if (idx != -1 && TagLibInfoEx.isValidTagFileLocation(path))
			{
			    URI root = null;
                IWebAppProjectFeature webapp = _cpl == null ? null :
                    (IWebAppProjectFeature)_cpl.getFeature(IWebAppProjectFeature.class);
                if (webapp != null)
                {
                    URI[] paths = webapp.getRoots();
                    for (int i=0; i<paths.length; i++)
                    {
                        // URI.relativize returns its argument unchanged when the root is not a
                        // prefix, so the first root that changes it contains the file.
                        URI rel = paths[i].relativize(uri);
                        if (!rel.equals(uri))
                        {
                            root = paths[i];
                            break;
                        }
                    }
			    }
				if (root != null)
				{
					// Root file:/app/ and uri file:/app/WEB-INF/tags/x/y.tag give
					// "/WEB-INF/tags/x/y.tag", and below resourceName becomes "/WEB-INF/tags/x".
					String fileResourceName = "/" + root.relativize(uri).toString();
					String shortName = TagLibInfoEx.getTagFileShortName(path.substring(0, idx));
	
					idx = fileResourceName.lastIndexOf('/');
					if (idx != -1)
					{
						String resourceName = fileResourceName.substring(0, idx);
						try
						{
							TagLibInfoEx tli = null;
							synchronized (_tldResourceMap)
							{
								// Reuses the directory's library when init or an earlier call
								// registered it.
								if (_tldTagdirMap.containsKey(resourceName))
									tli = (TagLibInfoEx)_tldResourceMap.get(_tldTagdirMap.get(resourceName));
							}
							if (tli == null)
							{
								// A new library's resource is the parent directory URI and its
								// timestamp is the current time, since no directory file is
								// examined here.
								URI resourceURI = new URI (path.substring(0, path.lastIndexOf('/')));
								tli = new TagLibInfoEx ("1.0", shortName, resourceName);
								tli.addSourceLocation(16);
								tli.setResource(resourceURI, System.currentTimeMillis(), resourceURI);
								_tldFileMap.put(resourceName, resourceURI);
								addTagLibraryResource(resourceName, resourceURI, tli, _tldTagdirMap, false);
							}

				            if (tli == null)
				            	return null;
                            return tli.createTagFileEx(fileResourceName, _cpl, tagFileSynchronizer);
						}
						catch (Exception e)
						{
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	public TagFileSynchronizer getTagFileSynchronizer()
	{
		return tagFileSynchronizer;
	}

	/**
	 * Watches web.xml; on change it returns the source files depending on web.xml-declared
	 * libraries (source bit 1) so they are recompiled, then reparses web.xml.
	 */
	private class WebXmlChangeListener implements IFileListener
	{
		private Set _files = new ArraySet(); //of IFile
		private URI _root;
		
		public WebXmlChangeListener(URI root, File file)
		{
			_files.add(FS.getIFile(file));
			_root = root;
		}
		
		/**
		 * The set returned here holds the files the project watches for this listener.
		 */
		public Set init(ICPL cpl)
		{
			return _files;
		}

		/**
		 * Dependents are collected before the reparse, while they still reflect the old libraries.
		 */
		public Set notify(FileChange fc, Set dependencies)
		{
			fc.getFile().getURI();
			ITagLibraryFeature.ITagLibInfoEx[] taglibs = getTagLibraries(1);
			Set files = new ArraySet();
			for (ITagLibraryFeature.ITagLibInfoEx tli : taglibs) {
				Iterator it = tli.getDependencies().iterator();
				while (it.hasNext())
				{
					ISourceFile sf = _cpl.getSourceFile((IFile)it.next());
					files.add(sf);
				}
			}
			// Previous web.xml mappings are not removed, and addTagLib skips URIs that are already
			// mapped.
			parseTldFromWebXML(fc.getFile().getFile(), null, _root);
			
			return files;
		}
	}
	
	/**
	 * Watches the TLD files found under WEB-INF; on change it drops the cached library and
	 * reparses the file.
	 */
	private class TldChangeListener implements IFileListener
	{
		private Set _files = new ArraySet(); //of IFile
		private URI _root;
		
		public TldChangeListener(URI root, List files)
		{
			Iterator it = files.iterator();
			while (it.hasNext())
				_files.add(FS.getIFile((File)it.next()));
			_root = root;
		}
		
		public Set init(ICPL cpl)
		{
			return _files;
		}

		public Set notify(FileChange fc, Set dependencies)
		{
			// The change's file URI is used directly as the resource key, matching the File.toURI
			// key that parseTldFile stores.
			URI uri = fc.getFile().getURI();
			Set files = Collections.EMPTY_SET;
			synchronized (_tldResourceMap)
			{
			  TagLibInfoEx tli = (TagLibInfoEx)_tldResourceMap.get(uri);
			  if (tli != null)
			  {
				  files = new ArraySet();
				  Iterator it = tli.getDependencies().iterator();
				  while (it.hasNext())
				  {
					  ISourceFile sf = _cpl.getSourceFile((IFile)it.next());
					  files.add(sf);
				  }
				  // Removal is needed because parseTldFile returns early for cached resources and
				  // would not reparse.
				  _tldResourceMap.remove(uri);
			  }
			}
			// Reparsing runs outside the lock, as the parser calls require.
			parseTldFile(fc.getFile().getFile(), _root);
			
			return files;
		}
	}

	/**
	 * Wraps a stream that other code still reads, so that closing it has no effect.
	 */
	private static class UncloseableInputStream extends FilterInputStream {
		public UncloseableInputStream(InputStream stream) {
			super(stream);
		}

		/**
		 * The underlying stream stays open; its owner closes it.
		 */
		@Override
		public void close() throws IOException {
			// do nothing
		}
	}
}
