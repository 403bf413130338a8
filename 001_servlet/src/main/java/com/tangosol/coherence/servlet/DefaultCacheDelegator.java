/*
 * Each session model goes to one of two caches by its isLocal flag: the collection's local cache,
 * or the cluster session cache that ensureClusterCache supplies. Expiry sweeps pick candidate ids
 * with the collection's expiry filter and check each again before removing it; only the cluster
 * sweep takes the cluster lock.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Reads and writes session models: local models in the collection's local
 * cache, all others in the session cache. Expired models are deleted only
 * when no thread of this JVM holds them and their cluster lock is free.
 */
public class DefaultCacheDelegator
        implements CacheDelegator
    {
    public boolean containsKey(String sId, AbstractHttpSessionCollection collection)
        {
        NamedCache cacheLocal = collection.getLocalCache();
        // With no local cache only the cluster cache is asked; an id found locally skips the
        // cluster lookup.
        return cacheLocal != null && cacheLocal.containsKey(sId)
               || collection.ensureClusterCache().containsKey(sId);
        }

    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection, boolean fLite)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) collection.ensureClusterCache().get(sId);
        if (model != null)
            {
            // attach it, so that it finds its local attributes
            model.setCollection(collection);
            }
        return model;
        }

    public void putModel(AbstractHttpSessionModel model)
        {
        flush(model.getCollection(), model);
        }

    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        model.flush();
        // The model's own flush runs before the put, and getCache chooses the target cache from
        // isLocal at this moment.
        getCache(collection, model).put(model.getId(), model);
        }

    public void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        // Removing through the key set yields only a boolean, so the old model is not handed back.
        getCache(collection, model).keySet().remove(model.getId());
        }

    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection)
        {
        return deleteExpired(collection, collection.ensureClusterCache(), true);
        }

    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection)
        {
        NamedCache cache = collection.getLocalCache();
        // With no local cache this returns null, not an empty set, while the iterator method below
        // returns an empty iterator.
        return cache == null ? null : deleteExpired(collection, cache, false);
        }

    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection)
        {
        return collection.ensureClusterCache().keySet(collection.getSessionExpiryFilter()).iterator();
        }

    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection)
        {
        NamedCache cache = collection.getLocalCache();
        return cache == null ? Collections.emptyIterator()
               : cache.keySet(collection.getSessionExpiryFilter()).iterator();
        }

    // ----- internal --------------------------------------------------------

    protected NamedCache getCache(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        // Flush and delete reach the same cache only while the model's isLocal flag stays the
        // same.
        return model.isLocal() ? collection.getLocalCache() : collection.ensureClusterCache();
        }

    /**
     * Delete the expired models of the cache that are not in use.
     */
    protected Set<String> deleteExpired(AbstractHttpSessionCollection collection, NamedCache cache, boolean fLock)
        {
        Set<String> setIds = new HashSet<>();
        // The time is read once, so every candidate in this sweep is compared with the same
        // instant.
        long        ldtNow = collection.getCurrentTime();
        for (Object oKey : cache.keySet(collection.getSessionExpiryFilter()))
            {
            String sId = (String) oKey;
            // A zero wait makes the lock a try-lock: an id locked by another member is skipped in
            // this sweep instead of waited for. The skip comes before the try, so finally never
            // unlocks a key this call did not lock.
            if (collection.getOwnedCache().containsKey(sId) || fLock && !cache.lock(sId, 0L))
                {
                // in use here, or by another member
                continue;
                }
            try
                {
                AbstractHttpSessionModel model = (AbstractHttpSessionModel) cache.get(sId);
                // The filter's result may be stale, so the model is read again and its expiry
                // compared strictly: with ldtNow 1000, expiry 999 is deleted and 1000 is kept. The
                // removal must itself return true, so an id removed meanwhile elsewhere is not
                // reported.
                if (model != null && model.getExpiryTime() < ldtNow && cache.keySet().remove(sId))
                    {
                    setIds.add(sId);
                    }
                }
            finally
                {
                if (fLock)
                    {
                    cache.unlock(sId);
                    }
                }
            }
        return setIds;
        }
    }
