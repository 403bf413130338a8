/*
 * Keeps the state of one HTTP session: attribute holders split between a distributed map, which is
 * serialized with the session's times, interval and new flag, and a per-session local map that the
 * collection supplies. setAttribute and removeAttribute qualify each name through the scope
 * controller. They keep every key in exactly one of the two maps, call the holders' bind and
 * unbind hooks, and fire listener events through the collection. enter and exit keep a reference
 * count and an owning thread under the model's monitor, while activate and passivate notify
 * attribute values that listen for activation. flush serializes the distributed holders before the
 * model is written. After readExternal, setCollection must be called before any value is read,
 * because holders deserialize through the collection's serializer.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;

/**
 * The state of one session: its attributes (each in an AttributeHolder), its
 * times, max-inactive interval and new flag. The attributes, times and flag
 * are written to the session cache; the collection, the HttpSession, the
 * reference count and the owning thread are transient. Attributes that the
 * distribution controller keeps out of the cluster live in the collection's
 * local attribute map of the session.
 */
public abstract class AbstractHttpSessionModel
        extends Base
        implements HttpSessionModel, Externalizable
    {
    // ----- constructors ----------------------------------------------------

    /**
     * Construct a model to be read from the session cache.
     */
    public AbstractHttpSessionModel()
        {
        }

    /**
     * Construct a new session model.
     *
     * @param collection  the collection that creates the model
     * @param session     the HttpSession; may be null
     * @param sId         the session id
     */
    public AbstractHttpSessionModel(AbstractHttpSessionCollection collection, HttpSession session, String sId)
        {
        // The id and HttpSession are set before the collection, but creation time, interval and
        // distribution all come from the collection, so it must not be null here.
        m_sId       = sId;
        m_session   = session;
        setCollection(collection);
        // Creation and last-access times share one reading of the collection's clock, so a new
        // session starts with both times equal.
        m_ldtCreated  = m_ldtAccessed = collection.getCurrentTime();
        m_cMaxInactive = collection.getDefaultMaxInactiveInterval();
        m_fNew      = true;
        // A new model starts modified, so the first flush and write always include it.
        m_fModified = true;

        SessionDistributionController controller = collection.getDistributionController();
        // Whether the whole session stays in this JVM is decided once, here; with no distribution
        // controller the session is always distributed.
        m_fLocal = controller != null && !controller.isSessionDistributed(this);
        }

    // ----- HttpSessionModel interface --------------------------------------

    public String getId()
        {
        return m_sId;
        }

    public Object getAttribute(String sName)
        {
        // The scoped key is looked up in the distributed map first and then in the local map; a
        // missing attribute gives null, and getValue may deserialize the stored bytes on first
        // access.
        AttributeHolder holder = getHolder(qualifyAttributeName(sName));
        return holder == null ? null : holder.getValue();
        }

    public String[] getAttributeNameArray()
        {
        List<String> list = new ArrayList<>();
        // Both maps are scanned; keys whose extractAttributeName result is null belong to another
        // application and are skipped, while with no scope controller every key is listed.
        for (Map map : new Map[] {m_mapAttr, getLocalAttributeMap()})
            {
            for (Object oKey : map.keySet())
                {
                String sName = extractAttributeName((String) oKey);
                if (sName != null)
                    {
                    list.add(sName);
                    }
                }
            }
        return list.toArray(new String[0]);
        }

    public void setAttribute(String sName, Object oValue)
        {
        String          sKey      = qualifyAttributeName(sName);
        AttributeHolder holder    = instantiateAttributeHolder(sKey, oValue);
        // The new holder always goes into the distributed map first, and the returned holder is
        // whatever that map held under the key.
        AttributeHolder holderOld = (AttributeHolder) m_mapAttr.put(sKey, holder);

        if (holderOld == null)
            {
            // If the key was not distributed, any holder in the local map is removed, so the old
            // holder is found wherever it lived and a key never stays in both maps.
            holderOld = (AttributeHolder) getLocalAttributeMap().remove(sKey);
            }
        // A key the controller keeps local is moved from the distributed map into the local map,
        // overriding the put above.
        if (isAttributeLocal(sKey))
            {
            // the distribution controller keeps this attribute in this JVM
            m_mapAttr.remove(sKey);
            getLocalAttributeMap().put(sKey, holder);
            }
        if (holder.isActivationListener())
            {
            // The flag only turns on here; it lets fireActivationEvent skip the scan when no value
            // ever listened for activation.
            m_fActivatable = true;
            }
        m_fModified = true;

        // The old value is read before unbinding, and only when listeners need it; otherwise
        // getValue, and any deserialization it would cause, is avoided and the event carries null.
        Object oValueOld = holderOld != null && isAttributeEventRequired() ? holderOld.getValue() : null;
        // Binding happens in this order: the new value is bound first, then the old one is unbound
        // as replaced, then the event fires. ADDED events carry the new value and REPLACED events
        // carry the old one.
        holder.onBound(holderOld);
        if (holderOld == null)
            {
            fireAttributeEvent(EVT_ADDED, sName, oValue);
            }
        else
            {
            holderOld.onUnbound(true, false);
            fireAttributeEvent(EVT_REPLACED, sName, oValueOld);
            }
        }

    public void removeAttribute(String sName)
        {
        String          sKey   = qualifyAttributeName(sName);
        // Uses the same two-map lookup as setAttribute; if the key is absent from both maps,
        // nothing changes, no event fires and the modified flag stays as it was.
        AttributeHolder holder = (AttributeHolder) m_mapAttr.remove(sKey);
        if (holder == null)
            {
            holder = (AttributeHolder) getLocalAttributeMap().remove(sKey);
            }
        if (holder != null)
            {
            m_fModified = true;
            // The value is fetched before onUnbound so that the REMOVED event can carry it.
            Object oValue = isAttributeEventRequired() ? holder.getValue() : null;
            holder.onUnbound(false, false);
            fireAttributeEvent(EVT_REMOVED, sName, oValue);
            }
        }

    public long getCreationTime()
        {
        return m_ldtCreated;
        }

    public long getLastAccessedTime()
        {
        return m_ldtAccessed;
        }

    public int getMaxInactiveInterval()
        {
        return m_cMaxInactive;
        }

    /**
     * The interval is not checked; zero or a negative value makes getExpiryTime report that the
     * session never expires.
     */
    public void setMaxInactiveInterval(int cSeconds)
        {
        m_cMaxInactive = cSeconds;
        m_fModified    = true;
        }

    public boolean isNew()
        {
        return m_fNew;
        }

    public boolean isUsable()
        {
        return !m_fDiscarded;
        }

    public void touch()
        {
        AbstractHttpSessionCollection collection = getCollection();
        // Without a collection the wall clock is used, so times can mix clocks if the collection's
        // clock differs.
        m_ldtAccessed = collection == null ? System.currentTimeMillis() : collection.getCurrentTime();
        // Any access ends the session's new state, and the access time must be written back, so
        // the model is marked modified.
        m_fNew        = false;
        m_fModified   = true;
        }

    // ----- expiry ----------------------------------------------------------

    /**
     * Return the time after which the session has expired: the last access
     * plus the max-inactive interval; never if the interval is 0 or less.
     *
     * @return the expiry time in milliseconds
     */
    public long getExpiryTime()
        {
        // Worked example: last access at 1,000,000 ms with a 1800 s interval expires at 1,000,000
        // + 1000 × 1800 = 2,800,000 ms. The 1000L multiplier keeps the product in long arithmetic
        // so that large intervals do not overflow int.
        return m_cMaxInactive <= 0 ? Long.MAX_VALUE : m_ldtAccessed + 1000L * m_cMaxInactive;
        }

    // ----- ownership -------------------------------------------------------

    /**
     * Add a reference by the calling thread.
     */
    public synchronized void enter()
        {
        // The post-increment means only the entry that moves the count from 0 to 1 records an
        // owner; nested entries keep the first owner.
        if (m_cRefs++ == 0)
            {
            m_threadOwner = Thread.currentThread();
            }
        }

    /**
     * Remove a reference.
     */
    public synchronized void exit()
        {
        // The count is clamped at zero so that an unmatched exit cannot drive it negative; the
        // last exit also clears the owner.
        if (--m_cRefs <= 0)
            {
            m_cRefs       = 0;
            m_threadOwner = null;
            }
        }

    public synchronized int getReferenceCount()
        {
        return m_cRefs;
        }

    /**
     * The model is owned by the thread that entered it; if the collection
     * does not enforce thread locking, by every thread while it is entered.
     */
    public synchronized boolean isOwnedByThisThread()
        {
        AbstractHttpSessionCollection collection = m_collection;
        // No thread owns an unentered model. When thread locking is not enforced, any thread
        // counts as owner while the count is above zero.
        return m_cRefs > 0 && (m_threadOwner == Thread.currentThread()
                || collection != null && !collection.isThreadLockingEnforced());
        }

    public void addEnteredThread()
        {
        // This set is a synchronized set, separate from the model's monitor, so it is updated
        // without taking the lock used by enter and exit.
        f_setThreads.add(Thread.currentThread());
        }

    public void removeEnteredThread()
        {
        f_setThreads.remove(Thread.currentThread());
        }

    /**
     * @return the threads that have entered the model
     */
    public synchronized Set<Thread> getEnteredThreads()
        {
        // A copy is returned so that callers iterate a snapshot. The owner is added even when it
        // never called addEnteredThread.
        Set<Thread> set = new HashSet<>(f_setThreads);
        if (m_threadOwner != null)
            {
            set.add(m_threadOwner);
            }
        return set;
        }

    // ----- activation ------------------------------------------------------

    public boolean isActive()
        {
        return m_fActive;
        }

    /**
     * Bind the model to the HttpSession that exposes it and tell the
     * activation listeners among the attributes.
     */
    public void activate(HttpSession session)
        {
        // The session is stored before events fire, because fireActivationEvent does nothing while
        // m_session is null.
        m_session = session;
        m_fActive = true;
        fireActivationEvent(true);
        }

    public void passivate()
        {
        // Listeners are told before the active flag is cleared, mirroring activate, which sets the
        // flag first.
        fireActivationEvent(false);
        m_fActive = false;
        }

    public void setActivatableAttributes(boolean f)
        {
        m_fActivatable = f;
        }

    public HttpSession getHttpSession()
        {
        return m_session;
        }

    // ----- accessors -------------------------------------------------------

    public AbstractHttpSessionCollection getCollection()
        {
        return m_collection;
        }

    protected void setCollection(AbstractHttpSessionCollection collection)
        {
        m_collection = collection;
        }

    public void setId(String sId)
        {
        m_sId = sId;
        }

    /**
     * @return the id that the session is to be moved to, or null
     */
    public String getNewId()
        {
        return m_sNewId;
        }

    public void setNewId(String sId)
        {
        m_sNewId = sId;
        }

    /**
     * @return true if the session is kept only in this JVM
     */
    public boolean isLocal()
        {
        return m_fLocal;
        }

    public boolean isModified()
        {
        return m_fModified;
        }

    /**
     * @return the holders of the attributes kept in the session cache, by scoped name
     */
    public Map getAttributeMap()
        {
        return m_mapAttr;
        }

    /**
     * @return the holders of the attributes kept in this JVM, by scoped name
     */
    public Map getLocalAttributeMap()
        {
        AbstractHttpSessionCollection collection = getCollection();
        // When local attributes are disallowed an empty immutable map is returned;
        // isAttributeLocal also requires that flag, so setAttribute never puts into it, and
        // removes from it simply return null.
        return collection != null && collection.isAllowLocalAttributes()
               ? collection.ensureLocalAttributesCache(m_sId) : Collections.emptyMap();
        }

    public String extractAttributeName(String sName)
        {
        AttributeScopeController controller = getScopeController();
        // With no scope controller, stored names pass through unchanged.
        return controller == null ? sName : controller.extractAttributeName(sName);
        }

    // ----- life cycle ------------------------------------------------------

    /**
     * Serialize the changed attributes before the model is written.
     */
    protected void flush()
        {
        try
            {
            // Only distributed holders are serialized; local holders are never written.
            for (Object o : m_mapAttr.values())
                {
                ((AttributeHolder) o).flush();
                }
            }
        catch (IOException e)
            {
            // The IOException is wrapped with the session id and rethrown, so m_fModified stays
            // true when any holder fails.
            throw ensureRuntimeException(e, "Failed to serialize an attribute of session " + m_sId);
            }
        m_fModified = false;
        }

    /**
     * Unbind every attribute of an invalidated session.
     */
    protected void unbind()
        {
        for (Map map : new Map[] {m_mapAttr, getLocalAttributeMap()})
            {
            // The keys are copied to an array so that removing each holder does not disturb
            // iteration of the live key set.
            for (Object oKey : map.keySet().toArray())
                {
                AttributeHolder holder = (AttributeHolder) map.remove(oKey);
                if (holder != null)
                    {
                    Object oValue = isAttributeEventRequired() ? holder.getValue() : null;
                    // fAll is true because the whole session is being torn down rather than a
                    // single attribute replaced.
                    holder.onUnbound(false, true);
                    String sName = extractAttributeName((String) oKey);
                    // Attributes of another application are still removed and unbound, but no
                    // event is fired for them.
                    if (sName != null)
                        {
                        fireAttributeEvent(EVT_REMOVED, sName, oValue);
                        }
                    }
                }
            }
        }

    /**
     * Release the transient state of a destroyed model.
     */
    public void discard()
        {
        // After this call isUsable returns false; the distributed holders are dropped without
        // onUnbound calls, and the local map is left as it is.
        m_fDiscarded = true;
        m_fActive    = false;
        m_session    = null;
        m_mapAttr.clear();
        f_setThreads.clear();
        }

    /**
     * Move the attributes kept outside the model to a new session id.
     *
     * @param sIdNew  the new session id
     */
    protected void remapExternalAttributes(String sIdNew)
        {
        }

    protected abstract AttributeHolder instantiateAttributeHolder();

    protected abstract AttributeHolder instantiateAttributeHolder(String sName, Object oValue);

    // ----- Externalizable --------------------------------------------------

    public void writeExternal(ObjectOutput out)
            throws IOException
        {
        // The write order is id, created, accessed, interval, new flag, holder count, then each
        // holder; readExternal must read in exactly this order.
        out.writeUTF(m_sId);
        out.writeLong(m_ldtCreated);
        out.writeLong(m_ldtAccessed);
        out.writeInt(m_cMaxInactive);
        out.writeBoolean(m_fNew);
        // The values are copied to an array first, so the count written always matches the number
        // of holders that follow.
        Object[] aHolder = m_mapAttr.values().toArray();
        out.writeInt(aHolder.length);
        for (Object holder : aHolder)
            {
            ((AttributeHolder) holder).writeExternal(out);
            }
        }

    public void readExternal(ObjectInput in)
            throws IOException
        {
        m_sId          = in.readUTF();
        m_ldtCreated   = in.readLong();
        m_ldtAccessed  = in.readLong();
        m_cMaxInactive = in.readInt();
        m_fNew         = in.readBoolean();
        for (int i = 0, c = in.readInt(); i < c; i++)
            {
            // Holders are created empty and read from the stream; the model is attached
            // afterwards, and each holder is keyed by its own stored scoped name.
            AttributeHolder holder = instantiateAttributeHolder();
            holder.readExternal(in);
            holder.setModel(this);
            m_mapAttr.put(holder.getName(), holder);
            // The activatable flag is transient, so it is rebuilt from the listener flag that each
            // holder stored.
            m_fActivatable |= holder.isActivationListener();
            }
        }

    // ----- internal --------------------------------------------------------

    protected AttributeHolder getHolder(String sKey)
        {
        AttributeHolder holder = (AttributeHolder) m_mapAttr.get(sKey);
        // The distributed map takes precedence; the local map is consulted only on a miss there.
        return holder == null ? (AttributeHolder) getLocalAttributeMap().get(sKey) : holder;
        }

    protected String qualifyAttributeName(String sName)
        {
        AttributeScopeController controller = getScopeController();
        return controller == null ? sName : controller.qualifyAttributeName(sName);
        }

    private AttributeScopeController getScopeController()
        {
        AbstractHttpSessionCollection collection = getCollection();
        return collection == null ? null : collection.getScopeController();
        }

    /**
     * @return true if the attribute is to be kept in this JVM only
     */
    protected boolean isAttributeLocal(String sKey)
        {
        AbstractHttpSessionCollection collection = getCollection();
        SessionDistributionController controller = collection == null ? null : collection.getDistributionController();
        // An attribute is local only with a distribution controller and local attributes allowed;
        // then either the whole session is local or the controller rejects distributing this key.
        return controller != null && collection.isAllowLocalAttributes()
               && (m_fLocal || !controller.isSessionAttributeDistributed(this, sKey));
        }

    /**
     * @return true if attribute events need the old value
     */
    protected boolean isAttributeEventRequired()
        {
        AbstractHttpSessionCollection collection = getCollection();
        // Old values are needed when the listener optimization is off or any attribute listener is
        // registered; with the optimization on and no listeners this returns false and values are
        // not deserialized for events.
        return collection != null && (!collection.isEnableAttributeListenerOptimization()
                || !collection.getHttpSessionAttributeListeners().isEmpty());
        }

    /**
     * Tell the collection's HttpSessionAttributeListeners of a change.
     */
    protected void fireAttributeEvent(int nEvent, String sName, Object oValue)
        {
        AbstractHttpSessionCollection collection = getCollection();
        HttpSession                   session    = m_session;
        Listeners listeners = collection == null ? null : collection.getHttpSessionAttributeListeners();
        // No event fires before an HttpSession is bound, for example for a model read from the
        // cache but not yet activated.
        if (listeners == null || listeners.isEmpty() || session == null)
            {
            return;
            }

        // One event object is shared by all listeners for this change.
        HttpSessionBindingEvent evt = new HttpSessionBindingEvent(session, sName, oValue);
        for (EventListener l : listeners.listeners())
            {
            HttpSessionAttributeListener listener = (HttpSessionAttributeListener) l;
            try
                {
                // Any code other than ADDED or REMOVED is dispatched as a replacement.
                switch (nEvent)
                    {
                    case EVT_ADDED:
                        listener.attributeAdded(evt);
                        break;
                    case EVT_REMOVED:
                        listener.attributeRemoved(evt);
                        break;
                    default:
                        listener.attributeReplaced(evt);
                        break;
                    }
                }
            catch (EventDeathException e)
                {
                // EventDeathException stops delivery to the remaining listeners without logging.
                break;
                }
            catch (RuntimeException e)
                {
                // Other runtime exceptions are logged; in strict mode they are rethrown, which
                // also skips the remaining listeners, otherwise delivery continues.
                boolean fStrict = collection.isStrict();
                SessionHelper.logEventException(e, "attribute event for " + sName + " of " + m_sId, !fStrict);
                if (fStrict)
                    {
                    throw e;
                    }
                }
            }
        }

    /**
     * Tell the attribute values that listen for activation.
     */
    protected void fireActivationEvent(boolean fActivate)
        {
        HttpSession session = m_session;
        // The scan is skipped when no value ever listened for activation or no session is bound.
        if (!m_fActivatable || session == null)
            {
            return;
            }
        HttpSessionEvent evt = new HttpSessionEvent(session);
        for (Map map : new Map[] {m_mapAttr, getLocalAttributeMap()})
            {
            // Values are snapshotted so that a listener changing attributes does not disturb the
            // iteration; getValue may deserialize each listening value.
            for (Object o : map.values().toArray())
                {
                AttributeHolder holder = (AttributeHolder) o;
                if (holder.isActivationListener())
                    {
                    HttpSessionActivationListener listener = (HttpSessionActivationListener) holder.getValue();
                    if (fActivate)
                        {
                        listener.sessionDidActivate(evt);
                        }
                    else
                        {
                        listener.sessionWillPassivate(evt);
                        }
                    }
                }
            }
        }

    protected String getDescription()
        {
        // Lists both key sets, so building the description may create the local attributes cache
        // through getLocalAttributeMap.
        return "Id=" + m_sId + "\nCreated=" + m_ldtCreated + "\nLastAccessed=" + m_ldtAccessed
             + "\nMaxInactive=" + m_cMaxInactive + "\nNew=" + m_fNew + "\nLocal=" + m_fLocal
             + "\nActive=" + m_fActive + "\nReferences=" + m_cRefs
             + "\nAttributes=" + m_mapAttr.keySet() + "\nLocalAttributes=" + getLocalAttributeMap().keySet();
        }

    // ----- constants -------------------------------------------------------

    protected static final int EVT_ADDED    = 1;
    /**
     * These event codes select the listener method in fireAttributeEvent.
     */
    protected static final int EVT_REMOVED  = 2;
    protected static final int EVT_REPLACED = 3;

    // ----- data members ----------------------------------------------------

    private String m_sId;
    /**
     * Times are in milliseconds from the collection's clock, and are written by writeExternal.
     */
    private long m_ldtCreated;
    private long m_ldtAccessed;
    /**
     * The interval is in seconds; zero or less means the session never expires.
     */
    private int m_cMaxInactive;
    private boolean m_fNew;

    /**
     * The holders of the distributed attributes, by scoped name.
     */
    private final Map m_mapAttr = new SegmentedHashMap();

    /**
     * The id the session is to be moved to; it is transient, so it is not carried through
     * writeExternal.
     */
    private transient String m_sNewId;
    private transient AbstractHttpSessionCollection m_collection;
    private transient HttpSession m_session;
    /**
     * The reference count and owner are read and written only under the model's monitor.
     */
    private transient int m_cRefs;
    private transient Thread m_threadOwner;
    /**
     * The threads registered through addEnteredThread; the set is self-synchronized and is cleared
     * by discard.
     */
    private transient final Set<Thread> f_setThreads = Collections.synchronizedSet(new HashSet<>());
    private transient boolean m_fActive;
    /**
     * Set when any holder listens for activation and left true until setActivatableAttributes or a
     * new readExternal.
     */
    private transient boolean m_fActivatable;
    /**
     * Set by every change and cleared only by a successful flush.
     */
    private transient boolean m_fModified;
    /**
     * Decided in the constructor and not serialized, so a model rebuilt by readExternal reports
     * false.
     */
    private transient boolean m_fLocal;
    /**
     * Once set by discard it is never cleared, so isUsable stays false.
     */
    private transient boolean m_fDiscarded;
    }
