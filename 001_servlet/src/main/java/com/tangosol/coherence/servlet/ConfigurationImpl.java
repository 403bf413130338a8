/*
 * Reads every setting of a session collection once, in the constructor, from child elements of an
 * XmlElement into final fields, and the getters simply return them. A missing element falls back
 * to a default: cache and service names from the collection classes, 30 seconds for the lock
 * timeout, 1800 seconds for the session timeout and 32 for the id length. The constructor also
 * turns session locking on into member, application and thread locking, then rejects sticky
 * ownership without member locking. XmlElementBuilder holds the element until build(), so
 * setXmlElement must be called before build.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.run.xml.XmlElement;

import static com.tangosol.coherence.servlet.SessionHelper.*;

/**
 * The settings of a session collection, read from the XmlElement that the
 * SessionHelper builds: one child element per setting, named by the
 * CTX_INIT_* context parameter that sets it. A missing element gives the
 * default.
 */
public class ConfigurationImpl
        implements SplitSessionCollectionConfiguration
    {
    // ----- constructors ----------------------------------------------------

    /**
     * Read every setting from the passed XmlElement.
     *
     * @param xml  the configuration
     */
    protected ConfigurationImpl(XmlElement xml)
        {
        // Cache names default to the name constants of AbstractHttpSessionCollection.
        m_sSessionCache     = string(xml, CTX_INIT_CACHENAME_SESSIONS, AbstractHttpSessionCollection.CACHENAME_SESSIONS);
        m_sLocalCache       = string(xml, CTX_INIT_CACHENAME_LOCAL_SESSIONS, AbstractHttpSessionCollection.CACHENAME_LOCAL_SESSIONS);
        m_sLocalAttrCache   = string(xml, CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES, AbstractHttpSessionCollection.CACHENAME_LOCAL_ATTRIBUTES);
        m_sOwnershipService = string(xml, CTX_INIT_SERVICENAME_OWNERSHIP, AbstractHttpSessionCollection.SERVICENAME_OWNERSHIP);
        // An absent application name becomes the empty string rather than null.
        m_sApplication      = string(xml, CTX_INIT_APPLICATION_NAME, "");
        // The id generator and cache delegator default to the class names of the default
        // implementations.
        m_sIdGenerator      = string(xml, CTX_INIT_SESSIONID_GENERATOR, DefaultHttpSessionIdGenerator.class.getName());
        m_sCacheDelegator   = string(xml, CTX_INIT_CACHE_DELEGATOR, DefaultCacheDelegator.class.getName());
        // The distribution controller, scope controller and expiry filter factory default to an
        // empty class name.
        m_sDistController   = string(xml, CTX_INIT_DISTRIBUTION_CONTROLLER, "");
        m_sScopeController  = string(xml, CTX_INIT_SCOPE_CONTROLLER, "");
        m_sExpiryFactory    = string(xml, CTX_INIT_EXPIRY_FILTER_FACTORY, "");
        // The debug logging filter is the only string setting whose default is null.
        m_sDebugFilter      = string(xml, AbstractHttpSessionCollection.CTX_INIT_SESSION_ACCESS_DEBUG_LOGGING_FILTER, null);
        // The overflow cache name and threshold come from SplitHttpSessionCollection's own
        // constants.
        m_sOverflowCache    = string(xml, SplitHttpSessionCollection.CTX_INIT_CACHENAME_OVERFLOW, SplitHttpSessionCollection.CACHENAME_OVERFLOW);
        // Numeric settings use getInt with a default: the lock timeout and session timeout in
        // seconds, and the id length.
        m_cLockTimeout      = xml.getSafeElement(CTX_INIT_LOCK_TIMEOUT).getInt(DEFAULT_LOCK_TIMEOUT);
        m_cMaxInactive      = xml.getSafeElement(CTX_INIT_SESSION_TIMEOUT).getInt(DEFAULT_SESSION_TIMEOUT);
        m_cchId             = xml.getSafeElement(CTX_INIT_SESSIONID_LENGTH).getInt(DEFAULT_SESSIONID_LENGTH);
        m_cbOverflow        = xml.getSafeElement(SplitHttpSessionCollection.CTX_INIT_ATTR_OVERFLOW_THRESHOLD)
                                 .getInt(SplitHttpSessionCollection.CTX_INIT_ATTR_OVERFLOW_THRESHOLD_DEFAULT);
        // session locking means locking at all three levels
        m_fSessionLocking   = flag(xml, CTX_INIT_SESSION_LOCKING, false);
        // With session locking on and member locking off, the member locking flag ends up true;
        // the same rule applies to application and thread locking.
        m_fMemberLocking    = flag(xml, CTX_INIT_MEMBER_LOCKING, false) || m_fSessionLocking;
        m_fAppLocking       = flag(xml, CTX_INIT_APP_LOCKING, false) || m_fSessionLocking;
        m_fThreadLocking    = flag(xml, CTX_INIT_THREAD_LOCKING, false) || m_fSessionLocking;
        m_fSticky           = flag(xml, CTX_INIT_STICKY_SESSIONS, false);
        m_fStrict           = flag(xml, CTX_INIT_STRICT, false);
        m_fLocalAttributes  = flag(xml, CTX_INIT_ALLOW_LOCAL_ATTRIBUTES, false);
        // Suspect attributes, the listener optimization, invalidation logging and reaper locality
        // default to true; every other flag defaults to false.
        m_fSuspect          = flag(xml, CTX_INIT_SUSPECT_ATTRIBUTES, true);
        m_fListenerOpt      = flag(xml, CTX_INIT_ATTRIBUTE_LISTENER_OPTIMIZATION, true);
        m_fDebugLogging     = flag(xml, AbstractHttpSessionCollection.CTX_INIT_ENABLE_SESSION_ACCESS_DEBUG_LOGGING, false);
        m_fLogInvalidation  = flag(xml, CTX_INIT_LOG_INVALIDATION_EXCEPTIONS, true);
        m_fAssumeLocality   = flag(xml, CTX_INIT_REAPER_ASSUME_LOCALITY, true);
        m_fLogThreads       = flag(xml, CTX_INIT_LOG_THREADS_HOLDING_LOCK, false);

        // The check runs after the derivation above, so sticky sessions with only session locking
        // set pass, while sticky sessions with no locking at all throw.
        if (m_fSticky && !m_fMemberLocking)
            {
            // The message names both context parameters, so the configuration that failed can be
            // found from the log.
            throw new IllegalArgumentException("Sticky session ownership (" + CTX_INIT_STICKY_SESSIONS
                    + ") requires member locking (" + CTX_INIT_MEMBER_LOCKING + ')');
            }
        }

    private static String string(XmlElement xml, String sName, String sDefault)
        {
        // getSafeElement gives an element even when the child is absent, so the default applies
        // instead of a null lookup.
        return xml.getSafeElement(sName).getString(sDefault);
        }

    private static boolean flag(XmlElement xml, String sName, boolean fDefault)
        {
        // Uses the same safe lookup as string, but for boolean settings.
        return xml.getSafeElement(sName).getBoolean(fDefault);
        }

    // ----- inner class: XmlElementBuilder ----------------------------------

    /**
     * Builds a configuration from an XmlElement.
     */
    public static class XmlElementBuilder
        {
        /**
         * @param ccf  the cache factory of the application; the settings name
         *             its caches and services
         */
        public XmlElementBuilder(ConfigurableCacheFactory ccf)
            {
            }

        /**
         * Returns the builder so that calls can be chained into build.
         */
        public XmlElementBuilder setXmlElement(XmlElement xml)
            {
            m_xml = xml;
            return this;
            }

        public HttpSessionCollectionConfiguration build()
            {
            // The constructor reads every value immediately, so later changes to the element do
            // not affect the built configuration.
            return new ConfigurationImpl(m_xml);
            }

        /**
         * The element to read; it is null until setXmlElement is called.
         */
        private XmlElement m_xml;
        }

    // ----- HttpSessionCollectionConfiguration ------------------------------

    public String getSessionCacheName()
        {
        return m_sSessionCache;
        }

    public String getLocalSessionCacheName()
        {
        return m_sLocalCache;
        }

    public String getLocalAttributesCacheName()
        {
        return m_sLocalAttrCache;
        }

    public String getOwnershipServiceName()
        {
        return m_sOwnershipService;
        }

    public String getApplicationName()
        {
        return m_sApplication;
        }

    public String getSessionIdGeneratorClassName()
        {
        return m_sIdGenerator;
        }

    public String getCacheDelegatorClassName()
        {
        return m_sCacheDelegator;
        }

    public String getDistControllerClassName()
        {
        return m_sDistController;
        }

    public String getScopeControllerClassName()
        {
        return m_sScopeController;
        }

    public String getSessionExpiryFilterFactoryClassName()
        {
        return m_sExpiryFactory;
        }

    public String getSessionAccessDebugLoggingFilter()
        {
        return m_sDebugFilter;
        }

    /**
     * Lock timeout in seconds, 30 unless configured.
     */
    public int getLockTimeout()
        {
        return m_cLockTimeout;
        }

    public int getMaxInactiveSeconds()
        {
        // Session timeout in seconds, 1800 unless configured.
        return m_cMaxInactive;
        }

    public int getSessionIdLength()
        {
        return m_cchId;
        }

    public boolean isAppLockingEnforced()
        {
        // This and the next two flags already include the session locking override.
        return m_fAppLocking;
        }

    public boolean isMemberLockingEnforced()
        {
        return m_fMemberLocking;
        }

    public boolean isThreadLockingEnforced()
        {
        return m_fThreadLocking;
        }

    public boolean isSessionLockingEnforced()
        {
        return m_fSessionLocking;
        }

    public boolean isOwnershipSticky()
        {
        // Can only be true when member locking is also true, because the constructor throws
        // otherwise.
        return m_fSticky;
        }

    public boolean isStrict()
        {
        return m_fStrict;
        }

    public boolean isAllowLocalAttributes()
        {
        return m_fLocalAttributes;
        }

    /**
     * Defaults to true, so attribute values handed out are tracked as suspect unless disabled.
     */
    public boolean isEnableSuspectAttributes()
        {
        return m_fSuspect;
        }

    /**
     * Defaults to true; the model then skips reading old values when no attribute listener is
     * registered.
     */
    public boolean isEnableAttributeListenerOptimization()
        {
        return m_fListenerOpt;
        }

    public boolean isEnableSessionAccessDebugLogging()
        {
        return m_fDebugLogging;
        }

    public boolean isLogInvalidationExceptions()
        {
        return m_fLogInvalidation;
        }

    public boolean isReaperAssumeLocality()
        {
        return m_fAssumeLocality;
        }

    public boolean logThreadsHoldingLock()
        {
        return m_fLogThreads;
        }

    public int getOverflowThreshold()
        {
        // The overflow threshold, defaulting to SplitHttpSessionCollection's constant.
        return m_cbOverflow;
        }

    public String getOverflowCacheName()
        {
        return m_sOverflowCache;
        }

    public String toString()
        {
        // Prints every setting, including the derived locking flags, so a log entry shows the
        // values actually in effect.
        return "\n  SessionCache=" + m_sSessionCache + ", LocalSessionCache=" + m_sLocalCache
             + ", LocalAttributesCache=" + m_sLocalAttrCache + ", OverflowCache=" + m_sOverflowCache
             + "\n  OwnershipService=" + m_sOwnershipService + ", Application=" + m_sApplication
             + "\n  IdGenerator=" + m_sIdGenerator + ", CacheDelegator=" + m_sCacheDelegator
             + "\n  DistributionController=" + m_sDistController + ", ScopeController=" + m_sScopeController
             + ", ExpiryFilterFactory=" + m_sExpiryFactory
             + "\n  LockTimeout=" + m_cLockTimeout + "s, MaxInactive=" + m_cMaxInactive + "s, SessionIdLength=" + m_cchId
             + ", OverflowThreshold=" + m_cbOverflow
             + "\n  SessionLocking=" + m_fSessionLocking + ", MemberLocking=" + m_fMemberLocking
             + ", AppLocking=" + m_fAppLocking + ", ThreadLocking=" + m_fThreadLocking + ", Sticky=" + m_fSticky
             + "\n  Strict=" + m_fStrict + ", LocalAttributes=" + m_fLocalAttributes + ", SuspectAttributes=" + m_fSuspect
             + ", AttributeListenerOptimization=" + m_fListenerOpt + ", LogInvalidationExceptions=" + m_fLogInvalidation
             + "\n  DebugLogging=" + m_fDebugLogging + ", DebugLoggingFilter=" + m_sDebugFilter
             + ", ReaperAssumeLocality=" + m_fAssumeLocality + ", LogThreadsHoldingLock=" + m_fLogThreads;
        }

    // ----- constants -------------------------------------------------------

    /**
     * The default lock timeout in seconds.
     */
    public static final int DEFAULT_LOCK_TIMEOUT = 30;

    /**
     * The default maximum inactive interval of a session in seconds.
     */
    public static final int DEFAULT_SESSION_TIMEOUT = 1800;

    /**
     * The default length of a session id.
     */
    public static final int DEFAULT_SESSIONID_LENGTH = 32;

    // ----- data members ----------------------------------------------------

    private final String  m_sSessionCache;
    /**
     * All fields are final and set only in the constructor, so a built configuration never
     * changes.
     */
    private final String  m_sLocalCache;
    private final String  m_sLocalAttrCache;
    private final String  m_sOwnershipService;
    private final String  m_sApplication;
    private final String  m_sIdGenerator;
    private final String  m_sCacheDelegator;
    private final String  m_sDistController;
    private final String  m_sScopeController;
    private final String  m_sExpiryFactory;
    private final String  m_sDebugFilter;
    private final String  m_sOverflowCache;
    private final int     m_cLockTimeout;
    private final int     m_cMaxInactive;
    private final int     m_cchId;
    private final int     m_cbOverflow;
    /**
     * Session locking holds the raw setting; the next three fields hold the derived values.
     */
    private final boolean m_fSessionLocking;
    private final boolean m_fMemberLocking;
    private final boolean m_fAppLocking;
    private final boolean m_fThreadLocking;
    private final boolean m_fSticky;
    private final boolean m_fStrict;
    private final boolean m_fLocalAttributes;
    private final boolean m_fSuspect;
    private final boolean m_fListenerOpt;
    private final boolean m_fDebugLogging;
    private final boolean m_fLogInvalidation;
    private final boolean m_fAssumeLocality;
    /**
     * Defaults to false; it is reported through logThreadsHoldingLock.
     */
    private final boolean m_fLogThreads;
    }
