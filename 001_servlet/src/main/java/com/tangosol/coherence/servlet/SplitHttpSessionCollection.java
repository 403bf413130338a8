package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.CompositeKey;
import com.tangosol.util.filter.InFilter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
* The SplitHttpSessionCollection augments the TraditionalHttpSessionCollection
* to provide support for externalizing session attributes in excess of
* specified size.
*
* See the TraditionalHttpSessionCollection class for more information.
*
*/
public class SplitHttpSessionCollection
        extends TraditionalHttpSessionCollection
    {
    // ----- static members -------------------------------------------------

    /**
     * Servlet context init parameter ({@value}) used to specify the name of
     * the cache used for splitting large HttpSession attributes.
     */
    public static final String CTX_INIT_CACHENAME_OVERFLOW =
            "coherence-session-overflow-cachename";

    /**
     * Servlet context init parameter ({@value}) used to specify the threshold
     * for externalizing session attributes.
     */
    public static final String CTX_INIT_ATTR_OVERFLOW_THRESHOLD =
            "coherence-attribute-overflow-threshold";

    /**
     * The default name of the cache for splitting large session attributes.
     */
    public static final String CACHENAME_OVERFLOW = "session-overflow";

    /**
     * The default threshold for externalizing session attributes.
     */
    public static final int CTX_INIT_ATTR_OVERFLOW_THRESHOLD_DEFAULT = 1024;

    /**
     * The cache used to hold the externalized attribute values.
     */
    private NamedCache m_cacheExternal;

    // ----- AbstractHttpSessionCollection methods --------------------------

    /**
     * {@inheritDoc}
     */
    public void shutdown()
        {
        super.shutdown();

        // Releasing the cache first means later lookups through getExternalAttributeCache reach a
        // released reference; the multi-binary bookkeeping below is purely local and needs no
        // cache.
        releaseCache(getExternalAttributeCache());

        Map<Object, Set<SplitHttpSessionModel.ElasticKey>> mapMultiExternalAttributes = getMultiExternalAttributeMap();
        // Each key set is cleared before the map itself so that models still holding a reference
        // to a set see it emptied, not stale elastic keys.
        for (Set<SplitHttpSessionModel.ElasticKey> keys : mapMultiExternalAttributes.values())
            {
            keys.clear();
            }
        mapMultiExternalAttributes.clear();
        }

    /**
    * Configure a SplitHttpSessionCollection from a serialized {@link SessionConfiguration}.
    *
    * @param elementConfig  a serialized xml SessionConfiguration
    * @param helper         the SessionHelper associated with this SessionCollection
    */
    public void configure(XmlElement elementConfig, SessionHelper helper)
        {
        super.configure(elementConfig, helper);
        // The cast holds only if the superclass built a SplitSessionCollectionConfiguration from
        // elementConfig; any other configuration type fails here with ClassCastException.
        SplitSessionCollectionConfiguration config = (SplitSessionCollectionConfiguration)
            getHttpSessionCollectionConfiguration();

        // save the minimum size for externalizing session attribute values
        m_cbMinExternalSize = config.getOverflowThreshold();

        // create and save the external cache reference
        NamedCache cacheExternal = m_cacheExternal = helper.getCache(config.getOverflowCacheName());
        // The ordered index on the session id lets the InFilter and EqualsFilter removals by
        // session id use the index instead of scanning every entry.
        cacheExternal.addIndex(SplitHttpSessionModel.SESSION_ID_EXTRACTOR,
            /*fOrdered*/ true, null);
        }

    /**
     * Return the {@link SplitHttpSessionModel minimum} size of the serialized
     * attribute value to be externalized.
     *
     * @return the minimum size (in bytes) for an attribute to be externalized
     */
    public int getMinExternalAttributeSize()
        {
        return m_cbMinExternalSize;
        }

    /**
     * Return a reference to the NamedCache used to externalize the attribute
     * values.
     *
     * @return the external cache
     */
    public NamedCache getExternalAttributeCache()
        {
        return m_cacheExternal;
        }

    /**
     * Return a reference to the map used to hold the references for
     * multi-binary external values.
     *
     * @return the map of multi-binary external references
     */
    public Map<Object, Set<SplitHttpSessionModel.ElasticKey>> getMultiExternalAttributeMap()
        {
        return m_mapMultiExternals;
        }

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "SplitHttpSessionCollection\n" + indentString(getDescription(), "  ");
        }

    // ----- HttpSessionCollection interface --------------------------------

    /**
    * Factory method to produce new {@link SplitHttpSessionModel} instances.
    *
    * @param session  the HttpSession that the model is being created in support
    *                 of; the value may be null
    * @param sId      the application scoped session id
    *
    * @return a new instance of the model
    */
    protected AbstractHttpSessionModel instantiateModel(HttpSession session, String sId)
        {
        return new SplitHttpSessionModel(this, session, sId);
        }

    /**
     * Return the "average" external attribute size.  An attribute can in
     * theory be updated multiple times between host accesses, and so its
     * the average of each of these updates.
     *
     * @return the average external attribute size
     *
     * @see #getExternalAttributeUpdates
     */
    public int getAverageExternalAttributeSize()
        {
        int cUpdates = m_cExternalAttributeUpdates;
        // Zero updates yields 0 rather than a division by zero; the long total is divided and then
        // narrowed, e.g. 3000 bytes over 2 updates gives 1500.
        return cUpdates == 0 ? 0 :
                (int) (m_cbExternalAttributeTotalSize / cUpdates);
        }

    /**
     * Return the "max" external attribute size.
     *
     * @return the max external attribute size
     *
     * @see #getExternalAttributeUpdates
     */
    public int getMaxExternalAttributeSize()
        {
        int cUpdates = m_cExternalAttributeUpdates;
        // The max is reported as 0 until at least one update has been counted since the last
        // reset.
        return cUpdates == 0 ? 0 : m_cbExternalAttributeMaxSize;
        }

    /**
     * Return the number of external attribute updates since the statistics
     * were last reset.
     *
     * @return the number of external attribute updates
     */
    public int getExternalAttributeUpdates()
        {
        return m_cExternalAttributeUpdates;
        }

    /**
     * {@inheritDoc}
     */
    public void resetStatistics()
        {
        super.resetStatistics();
        m_cExternalAttributeUpdates    = 0;
        m_cbExternalAttributeMaxSize   = 0;
        m_cbExternalAttributeTotalSize = 0;
        }

    // ----- internal -------------------------------------------------------

    /**
     * Callback notification of the external attribute update.
     *
     * @param cb  the size of the external attribute
     */
    protected void onExternalAttributeUpdate(int cb)
        {
        // These statistics are updated without synchronization, so under concurrent flushes the
        // counts are approximate.
        if (cb > m_cbExternalAttributeMaxSize)
            {
            m_cbExternalAttributeMaxSize = cb;
            }
        m_cbExternalAttributeTotalSize += cb;
        ++m_cExternalAttributeUpdates;
        }

    @Override
    public Set<String> deleteExpiredSessions()
        {
        Set<String> result = super.deleteExpiredSessions();

        // A null result means the superclass deleted nothing to report, so the external cache is
        // left untouched.
        if (null == result)
            {
            return null;
            }

        NamedCache cache = getExternalAttributeCache();
        // Single-entry externals are keyed by a CompositeKey whose primary key is the session id,
        // so one filtered invoke removes them for every expired session at once.
        cache.invokeAll(new InFilter(SplitHttpSessionModel.SESSION_ID_EXTRACTOR, result),
                        new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));

        for (Object key : m_mapMultiExternals.keySet())
            {
            // Elastic fragments are keyed by ElasticKey(CompositeKey(sessionId, name), index);
            // ElasticKey.getPrimaryKey unwraps to the session id, so the invoke above removed
            // them. Their key sets are kept under CompositeKey(sessionId, name) and are dropped
            // here; removing and then clearing the set keeps any model still holding it from
            // reusing stale elastic keys.
            if (result.contains(((CompositeKey) key).getPrimaryKey()))
                {
                m_mapMultiExternals.remove(key).clear();
                }
            }

        return result;
        }

    @Override
    public Set<String> deleteExpiredLocalSessions()
        {
        Set<String> result = super.deleteExpiredLocalSessions();

        if (null == result)
            {
            return null;
            }

        NamedCache cache = getExternalAttributeCache();
        // Same cleanup as deleteExpiredSessions, limited to the sessions the superclass deleted
        // locally.
        cache.invokeAll(new InFilter(SplitHttpSessionModel.SESSION_ID_EXTRACTOR, result),
                        new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));
        for (Object key : m_mapMultiExternals.keySet())
            {
            if (result.contains(((CompositeKey) key).getPrimaryKey()))
                {
                m_mapMultiExternals.remove(key).clear();
                }
            }
        return result;
        }

    // ----- data members ---------------------------------------------------

    private Map<Object, Set<SplitHttpSessionModel.ElasticKey>> m_mapMultiExternals = new ConcurrentHashMap<>();

    /**
     * The threshold for an attribute value to be externalized.
     */
    private int m_cbMinExternalSize = CTX_INIT_ATTR_OVERFLOW_THRESHOLD_DEFAULT;

    /**
     * Statistics: The number of external attribute write requests.
     */
    private int m_cExternalAttributeUpdates;

    /**
     * Statistics: The max external attribute size.
     */
    private int m_cbExternalAttributeMaxSize;

    /**
     * Statistics: The total size of all external attribute write requests.
     */
    private long m_cbExternalAttributeTotalSize;
    }
