package com.tangosol.coherence.servlet;

/**
 * The state of one session: attributes, times and max-inactive interval.
 */
public interface HttpSessionModel
    {
    String getId();

    Object getAttribute(String sName);

    String[] getAttributeNameArray();

    void setAttribute(String sName, Object oValue);

    void removeAttribute(String sName);

    long getCreationTime();

    long getLastAccessedTime();

    /**
     * In seconds, matching the cSeconds argument of the setter.
     */
    int getMaxInactiveInterval();

    void setMaxInactiveInterval(int cSeconds);

    boolean isNew();

    boolean isUsable();

    /**
     * Record an access by the client: the access time moves to now and the
     * session is no longer new.
     */
    void touch();
    }
