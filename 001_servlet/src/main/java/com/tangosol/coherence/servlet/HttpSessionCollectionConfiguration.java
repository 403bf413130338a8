package com.tangosol.coherence.servlet;

/**
 * The settings of a session collection.
 */
public interface HttpSessionCollectionConfiguration
    {
    String getSessionCacheName();

    String getLocalSessionCacheName();

    String getLocalAttributesCacheName();

    String getOwnershipServiceName();

    String getApplicationName();

    String getSessionIdGeneratorClassName();

    /**
     * The named class is expected to implement CacheDelegator, as DefaultCacheDelegator does.
     */
    String getCacheDelegatorClassName();

    /** @return the class name, or "" for none */
    String getDistControllerClassName();

    /** @return the class name, or "" for none */
    String getScopeControllerClassName();

    /** @return the class name, or "" for none */
    String getSessionExpiryFilterFactoryClassName();

    String getSessionAccessDebugLoggingFilter();

    /** @return the lock timeout in seconds */
    int getLockTimeout();

    /**
     * In seconds, like the lock timeout.
     */
    int getMaxInactiveSeconds();

    int getSessionIdLength();

    boolean isAppLockingEnforced();

    boolean isMemberLockingEnforced();

    boolean isThreadLockingEnforced();

    boolean isSessionLockingEnforced();

    boolean isOwnershipSticky();

    boolean isStrict();

    boolean isAllowLocalAttributes();

    boolean isEnableSuspectAttributes();

    boolean isEnableAttributeListenerOptimization();

    boolean isEnableSessionAccessDebugLogging();

    boolean isLogInvalidationExceptions();

    boolean isReaperAssumeLocality();

    boolean logThreadsHoldingLock();
    }
