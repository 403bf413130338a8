package com.tangosol.coherence.servlet;

import java.util.Iterator;
import java.util.Set;

/**
 * Reads, writes and deletes session models in the session cache and the
 * local caches of a collection.
 */
public interface CacheDelegator
    {
    boolean containsKey(String sId, AbstractHttpSessionCollection collection);

    AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection, boolean fLite);

    void putModel(AbstractHttpSessionModel model);

    void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    /**
     * @return the ids of the expired sessions that were deleted; may be null
     */
    Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection);

    /**
     * Like deleteExpiredSessions, for the local session cache.
     */
    Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection);

    Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection);

    /**
     * The local counterpart of getIteratorForPotentiallyExpiredIds.
     */
    Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection);
    }
