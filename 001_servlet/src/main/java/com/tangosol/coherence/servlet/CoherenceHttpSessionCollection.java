package com.tangosol.coherence.servlet;

import com.tangosol.run.xml.XmlElement;

import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
 * A session collection kept in the cache; the SessionHelper configures it,
 * registers the application's session listeners with it, runs its expiry and
 * shuts it down.
 */
public interface CoherenceHttpSessionCollection
        extends HttpSessionCollection
    {
    void configure(XmlElement xml, SessionHelper sessionHelper);

    void postCreate(HttpSession session);

    void addHttpSessionListener(HttpSessionListener listener);

    void addHttpSessionAttributeListener(HttpSessionAttributeListener listener);

    /**
     * Returns the ids of the sessions deleted as expired.
     */
    Set<String> deleteExpiredSessions();

    Set<String> deleteExpiredLocalSessions();

    /**
     * When true, an exception from an attribute listener is rethrown to the caller instead of only
     * logged.
     */
    boolean isStrict();

    void shutdown();
    }
