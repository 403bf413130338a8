package com.tangosol.coherence.servlet;

import com.oracle.common.base.Blocking;
import com.tangosol.io.Serializer;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.cache.WrapperNamedCache;
import com.tangosol.net.internal.LockHolderLookup;
import com.tangosol.net.internal.SessionExpiryExtractor;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.Listeners;
import com.tangosol.util.LiteMap;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.SegmentedHashSet;
import com.tangosol.util.filter.LessFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This implements some functionality that is shared among servlet spec JSR 154
 * specific reference implementations.
 */

public abstract class AbstractHttpSessionCollection
        extends Base
        implements CoherenceHttpSessionCollection
    {
    /**
     * The init-param or context-param for enabling session access debug logging.
     */
    public static final String CTX_INIT_ENABLE_SESSION_ACCESS_DEBUG_LOGGING
            = "coherence-session-enable-debug-logging";

    /**
     * Regular expression used to filter session debug logging.
     */
    public static final String CTX_INIT_SESSION_ACCESS_DEBUG_LOGGING_FILTER
            = "coherence-session-debug-logging-filter";

    /**
     * The name of the cache that is to be used for storing the SessionModels.
     */
    public static final String CACHENAME_SESSIONS = "session-storage";

    /**
     * The default name of the local/near cache that will be used by default
     * if the useLocalStorage flag is true; that name is "local-session-storage".
     */
    public static final String CACHENAME_LOCAL_SESSIONS
            = "local-" + CACHENAME_SESSIONS;

    /**
     * The default name of the local/near cache that will be used by default
     * to store local session attributes.
     */
    public static final String CACHENAME_LOCAL_ATTRIBUTES
            = "local-attribute-storage";

    /**
     * The default name of the service used to bind a client to the server where
     * a session is locked.
     */
    public static final String SERVICENAME_OWNERSHIP = "SessionOwnership";


    // ----- constructors ----------------------------------------------------

    /**
     * Construct an AbstractHttpSessionCollection.
     */
    public AbstractHttpSessionCollection()
        {
        if (m_collection != null)
            {
            if (LOGGER.isLoggable(Level.INFO))
                {
                LOGGER.log(Level.INFO, "HttpSessionCollection instance of "
                        + toString(m_collection.getClass())
                        + " is replaced by:" + toString(this.getClass()));
                }
            }

        m_collection = this;

        // Every collection starts with a DefaultSerializer bound to its own class loader;
        // setSerializer may replace it later, but never with null.
        m_serializer = new com.tangosol.io.DefaultSerializer(this.getClass().getClassLoader());
        }

    /**
     * Return the current AbstractHttpSessionCollection.
     *
     * @return AbstractHttpSessionCollection
     */
    protected AbstractHttpSessionCollection getCollection()
       {
       return m_collection;
       }

    /**
     * Get the XML configuration that has been used to configure the
     * SessionHelper that this Session Collection works with.
     *
     * @see #getHttpSessionCollectionConfiguration()
     *
     * @return  the XML configuration that this SessionHelper uses;
     *          usually not null, but may be null if used in synthetic tests
     */
    public XmlElement getConfig()
        {
        return m_xmlConfig;
        }

    // ----- HttpSessionCollection interface ---------------------------------

    /**
     * Configure the HttpSessionCollection with the passed configuration,
     * and log appropriate log entries advising of the configuration being
     * used.  This method is only called once.
     *
     * @param xml  the XmlElement from which to configure
     * @param sessionHelper the SessionHelper accosiated with this collection
     */
    public void configure(XmlElement xml, SessionHelper sessionHelper)
        {
        // configure may run only once, and only with a non-null configuration; a second call or a
        // null element fails the assertion.
        azzert(m_xmlConfig == null);
        azzert(xml != null);
        m_xmlConfig = xml;
        m_sessionHelper = sessionHelper;
        // The configuration has to be built before anything else, because every later step reads
        // its settings from m_configuration.
        setConfiguration(new ConfigurationImpl.XmlElementBuilder(sessionHelper.getConfigurableCacheFactory())
                         .setXmlElement(xml)
                         .build());
        // This lookup may return null; ensureClusterCache retries it later, when the cluster cache
        // is first needed. For the same reason the App-Control-Cache, which App locking needs, is
        // configured on first use (getAppControlCache).
        m_cacheCluster = sessionHelper.getCache(m_configuration.getSessionCacheName());

        // Sticky collections are registered with SessionHelper so that they can be found across
        // the JVM; shutdown removes the entry again.
        if (m_configuration.isOwnershipSticky())
            {
            if (SessionHelper.s_collections == null)
                {
                SessionHelper.s_collections = new ArrayList();
                }
            SessionHelper.s_collections.add(this);
            }

        // configure and instantiate session id generator
        try
            {
            Class clz = Class.forName(m_configuration.getSessionIdGeneratorClassName(), true, Thread.currentThread().getContextClassLoader());
            m_sessionIdGenerator = (HttpSessionIdGenerator) clz.newInstance();
            }
        catch (Throwable e)
            {
            throw ensureRuntimeException(e, "Unable to instantiate the specified "
                    + "HttpSessionIdGenerator implementation: \""
                    + m_configuration.getSessionIdGeneratorClassName() + "\"");
            }

        // configure and instantiate the underlying cache-delegator
        try
            {
            Class clz = Class.forName(m_configuration.getCacheDelegatorClassName(), true, Thread.currentThread().getContextClassLoader());
            m_cacheDelegator = (CacheDelegator) clz.newInstance();
            }
        catch (Throwable e)
            {
            throw ensureRuntimeException(e, "Unable to instantiate the specified "
                    + "CacheDelegator implementation: \""
                    + m_configuration.getCacheDelegatorClassName() + "\"");
            }

        // if the session id generator is configurable, lend it our configuration.
        if (m_sessionIdGenerator instanceof com.tangosol.run.xml.XmlConfigurable)
            {
            ((com.tangosol.run.xml.XmlConfigurable) m_sessionIdGenerator).setConfig(xml);
            }

        // configure sticky session optimization caches.
        if (m_configuration.isOwnershipSticky())
            {
            InvocationService service;
            try
                {
                service =
                    m_serviceOwnershipManagement =
                        sessionHelper.getInvocationService(m_configuration.getOwnershipServiceName());
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e, "Error configuring InvocationService "
                    + "\"" + m_configuration.getOwnershipServiceName() + "\" for sticky "
                    + "session optimization");
                }

            // Sticky ownership depends on member (cluster) locking; without it,
            // obtainClusterOwnership would never take a cluster lock, so there would be nothing to
            // keep stuck here.
            if (!m_configuration.isMemberLockingEnforced())
                {
                // should not be possible because the config factory disallows it
                azzertFailed("Configurator should not allow this state");
                }

            // Note: The stuck cache keeps track of the session IDs for which
            // this JVM holds the sticky cluster lock.
            synchronized (service)
                {
                // Index 0 holds the stuck-session cache and index 1 holds the exit-task cache.
                // Every collection on this invocation service must keep that order.
                NamedCache[] acache = (NamedCache[]) service.getUserContext();

                if (acache == null)
                    {
                    // the pair of caches is held in the service's user context
                    // so that all collections using this service share them
                    m_cacheStuckHere = new com.tangosol.net.cache.WrapperNamedCache(
                            new com.tangosol.util.SegmentedConcurrentMap(), "stuck-session-models");

                    m_cacheStickyExitTask = new com.tangosol.net.cache.WrapperNamedCache(
                            new com.tangosol.util.SegmentedConcurrentMap(), "stuck-session-exit-tasks");

                    service.setUserContext(new NamedCache[]{m_cacheStuckHere, m_cacheStickyExitTask});
                    }
                else
                    {
                    m_cacheStuckHere = acache[0];
                    m_cacheStickyExitTask = acache[1];
                    }
                }
            }

        // An empty class name means no distribution controller, and in that case m_cacheLocal
        // stays null.
        if (m_configuration.getDistControllerClassName().length() > 0)
            {
            // there is a session distribution controller;
            // instantiate local cache then configure the controller
            m_cacheLocal = sessionHelper.getCache(getLocalCacheName()); // may be null

            SessionDistributionController controller;
            try
                {
                Class clz = Class.forName(m_configuration.getDistControllerClassName(), true, Thread.currentThread().getContextClassLoader());
                controller = (SessionDistributionController) clz.newInstance();
                // init runs before the controller is assigned to m_distcontroller, so a failing
                // init leaves the field unset and aborts configure.
                controller.init(this);
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e, "Unable to instantiate and configure "
                    + "the specified SessionDistributionController implementation: "
                    + "\"" + m_configuration.getDistControllerClassName() + "\"");
                }
            m_distcontroller = controller;
            }

        // An empty class name means no scope controller, and getScopeController then returns null.
        if (m_configuration.getScopeControllerClassName().length() > 0)
            {
            // there is a attribute scope controller;
            // instantiate controller
            AttributeScopeController controller;
            try
                {
                Class clz = Class.forName(m_configuration.getScopeControllerClassName(), true, Thread.currentThread().getContextClassLoader());
                controller = (AttributeScopeController) clz.newInstance();
                controller.init(m_configuration.getApplicationName());
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e, "Unable to instantiate and configure "
                    + "the specified AttributeScopeController implementation: "
                    + "\"" + m_configuration.getScopeControllerClassName() + "\"");
                }
            m_scopecontroller = controller;
            }

        if (m_configuration.isAllowLocalAttributes())
            {
            m_cacheLocalAttributes = sessionHelper.getCache(m_configuration.getLocalAttributesCacheName());
            }
        if (LOGGER.isLoggable(Level.INFO))
            {
            StringBuilder sb = new StringBuilder();
            sb.append("Configured session model \"")
                .append(ClassHelper.getSimpleName(this.getClass()))
                .append("\":").append(m_configuration.toString());
            LOGGER.log(Level.INFO, sb.toString());
            }

        // by default expire sessions whose expiry time is before the current time
        m_expiryFilterFactories.add(new BaseSessionExpiryFilterFactory());

        // add the user configured extension to the expiry behaviour
        if (m_configuration.getSessionExpiryFilterFactoryClassName().trim().length() > 0)
            {
            try
                {
                Class clz = Class.forName(m_configuration.getSessionExpiryFilterFactoryClassName(), true, Thread.currentThread().getContextClassLoader());
                m_expiryFilterFactories.add((SessionExpiryFilterFactory) clz.newInstance());
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e, "Unable to instantiate the specified "
                        + "SessionExpiryFilterFactory implementation: \""
                        + m_configuration.getSessionExpiryFilterFactoryClassName() + "\"");
                }
            }
        }

    /**
     * Create a new session model for the passed request and return it.  The
     * model is entered into this HttpSessionCollection (via enter()), thereby
     * ensuring that no other JVMs in the cluster and this collection know
     * about the model yet.
     *
     * @param session  the HttpSession being created
     *
     * @return the new model (AbstractHttpSessionModel)
     */
    public HttpSessionModel create(HttpSession session)
        {
        HttpSessionModel model = null;
        // The loop retries until create(session, sId) returns a model, with a freshly generated id
        // on each pass. A null result means the owned, application or cluster lock for that id
        // could not be taken at once. There is no retry limit.
        while (true)
            {
            model = create(session, generateSessionId());
            if (model != null)
                {
                // the model was successfully created
                break;
                }
            // we somehow failed to create an HttpSession with a
            // new session id; try again with a new id
            }
        return model;
        }

    /**
     * Notify the registered HttpSessionListeners that the HttpSession for
     * the passed model has been created.
     *
     * @param session  the HttpSession was created
     */
    public void postCreate(HttpSession session)
        {
        Listeners listeners = getHttpSessionListeners();
        if (!listeners.isEmpty())
            {
            EventListener[] ael  = listeners.listeners();
            // create the event instance
            HttpSessionEvent evt = new HttpSessionEvent(session);
            // Listeners are notified in registration order; destruction notifies them in reverse
            // order. An EventDeathException stops notification of the remaining listeners.
            for (int i = 0, c = ael.length; i < c; ++i)
                {
                try
                    {
                    ((HttpSessionListener) ael[i]).sessionCreated(evt);
                    }
                catch (EventDeathException e)
                    {
                    break;
                    }
                catch (RuntimeException e)
                    {
                    // In strict mode the first listener failure propagates and the rest are
                    // skipped; otherwise it is logged and notification continues.
                    final boolean fStrict = isStrict();
                    SessionHelper.logEventException(e, "sessionCreated("
                        + session.getId() + ')', !fStrict);
                    if (fStrict)
                        {
                        throw e;
                        }
                    }
                }
            }
        }

    /**
     * Check the session identified by the passed Session ID to see if
     * it is valid.  The session should already be entered.
     *
     * @param sId  the Session ID to check
     *
     * @return boolean if the passed Session ID represents a valid session
     */
    public boolean isExistent(String sId)
        {
        // A null id is never existent, so it never reaches the caches.
        if (sId == null)
            {
            return false;
            }
        // check the cache to see if we already have this session
        if (getOwnedCache().containsKey(sId))
            {
            return true;
            }
        NamedCache cache = getLocalCache();
        if (cache != null && cache.containsKey(sId))
            {
            return true;
            }

        return getCacheDelegator().containsKey(sId, this);
        }

    /**
     * Destroy the session.  The session should already be entered.
     *
     * @param sId  the Session ID to destroy
     */
    public void destroy(String sId)
        {
        NamedCache cacheOwned = getOwnedCache();
        NamedCache cacheLocal = getLocalCache();
        // The owned-cache lock is taken only when thread locking is not enforced; in that case it
        // guards against other threads that entered the same session.
        boolean    fLocked    = obtainThreadOwnership(sId);
        try
            {
            if (fLocked)
                {
                recordMapLocksState("destroy()->obtainThreadOwnership():" + sId, "locked");
                }

            AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheOwned.get(sId);
            // Only the owning thread may destroy the model, and it must also be active. A model
            // that is owned but not active is rejected with an exception.
            if (model != null && model.isOwnedByThisThread())
                {
                if (model.isActive())
                    {
                    // the model is held in the collection between requests,
                    // so only a session that is active may be destroyed
                    getCacheDelegator().deleteModel(this, model);

                    if (LOGGER.isLoggable(Level.FINEST))
                        {
                        LOGGER.log(Level.FINEST, "Destroying HttpSession \""
                            + sId + '"');
                        }


                    // The nested finally blocks make sure that unbinding, removal from the local
                    // caches, statistics and discard still happen if a listener throws in strict
                    // mode.
                    try
                        {
                        fireSessionDestroyedListeners(sId, model);
                        }
                    finally
                        {
                        try
                            {
                            model.unbind();
                            }
                        finally
                            {
                            deleteModelFromLocalCaches(sId);
                            updateSessionStatitics(sId, model);
                            // release event listeners and transient attributes to avoid memory leak
                            model.discard();
                            }
                        }
                    }
                else
                    {
                    throw new IllegalStateException("attempt to destroy session "
                        + sId + " when it was not active");
                    }
                }
            else if (model != null
                 || cacheLocal != null && cacheLocal.containsKey(sId)
                 || getCacheDelegator().containsKey(sId, this))
                {
                throw new IllegalStateException("attempt to destroy session "
                    + sId + " when it was not owned");
                }
            }
        finally
            {
            // Ownership is released in reverse order of acquisition: cluster, then application,
            // then thread. This runs even when destroy throws.
            releaseClusterOwnership(sId);
            releaseAppOwnership(sId);
            releaseThreadOwnership(sId);

            if (fLocked)
                {
                removeMapLocksState("destroy()->obtainThreadOwnership():" + sId);
                }
            // These entries may have been recorded by create, enter or their model-entry steps, so
            // all of them are cleared here.
            removeMapLocksState("create():" + sId);
            removeMapLocksState("enter():" + sId);
            removeMapLocksState("Collection->model.entered(): " + sId);
            removeMapLocksState("Collection.create->model.entered(): " + sId);
            }
        }

    /**
     * Notify the registered HttpSessionListeners that the HttpSession for
     * the passed model has been destroyed.
     *
     * @param sId    the Session ID
     * @param model  the session model that is being destroyed
     */
    protected void fireSessionDestroyedListeners(
            String sId, AbstractHttpSessionModel model)
        {
        Listeners listeners = getHttpSessionListeners();
        if (!listeners.isEmpty())
            {
            EventListener[] ael  = listeners.listeners();
            // create the event instance
            HttpSessionEvent evt =
                new HttpSessionEvent(model.getHttpSession());
            // Destruction listeners run in reverse registration order, mirroring postCreate.
            for (int i = ael.length - 1; i >= 0; --i)
                {
                try
                    {
                    ((HttpSessionListener) ael[i]).sessionDestroyed(evt);
                    }
                catch (EventDeathException e)
                    {
                    SessionHelper.logEventException(e, "sessionDestroyed(" + sId + ')', !isStrict());
                    break;
                    }
                catch (RuntimeException e)
                    {
                    if (logInvalidationExceptions())
                        {
                        SessionHelper.logEventException(e, "sessionDestroyed(" + sId + ')', !isStrict());
                        }
                    if (isStrict())
                        {
                        throw e;
                        }
                   }
                }
            }
        }

    /**
     * Delete the specified Session ID from all of the local caches.
     *
     * @param sId  the Session ID representing the session model being deleted
     */
    protected void deleteModelFromLocalCaches(String sId)
        {
        NamedCache cacheOwned  = getOwnedCache();
        NamedCache cacheLocal  = getLocalCache();
        NamedCache cacheActive = getActiveCache();

        // removeBlind accepts null, so caches that are not configured are skipped.
        removeBlind(cacheOwned, sId);
        removeBlind(cacheLocal, sId);
        removeBlind(cacheActive, sId);
        // Local attributes are dropped together with the model, so no per-session attribute map is
        // left behind.
        destroyLocalAttributesCache(sId);
        }

    /**
     * Update the session staticstics when a model is destroyed.
     *
     * @param sId    the Session ID being destroyed
     * @param model  the model being destroyed
     */
    protected void updateSessionStatitics(String sId, AbstractHttpSessionModel model)
        {
        long cCreationMillis = model.getCreationTime();
        long cDeathMillis    = getCurrentTime();

        // The lifetime is counted in whole seconds, truncated. For example, a model created at
        // 10000 ms and destroyed at 100500 ms adds 90 seconds.
        m_cModelSeconds += (int) ((cDeathMillis - cCreationMillis) / 1000);
        ++m_cModelDeaths;
        }

    /**
     * Enter processing for the session identified by the passed Session ID.
     * This method will return true if it was able to "enter" the specified
     * session, such that the calling thread was granted full ownership of the
     * session with which it can perform operations.
     * <p>
     * Any session successfully entered must be subsequently released via the
     * exit method.
     *
     * @param sId    the Session ID to entered
     * @param fWait  pass true to obtain ownership or wait indefinitely;
     *               pass false to only attempt to obtain ownership
     *
     * @return true if the session was entered; false otherwise
     */
    public boolean enter(String sId, boolean fWait)
        {
        return enter(sId, fWait, false);
        }

    /**
     * Enter processing for the session identified by the passed Session ID.
     * This method will return true if it was able to "enter" the specified
     * session, such that the calling thread was granted full ownership of the
     * session with which it can perform operations.
     *
     * @param sId        the Session ID to entered
     * @param fWait      pass true to obtain ownership or wait indefinitely;
     *                   pass false to only attempt to obtain ownership
     * @param fExclusive pass true to require obtaining ownership exclusively;
     *                   pass false otherwise
     *
     * @return true if the session was entered; false otherwise
     */
    public boolean enter(String sId, boolean fWait, boolean fExclusive)
        {
        boolean                fSuccess     = false;
        NamedCache             cacheOwned   = getOwnedCache();
        boolean                fOwnedThread = false; // true if the thread re-enters the model or thread locking is not enforced
        AbstractHttpSessionModel model;

        // A wait of -1 blocks indefinitely and a wait of 0 only tries once. This lock serializes
        // entry for the id within this JVM.
        if (cacheOwned.lock(sId, fWait ? -1 : 0))
            {
            try
                {
                recordMapLocksState("enter():" + sId, "Locked");

                model = (AbstractHttpSessionModel) cacheOwned.get(sId);
                // A cached model is reused only while it is usable or still referenced. An
                // unusable, unreferenced model is evicted and reloaded from the cluster.
                if (model == null || !(model.isUsable() || model.getReferenceCount() != 0))
                    {
                    if (model != null)
                        {
                        cacheOwned.remove(sId);
                        if (LOGGER.isLoggable(Level.FINEST))
                            {
                            LOGGER.log(Level.FINEST, "AbstractHttpSessionCollection.enter(), model is not usable for SID: " + sId + "\n"
                                    + Base.getStackTrace());
                            }
                        }

                    //  not found locally, acquire cluster lock
                    if (obtainAppOwnership(sId, fWait))
                        {
                        try
                            {
                            if (obtainClusterOwnership(sId, fWait))
                                {
                                try
                                    {
                                    // cluster lock obtained, load model from cluster
                                    model = getModel(sId);
                                    if (model != null)
                                        {
                                        // The model must be attached to this collection and
                                        // entered (reference count incremented) before it is
                                        // published in the owned cache.
                                        model.setCollection(this);
                                        model.enter();
                                        cacheOwned.put(sId, model);

                                        if (m_configuration.logThreadsHoldingLock() && !isThreadLockingEnforced())
                                            {
                                            model.addEnteredThread();
                                            }

                                        fSuccess = true;
                                        }
                                    }
                                finally
                                    {
                                    // If loading fails or finds no model, the cluster lock is
                                    // released and then the application lock, so nothing stays
                                    // held when enter returns false.
                                    if (!fSuccess)
                                        {
                                        releaseClusterOwnership(sId);
                                        }
                                    }
                                }
                            }
                        finally
                            {
                            if (!fSuccess)
                                {
                                releaseAppOwnership(sId);
                                }
                            }
                        }
                    }
                else
                    {
                    // The model is already here, so re-entry only increments its reference count;
                    // no cluster or application lock is taken again.
                    fOwnedThread = model.isOwnedByThisThread() || !isThreadLockingEnforced();
                    model.enter();
                    fSuccess     = true;
                    }

                if (model != null)
                    {
                    recordMapLocksState("Collection->model.entered(): " + sId, "refCount: " + model.getReferenceCount());
                    }
                }
            finally
                {
                // also unlock if ownedByThisThread
                if ((!fSuccess || // locking failed need to unlock in any case
                                                    // locking succeeded but just want to decrement reference count
                        (fSuccess && !fExclusive && (fOwnedThread ||
                        !isThreadLockingEnforced()))) &&
                    cacheOwned.unlock(sId))
                    {
                    removeMapLocksState("enter():" + sId);
                    }
                }
            }
        return fSuccess;
        }

    /**
     * Determine if the session identified by the passed Session ID is
     * currently owned by the calling thread.
     *
     * @param sId  the Session ID
     *
     * @return true the session is owned by the calling thread; false otherwise
     */
    public boolean isOwned(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                getOwnedCache().get(sId);
        // A model held by another thread counts as not owned, the same as an absent model.
        return model != null && model.isOwnedByThisThread();
        }

    /**
     * Exit the specified session.  The session should already be entered.
     *
     * @param sId     the Session ID being Exited
     * @param fFlush  indicate whether or not to flush changes in the
     *                model to the underlying cache storage
     */
    public void exit(String sId, boolean fFlush)
        {
        exit(sId, fFlush, false);
        }

    /**
     * Exit the specified session.  The session should already be entered.
     *
     * @param sId        the Session ID being Exited
     * @param fFlush     indicate whether or not to flush changes in the
     *                   model to the underlying cache storage
     * @param fExclusive pass true to require exiting ownership exclusively;
     *                   pass false otherwise
     */
    public void exit(String sId, boolean fFlush, boolean fExclusive)
        {
        NamedCache cacheOwned = getOwnedCache();
        NamedCache cacheLocal = getLocalCache();
        boolean    fSuccess   = false;
        // An exclusive exit already holds the owned-cache lock taken by an exclusive enter, so it
        // does not lock again.
        boolean    fLocked    = fExclusive || obtainThreadOwnership(sId);
        Throwable  eFlush     = null;
        try
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheOwned.get(sId);
            if (!fExclusive && fLocked)
                {
                recordMapLocksState("exit()->obtainThreadOwnership():" + sId, "locked, refCount=" +
                                   (model == null ? "null" : String.valueOf(model.getReferenceCount())));
                }

            // A reference count of zero or less means the caller did not enter the session.
            if (model != null && model.getReferenceCount() > 0)
                {
                if (fFlush)
                    {
                    try
                        {
                        // A flush failure is kept and rethrown only after the reference count and
                        // locks have been released, so a failed flush cannot leave the session
                        // locked.
                        getCacheDelegator().flush(this, model);
                        }
                    catch (Throwable e)
                        {
                        eFlush = e;
                        }
                    }
                model.exit();

                if (removeMapLocksState("Collection->model.entered(): " + sId) == null)
                    {
                    removeMapLocksState("Collection.create->model.entered(): " + sId);
                    }

                // Cleanup happens only when the last reference exits; inner exits merely decrement
                // the count.
                if (model.getReferenceCount() == 0 )
                    {
                    // Local models stay in the owned cache and keep their locks after the last
                    // exit.
                    if (!model.isLocal())
                        {
                        cacheOwned.remove(sId);
                        if (model.isModified())
                            {
                            if (LOGGER.isLoggable(Level.FINEST))
                                {
                                LOGGER.log(Level.FINEST, "HttpSession " + sId +
                                    " was exited (released by this JVM) "
                                  + "but it had uncommitted changes");
                                }
                            }

                        model.setCollection(null);

                        if (m_configuration.logThreadsHoldingLock() && !isThreadLockingEnforced())
                            {
                            model.removeEnteredThread();
                            }
                        // A stuck session keeps its cluster lock after release, so later requests
                        // in this JVM can re-enter it without contacting the cluster.
                        if (!isStuck(sId))
                            {
                            releaseClusterOwnership(sId);
                            }
                        releaseAppOwnership(sId);
                        }

                    if (releaseThreadOwnership(sId))
                        {
                        fSuccess = true;
                        if (!fExclusive && fLocked)
                            {
                            removeMapLocksState("exit()->obtainThreadOwnership():" + sId);
                            }
                        if (removeMapLocksState("enter():" + sId) == null)
                            {
                            removeMapLocksState("create():" + sId);
                            }
                        }
                    }
                }
            else if (model != null ||
                        cacheLocal != null && cacheLocal.containsKey(sId) ||
                        getCacheDelegator().containsKey(sId, this))
                {
                throw new IllegalStateException("attempt to exit session "
                    + sId + " when it was not owned");
                }
            }
        finally
            {
            if (!fSuccess)
                {
                // On any path that did not finish the release, the thread lock taken at entry (or
                // by exclusive enter) is dropped here.
                if (fLocked && releaseThreadOwnership(sId))
                    {
                    // The exclusive path drops the lock that enter recorded; the non-exclusive
                    // path drops the lock taken by this exit.
                    String sKey = fExclusive ? "enter():" + sId : "exit()->obtainThreadOwnership():" + sId;
                    removeMapLocksState(sKey);
                    }
                }
            }
        if (eFlush != null)
            {
            throw ensureRuntimeException(eFlush);
            }
        }

    /**
     * Remap the session identified by the passed model to a new session ID.
     *
     * @param model  the session model that is to be remapped
     */
    protected void remapSessionId(AbstractHttpSessionModel model)
        {
        // The new id must already be set on the model before this is called.
        String sOldId = model.getId();
        String sNewId = model.getNewId();

        // External attributes are moved to the new id before the model itself is deleted under the
        // old id.
        if (model instanceof SplitHttpSessionModel)
            {
            ((SplitHttpSessionModel) model).remapExternalAttributes(sNewId);
            }

        // remove the old model from the distributed cache and local caches
        getCacheDelegator().deleteModel(this, model);
        deleteModelFromLocalCaches(sOldId);

        // remap the model, then persist it under the new id
        model.setId(sNewId);

        // The model is stored under its new id only after the old entries are gone. If this fails,
        // the session exists under neither id.
        getCacheDelegator().putModel(model);
        m_sessionHelper.ensureHttpSession(sNewId);
        }

    /**
     * Activate the session identified by the passed Session ID
     * by creating a transient reference that is used to expose
     * the transient attributes and listeners.  The method will
     * also cause the session to load when possible and appropriate
     * according to the configuration of the system.
     * <p>
     * The session indentified by the Session ID should already be entered.
     *
     * @param sId       the Session ID being Activated
     * @param session   the HttpSession instance holding the model
     */
    public void activate(String sId, HttpSession session)
        {
        boolean fLocked = obtainThreadOwnership(sId);
        try
            {
            if (fLocked)
                {
                recordMapLocksState("activate()->obtainThreadOwnership():" + sId, "locked");
                }

            // This throws IllegalStateException unless the calling thread owns the session.
            AbstractHttpSessionModel model = getOwnedModel(sId);
            model.activate(session);
            }
        finally
            {
            if (fLocked && releaseThreadOwnership(sId))
                {
                removeMapLocksState("activate()->obtainThreadOwnership():" + sId);
                }
            }
        }

    /**
     * Return true if exceptions should be logged for invalidation events
     * of existing sessions.
     *
     * @return true to log invalidation exceptions
     */
    public boolean logInvalidationExceptions()
        {
        return m_configuration.isLogInvalidationExceptions();
        }

    /**
     * Determine whether or not the session identified by the passed Session ID
     * is "active".  An active session has been activated by a session
     * modification or access event; this method indicates whether or not
     * the session has been activated on the current request.
     *
     * @param sId       the Session ID being Activated
     *
     * @return true of the session is active; false to indicate that the
     *      session has not been activated by a session modification or
     *      access event; note that in the later case, the session is still
     *      available
     */
    public boolean isActive(String sId)
        {
        return getOwnedModel(sId).isActive();
        }

    /**
     * Passivate the session identified by the passed Session ID.  This has
     * the effect of releasing the transient references that were created as
     * part of the session activation.
     * <p>
     * The session indentified by the Session ID should already be entered.
     *
     * @param sId       the Session ID being Passivated
     */
    public void passivate(String sId)
        {
        boolean fLocked = obtainThreadOwnership(sId);
        try
            {
            if (fLocked)
                {
                recordMapLocksState("passivate()->obtainThreadOwnership():" + sId, "locked");
                }

            getOwnedModel(sId).passivate();
            }
        finally
            {
            if (fLocked && releaseThreadOwnership(sId))
                {
                removeMapLocksState("passivate()->obtainThreadOwnership():" + sId);
                }
            }
        }

    /**
     * Delete expired sessions and return a list of their id's.
     *
     * @return Set of id's of expired sessions
     */
    public Set<String> deleteExpiredSessions()
        {
        Set<String> setDeletedIds = getCacheDelegator().deleteExpiredSessions(this);
        cleanUpDeletedSessions(setDeletedIds);
        return setDeletedIds;
        }

    /**
     * Delete expired local sessions and return a list of their id's.
     *
     * @return Set of id's of expired sessions
     */
    public Set<String> deleteExpiredLocalSessions()
        {
        Set<String> setDeletedIds = getCacheDelegator().deleteExpiredLocalSessions(this);
        cleanUpDeletedSessions(setDeletedIds);
        return setDeletedIds;
        }

    /**
     * Clean up session data for the given set of session id's.
     *
     * @param setDeletedIds set of non-distributed session Id's to clean up
     */
    protected void cleanUpDeletedSessions(Set<String> setDeletedIds)
        {
        // A delegator may return null when nothing was deleted; that case has nothing to clean up.
        if (setDeletedIds == null)
            {
            return;
            }

        // clean up registered SessionHelper for each deleted session
        for (String sessionId : setDeletedIds)
            {
            m_sessionHelper.cleanUpSession(sessionId);
            }
        }

    /**
     * Return an iterator of the ids of all current live sessions.
     *
     * @return iterator of session ids of all live sessions
     */
    public java.util.Iterator iterateIds()
        {
        NamedCache cacheLocal   = getLocalCache();
        NamedCache cacheCluster = ensureClusterCache();

        // The cluster key set is copied into an array, so the iterator is a snapshot and is not
        // affected by concurrent changes.
        if (cacheLocal == null || cacheLocal.isEmpty())
            {
            return new com.tangosol.util.SimpleEnumerator(cacheCluster.keySet().toArray());
            }
        else
            {
            // there may be local session attributes, so iterate
            // both caches to find all session ids
            Set setIds = new HashSet();
            setIds.addAll(cacheLocal.keySet());
            setIds.addAll(cacheCluster.keySet());
            return new com.tangosol.util.IteratorEnumerator(setIds.iterator());
            }
        }

    /**
     * Return an iterator of the ids of all sessions that have potentially expired.
     * For most site configurations this returned list will contain zero or few session ids.
     *
     * @return iterator of session ids of all potentially expired sessions
     */
    public java.util.Iterator iteratePotentiallyExpiredIds()
        {
        return getCacheDelegator().getIteratorForPotentiallyExpiredIds(this);
        }

    /**
     * Return an iterator of the ids of all local sessions that have potentially expired.
     * For most site configurations this returned list will contain zero or few session ids.
     *
     * @return iterator of session ids of all potentially expired sessions
     */
    public java.util.Iterator iteratePotentiallyExpiredLocalIds()
        {
        return getCacheDelegator().getIteratorForPotentiallyExpiredLocalIds(this);
        }

    /**
     * Get a filter based on the CacheDelegator that determines whether a
     * session is expired. Though the primary implementation is in the cache
     * delegator, the application can extend the behavior through the
     * HttpSessionCollection Config.
     *
     * @return the complete expiry behaviour
     */
    protected Filter getSessionExpiryFilter()
        {
        // The chain starts from null. With only the base factory the result is the base filter;
        // each later factory may wrap or replace the filter it receives.
        Filter filter = null;
        for (SessionExpiryFilterFactory f : m_expiryFilterFactories)
            {
            filter = f.createSessionExpiryFilter(filter);
            }
        return filter;
        }

    /**
     * Get the expiry behavior
     *
     * @return the expiry behavior
     */
    List<SessionExpiryFilterFactory> getExpiryFilterFactories()
        {
        return m_expiryFilterFactories;
        }

    /**
     * Given a session id, return the models associated with that session id.
     *
     * @param sId  the Session ID to check
     *
     * @return the session model identified by the passed Session ID, or null
     *      if there is no session identified by the passed Session ID
     */
    public HttpSessionModel get(String sId)
        {
        AbstractHttpSessionModel model =
            (AbstractHttpSessionModel) getOwnedCache().get(sId);
        // Reading a model owned by another thread fails; an absent model returns null.
        if (model != null && !model.isOwnedByThisThread())
            {
            throw new IllegalStateException("attempt to get session "
                + sId + " when it was not owned");
            }
        return model;
        }

    /**
     * Return the set of session ids that have been locally activated from
     * this collection.
     * The resulting set should NOT be modified.
     *
     * @return Set of session ids for activated sessions, never null
     */
    public Set<String> getLocalSessionIds()
        {
        return m_sessionHelper.getHttpSessionMap().keySet();
        }

    /**
     * Return a snapshot of the the set of session ids that have been locally
     * activated from this collection.
     * The resulting set is an immutable snapshot of the session ids.
     *
     * @return ImmutableArrayList of session ids for activated sessions, never null
     */
    public Set<String> getLocalSessonIdsSnapshot()
        {
        return new com.tangosol.util.ImmutableArrayList(m_sessionHelper.getHttpSessionMap().keySet()).getSet();
        }

    /**
     * Add an javax.servlet.http.HttpSessionListener to this collection.
     *
     * @param listener  the javax.servlet.http.HttpSessionListener to add
     */
    public void addHttpSessionListener(HttpSessionListener listener)
        {
        if (listener == null)
            {
            throw new IllegalArgumentException("HttpSessionListener cannot be null");
            }

        // Duplicate registrations are ignored. The check and the add are not one atomic step.
        if (!getHttpSessionListeners().contains(listener))
            {
            getHttpSessionListeners().add(listener);
            }
        }

    /**
     * Remove an javax.servlet.http.HttpSessionListener from this collection.
     *
     * @param listener  the javax.servlet.http.HttpSessionListener to remove
     */
    public void removeHttpSessionListener(HttpSessionListener listener)
        {
        if (listener == null)
            {
            throw new IllegalArgumentException("HttpSessionListener cannot be null");
            }

        getHttpSessionListeners().remove(listener);
        }

    /**
     * Add a javax.servlet.http.HttpSessionAttributeListener to this
     *
     * @param listener  the javax.servlet.http.HttpSessionAttributeListener to add
     */
    public void addHttpSessionAttributeListener(
            HttpSessionAttributeListener listener)
        {
        getHttpSessionAttributeListeners().add(listener);
        }

    /**
     * Remove a javax.servlet.http.HttpSessionAttributeListener from this
     * collection.
     *
     * @param listener  the javax.servlet.http.HttpSessionListener to remove
     */
    public void removeHttpSessionAttributeListener(
            HttpSessionAttributeListener listener)
        {
        getHttpSessionAttributeListeners().remove(listener);
        }

    /**
     * Shutdown this HttpSessionCollection such that it can no longer
     * be used.
     */
    public void shutdown()
        {
        // The sticky key set is copied first, because releaseStuckSession removes entries from the
        // same cache while the loop runs.
        NamedCache cacheSticky = getStickyCache();
        if (cacheSticky != null && !cacheSticky.isEmpty())
            {
            Iterator iter = new com.tangosol.util.SimpleEnumerator(cacheSticky.keySet().toArray());
            while (iter.hasNext())
                {
                String sId = (String) iter.next();
                try
                    {
                    // A failure on one session must not stop the release of the rest or the
                    // shutdown itself.
                    releaseStuckSession(sId, true);
                    }
                catch (Exception e)
                    {
                    }
                }
            }

        // releaseCache accepts null, so caches that were never configured are skipped.
        releaseCache(getClusterCache());
        releaseCache(getLocalCache());
        releaseCache(getLocalAttributesCache());
        releaseCache(getOwnedCache());
        releaseCache(getActiveCache());

        if (m_configuration.isOwnershipSticky() && SessionHelper.s_collections != null)
            {
            SessionHelper.s_collections.remove(this);
            }
        }

    /**
     * Get the textual description of this AbstractHttpSessionCollection.
     *
     * @return  the human-readable (multi-line) debug description of this
     *      AbstractHttpSessionCollection
     */
    public String toString()
        {
        return "AbstractHttpSessionCollection\n"
               + com.tangosol.util.Base.indentString(getDescription(), "  ");
        }

    /**
     * Get the Listeners held in this collection.
     *
     * @return Listeners (HttpSessionListeners)
     */
    protected com.tangosol.util.Listeners getHttpSessionListeners()
        {
        return m_listenersLifecycle;
        }

    /**
     * Get the HttpSession Attribute Listeners held in this collection.
     *
     * @return Listeners (HttpSessionAttributeListeners)
     */
    protected com.tangosol.util.Listeners getHttpSessionAttributeListeners()
        {
        return m_listenersAttributes;
        }

    /**
     * Get the HttpSessionCollectionConfiguration object held in this collection.
     *
     * @return  the HttpSessionCollectionConfiguration object held in this collection
     */
    protected HttpSessionCollectionConfiguration
            getHttpSessionCollectionConfiguration()
        {
        return m_configuration;
        }

    /**
     * Return a flag indicating whether or not the HttpSessionCollection is
     * configured to operate in strict mode.  In strict mode, any exceptions
     * thrown by HttpSessionModel operations will be wrapped and re-thrown;
     * in non-strict mode, exceptions are logged.
     *
     * @return true if the HttpSessionCollection is configured to operate
     *      in strict mode
     */
    public boolean isStrict()
        {
        return m_configuration.isStrict();
        }

    /**
     * Obtain the default maximum inactive interval for any session
     * created by this collection, as set in the configuration of this
     * HttpSessionCollection.
     *
     * @see HttpSessionModel#setMaxInactiveInterval(int)
     * @see HttpSessionModel#getMaxInactiveInterval()
     *
     * @return the default maximum inactive interval value in seconds
     */
    public int getDefaultMaxInactiveInterval()
        {
        return m_configuration.getMaxInactiveSeconds();
        }

    /**
     * Get flag identifying whether or not session locking is enforced by
     * this HttpSessionCollection.
     *
     * @return  true if session locking is enforced
     */
    protected boolean isSessionLockingEnforced()
        {
        return m_configuration.isSessionLockingEnforced();
        }

    /**
     * Get flag identifying whether or not member locking is enforced by
     * this HttpSessionCollection.
     *
     * @return  true if member locking is enforced
     */
    protected boolean isMemberLockingEnforced()
        {
        return m_configuration.isMemberLockingEnforced();
        }

    /**
     * Get flag identifying whether or not application locking is enforced by
     * this HttpSessionCollection.
     *
     * @return  true if application locking is enforced
     */
    protected boolean isAppLockingEnforced()
        {
        return m_configuration.isAppLockingEnforced();
        }

    /**
     * Get flag identifying whether or not thread locking is enforced by
     * this HttpSessionCollection.
     *
     * @return  true if thread locking is enforced
     */
    protected boolean isThreadLockingEnforced()
        {
        return m_configuration.isThreadLockingEnforced();
        }

    /**
     * Returns a coordinated time in milliseconds for all members within the
     * cluster, or System.currentTimeMillis() if running on a remote cluster.
     *
     * @return the current cluster time, or machine-local time if remote
     */
    protected long getCurrentTime()
        {
        // Once the cluster cache is known to be remote, the local clock is used for good.
        if (m_fLocalTime)
            {
            // can only get local time
            return System.currentTimeMillis();
            }

        Cluster cluster = m_cluster;
        if (cluster == null)
            {
            // lazy-inject the cluster reference
            CacheService service = ensureClusterCache().getCacheService();
            // A remote cache service has no cluster time, so the local clock is used instead.
            if ("RemoteCache".equals(service.getInfo().getServiceType()))
                {
                m_fLocalTime = true;
                return System.currentTimeMillis();
                }
            m_cluster = cluster = service.getCluster();
            }
        return cluster.getTimeMillis();
        }

    /**
     * Obtain a flag identifying whether or not session access debug
     * logging is enabled for this collection.
     *
     * @return true if session access debug logging is enabled
     */
    protected boolean isEnabledSessionAccessDebugLogging()
        {
        return m_configuration.isEnableSessionAccessDebugLogging();
        }

    /**
     * Obtain the filter expression used to filter session debug logging.
     *
     * @return the filter expression; usually null
     */
    protected String getSessionAccessDebugLoggingFilter()
        {
        return m_configuration.getSessionAccessDebugLoggingFilter();
        }

    /**
     * Get the Serializer used to serialize/deserialize models and attribute
     * values.
     * <p>
     * The default is a DefaultSerializer using the ClassLoader of this
     * collection's class.
     *
     * @return the Serializer that is used
     */
    public Serializer getSerializer()
        {
        return m_serializer;
        }

    /**
     * Set the Serializer to be used to serialize/deserialize models and
     * attribute values.
     *
     * @param serializer  the Serializer to use; must not be null
     */
    public void setSerializer(Serializer serializer)
        {
        if (serializer == null)
            {
            throw new IllegalArgumentException();
            }

        m_serializer = serializer;
        }

    /**
     * Create a new session model for the passed request and return it.  The
     * model is entered into this HttpSessionCollection (via enter()), thereby
     * ensuring that no other JVMs in the cluster and this collection know
     * about the model yet.
     *
     * @param session  the HttpSession being created
     * @param sId      the new session id
     *
     * @return the new model (AbstractHttpSessionModel);
     *          null, if it was not possible to create the session due to
     *          unique id constraints.
     *
     */
    public AbstractHttpSessionModel create(HttpSession session, String sId)
        {
        NamedCache             cacheOwned  = getOwnedCache();
        AbstractHttpSessionModel model     = null;
        boolean fLockedOwned  = false;
        boolean fLockedApp    = false;
        boolean fLockedCluster= false;

        try
            {
            try
                {
                // This lock is taken without a timeout argument. create returns null if the
                // application or cluster lock cannot be taken immediately.
                if (fLockedOwned = cacheOwned.lock(sId))
                    {
                    recordMapLocksState("create():" + sId, "locked");

                    // Note: the ordering is important: App lock must always be obtained before Cluster lock
                    if ((fLockedApp = obtainAppOwnership(sId, false)) &&
                        (fLockedCluster = obtainClusterOwnership(sId, false) ))
                        {
                        model = instantiateModel(session, sId);
                        // The new model starts with a reference count of 1; exit must balance it.
                        model.enter();//set its ref to 1
                        recordMapLocksState("Collection.create->model.entered(): " + sId, "refCount: " + model.getReferenceCount());
                        cacheOwned.put(sId, model);

                        if (m_configuration.logThreadsHoldingLock() && !isThreadLockingEnforced())
                            {
                            model.addEnteredThread();
                            }

                        if (LOGGER.isLoggable(Level.FINEST))
                            {
                            LOGGER.log(Level.FINEST, "Created session model \""
                                + model + '"');
                            }

                        // When thread locking is enforced, the owned-cache lock stays held after
                        // creation and exit releases it later.
                        if (!isThreadLockingEnforced() && cacheOwned.unlock(sId)) // unlock on successful creation
                            {
                            removeMapLocksState("create():" + sId);
                            fLockedOwned = false;
                            }
                        }
                    }
                }
            finally
                {
                // ensure no lock is left owned when the model was not created
                if (model == null)
                    {
                    if (fLockedCluster)
                        {
                        releaseClusterOwnership(sId);
                        fLockedCluster = false;
                        }
                    if (fLockedApp)
                        {
                        releaseAppOwnership(sId);
                        fLockedApp = false;
                        }
                    if (fLockedOwned && cacheOwned.unlock(sId))
                        {
                        removeMapLocksState("create():" + sId);
                        fLockedOwned = false;
                        }
                    }
                }
            return model;
            }
        catch (Throwable e)
            {
            // After an exception only the locks that are still flagged as held are released; the
            // finally block has already cleared the flags of any it released.
            if (fLockedCluster)
                {
                releaseClusterOwnership(sId);
                }
            if (fLockedApp)
                {
                releaseAppOwnership(sId);
                }
            if (fLockedOwned && cacheOwned.unlock(sId))
                {
                removeMapLocksState("create():" + sId);
                }

            // Errors are rethrown unchanged; checked exceptions are wrapped as runtime exceptions.
            if (e instanceof Error)
                {
                throw (Error) e;
                }
            throw ensureRuntimeException(e);
            }
        }

    // ----- internal ------------------------------------------------------

    /**
     * Get a general textual description of the AbstractHttpSessionCollection.
     *
     * @return general textual description of the AbstractHttpSessionCollection.
     */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("Config=")
          .append(indentString(String.valueOf(getConfig()), "  ", false))

          .append("\nHttpSessionListeners[]=")
          .append(indentString(SessionHelper.formatListeners(getHttpSessionListeners()), "  ", false))

          .append("\nHttpSessionAttributeListeners[]=")
          .append(indentString(SessionHelper.formatListeners(getHttpSessionAttributeListeners()), "  ", false))

          .append("\nCluster=")
          .append(indentString(String.valueOf(m_cluster), "  ", false))

          .append("\nOwnedCache(").append(SessionHelper.formatCacheName(getOwnedCache()))
              .append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getOwnedCache()), "  ", false))

          .append("\nClusterCache(").append(SessionHelper.formatCacheName(getClusterCache()))
              .append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getClusterCache()), "  ", false))

          .append("\nDistributionController=")
          .append(indentString(String.valueOf(getDistributionController()), "  ", false))

          .append("\nLocalCache(").append(SessionHelper.formatCacheName(getLocalCache()))
              .append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getLocalCache()), "  ", false))

          .append("\nLocalAttributesCache(").append(SessionHelper.formatCacheName(getLocalAttributesCache()))
              .append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getLocalAttributesCache()), "  ", false))

          .append("\nDefaultMaxInactiveInterval=")
          .append(getDefaultMaxInactiveInterval())


          .append("\nSessionIdLength=")
          .append(getSessionIdLength())

          .append("\nMemberLockingEnforced=")
          .append(isMemberLockingEnforced())

          .append("\nAppLockingEnforced=")
          .append(isAppLockingEnforced())

          .append("\nThreadLockingEnforced=")
          .append(isThreadLockingEnforced())

          .append("\nStrict=")
          .append(isStrict());

        return sb.toString();
        }

    /**
     * Returns the Sticky cache used to provide session stickyness.
     *
     * @return NamedCache sticky cache
     */
    public NamedCache getStickyCache()
        {
        return m_cacheStuckHere;
        }

    /**
     * Returns the Sticky-Exit-Task cache used to clean up failed sessions.
     *
     * @return NamedCache sticky cache
     */
    public NamedCache getStickyExitTaskCache()
        {
        return m_cacheStickyExitTask;
        }

    /**
     * Returns the single service used by all collections in this JVM to
     * provide session stickyness.
     *
     * @return InvocationService
     */
    protected InvocationService getStickyService()
        {
        return m_serviceOwnershipManagement;
        }

    /**
     * Returns the single cache shared across all collections in this JVM
     * to keep track of the application ownership.
     *
     * @return local cache
     */
    protected NamedCache getAppControlCache()
        {
        if (m_cacheAppControl == null)
            {
            CacheService service = ensureClusterCache().getCacheService();

            // The application-control cache lives in the cache service's user context, so every
            // collection on the same service in this JVM shares one cache. Synchronizing on the
            // service ensures that only the first collection creates it.
            synchronized (service)
                {
                NamedCache cache = (NamedCache) service.getUserContext();

                if (cache == null)
                    {
                    cache = new com.tangosol.net.cache.WrapperNamedCache(
                            new com.tangosol.util.SegmentedConcurrentMap(), "application-control");
                    service.setUserContext(cache);
                    }

                m_cacheAppControl = cache;
                }
            }
        return m_cacheAppControl;
        }

    /**
     * Returns the local cache which is only aware of sessions that this
     * session collection knows is active, meaning that the thread that
     * entered the session cache is accessing the session at this instant.
     *
     * @return the internal, local, non-distributed active cache
     */
    protected NamedCache getActiveCache()
        {
        return m_cacheActive;
        }

    /**
     * Get the live session cache used to build detached sessions or to write
     * changes to a session when ownership for that session is released.
     * <p>
     * This cache is internal and is used only by the collection helper
     * classes.
     *
     * @return live session cache
     */
    protected NamedCache getOwnedCache()
        {
        return m_cacheOwned;
        }

    /**
     * Returns the distributed cache used to share state information
     * between different collection instances in the cluster.
     * <p>
     * It is intended that this method is not used outside of the
     * collection helper classes.
     *
     * @return NamedCache (the distributed cache)
     */
    public NamedCache ensureClusterCache()
        {
        NamedCache cacheCluster = m_cacheCluster;
        // Double-checked retry of the cluster cache lookup; m_cacheCluster is volatile, so the
        // unsynchronized first read is valid. The result may still be null if the lookup fails
        // again.
        if (cacheCluster == null)
            {
            synchronized (this)
                {
                cacheCluster = m_cacheCluster;
                if (cacheCluster == null)
                    {
                    // retry failed lazy cache injection
                    cacheCluster = m_cacheCluster =
                            m_sessionHelper.getCache(m_configuration.getSessionCacheName());
                    }
                }
            }
        return cacheCluster;
        }

    /**
     * Returns the distributed cache used to share state information
     * between different collection instances in the cluster.
     * <p>
     * It is intended that this method is not used outside of the
     * collection helper classes.
     *
     * @return NamedCache (the distributed cache), may be null
     */
    public NamedCache getClusterCache()
        {
        return m_cacheCluster;
        }

    /**
     * Clear the reference to the cluster cache.
     */
    protected void clearClusterCache()
        {
        m_cacheCluster = null;
        }

    /**
     * Set the ClusterCache reference.
     *
     * @param cache  the ClusterCache to set
     */
    void setClusterCache(NamedCache cache)
        {
        m_cacheCluster = cache;
        }

    /**
     * Get the cache delegator used to store and persist session models to
     * the cluster cache.
     *
     * @return the CacheDelegator used
     */
    protected CacheDelegator getCacheDelegator()
        {
        return m_cacheDelegator;
        }

    /**
     * Set the cache delegator used to store and persist session models to
     * the cluster cache.
     *
     * @param cacheDelegator used
     */
    protected void setCacheDelegator(CacheDelegator cacheDelegator)
        {
        m_cacheDelegator = cacheDelegator;
        }

    /**
     * Set the HttpSessionCollectionConfiguration.
     *
     * @param config  the HttpSessionCollectionConfiguration to set
     */
    protected void setConfiguration(HttpSessionCollectionConfiguration config)
        {
        m_configuration = config;
        }

    /**
     * Get the SessionDistributionController used by this
     * HttpSessionCollection to determine session storage and session
     * attribute storage.
     *
     * @return the SessionDistributionController; may be null
     */
    protected SessionDistributionController getDistributionController()
        {
        return m_distcontroller;
        }

    /**
     * Get the AttributeScopeController used by this HttpSessionCollection
     * to determine the scope of session attributes.
     *
     * @return the AttributeScopeController; may be null
     */
    protected AttributeScopeController getScopeController()
        {
        return m_scopecontroller;
        }

    /**
     * Get the local session cache name used for locally distributed session
     * and attribute storage.
     *
     * @return the local session cache name; may be null or empty
     */
    public String getLocalCacheName()
        {
        return m_configuration.getLocalSessionCacheName();
        }

    /**
     * Get the local session cache for local session and attribute storage;
     * this is only set when a session distribution controller is configured.
     * 
     * @return the local session cache; may be null
     */
    public NamedCache getLocalCache()
        {
        return m_cacheLocal;
        }

    /**
     * Get the local attributes cache.
     *
     * @return local attributes cache; may be null
     */
    public NamedCache getLocalAttributesCache()
        {
        return m_cacheLocalAttributes;
        }

    /**
     * Ensure that a local attribute map for the passed session model is
     * available and return that map.
     *
     * @param sId  session id
     *
     * @return Map that is used to store local attributes for the specified
     * session
     */
    protected Map ensureLocalAttributesCache(String sId)
        {
        NamedCache cacheBySession = getLocalAttributesCache();
        if (cacheBySession == null)
            {
            throw new IllegalStateException("request made for a local attributes cache when local attributes caches are not available");
            }

        Map cacheAttributes = (Map) cacheBySession.get(sId);
        // Double-checked creation under the attributes cache monitor ensures that only one map is
        // created per session id.
        if (cacheAttributes == null)
            {
            synchronized (cacheBySession)
                {
                cacheAttributes = (Map) cacheBySession.get(sId);
                if (cacheAttributes == null)
                    {
                    cacheAttributes = new SegmentedHashMap();
                    cacheBySession.put(sId, cacheAttributes);
                    }
                }
            }
        return cacheAttributes;
        }

    /**
     * Destroy the local attribute map for a specifed session id removing all
     * local attributes for the specifed session
     *
     * @param sId  session id
     */
    protected void destroyLocalAttributesCache(String sId)
        {
        NamedCache cacheBySession = getLocalAttributesCache();
        if (cacheBySession != null)
            {
            cacheBySession.remove(sId);
            }
        }

    /**
     * Identify whether this HttpSessionCollection implements session stickyness.
     *
     * @return true if this HttpSessionCollection implements session stickyness
     */
    public boolean isOwnershipSticky()
        {
        return m_configuration.isOwnershipSticky();
        }

    /**
     * Determines if the session ownership of the passed session has become "stuck"
     * in the current collection.
     *
     * @param sId  the HttpSession id
     *
     * @return true if the ownership is sticky ans so, the current collection owns the session
     */
    protected boolean isStuck(String sId)
        {
        boolean fStuck = false;
        if (isOwnershipSticky())
            {
            // A FALSE entry means another member has requested the session. The session still
            // counts as here, but not as stuck.
            Boolean booleanStuck = (Boolean) getStickyCache().get(sId);
            if (booleanStuck != null)
                {
                fStuck = booleanStuck.booleanValue();
                }
            }
        return fStuck;
        }

    /**
     * Identifies a member who currently owns cluster lock for the given session
     *
     * @param sId  the HttpSession id
     * @return Member who owns the lock OR NULL if session is not locked
     */
    protected Member getSessionOwnershipInfo(String sId)
        {
        try
            {
            // LockHolderLookup returns the id of the member holding the lock, or null when the id
            // is unlocked.
            Integer IOwnerId = (Integer) ensureClusterCache().aggregate(
                Collections.singleton(sId), new LockHolderLookup());

            return IOwnerId == null ? null : ensureClusterCache().getCacheService().getInfo().getServiceMember(
                IOwnerId.intValue());
            }
        catch (Exception e)
            {
            StringBuilder sb = new StringBuilder(
                "Failed to obtain cluster ownership for the session with id=").append(sId).append(". ");
            if (e instanceof RequestTimeoutException)
                {
                sb.append("Timed out requesting lock holder from ").append(
                    ((DistributedCacheService) ensureClusterCache().getCacheService()).getKeyOwner(sId));
                }
            else
                {
                sb.append("Could not identify lock holder due to ").append(e);
                }

            // Every failure, including ones that are not timeouts, is reported as a
            // RequestTimeoutException.
            throw new RequestTimeoutException(sb.toString());
            }
        }

    /**
     * Obtain cluster ownership for the session identified by the passed id.
     *
     * @param sId     the HttpSession id
     * @param fWait   if true, block until a lock could be obtain
     *                otherwise, a request for the lock will fail if the lock is not immediately available
     *
     * @return boolean whether or not the cluster ownership was obtain
     */
    protected boolean obtainClusterOwnership(String sId, boolean fWait)
        {
        boolean fSticky = isOwnershipSticky();
        boolean fLocked;

        // first check local ownership;
        // if we don't enforce member locking, we assume that we own it locally
        // be definition
        if (!isMemberLockingEnforced())
            {
            fLocked = true;
            }
        else if (fSticky && getStickyCache().containsKey(sId))
            {
            fLocked = true;
            }
        else
            {
            // member locking is enforced when not local (or not sticky)
            if (fSticky)
                {
                int cTries = 0;
                do
                    {
                    ++cTries;

                    // Each attempt only tries the lock; between attempts, the other members are
                    // asked to release the session.
                    fLocked = ensureClusterCache().lock(sId, 0L);
                    if (fLocked || !fWait)
                        {
                        break;
                        }
                    else
                        {
                        // ask the other members to release the session if it is stuck there
                        InvocationService service = getStickyService();
                        Invocable         task    = new ExitAgent(sId);
                        ExitObserver      observer = new ExitObserver();

                        Set setMembers = service.getInfo().getServiceMembers();
                        // The local member is excluded, so the release request goes only to other
                        // members.
                        setMembers.remove(service.getCluster().getLocalMember());
                        // remember to lock observer prior to sending out the agent
                        // (to avoid missing the 'complete' event from a member within the same process (being a fast one))
                        synchronized (observer)
                            {   // send 'release' agent without blocking and wait for its completion
                            service.execute(task, setMembers, observer);
                            try
                                {
                                while (!observer.isDone())
                                    {   // waits without a timeout until the observer is done
                                    Blocking.wait(observer);
                                    }
                                // The first retry has no delay. Later retries back off by 100 ms
                                // per attempt, capped at 1000 ms (for example, 200 ms on try 2 and
                                // 1000 ms from try 10 on). After getLockTimeout attempts the
                                // request fails.
                                if (cTries > 1)     // avoid delays on the first try
                                    {
                                    if (cTries > m_configuration.getLockTimeout())
                                        {
                                        // obtain the id of the member that holds cluster lock - for a future reference
                                        Member lockHolder = getSessionOwnershipInfo (sId);
                                        failObtainClusterLock(sId, lockHolder);
                                        }
                                    com.oracle.common.base.Blocking.sleep(Math.min(1000, cTries * 100));
                                    }
                                }
                            catch(InterruptedException e)
                                {
                                Thread.currentThread().interrupt();
                                throw new com.tangosol.util.WrapperException(e);
                                }
                            }
                        }
                    }
                while (true);
                if (fLocked)
                    {
                    // The sticky cache and the exit-task cache are updated together under the
                    // sticky service monitor, so other threads never see only one of the two
                    // entries.
                    synchronized (getStickyService())
                        {
                        // record that this JVM holds the sticky lock
                        getStickyCache().put(sId, Boolean.TRUE);
                        getStickyExitTaskCache().put(sId, new ExitTask (sId, this));
                        }
                    }
                }
            else
                {
                // non-sticky session: wait up to the configured lock timeout (in seconds);
                // the request will throw if it could not obtain the cluster ownership in that time
                fLocked = ensureClusterCache().lock(sId, fWait? 1000L * m_configuration.getLockTimeout(): 0L);
                if (fWait && !fLocked)
                    {
                    // obtain the id of the member that holds cluster lock - for a future reference
                    Member lockHolder = getSessionOwnershipInfo (sId);
                    failObtainClusterLock(sId, lockHolder);
                    }
                }
            }
        
        return fLocked;
        }

    /**
     * Report failure to obtain the cluster session lock
     *
     * @param sId  the HttpSession id to obtain cluster lock for
     * @param lockHolder  the member holding the lock; may be null
     */
    private void failObtainClusterLock(String sId, Member lockHolder)
        {
        // Without a sticky service the thread dump request is skipped, but the failure is still
        // thrown.
        InvocationService service = getStickyService();
        if (service != null)
            {
            // do not block on this call
            if (m_configuration.logThreadsHoldingLock())
                {
                Invocable         task    = new LogThreadsHoldingLockAgent(sId);
                // If the lock holder is unknown, the set contains null.
                Set<Member>       setMembers = new HashSet<Member>(1);

                setMembers.add(lockHolder);
                service.execute(task, setMembers, null);
                }
            }

        String sLockHolder = lockHolder == null? "Unknown": lockHolder.toString();
        throw new RequestTimeoutException(
            "Failed to obtain cluster ownership "
                + " for the session with id=" + sId + " from: " + sLockHolder);
        }

    /**
     * Release cluster ownership for the specified HttpSession id
     *
     * @param sId  the session id to release
     */
    protected void releaseClusterOwnership(String sId)
        {
        if (isMemberLockingEnforced())
            {
            if (isOwnershipSticky())
                {
                // Releasing the sticky state also discards the local attributes of the session.
                synchronized (getStickyService())
                    {
                    // it is okay to release sticky ownership even if current
                    // collection does not have it
                    getStickyCache().remove(sId);
                    getStickyExitTaskCache().remove(sId);
                    }

                destroyLocalAttributesCache(sId);
                }
            NamedCache clusterCache = getClusterCache();
            if (clusterCache != null)
                {
                // clusterCache may be null during shutdown
                clusterCache.unlock(sId);
                }
            }
        }

    /**
     * Examines the collection to see if this session is stuck here,
     * meaning this cache owns cluster lock for the session
     **/
    protected boolean releaseStuckSession(String sId, boolean fWait)
        {
        boolean    fStuckHere = false;
        NamedCache cacheOwned = getOwnedCache();

        // If the owned-cache lock cannot be taken, the session is treated as stuck here, because
        // some thread in this JVM is using it.
        if (cacheOwned.lock(sId, fWait ? -1L : 0))
            {
            try
                {
                recordMapLocksState("releaseStuckSession():" + sId, "locked");
                synchronized (getStickyService())
                    {
                    NamedCache cache = getStickyCache();
                    Boolean booleanStuck = (Boolean) cache.get(sId);
                    if (booleanStuck != null)
                        {
                        fStuckHere = true;
                        // indicate that this sticky session has been requested from elsewhere
                        if (booleanStuck.booleanValue())
                            {
                            // Setting the entry to FALSE records that another member wants the
                            // session; the entry is kept.
                            cache.put(sId, Boolean.FALSE);
                            }
                        }
                    }
                // Only sessions that are not owned by this thread and can be entered without
                // waiting are inspected here; others are left to their current user.
                if (fStuckHere && !isOwned(sId) && enter(sId, false))
                    {
                    try
                        {
                        // A local session cannot move to another member, so it is destroyed to let
                        // the requesting member create or load its own session.
                        if (getModel(sId).isLocal())
                            {
                            // the reason the session is still here is because it was local;
                            // just destroy it so another member can try to load the session
                            if (LOGGER.isLoggable(Level.FINEST))
                                {
                                LOGGER.log(Level.FINEST,
                                    "Session stickiness has failed; local session "
                                  + sId + " will be destroyed because it is being requested by another server");
                                }
                            else if (LOGGER.isLoggable(Level.INFO))
                                {
                                LOGGER.log(Level.INFO,
                                    "Session stickiness has failed; a local session "
                                    + "will be destroyed because it is being requested by another server");
                                }
                            destroy(sId);
                            }
                        }
                    finally
                        {
                        // exit balances the enter above even after destroy, and it also flushes
                        // any changes.
                        exit(sId, true);
                        }
                    }
                }
            finally
                {
                if (cacheOwned.unlock(sId))
                    {
                    removeMapLocksState("releaseStuckSession():" + sId);
                    }
                }
            }
        else
            {
            fStuckHere = true;
            }
        return fStuckHere;
        }

    /**
     * Obtain application ownership for the specified sId.
     * 
     * @param sId     the HttpSession id
     * @param fWait   if true, block until a lock could be obtain
     *                otherwise, a request for the lock will fail if the lock is not immediately available
     * @return boolean true if the ownership is obtained
     */
    protected boolean obtainAppOwnership(String sId, boolean fWait)
        {
        boolean fLocked;

        if (isAppLockingEnforced())
            {
            int cTries = 0;
            do
                {
                ++cTries;
                // serialize access to Value[] using cache-specific lock
                NamedCache cache = getAppControlCache();

                // The per-key lock on the control cache serializes the read-modify-write of the
                // owner entry.
                cache.lock(sId, -1);    // blocking lock
                try
                    {
                    // The entry is {owning collection, reference count}. Re-entry by the same
                    // collection increments the count instead of blocking.
                    Object[] aoInfo = (Object[]) cache.get(sId);
                    if (aoInfo == null)
                        {
                        cache.put(sId, new Object[] { this, Integer.valueOf(1) });
                        fLocked = true;
                        break;
                        }

                    if (aoInfo[0] == this)
                        {
                        Integer IRefs = (Integer) aoInfo[1];
                        aoInfo[1] = Integer.valueOf(IRefs.intValue() + 1);
                        fLocked = true;
                        break;
                        }

                    if (!fWait)
                        {
                        fLocked = false;
                        break;
                        }
                    }
                finally
                    {
                    cache.unlock(sId);  // unlock cache-specific lock
                    }


                // the application is locked by some other collection in this JVM;
                // wait until the ownership information is cleared up
                if (cTries <= 1)        // retry immediately on the first try
                    {
                    continue;
                    }
                else if (cTries > m_configuration.getLockTimeout())
                    {
                    throw new RequestTimeoutException("Failed to obtain application ownership "
                            + "for the session with id=" + sId);
                    }

                try
                    {
                    com.oracle.common.base.Blocking.sleep(Math.min(1000, cTries * 100));
                    }
                catch(InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    throw new com.tangosol.util.WrapperException(e);
                    }
                }
            while (true);
            }
        else
            {
            // if we don't enforce app locking, we assume that we own it app
            // by definition
            fLocked = true;
            }

        return fLocked;
        }

    /**
     * Release application ownership for the specified HttpSession id
     *
     * @param sId  the session id to release
     */
    protected void releaseAppOwnership(String sId)
        {
        if (isAppLockingEnforced())
            {
            // serialize access to Object[] using cache-specific lock
            NamedCache cache = getAppControlCache();
            cache.lock(sId, -1); // will block until unlocks are called

            try
                {
                Object[] aoInfo = (Object[]) cache.get(sId);

                // verify that it is owned by this collection
                if (aoInfo != null && aoInfo[0] == this)
                    {
                    Integer IRefs = (Integer) aoInfo[1];

                    int cRefs = IRefs.intValue();
                    // A count of 1 removes the entry so that other collections can claim the
                    // session; higher counts are decremented.
                    if (cRefs == 1)
                        {
                        // last reference; remove entirely
                        cache.remove(sId);
                        }
                    else
                        {
                        // additional references; decrement
                        aoInfo[1] = Integer.valueOf(cRefs - 1);
                        }
                    }
                else
                    {
                    // Releasing ownership that is missing or held by another collection is an
                    // error, so every release must match a successful obtain.
                    throw new IllegalStateException("Attempt to release application ownership "
                            + "for the unowned session with id=" + sId);
                    }
                }
            finally
                {
                cache.unlock(sId);  // unlock cache-specific lock
                }
            }
        }

    /**
     * Obtain thread level (lock-biased) ownership for the session identified
     * by the passed Session ID.
     *
     * @param sId     the Session ID
     *
     * @return true if the thread ownership was obtained
     */
    protected boolean obtainThreadOwnership(String sId)
        {
        boolean fLocked = false;
        // When thread locking is enforced, this returns false and takes no lock. The owned-cache
        // lock taken in enter or create already stands in for it.
        if (!isThreadLockingEnforced())
            {
            fLocked = getOwnedCache().lock(sId, -1L);
            }
        return fLocked;
        }

    /**
     * Release thread basis (lock-biased) ownership for the session identified
     * by the passed Session ID.
     *
     * @param sId  the Session ID
     *
     * @return  {@code true} if the specified key was found and
     *          the operation was successful
     */
    protected boolean releaseThreadOwnership(String sId)
        {
        // This returns false when the lock was not held by this thread.
        return getOwnedCache().unlock(sId);
        }

    /**
     * Identifies whether this HttpSessionCollection implements
     * local attributes.
     *
     * @return whether this HttpSessionCollection implements
     * local attributes
     */
    protected boolean isAllowLocalAttributes()
        {
        return m_configuration.isAllowLocalAttributes();
        }

    /**
     * Identifies whether suspect attributes are enabled or not.
     *
     * @return whether suspect attributes are enabled.
     */
    protected boolean isEnableSuspectAttributes()
        {
        return m_configuration.isEnableSuspectAttributes();
        }

    /**
     * Identifies whether AttributeListener optimization is enabled or
     * not.
     *
     * @return whether AttributeListener optimization is enabled
     */
    protected boolean isEnableAttributeListenerOptimization()
        {
        return m_configuration.isEnableAttributeListenerOptimization();
        }

    /**
     * Identifies whether a model should schedule expiration
     * assuming that the cache service members are the same and
     * not observing for missing cluster members.
     *
     * @return whether the model can assume locality for expiration
     */
    protected boolean isAssumeLocality()
        {
        return m_configuration.isReaperAssumeLocality();
        }

    /**
     * Obtain the default length of session ids constructed for sessions
     * created by this collection.
     *
     * @return the default length of session ids
     */
    public int getSessionIdLength()
        {
        return m_configuration.getSessionIdLength();
        }

    /**
     * Obtain the HttpSessionIdGenerator used by this collection.
     *
     * @return the HttpSessionIdGenerator
     */
    public HttpSessionIdGenerator getSessionIdGenerator()
        {
        return m_sessionIdGenerator;
        }

    /**
     * Generate a new location-neutral session id.
     *
     * @return the new session id
     */
    protected String generateSessionId()
        {
        return getSessionIdGenerator().generateSessionId(getSessionIdLength());
        }

    /**
     * Instantiate a new model for the specified session.
     *
     * @param session  the HttpSession for which we are creating a model
     * @param sId      the session id for which we are creating a model
     *
     * @return the new model instance
     */
    protected abstract AbstractHttpSessionModel instantiateModel(
            HttpSession session, String sId);

    /**
     * Given a session id, return the model associated with that session id,
     * which must be owned by the calling thread.
     *
     * @param sId  the Session ID to locate
     *
     * @return the session model identified by the passed Session ID
     *
     * @throws IllegalStateException if the session is not owned by the
     *          calling thread
     */
    protected AbstractHttpSessionModel getOwnedModel(String sId)
        {
        AbstractHttpSessionModel model =
            (AbstractHttpSessionModel) getOwnedCache().get(sId);
        if (model == null || !model.isOwnedByThisThread())
            {
            throw new IllegalStateException("attempt to get session "
                + sId + " when it was not owned");
            }
        return model;
        }

    /**
     * Given a session id, return the model associated with that session id.
     * <p>
     * Note: this method assumes the requested session id is already locked
     * by the current thread and across the cluster
     *
     * @param sId  the Session ID to locate
     * @param fLite  true to indicate that the model should be a SessionModelLite
     *
     * @return the session model identified by the passed Session ID, or null
     *          if there is no session identified by the passed Session ID
     */
    protected AbstractHttpSessionModel getModel(String sId, boolean fLite)
        {
        AbstractHttpSessionModel model =
            (AbstractHttpSessionModel) getOwnedCache().get(sId);
        // The owned models are checked first, then the local cache, and the cluster is consulted
        // only when both miss.
        if (model == null)
            {
            // check the local storage
            NamedCache cache = getLocalCache();
            if (cache != null)
                {
                model = (AbstractHttpSessionModel) cache.get(sId);
                }
            }

        if (model == null)
            {
            model = getCacheDelegator().getModel(sId, this, fLite);

            if (model != null && isAllowLocalAttributes())
                {
                // set the model back reference on each local attribute
                // holder and note whether any of them listens for activation
                try
                    {
                    Iterator iter = model.getLocalAttributeMap().values().iterator();
                    // Every holder gets its model back reference; one activation listener is
                    // enough to mark the model.
                    do
                        {
                        if (!iter.hasNext())
                            {
                            break;
                            }

                        AttributeHolder holder = (AttributeHolder) iter.next();
                        holder.setModel(model);
                        if (holder.isActivationListener())
                            {
                            model.setActivatableAttributes(true);
                            }
                        }
                    while (true);
                    }
                catch (ConcurrentModificationException e)
                    {
                    // the attributes are being modified concurrently; because
                    // we could not determine that there are no activating
                    // attributes, we have to assume some activating attributes
                    model.setActivatableAttributes(true);
                    }
                }
            }

        return model;
        }

    /**
     * Given a session id, and assuming no lite format, return the models associated with that session id.
     * <p>
     * Note: this method assumes the requested session id is already locked
     * by the current thread and across the cluster
     *
     * @param sId  the Session ID to locate
     *
     * @return the session model identified by the passed Session ID, or null
     *          if there is no session identified by the passed Session ID
     */
    protected AbstractHttpSessionModel getModel(String sId)
        {
        return getModel(sId, false);
        }

    // ----- internal insert/remove wrapper methods ------------------------

    /**
     * There are occasions where a current thread has synchronized an object.
     * A cache operation on that object's cache may incur a cluster lock.
     * On the cache thread there is the possibility that a {@link CacheListener}
     * event may snag onto a filter or serializer or poorly coded user operation
     * that may find the original cache object synchronize that is held
     * by the current thread.
     * <p>
     * Any non-critical path invocation to insert/update the specific
     * object and map should occur by this method.
     *
     * @param map     cache or Map
     * @param oKey    key to put
     * @param oValue  value to put
     */
    protected static void putBlind(Map map, Object oKey, Object oValue)
        {
        // Writing through putAll with a one-entry map means no previous value is returned.
        Map mapPut = new LiteMap();
        mapPut.put(oKey, oValue);
        map.putAll(mapPut);
        }

    /**
     * There are occasions where a current thread has synchronized an object.
     * A cache operation on that object's cache may incur a cluster lock.
     * On the cache thread there is the possibility that a {@link CacheListener}
     * event may snag onto a filter or serializer or poorly coded user operation
     * that may find the original cache object synchronize that is held
     * by the current thread.
     * <p>
     * Any non-critical path invocation to remove a key from the specific
     * object and map should occur by this method.
     *
     * @param map   cache or Map
     * @param oKey  key of the cache to remove
     */
    protected static void removeBlind(Map map, Object oKey)
        {
        if (map != null)
            {
            // Removing through the key set returns only a boolean, so no previous value is
            // returned. A null map is ignored.
            map.keySet().remove(oKey);
            }
        }

    /**
     * Remove all keys blindly from the map.
     *
     * @param map      cache or Map
     * @param colKeys  keys to remove
     */
    protected static void removeAllBlind(Map map, Set<Object> colKeys)
        {
        if (map != null)
            {
            map.keySet().removeAll(colKeys);
            }
        }

    // ----- helper utility methods ---------------------------------------

    /**
     * Release the passed NamedCache.
     *
     * @param cache  the NamedCache to release
     */
    public void releaseCache(NamedCache cache)
        {
        if (cache != null)
            {
            try
                {
                cache.release();
                }
            catch (Exception e)
                {
                }
            }
        }

    // ----- statistics ----------------------------------------------------

    /**
     * Obtain the average lifetime in seconds of the deleted session models.
     *
     * @return the average model lifetime in seconds, or 0 if none died
     */
    public int getAverageModelLifetime()
        {
        int cDeaths = m_cModelDeaths;
        // Integer division, so the result is truncated: for example, 100 seconds over 3 deaths
        // gives 33.
        return cDeaths == 0 ? 0 : m_cModelSeconds / cDeaths;
        }

    /**
     * Obtain the average size of the updated session models.
     *
     * @return the average model size, or 0 if there were no updates
     */
    public int getAverageModelSize()
        {
        int cUpdates = m_cModelUpdates;
        return cUpdates == 0 ? 0 : (int) (m_cbModelTotalSize / cUpdates);
        }

    /**
     * Obtain the maximum size of the updated session models.
     *
     * @return the maximum model size, or 0 if there were no updates
     */
    public int getMaxModelSize()
        {
        int cUpdates = m_cModelUpdates;
        // The zero check hides the initial values, 0 for the maximum and Integer.MAX_VALUE for the
        // minimum, until the first update.
        return cUpdates == 0 ? 0 : m_cbModelMaxSize;
        }

    /**
     * Obtain the minimum size of the updated session models.
     *
     * @return the minimum model size, or 0 if there were no updates
     */
    public int getMinModelSize()
        {
        int cUpdates = m_cModelUpdates;
        return cUpdates == 0 ? 0 : m_cbModelMinSize;
        }

    /**
     * Obtain the number of deleted session models.
     *
     * @return the number of deleted session models
     */
    public int getModelDeaths()
        {
        return m_cModelDeaths;
        }

    /**
     * Obtain the number of session model updates.
     *
     * @return the number of session model updates
     */
    public int getModelUpdates()
        {
        return m_cModelUpdates;
        }

    /**
     * Reset the session model statistics.
     */
    public void resetStatistics()
        {
        m_cModelDeaths     = 0;
        m_cModelUpdates    = 0;
        m_cModelSeconds    = 0;
        m_cbModelMaxSize   = 0;
        // The minimum starts at Integer.MAX_VALUE so that the first update always lowers it.
        m_cbModelMinSize   = Integer.MAX_VALUE;
        m_cbModelTotalSize = 0L;
        }

    /**
     * Update the session model statistics with the size of an updated model.
     *
     * @param cb  the size of the updated model
     */
    protected void onModelUpdate(int cb)
        {
        if (cb > m_cbModelMaxSize)
            {
            m_cbModelMaxSize = cb;
            }
        if (cb < m_cbModelMinSize)
            {
            m_cbModelMinSize = cb;
            }
        // The total is a long, so summing many int sizes cannot overflow before the average is
        // taken.
        m_cbModelTotalSize += cb;
        ++m_cModelUpdates;
        }

    // ----- inner classes -------------------------------------------------

    /**
     * Default implementation of SessionExpiryFilterFactory. This is used to
     * expire every session whose expiry time is before the current time.
     */
    class BaseSessionExpiryFilterFactory implements SessionExpiryFilterFactory
        {
        public Filter createSessionExpiryFilter(Filter baseFilter)
            {
            // The incoming filter is ignored. Expired means the expiry time is less than the
            // current cluster (or local) time.
            return new LessFilter(new SessionExpiryExtractor(),
                                  getCurrentTime());
            }
        }

    /**
     * A LocalController is an implementation of the SessionDistributionController
     * that keeps all sessions and their attributes in local storage.
     */
    static public class LocalController
            implements SessionDistributionController
        {
        /**
         * @see SessionDistributionController#init(HttpSessionCollection)
         */
        public void init(HttpSessionCollection con)
            {
            }

        /**
         * @see SessionDistributionController#isSessionDistributed(HttpSessionModel)
         */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            // return false to distribute the session into local storage
            return false;
            }

        /**
         * @see SessionDistributionController#isSessionAttributeDistributed(HttpSessionModel, String)
         */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            return false;
            }
        }

    /**
     * A DistributedController is an implementation of the
     * SessionDistributionController that keeps all session attributes in
     * distributed storage.
     */
    static public class DistributedController
            implements SessionDistributionController
        {
        /**
         * @see SessionDistributionController#init(HttpSessionCollection)
         */
        public void init(HttpSessionCollection con)
            {
            }

        /**
         * @see SessionDistributionController#isSessionDistributed(HttpSessionModel)
         */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            // return true to distribute the session into cluster storage
            return true;
            }

        /**
         * @see SessionDistributionController#isSessionAttributeDistributed(HttpSessionModel, String)
         */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            return true;
            }
        }

    /**
     * A HybridController is an implementation of the
     * SessionDistributionController that keeps Serializable session
     * attributes in distributed storage, and attributes which are not
     * Serializable in local storage.
     */
    static public class HybridController
            implements SessionDistributionController
        {
        /**
         * @see SessionDistributionController#init(HttpSessionCollection)
         */
        public void init(HttpSessionCollection con)
            {
            }

        /**
         * @see SessionDistributionController#isSessionDistributed(HttpSessionModel)
         */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            return true;
            }

        /**
         * @see SessionDistributionController#isSessionAttributeDistributed(HttpSessionModel, String)
         */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            AbstractHttpSessionModel mdlAbstract = (AbstractHttpSessionModel) model;
            Map mapAttrGlobal = mdlAbstract.getAttributeMap(); // global attrib

            AttributeHolder holder = (AttributeHolder) mapAttrGlobal.get(sName);
            // An attribute without a holder yet is treated as distributed.
            if (holder == null)
                {
                // the attribute is not yet initialized and probably
                // serializable, therefore fDistributable should be true
                return true;
                }

            // the attribute is distributed unless its internal value
            // does not implement Serializable
            Object oValue = holder.getInternalValue();
            // A null value stays distributed; only a non-null value that is not Serializable is
            // kept local.
            if (oValue != null && !(oValue instanceof java.io.Serializable))
                {
                String sClass = oValue.getClass().getName();
                Set setLocalClassNames = s_setLocalClassNames;
                if (!setLocalClassNames.contains(sClass))
                    {
                    synchronized (setLocalClassNames)
                        {
                        // add returns true only for a class name not yet in the set, so each class
                        // is logged at most once per JVM.
                        if (setLocalClassNames.add(sClass))
                            {
                            if (LOGGER.isLoggable(Level.INFO))
                                {
                                LOGGER.log(Level.INFO,
                                    "The session attribute with name \"" + sName
                                  + "\" of type \"" + sClass
                                  + "\" does not implement Serializable; "
                                  + "this attribute will be kept local and "
                                  + "future messages for this class will not "
                                  + "be reported");
                                }
                            }
                        }
                    }

                return false;
                }

            return true;
            }

        public void addLocalClass(Class c)
            {
            s_setLocalClassNames.add(c.getName());
            }

        // a set of local attribute class names that should remain local-only
        private static Set s_setLocalClassNames = new SegmentedHashSet();
        }

    /**
     * An ApplicationScopeController is an implementation of the
     * AttributeScopeController that scopes session attributes by the name of
     * the application context in which the attribute is stored within the
     * attribute name itself.
     */
    static public class ApplicationScopeController
            implements AttributeScopeController
        {
        /**
         * @see AttributeScopeController#init(String)
         */
        public void init(String sApplication)
            {
            m_sApplication = sApplication;
            }

        /**
         * @see AttributeScopeController#qualifyAttributeName(String)
         */
        public String qualifyAttributeName(String sAttribute)
            {
            String sApplication = m_sApplication;
            // Without an application name, or for a null or empty attribute, the name is returned
            // unqualified. For example, "shop" and "cart" give "shop:cart".
            if (sApplication == null
                    || sApplication.length() == 0
                    || sAttribute == null
                    || sAttribute.length() == 0)
                {
                return sAttribute;
                }
            return sApplication + ':' + sAttribute;
            }

        /**
         * @see AttributeScopeController#extractAttributeName(String)
         */
        public String extractAttributeName(String sAttribute)
            {
            String sApplication = m_sApplication;
            if (sApplication == null
                    || sApplication.length() == 0
                    || sAttribute == null)
                {
                return sAttribute;
                }
            // The first colon splits the name: "shop:cart" yields "cart", a name without a colon
            // is returned unchanged, and "other:cart" yields null when the application is "shop".
            int ich = sAttribute.indexOf(':');
            if (ich == -1)
                {
                return sAttribute;
                }
            if (!sApplication.equals(sAttribute.substring(0, ich)))
                {
                // the application name (prefix) doesn't match the configured
                // application name, therefore, the attribute cannot be owned
                // by this application
                return null;
                }
            return sAttribute.substring(ich + 1);
            }

        // the name of the application that identifies this domain
        private String m_sApplication;
        }

    /**
     * A GlobalScopeController is an implementation of the
     * AttributeScopeController that does not scope session attributes at all.
     */
    static public class GlobalScopeController
            implements AttributeScopeController
        {
        /**
         * @see AttributeScopeController#init(String)
         */
        public void init(String sApplication)
            {
            }

        /**
         * @see AttributeScopeController#qualifyAttributeName(String)
         */
        public String qualifyAttributeName(String sAttribute)
            {
            return sAttribute;
            }

        /**
         * @see AttributeScopeController#extractAttributeName(String)
         */
        public String extractAttributeName(String sAttribute)
            {
            return sAttribute;
            }
        }


    // ----- data members --------------------------------------------------

    /**
     * Logging facility.
     */
    private static final Logger LOGGER = Logger
            .getLogger(AbstractHttpSessionCollection.class.getName());

    /**
     * The XML configuration that the SessionHelper supports, or null.
     */
    private XmlElement m_xmlConfig;

    /**
     * HttpSessionListener Listeners registered with this HttpSessionCollection.
     */
    private Listeners m_listenersLifecycle = new Listeners();

    /**
     * HttpSessionAttributeListener Listeners registered with this
     * HttpSessionCollection.
     */
    private Listeners m_listenersAttributes = new Listeners();

    /**
     * The time base for session model expiration.
     */
    private Cluster m_cluster;

    /**
     * A flag indicating whether or not the clustered time should be used
     * or if System.currentTimeMillis() should be used (in the case that
     * the cache service cannot provide cluster time because it is remote).
     */
    private boolean m_fLocalTime;

    /**
     * The cache of session identifiers stuck in this JVM.
     */
    private NamedCache m_cacheStuckHere;

    /**
     * The cache of stuck session exit tasks.
     */
    private NamedCache m_cacheStickyExitTask;

    /**
     * The local cache of App-Locks (for keeping track of Application locks).
     */
    private NamedCache m_cacheAppControl;
    /**
     * The InvocationService used to deal with sticky ownership.
     */
    private InvocationService m_serviceOwnershipManagement;

    /**
     * The local cache of the models specific to this HttpSessionCollection.
     * This cache is named "active-sessions".
     */
    private NamedCache m_cacheActive =
        new WrapperNamedCache(new SegmentedConcurrentMap(), "active-sessions");

    /**
     * The local cache of ownership for session models obtained from this
     * collection.  This cache is named "owned-session-models".
     */
    private NamedCache m_cacheOwned  =
        new WrapperNamedCache(new SegmentedConcurrentMap(), "owned-session-models");

    /**
     * The distributed cache of stored session models shared by all
     * HttpSessionCollection objects running in the distributed cache.
     */
    private volatile NamedCache m_cacheCluster;

    /**
     * The SessionDistributionController associated with the HttpSessionCollection.
     */
    private SessionDistributionController m_distcontroller;

    /**
     * The AttributeScopeController associated with the HttpSessionCollection.
     */
    private AttributeScopeController m_scopecontroller;

    /**
     * The local cache in use by the HttpSessionCollection, or null.
     */
    private NamedCache m_cacheLocal;

    /**
     * The local attributes cache in use by the HttpSessionCollection,
     * or null.
     */
    private NamedCache m_cacheLocalAttributes;

    /**
     * The session id generator being used by this collection.
     */
    private HttpSessionIdGenerator m_sessionIdGenerator;

    /**
     * The number of deleted session models.
     */
    private int m_cModelDeaths;

    /**
     * The number of model updates.
     */
    private int m_cModelUpdates;

    /**
     * The total number of seconds that the deleted session models have
     * remained within the cluster.
     */
    private int m_cModelSeconds;

    /**
     * The maximum size of an updated model reported to this collection.
     */
    private int m_cbModelMaxSize;

    /**
     * The minimum size of an updated model reported to this collection.
     */
    private int m_cbModelMinSize = Integer.MAX_VALUE;

    /**
     * The total size of stored models.
     */
    private long m_cbModelTotalSize;

    /**
     * The HttpSessionCollectionConfiguration object for this HttpSessionCollection.
     */
    private HttpSessionCollectionConfiguration m_configuration;

    /**
     * The registered AbstractHttpSessionCollection.
     */
    private AbstractHttpSessionCollection m_collection;

    /**
     * A list of SessionExpiryFilter factories that are used to determine
     * if a session has expired.
     */
    private List<SessionExpiryFilterFactory> m_expiryFilterFactories
        = new ArrayList<SessionExpiryFilterFactory>();

    /**
     * The CacheDelegator used to store and persist session models in the
     * cluster cache.
     */
    private CacheDelegator m_cacheDelegator;

    /**
     * The SessionHelper associated with this collection
     */
    private SessionHelper m_sessionHelper;

    /**
     * The Serializer used to serialize/deserialize models and attribute
     * values.
     */
    private Serializer m_serializer;

    // tracks the session locking state of this collection by key, to help
    // diagnose unbalanced lock and unlock sequences
    protected final ConcurrentHashMap<String, String> f_mapLocks = new ConcurrentHashMap<String, String>();

    /**
     * Record the passed value in the lock state map under the passed key,
     * appending it to any value already recorded.
     *
     * @param sKey    The name of the cache usually, but any key may be used
     * @param sValue  Any supportive information with this key
     */
    protected void recordMapLocksState(String sKey, String sValue)
        {
        if (f_mapLocks != null)
            {
            String sActualValue = null;
            do
                {
                // Each value recorded under the same key is appended after "..." to the value
                // already present.
                sValue = sActualValue == null? sValue: sActualValue + "..." + sValue;
                sActualValue = f_mapLocks.put(sKey, sValue);
                }
            while (sActualValue == null || !sValue.contains(sActualValue));
            }
        }

    /**
     * Remove the specified key from the map
     *
     * @param sKey  The name under which the session data resides
     *
     * Note: it is permissible to call this method from common code
     *
     * @return the data associated with the key
     */
    protected Object removeMapLocksState(String sKey)
        {
        if (f_mapLocks != null)
            {
            return f_mapLocks.remove(sKey);
            }
        return null;
        }
    }
