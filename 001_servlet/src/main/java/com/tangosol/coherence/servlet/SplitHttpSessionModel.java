package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.util.Binary;
import com.tangosol.util.CompositeKey;
import com.tangosol.util.Filter;
import com.tangosol.util.LiteMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.KeyAssociatedFilter;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
* The SplitHttpSessionModel augments the {@link TraditionalHttpSessionModel}
* to provide support for externalizing session attributes in excess of
* specified size.
*
* See the TraditionalHttpSessionModel class for more information.
*
*/
public class SplitHttpSessionModel
        extends TraditionalHttpSessionModel
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Dummy public no-arg constructor for ExternalizableLite and PortableObject
    * interface support.
    */
    public SplitHttpSessionModel()
        {
        }

    /**
    * Standard constructor used to create server-side session models. Do not
    * create session models directly, instead obtain them at runtime from the
    * SessionCollection.
    *
    * @param collection  the HttpSessionCollection that this model is in cache of
    * @param session     the HttpSession that the model is being created in support
    *                    of; the value may be null
    * @param sId         the application scoped session id
    */
    public SplitHttpSessionModel(SplitHttpSessionCollection collection,
            HttpSession session, String sId)
        {
        super(collection, session, sId);
        }

    // ----- Object methods -------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "SplitHttpSessionModel\n" + indentString(getDescription(), "  ");
        }

    // ----- internal -------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    protected void unbind()
        {
        try
            {
            super.unbind();
            }
        finally
            {
            // The finally block ensures external values are removed even when the superclass
            // unbind throws.
            removeExternalAttributes();
            }
        }

    /**
     * {@inheritDoc}
     */
    protected void flush()
        {
        try
            {
            super.flush();

            // External values are written only after the superclass flush succeeds, so a failed
            // session flush leaves them pending in the transient maps.
            flushExternalAttributes();
            }
        catch (ConcurrentModificationException e)
            {
            if (!getSplitHttpSessionCollection().getClusterCache().containsKey(getId()))
                {
                // we are here due to session invalidation results in removal of this transaction's
                // session model. This will remove any session attributes stored in an external
                // cache as part of this transaction.
                removeExternalAttributes();
                }

            throw e;
            }
        }

    /**
     * {@inheritDoc}
     */
    protected void setCollection(AbstractHttpSessionCollection collection)
        {
        if (collection != null)
            {
            // keep the transient field up to date
            m_cbSplit = ((SplitHttpSessionCollection) collection).getMinExternalAttributeSize();
            }

        super.setCollection(collection);
        }

    /**
     * Return the {@link SplitHttpSessionCollection} for this instance.
     *
     * @return the collection
     */
    protected SplitHttpSessionCollection getSplitHttpSessionCollection()
        {
        return (SplitHttpSessionCollection) getCollection();
        }

    /**
     * Removes all the externalized session-related keys from the external
     * cache.
     */
    protected void removeExternalAttributes()
        {
        // clear transient holders
        m_ExternalBinaryAttributes.clear();

        String          sId            = getId();
        NamedCache      cache          = getExternalCache();

        // clear the external binaries associated with this session in the cache;
        // this is done using a filter to avoid proactively keeping track of the
        // session externalized data
        Filter filter = new KeyAssociatedFilter(new EqualsFilter(SESSION_ID_EXTRACTOR, sId), sId);
        cache.invokeAll(filter, new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));

        if (!m_ExternalMultiBinaryAttributes.isEmpty())
            {
            m_ExternalMultiBinaryAttributes.clear();
            }

        Map<Object, Set<ElasticKey>> mapMultiExternal = getMultiExternalMap();
        // The shared map spans all sessions of the collection; only this session's elastic key
        // sets, kept under CompositeKey(session id, name), are cleared and removed.
        for (Object key : mapMultiExternal.keySet())
            {
            if (sId.equals(((CompositeKey) key).getPrimaryKey()))
                {
                mapMultiExternal.remove(key).clear();
                }
            }
        }

    /**
     * Flush the transient held externalized values to the cache.
     */
    private void flushExternalAttributes()
        {
        NamedCache cache = getExternalCache();
        if (!m_ExternalBinaryAttributes.isEmpty())
            {
            try
                {
                // The pending map is cleared in finally so a failed putAll is not retried on the
                // next flush.
                cache.putAll(m_ExternalBinaryAttributes);
                }
            finally
                {
                m_ExternalBinaryAttributes.clear();
                }
            }

        try
            {
            for (Object key: m_ExternalMultiBinaryAttributes.keySet())
                {
                Map subMap = m_ExternalMultiBinaryAttributes.get(key);
                cache.putAll(subMap);
                }
            }
        finally
            {
            for (Map multiBinarySegments : m_ExternalMultiBinaryAttributes.values())
                {
                multiBinarySegments.clear();
                }
            m_ExternalMultiBinaryAttributes.clear();
            }
        }

    /**
     * Stores the supplied key and value into the cache, breaking into multiple elastic entries if the value exceeds
     * the elastic maximum value size.
     *
     * @param oKey the key of the entry
     * @param binValue the value of the entry to store
     */
    protected void setExternalBinary(Object oKey, Binary binValue)
        {
        int nElasticMaxValueSize = 0;
        NamedCache cache = getExternalCache();
        String  sCacheName = cache.getCacheName();

        if (s_mapElastic.containsKey(sCacheName))
            {
            nElasticMaxValueSize  = s_mapElastic.get(sCacheName);
            }
        else
            {
            // A size of zero means that the cache is not elastic.
            try
                {
                // The elastic maximum value size is looked up once per cache name and cached in
                // s_mapElastic for all models; a failure caches 0, which disables splitting for
                // that cache for the life of the JVM.
                nElasticMaxValueSize = (Integer) cache.invoke(oKey, new GetElasticMaxValueSizeProcessor());
                s_mapElastic.put(sCacheName, nElasticMaxValueSize);
                }
            catch (Exception e)
                {
                // Do not log a message every time this exception occurs.  The message could
                // go to two different places, logs and exceptions that occur in servlet request.
                nElasticMaxValueSize = 0;
                s_mapElastic.put(sCacheName, nElasticMaxValueSize);
                LOGGER.log(Level.WARNING,
                        "Splitting large attribute value is not enabled due invoke call to get the maximum value size "
                        + "for journal scheme returned an exception: " + e);
                }
            }

        // Splitting applies only to elastic caches (non-zero size) and values at or above the
        // limit; each fragment is the limit minus BINARY_OVERHEAD, e.g. a 1,048,576 limit gives
        // 1,048,320-byte fragments.
        if ((0 != nElasticMaxValueSize) && (binValue.length() >= nElasticMaxValueSize))
            {
            // the value size exceeds elastic maximum value size
            Map     multiBinarySegments = m_ExternalMultiBinaryAttributes.get(oKey);
            Binary[] aBinaries          = binValue.split(nElasticMaxValueSize - BINARY_OVERHEAD);

            if (multiBinarySegments == null)
                {
                multiBinarySegments = new LiteMap();
                m_ExternalMultiBinaryAttributes.put(oKey, multiBinarySegments);
                }
            // Split the binary value into fragments
            for (int i = 0; i < aBinaries.length; i++)
                {
                multiBinarySegments.put(new ElasticKey(oKey, i), aBinaries[i]);
                }
            Set<ElasticKey> keys = new HashSet<>(multiBinarySegments.keySet());
            // The attribute key itself is stored with the set of fragment keys as its value;
            // readers detect this set to reassemble the fragments.
            m_ExternalBinaryAttributes.put(oKey, keys);
            // Recording the keys in the collection-wide map lets expired-session cleanup find the
            // fragments without this model.
            getMultiExternalMap().put(oKey, keys);
            }
        else
            {
            m_ExternalBinaryAttributes.put(oKey, binValue);
            }
        }

    /**
     * Removes the specified key and value from the cache.  If multiple entries exist due to the value exceeding the
     * max elastic cache entry size, remove those as well.
     *
     * @param oKey  the key of the externalized attribute
     */
    protected void removeExternalAttribute(Object oKey)
        {
        NamedCache cache = getExternalCache();
        m_ExternalBinaryAttributes.remove(oKey);
        AbstractHttpSessionCollection.removeBlind(cache, oKey);
        // Remove elastic values from the cache
        Map<Object, Set<ElasticKey>> mapMultiExternal = getMultiExternalMap();
        // Fragments still pending for this transaction are discarded and any copies already in the
        // cache are removed.
        if (m_ExternalMultiBinaryAttributes.size() > 0)
            {
            Map subMap = m_ExternalMultiBinaryAttributes.get(oKey);
            if (subMap != null)
                {
                AbstractHttpSessionCollection.removeAllBlind(cache, subMap.keySet());
                subMap.clear();
                m_ExternalMultiBinaryAttributes.remove(oKey);
                // Another cleanup may already have removed the key from the shared map.
                Set<ElasticKey> setKeys = mapMultiExternal.remove(oKey);
                if (setKeys != null)
                    {
                    setKeys.clear();
                    }
                }
            }

            // Remove any elastic keys still referenced for this attribute.
            if (mapMultiExternal.size() > 0)
                {
                Set keys = mapMultiExternal.get(oKey);
                if (keys != null)
                    {
                    AbstractHttpSessionCollection.removeAllBlind(cache, keys);
                    keys.clear();
                    mapMultiExternal.remove(oKey);
                    }
                }
        }

    /**
     * Return the minimum size (in bytes) for an attribute to be externalized.
     * @return the minimum size (in bytes) for an attribute to be externalized
     */
    public int getMinExternalAttributeSize()
        {
        return m_cbSplit;
        }

    // ----- helper methods ---------------------------------------------

    /**
     * The cache where the externalized attribute values are being stored.
     *
     * @return the cache for externalized attributes.
     */
    protected NamedCache getExternalCache()
        {
        return getSplitHttpSessionCollection().getExternalAttributeCache();
        }

    /**
     * The map holding the elastic key references of multi-binary externalized
     * attributes.
     *
     * @return the map of multi-binary external references
     */
    protected Map<Object, Set<ElasticKey>> getMultiExternalMap()
        {
        return getSplitHttpSessionCollection().getMultiExternalAttributeMap();
        }

    /**
     * {@inheritDoc}
     */
    protected void remapExternalAttributes(String sIdNew)
        {
        NamedCache cacheExternal = getExternalCache();
        for (Iterator<SplittableHolder> iter = getAttributeMap().values().iterator(); iter.hasNext();)
            {
            SplittableHolder holder = iter.next();
            if (holder.isExternal())
                {
                Object oKey = holder.getExternalKey();
                Object oValue = holder.getExternalValue();
                // A null external value means the entry is a plain Binary, which is moved directly
                // to the key built from the new session id.
                if (oValue == null)
                    {
                    Binary binValue = holder.getExternalBinary();
                    cacheExternal.remove(oKey);
                    Object oKeyNew = holder.assignExternalKey(sIdNew);
                    cacheExternal.put(oKeyNew, binValue);
                    }
                else if(oValue instanceof Set && SplittableHolder.isInstanceOfElasticKeys(oValue)) // remap the elastic entries
                    {
                    Object oKeyNew = holder.assignExternalKey(sIdNew);
                    Set<ElasticKey> setNewKey = new HashSet<>();
                    for (Object key : (Set) oValue)
                        {
                        // Each fragment is moved to an ElasticKey that keeps its index so
                        // getExternalBinary can still place it when joining.
                        Object splitValue = cacheExternal.remove(key);
                        ElasticKey newKey = new ElasticKey(oKeyNew, ((ElasticKey) key).getSecondaryKey());
                        cacheExternal.put(newKey, splitValue);
                        setNewKey.add(newKey);
                        }
                    cacheExternal.remove(oKey);
                    cacheExternal.put(oKeyNew, setNewKey);
                    getMultiExternalMap().remove(oKey);
                    getMultiExternalMap().put(oKeyNew, setNewKey);
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    protected AttributeHolder instantiateAttributeHolder()
        {
        return new SplittableHolder(this);
        }

    /**
     * {@inheritDoc}
     */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new SplittableHolder(sName, oValue, this);
        }

    // ----- inner class: ElasticKey -------------------------------------------

    /**
     * The ElasticKey represents a CompositeKey with integer keys where the secondary
     * key is of type Integer, the value representing the binary chunk position of the
     * stored entry.
     *
     * @param <P> the primary key class
     * @param <S> the secondary key class type
     */
    public static class ElasticKey<P, S>
            extends CompositeKey
            implements Comparable<ElasticKey<P, S>>
        {
        // ----- constructors ---------------------------------------------------
        /**
         * Default constructor. Used by POF.
         */
        public ElasticKey()
            {
            }

        /**
         * Standard constructor.
         *
         * @param primary    the primary key
         * @param secondary  the secondary key
         */
        public ElasticKey(P primary, S secondary)
            {
            super(primary, secondary);
            }

        @Override
        public int compareTo(ElasticKey<P, S> that)
            {
            // Ordering is by hash, and keys with equal hashes but unequal values compare as 0.
            int c = this.getPrimaryKey().equals(that.getPrimaryKey())
                    ? 0
                    : Integer.compare(this.getPrimaryKey().hashCode(), that.getPrimaryKey().hashCode());
            if (c == 0)
                {
                c = this.getSecondaryKey().equals(that.getSecondaryKey())
                        ? 0
                        : Integer.compare(this.getSecondaryKey().hashCode(), that.getSecondaryKey().hashCode());
                }

            return c;
            }

        @Override
        public Object getPrimaryKey()
            {
            Object primary = super.getPrimaryKey();
            // Unwrapping a CompositeKey primary makes SESSION_ID_EXTRACTOR return the session id
            // for fragment keys as it does for plain external keys.
            if (primary instanceof CompositeKey)
                {
                return ((CompositeKey) primary).getPrimaryKey();
                }
            return primary;
            }
        }


    // ----- constants --------------------------------------------------------

    /**
     * A {@link KeyExtractor} instance used to extract SplitHttpSessionModel's session id
     * from the CompositeKeys to permit remove validity checks via filter.
     */
    public static ValueExtractor SESSION_ID_EXTRACTOR = new KeyExtractor("getPrimaryKey");
    
    /**
     * The extra cbSplit value accounting for other internal binary attribute slack:
     * stored key, string interning for big strings, etc
     */
    private static final int BINARY_OVERHEAD = 256;


    // ----- data members -----------------------------------------------------

    /**
     * The minimum size (in bytes) for an attribute to be externalized
     */
    private transient int m_cbSplit;

    /**
     * The externalizable attributes that are to be put into the
     * external cache at the end of the current transaction.
     */
    private transient Map m_ExternalBinaryAttributes = new LiteMap();

    /**
     * The multi-binary attributes that are to be put into the
     * external cache at the end of the current transaction.
     */
    private final transient Map<Object, Map> m_ExternalMultiBinaryAttributes
        = new LiteMap();

    /**
     * Map of entry size by cache name.
     */
    protected static final Map<String, Integer> s_mapElastic = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(SplitHttpSessionModel.class.getName());
    }
