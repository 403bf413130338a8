package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionImpl;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.Listeners;

import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;

/**
 * The per-application hub of session management. It reads the settings from
 * the context init-parameters (the CTX_INIT_* names) into an XmlElement,
 * creates and configures the session collection, runs the reaper that
 * deletes expired sessions, holds the application's listeners, and binds
 * sessions to the requests of each thread.
 */
public class SessionHelper
    {
    // ----- constructors ----------------------------------------------------

    /**
     * Configure session management for a web application.
     *
     * @param ctx  the application's ServletContext
     */
    public SessionHelper(ServletContext ctx)
        {
        m_ctx = ctx;

        // every init-parameter with the common prefix is a setting
        XmlElement xml = new SimpleElement("session-config");
        // Only init-parameters with the prefix become settings, each element named by its full
        // parameter name, so lookups use the CTX_INIT_* constants directly.
        for (String sName : Collections.list(ctx.getInitParameterNames()))
            {
            if (sName.startsWith(CTX_INIT_PREFIX))
                {
                xml.addElement(sName).setString(ctx.getInitParameter(sName));
                }
            }
        // The default application name is the context path, which is the empty string for the root
        // context.
        if (xml.getElement(CTX_INIT_APPLICATION_NAME) == null)
            {
            xml.addElement(CTX_INIT_APPLICATION_NAME).setString(ctx.getContextPath());
            }
        m_xml = xml;

        // Cookies stay on unless the parameter says false.
        m_fCookies    = xml.getSafeElement(CTX_INIT_COOKIES_ENABLED).getBoolean(true);
        m_sCookieName = xml.getSafeElement(CTX_INIT_COOKIE_NAME).getString(DEFAULT_COOKIE_NAME);

        // Classes are loaded through the context class loader, so classes of the application can
        // be named.
        String sClass = xml.getSafeElement(CTX_INIT_COLLECTION_CLASS).getString(SplitHttpSessionCollection.class.getName());
        try
            {
            // The class needs an accessible no-arg constructor and must be a
            // CoherenceHttpSessionCollection. A failed cast is a RuntimeException and is wrapped
            // below.
            m_collection = (CoherenceHttpSessionCollection) Class.forName(sClass, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            }
        catch (ReflectiveOperationException | RuntimeException e)
            {
            // Any failure aborts construction of the helper, with the class name in the message.
            throw Base.ensureRuntimeException(e, "Unable to instantiate the session collection \"" + sClass + '"');
            }
        // m_collection must be set before the listener loop, because addListener registers session
        // listeners with it.
        m_collection.configure(xml, this);

        // The split leaves an empty first token when the list starts with a separator (" a, b"
        // gives "", "a", "b"), and the default "" gives one empty token. Both are skipped below.
        for (String sListener : xml.getSafeElement(CTX_INIT_LISTENERS).getString("").split("[,\\s]+"))
            {
            if (!sListener.isEmpty())
                {
                try
                    {
                    // A class that is not an EventListener fails the cast, and the failure is
                    // wrapped below.
                    addListener((EventListener) Class.forName(sListener, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance());
                    }
                catch (ReflectiveOperationException | RuntimeException e)
                    {
                    throw Base.ensureRuntimeException(e, "Unable to instantiate the listener \"" + sListener + '"');
                    }
                }
            }

        // The cycle is in seconds and must be positive, or scheduleWithFixedDelay throws and
        // construction fails.
        startReaper(xml.getSafeElement(CTX_INIT_REAPER_CYCLE).getInt(DEFAULT_REAPER_CYCLE));

        m_factory = new com.tangosol.coherence.servlet.api24.DefaultFactory();
        m_factory.setSessionHelper(this);
        }

    // ----- configuration and caches ----------------------------------------

    public XmlElement getConfig()
        {
        return m_xml;
        }

    public ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        // The cache factory is asked for again on every call rather than being stored.
        return CacheFactory.getConfigurableCacheFactory();
        }

    /**
     * @return the named cache, or null if it cannot be had
     */
    public NamedCache getCache(String sName)
        {
        try
            {
            // The loader passed is this class's, not the thread context loader used for configured
            // classes.
            return getConfigurableCacheFactory().ensureCache(sName, getClass().getClassLoader());
            }
        catch (RuntimeException e)
            {
            LOGGER.log(Level.WARNING, PRODUCT_BANNER + ": cannot obtain cache " + sName, e);
            return null;
            }
        }

    public InvocationService getInvocationService(String sName)
        {
        // Unlike getCache, failures propagate here. A service that is not an InvocationService
        // fails the cast.
        return (InvocationService) getConfigurableCacheFactory().ensureService(sName);
        }

    public CoherenceHttpSessionCollection getHttpSessionCollection()
        {
        return m_collection;
        }

    public com.tangosol.coherence.servlet.api23.DefaultFactory getFactory()
        {
        return m_factory;
        }

    public ServletContext getServletContext()
        {
        return m_ctx;
        }

    public HttpSessionContext getHttpSessionContext()
        {
        return HTTP_SESSION_CONTEXT;
        }

    public boolean isStrict()
        {
        return m_collection.isStrict();
        }

    public boolean isSessionIdCookieEnabled()
        {
        return m_fCookies;
        }

    // ----- listeners -------------------------------------------------------

    /**
     * @return the application's session and request listeners
     */
    public Listeners getListeners()
        {
        return m_listeners;
        }

    /**
     * Register an application listener; session listeners go to the collection too.
     */
    public void addListener(EventListener listener)
        {
        // A listener that is both a session listener and an attribute listener is registered with
        // the collection once per interface.
        m_listeners.add(listener);
        if (listener instanceof HttpSessionListener)
            {
            m_collection.addHttpSessionListener((HttpSessionListener) listener);
            }
        if (listener instanceof HttpSessionAttributeListener)
            {
            m_collection.addHttpSessionAttributeListener((HttpSessionAttributeListener) listener);
            }
        }

    // ----- sessions --------------------------------------------------------

    /**
     * @return the HttpSession objects of this application, by session id
     */
    public Map<String, HttpSession> getHttpSessionMap()
        {
        return m_mapSessions;
        }

    /**
     * Create a new session; the calling thread holds it until exitSession.
     */
    public HttpSession createHttpSession()
        {
        HttpSessionImpl session = new HttpSessionImpl(this, m_collection);
        String          sId     = session.getId();
        m_mapSessions.put(sId, session);
        // The id is noted as held without a call to enter, so the exitSession at the end of the
        // request exits it.
        f_tloEntered.get().add(sId);
        m_collection.postCreate(session);
        return session;
        }

    /**
     * Return the HttpSession for an existing session id; the calling thread
     * holds the session (and has touched it) until exitSession. A session
     * that the caller has just entered itself (a request wrapper re-entering
     * its cached session) is only noted, not entered twice.
     */
    public HttpSession ensureHttpSession(String sId)
        {
        // computeIfAbsent on the concurrent map yields one HttpSessionImpl per id, even when
        // threads race.
        HttpSession session = m_mapSessions.computeIfAbsent(sId, s -> new HttpSessionImpl(this, m_collection, s));
        Set<String> setIds  = f_tloEntered.get();
        if (!setIds.contains(sId))
            {
            if (m_collection.isOwned(sId))
                {
                setIds.add(sId);
                }
            else
                {
                hold(sId);
                }
            }
        return session;
        }

    /**
     * Hold the requested session, if it exists, for the calling thread's
     * request and touch it.
     */
    public void enterSession(String sId)
        {
        // A null id (no cookie), an id this thread already holds, or an unknown id enters nothing.
        if (sId != null && !f_tloEntered.get().contains(sId) && m_collection.isExistent(sId))
            {
            hold(sId);
            }
        }

    /**
     * Enter a session for the calling thread's request and touch it.
     */
    protected void hold(String sId)
        {
        // If enter fails, the id is not noted, so exitSession will not exit a session the thread
        // never held.
        if (m_collection.enter(sId, true))
            {
            f_tloEntered.get().add(sId);
            HttpSessionModel model = m_collection.get(sId);
            if (model != null)
                {
                model.touch();
                }
            }
        }

    /**
     * Release a session that the calling thread holds, passivating it if it
     * was activated and writing its changes to the session cache.
     *
     * @param sId   the session id
     * @param fNew  true if the session is new
     */
    public void exitSession(String sId, boolean fNew)
        {
        // remove is false for an id this thread does not hold, so a second or stray exitSession
        // does nothing and exits stay paired with enters.
        if (sId != null && f_tloEntered.get().remove(sId))
            {
            // Passivation happens before exit, while this thread still holds the session.
            if (m_collection.isActive(sId))
                {
                m_collection.passivate(sId);
                }
            m_collection.exit(sId, true);
            }
        }

    /**
     * Forget an invalidated session; the collection has released it.
     */
    public void removeHttpSessionFromMap(String sId)
        {
        m_mapSessions.remove(sId);
        // Dropping the id from the thread's set keeps the later exitSession from exiting a session
        // already released.
        f_tloEntered.get().remove(sId);
        }

    /**
     * Forget a session that the reaper deleted.
     */
    public void cleanUpSession(String sId)
        {
        // The reaper's enter is never noted in a thread's set, so only the map entry goes.
        m_mapSessions.remove(sId);
        }

    /**
     * Ask for the ownership of a session held elsewhere. Only a sticky
     * collection keeps sessions after a request, and it asks for them itself
     * (ExitAgent); a session of another collection is free once released.
     */
    public void requestAsyncOwnership(String sId)
        {
        }

    /**
     * Move a session that the calling thread holds to a new id. The thread
     * then holds the session under the new id, the current request is bound
     * to it and the new id is sent in the session cookie.
     *
     * @param sId     the current session id
     * @param sIdNew  the new id, or null to generate one
     *
     * @return the new session id
     */
    public String updateSessionId(String sId, String sIdNew)
        {
        AbstractHttpSessionCollection collection = (AbstractHttpSessionCollection) m_collection;
        // Precondition: the calling thread holds sId.
        AbstractHttpSessionModel      model      = collection.getOwnedModel(sId);
        // A given sIdNew that is already in use is replaced by generated ids until one is free.
        while (sIdNew == null || collection.isExistent(sIdNew))
            {
            sIdNew = collection.generateSessionId();
            }
        model.setNewId(sIdNew);
        collection.remapSessionId(model);

        // the remap holds the new id (ensureHttpSession); release what was held under the old one
        collection.exit(sId, false);
        // Removed after the exit, so the exitSession at the end of the request releases only the
        // new id.
        f_tloEntered.get().remove(sId);
        m_mapSessions.remove(sId);

        com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper req = getWrappedHttpServletReq();
        // Null when no request wrapper of this thread has looked up its session. Then no request
        // is rebound and no cookie is sent.
        if (req != null)
            {
            setHttpSession(req.getHttpServletRequest(), m_mapSessions.get(sIdNew));
            // fNew is true, so the cookie is sent even when the request carried the old id in its
            // cookie.
            encodeCookie(req, req.getHttpServletResponse(), sIdNew, true);
            }
        return sIdNew;
        }

    // ----- requests --------------------------------------------------------

    /**
     * Wrap a request so that its sessions come from this helper; the session
     * id is read from the session cookie.
     */
    public ServletRequest wrapServletRequest(ServletRequest req, ServletResponse res)
        {
        // Already-wrapped requests are returned unchanged, so a request passing the filter twice
        // is wrapped once.
        if (!(req instanceof HttpServletRequest) || req instanceof com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper)
            {
            return req;
            }
        HttpServletRequest reqHttp = (HttpServletRequest) req;
        String             sId     = null;
        Cookie[]           aCookie = reqHttp.getCookies();
        // getCookies is null when the request has none. The first cookie with the configured name
        // wins, and the loop stops there.
        for (int i = 0, c = aCookie == null ? 0 : aCookie.length; i < c && sId == null; i++)
            {
            if (aCookie[i].getName().equals(m_sCookieName))
                {
                sId = aCookie[i].getValue();
                }
            }
        return m_factory.instantiateHttpServletRequest(reqHttp, (HttpServletResponse) res, sId, sId != null, false);
        }

    public com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper getWrappedHttpServletReq()
        {
        return f_tloWrapper.get();
        }

    public void setWrappedHttpServletReq(com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper req)
        {
        f_tloWrapper.set(req);
        }

    /**
     * Called before a request wrapper looks up its session: the wrapper is
     * the calling thread's current request (see updateSessionId).
     */
    public void onGetHttpSession(com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper req)
        {
        // Only api24 wrappers are recorded. Any other wrapper leaves the thread's previous value
        // in place.
        if (req instanceof com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper)
            {
            setWrappedHttpServletReq((com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper) req);
            }
        }

    /**
     * @return the session bound to the request, or null
     */
    public HttpSession getHttpSession(HttpServletRequest req)
        {
        return (HttpSession) req.getAttribute(ATTR_SESSION);
        }

    public void setHttpSession(HttpServletRequest req, HttpSession session)
        {
        // Passing null unbinds the request from its session.
        if (session == null)
            {
            req.removeAttribute(ATTR_SESSION);
            }
        else
            {
            req.setAttribute(ATTR_SESSION, session);
            }
        }

    /**
     * Send the session id cookie unless the request already carries it.
     */
    public void encodeCookie(com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper req,
            HttpServletResponse res, String sId, boolean fNew)
        {
        // A committed response can take no more headers. The cookie is sent for a new id, an id
        // not sent by cookie, or a different id. Request cookie "abc", sId "abc", fNew false: no
        // cookie is sent.
        if (res != null && !res.isCommitted()
                && (fNew || !req.isRequestedSessionIdFromCookie() || !sId.equals(req.getRequestedSessionId())))
            {
            Cookie cookie = new Cookie(m_sCookieName, sId);
            String sPath  = m_ctx.getContextPath();
            // The root context's empty path becomes "/". The path limits the cookie to this
            // application.
            cookie.setPath(sPath == null || sPath.isEmpty() ? "/" : sPath);
            // HttpOnly keeps page scripts from reading the session id.
            cookie.setHttpOnly(true);
            res.addCookie(cookie);
            }
        }

    // ----- reaper ----------------------------------------------------------

    /**
     * Start the daemon that deletes expired sessions every cSeconds.
     */
    protected void startReaper(int cSeconds)
        {
        // A single daemon thread does not keep the JVM alive. The context path in its name tells
        // the reapers of different applications apart.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r ->
            {
            Thread thread = new Thread(r, "SessionReaper:" + m_ctx.getContextPath());
            thread.setDaemon(true);
            return thread;
            });
        // Fixed delay counts from the end of each run. With a cycle of 60 and runs of 10 seconds,
        // runs start at 60, 130, 200, and never overlap.
        executor.scheduleWithFixedDelay(this::reap, cSeconds, cSeconds, TimeUnit.SECONDS);
        m_reaper = executor;
        }

    /**
     * Delete the expired sessions once. Those that no thread holds are
     * invalidated, so that sessionDestroyed is fired for them and their
     * attributes are unbound.
     */
    public void reap()
        {
        // Everything is caught, because an exception escaping a scheduled task would cancel all
        // later runs.
        try
            {
            AbstractHttpSessionCollection collection = (AbstractHttpSessionCollection) m_collection;
            invalidateExpired(collection, collection.iteratePotentiallyExpiredIds());
            invalidateExpired(collection, collection.iteratePotentiallyExpiredLocalIds());
            }
        catch (Throwable e)
            {
            LOGGER.log(Level.WARNING, PRODUCT_BANNER + ": session reaper failed", e);
            }
        }

    /**
     * Invalidate each expired session of the ids that no thread holds; a
     * local model stays in the owned cache after its last exit.
     */
    protected void invalidateExpired(AbstractHttpSessionCollection collection, java.util.Iterator iter)
        {
        while (iter.hasNext())
            {
            String                   sId   = (String) iter.next();
            AbstractHttpSessionModel owned = (AbstractHttpSessionModel) collection.getOwnedCache().get(sId);
            // Ids held by a thread of this JVM are skipped. enter does not wait, so the reaper
            // never blocks on a session in use, and a failed enter needs no exit.
            if ((owned == null || owned.getReferenceCount() == 0) && collection.enter(sId, false))
                {
                AbstractHttpSessionModel model = (AbstractHttpSessionModel) collection.get(sId);
                // Expiry is checked again after entering, because the session may have been
                // touched since it was selected.
                if (model != null && model.getExpiryTime() < collection.getCurrentTime())
                    {
                    HttpSession session = m_mapSessions.get(sId);
                    (session == null ? new HttpSessionImpl(this, collection, sId) : session).invalidate();
                    cleanUpSession(sId);
                    }
                else
                    {
                    // The session is no longer expired, so it is released without writing it back.
                    collection.exit(sId, false);
                    }
                }
            }
        }

    /**
     * Stop the reaper and the collection.
     */
    public void shutdown()
        {
        // The reaper is stopped first, so no new reap starts against a stopped collection. A reap
        // already running is interrupted, not awaited.
        m_reaper.shutdownNow();
        m_collection.shutdown();
        }

    // ----- static helpers --------------------------------------------------

    /**
     * Log an exception thrown by an application listener.
     *
     * @param e       the exception
     * @param sEvent  the event
     * @param fWarn   true to log a warning; false if the exception is rethrown
     */
    public static void logEventException(Throwable e, String sEvent, boolean fWarn)
        {
        // FINE when the caller rethrows, so the same failure is not reported twice at WARNING.
        LOGGER.log(fWarn ? Level.WARNING : Level.FINE,
                PRODUCT_BANNER + ": an application listener failed on " + sEvent, e);
        }

    /**
     * Null-safe formatters for log messages.
     */
    public static String formatListeners(Listeners listeners)
        {
        return listeners == null ? "null" : listeners.toString();
        }

    public static String formatCacheName(NamedCache cache)
        {
        return cache == null ? "null" : cache.getCacheName();
        }

    public static String formatMapKeys(Map map)
        {
        return map == null ? "null" : String.valueOf(map.keySet());
        }

    /**
     * @return true if removals of session data must be synthetic
     */
    public static boolean isSyntheticSessionRemoveRequired()
        {
        // Always false here.
        return false;
        }

    // ----- constants -------------------------------------------------------

    public static final String PRODUCT_BANNER = "Session Management";

    /**
     * The prefix of every context init-parameter that configures sessions.
     */
    public static final String CTX_INIT_PREFIX = "coherence-";

    /**
     * Every name must start with CTX_INIT_PREFIX. The constructor keeps only such parameters, so
     * any other name would never be read.
     */
    public static final String CTX_INIT_COLLECTION_CLASS           = "coherence-sessioncollection-class";
    public static final String CTX_INIT_CACHENAME_SESSIONS         = "coherence-session-cachename";
    public static final String CTX_INIT_CACHENAME_LOCAL_SESSIONS   = "coherence-session-local-cachename";
    public static final String CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES = "coherence-session-local-attributes-cachename";
    public static final String CTX_INIT_SERVICENAME_OWNERSHIP      = "coherence-session-ownership-servicename";
    public static final String CTX_INIT_APPLICATION_NAME           = "coherence-application-name";
    public static final String CTX_INIT_SESSIONID_GENERATOR        = "coherence-sessionid-generator-class";
    public static final String CTX_INIT_CACHE_DELEGATOR            = "coherence-cache-delegator-class";
    public static final String CTX_INIT_DISTRIBUTION_CONTROLLER    = "coherence-distributioncontroller-class";
    public static final String CTX_INIT_SCOPE_CONTROLLER           = "coherence-scopecontroller-class";
    public static final String CTX_INIT_EXPIRY_FILTER_FACTORY      = "coherence-session-expiry-filter-factory-class";
    public static final String CTX_INIT_LOCK_TIMEOUT               = "coherence-session-lock-timeout";
    public static final String CTX_INIT_SESSION_TIMEOUT            = "coherence-session-expire-seconds";
    public static final String CTX_INIT_SESSIONID_LENGTH           = "coherence-sessionid-length";
    public static final String CTX_INIT_SESSION_LOCKING            = "coherence-session-locking";
    public static final String CTX_INIT_MEMBER_LOCKING             = "coherence-session-member-locking";
    public static final String CTX_INIT_APP_LOCKING                = "coherence-session-app-locking";
    public static final String CTX_INIT_THREAD_LOCKING             = "coherence-session-thread-locking";
    public static final String CTX_INIT_STICKY_SESSIONS            = "coherence-sticky-sessions";
    public static final String CTX_INIT_STRICT                     = "coherence-session-strict";
    public static final String CTX_INIT_ALLOW_LOCAL_ATTRIBUTES     = "coherence-session-allow-local-attributes";
    public static final String CTX_INIT_SUSPECT_ATTRIBUTES         = "coherence-enable-suspect-attributes";
    public static final String CTX_INIT_ATTRIBUTE_LISTENER_OPTIMIZATION = "coherence-attribute-listener-optimization";
    public static final String CTX_INIT_LOG_INVALIDATION_EXCEPTIONS = "coherence-session-log-invalidation-exceptions";
    public static final String CTX_INIT_REAPER_ASSUME_LOCALITY     = "coherence-reaper-assume-locality";
    public static final String CTX_INIT_LOG_THREADS_HOLDING_LOCK   = "coherence-session-log-threads-holding-lock";
    public static final String CTX_INIT_REAPER_CYCLE               = "coherence-reaperdaemon-cycle-seconds";
    public static final String CTX_INIT_COOKIES_ENABLED            = "coherence-session-cookies-enabled";
    public static final String CTX_INIT_COOKIE_NAME                = "coherence-session-cookie-name";

    /**
     * The application's listener classes (comma-separated) that the helper
     * creates and notifies: session, session attribute and request listeners.
     */
    public static final String CTX_INIT_LISTENERS                  = "coherence-session-listeners";

    /**
     * Seconds between the end of one reap and the start of the next.
     */
    public static final int    DEFAULT_REAPER_CYCLE = 60;
    public static final String DEFAULT_COOKIE_NAME  = "JSESSIONID";

    /**
     * The request attribute that binds a request to its session.
     */
    public static final String ATTR_SESSION = SessionHelper.class.getName() + ".session";

    /**
     * Hides the request attributes of this package from the application.
     */
    public static final Filter NAME_FILTER = o -> !String.valueOf(o).startsWith(SessionHelper.class.getPackage().getName() + '.');

    /**
     * The sticky collections of this JVM.
     */
    public static List s_collections;

    /**
     * Following the deprecated servlet API, this context exposes no sessions: getSession is always
     * null and getIds is empty.
     */
    private static final HttpSessionContext HTTP_SESSION_CONTEXT = new HttpSessionContext()
        {
        public HttpSession getSession(String sId)
            {
            return null;
            }

        public java.util.Enumeration<String> getIds()
            {
            return Collections.emptyEnumeration();
            }
        };

    private static final Logger LOGGER = Logger.getLogger(SessionHelper.class.getName());

    // ----- data members ----------------------------------------------------

    private final ServletContext m_ctx;
    private final XmlElement m_xml;
    private final boolean m_fCookies;
    private final String m_sCookieName;
    private final CoherenceHttpSessionCollection m_collection;
    private final com.tangosol.coherence.servlet.api23.DefaultFactory m_factory;
    private final Listeners m_listeners = new Listeners();
    /**
     * Concurrent because request threads and the reaper both change it.
     */
    private final Map<String, HttpSession> m_mapSessions = new ConcurrentHashMap<>();

    /**
     * The ids of the sessions that the thread holds for its request.
     */
    private final ThreadLocal<Set<String>> f_tloEntered = ThreadLocal.withInitial(HashSet::new);

    /**
     * The current request wrapper of each thread, which updateSessionId rebinds to the new id.
     */
    private final ThreadLocal<com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper> f_tloWrapper = new ThreadLocal<>();

    /**
     * Not final because it is assigned in startReaper rather than in a field initializer.
     */
    private ScheduledExecutorService m_reaper;
    }
