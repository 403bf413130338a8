package com.tangosol.net.cache;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cache library's WrapperNamedCache, and (with value copies)
 * for a cache of the single-member in-memory cluster: a NamedCache over a Map.
 * Key locks are re-entrant per thread and held across calls. A copying cache
 * keeps each value in serialized form, so every get returns a fresh copy as
 * a cluster cache does. A cache may tell a maximum value size to processors
 * (see {@link #setMaxValueSize}).
 */
public class WrapperNamedCache
        extends AbstractMap
        implements NamedCache
    {
    public WrapperNamedCache(Map map, String sName)
        {
        this(map, sName, null, false);
        }

    public WrapperNamedCache(Map map, String sName, CacheService service, boolean fCopy)
        {
        f_map     = map;
        f_sName   = sName;
        f_service = service;
        f_fCopy   = fCopy;
        }

    // ----- Map -------------------------------------------------------------

    public Object get(Object oKey)
        {
        return fromStore(f_map.get(oKey));
        }

    public Object put(Object oKey, Object oValue)
        {
        return fromStore(f_map.put(oKey, toStore(oValue)));
        }

    public void putAll(Map map)
        {
        for (Object o : map.entrySet())
            {
            Map.Entry e = (Map.Entry) o;
            f_map.put(e.getKey(), toStore(e.getValue()));
            }
        }

    public Object remove(Object oKey)
        {
        return fromStore(f_map.remove(oKey));
        }

    public boolean containsKey(Object oKey)
        {
        return f_map.containsKey(oKey);
        }

    public int size()
        {
        return f_map.size();
        }

    public void clear()
        {
        f_map.clear();
        }

    public Set keySet()
        {
        return f_map.keySet();
        }

    public Set entrySet()
        {
        // The returned set is a detached snapshot: removing from it, or setting a value on one of
        // its entries, leaves the cache unchanged. In Coherence, the entry set of a NamedCache is
        // backed by the cache.
        Map map = new LinkedHashMap();
        for (Object o : f_map.entrySet())
            {
            Map.Entry e = (Map.Entry) o;
            map.put(e.getKey(), fromStore(e.getValue()));
            }
        return map.entrySet();
        }

    // ----- NamedCache ------------------------------------------------------

    public String getCacheName()
        {
        return f_sName;
        }

    public CacheService getCacheService()
        {
        return f_service;
        }

    public boolean lock(Object oKey)
        {
        return lock(oKey, 0L);
        }

    public boolean lock(Object oKey, long cWait)
        {
        Thread thread   = Thread.currentThread();
        long   ldtLimit = System.currentTimeMillis() + cWait;
        synchronized (f_mapLocks)
            {
            while (true)
                {
                Object[] ao = f_mapLocks.get(oKey);
                if (ao == null)
                    {
                    f_mapLocks.put(oKey, new Object[] {thread, 1});
                    return true;
                    }
                if (ao[0] == thread)
                    {
                    ao[1] = (Integer) ao[1] + 1;
                    return true;
                    }
                long cRemain = cWait < 0 ? 0L : ldtLimit - System.currentTimeMillis();
                if (cWait == 0 || cWait > 0 && cRemain <= 0)
                    {
                    return false;
                    }
                try
                    {
                    f_mapLocks.wait(cRemain);
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            }
        }

    public boolean unlock(Object oKey)
        {
        synchronized (f_mapLocks)
            {
            Object[] ao = f_mapLocks.get(oKey);
            if (ao == null || ao[0] != Thread.currentThread())
                {
                return false;
                }
            int c = (Integer) ao[1] - 1;
            ao[1] = c;
            if (c == 0)
                {
                f_mapLocks.remove(oKey);
                f_mapLocks.notifyAll();
                }
            return true;
            }
        }

    /**
     * Indexes only speed up queries; this cache scans its entries instead.
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        }

    public Map getAll(Collection colKeys)
        {
        Map map = new HashMap();
        for (Object oKey : colKeys)
            {
            Object oRaw = f_map.get(oKey);
            if (oRaw != null)
                {
                map.put(oKey, fromStore(oRaw));
                }
            }
        return map;
        }

    public Set keySet(Filter filter)
        {
        Set setKeys = new HashSet();
        for (Object oKey : f_map.keySet().toArray())
            {
            Entry entry = new Entry(oKey);
            if (entry.isPresent() && filter.evaluateEntry(entry))
                {
                setKeys.add(oKey);
                }
            }
        return setKeys;
        }

    public Object invoke(Object oKey, EntryProcessor processor)
        {
        // This stub runs the processor on the caller's thread with no exclusion per key, so two
        // threads may process one key at the same time. Coherence runs processors against one key
        // one after another.
        return processor.process(new Entry(oKey));
        }

    public Map invokeAll(Filter filter, EntryProcessor processor)
        {
        Map mapResult = new HashMap();
        for (Object oKey : keySet(filter))
            {
            mapResult.put(oKey, invoke(oKey, processor));
            }
        return mapResult;
        }

    public Object aggregate(Collection colKeys, EntryAggregator aggregator)
        {
        Set setEntries = new HashSet();
        for (Object oKey : colKeys)
            {
            setEntries.add(new Entry(oKey));
            }
        return aggregator.aggregate(setEntries);
        }

    /**
     * Releasing a local reference leaves the cached data in place.
     */
    public void release()
        {
        }

    /**
     * Set the largest value that this cache keeps in one entry (0: no limit),
     * as a journal store would; processors read it from the entry.
     */
    public void setMaxValueSize(int cb)
        {
        m_cbMaxValue = cb;
        }

    public String toString()
        {
        return "WrapperNamedCache{" + f_sName + '}';
        }

    // ----- internal --------------------------------------------------------

    protected Object toStore(Object o)
        {
        try
            {
            return f_fCopy && o != null ? DefaultSerializer.toBytes(o) : o;
            }
        catch (IOException e)
            {
            throw new UncheckedIOException(e);
            }
        }

    protected Object fromStore(Object o)
        {
        try
            {
            return f_fCopy && o != null ? DefaultSerializer.fromBytes((byte[]) o, null) : o;
            }
        catch (IOException e)
            {
            throw new UncheckedIOException(e);
            }
        }

    /**
     * The entry that processors, filters and aggregators see.
     */
    protected class Entry
            implements BinaryEntry
        {
        protected Entry(Object oKey)
            {
            m_oKey = oKey;
            }

        public Object getKey()
            {
            return m_oKey;
            }

        public Object getValue()
            {
            return get(m_oKey);
            }

        public Object setValue(Object oValue)
            {
            return put(m_oKey, oValue);
            }

        public boolean isPresent()
            {
            return f_map.containsKey(m_oKey);
            }

        public void remove(boolean fSynthetic)
            {
            // fSynthetic is ignored in this stub. In Coherence, a synthetic removal is marked as
            // synthetic in its map event and is not passed to a cache store.
            f_map.remove(m_oKey);
            }

        public int getMaxValueSize()
            {
            return m_cbMaxValue;
            }

        public boolean isLocked()
            {
            synchronized (f_mapLocks)
                {
                return f_mapLocks.containsKey(m_oKey);
                }
            }

        private final Object m_oKey;
        }

    private final Map f_map;
    private final String f_sName;
    private final CacheService f_service;
    private final boolean f_fCopy;
    private volatile int m_cbMaxValue;
    private final Map<Object, Object[]> f_mapLocks = new HashMap<>();
    }
