package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.CompositeKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
* The SplittableHolder augments the {@link OptimizedHolder} to support
* splitting of large Object values.
*
*/
public class SplittableHolder
        extends OptimizedHolder
    {
    // ----- data members ---------------------------------------------------

    /**
     * If true, the value of this holder's stored value is a Binary reference
     * to an immutable, cached value. This is transient.
     */
    private transient boolean m_fExternal;

    /**
     * The key associated with the externalized value in the cache.
     * This is transient and created as needed (this attribute might not
     * get written out locally; however, it will always be calculated
     * based upon information that is written out locally).
     *
     * @see #getExternalBinary()
     */
    private transient Object m_oKey;

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor.
     */
    public SplittableHolder()
        {
        }

    /**
     * Standard constructor used to create new holder instances.  Do not create
     * a holder directly, instead use an instance of the associated
     * AttributeHolderFactory.
     *
     * @param model  the model that the holder will be associated with once it
     *               has been bound
     */
    public SplittableHolder(SplitHttpSessionModel model)
        {
        super(model);
        }

    /**
    * Standard constructor used to create new holder instances.  Do not create
    * a holder directly, instead use an instance of the associated
    * AttributeHolderFactory.
    *
    * @param sName  the fully scoped attribute name
     * @param oValue  the value
    * @param model   the model that the holder will be associated with once it
    *                has been bound
    */
    public SplittableHolder(String sName, Object oValue, SplitHttpSessionModel model)
        {
        super(sName, oValue, model);
        }

    // ----- OptimizedHolder methods ----------------------------------------

    /**
     * {@link SplittableHolder} behavior.
     */
    public Object getValue()
        {
        Object oValue = super.getValue();

        // save space if the value isn't suspect
        maybeSaveSpace();

        return oValue;
        }

    /**
     * {@link SplittableHolder} behavior.
     */
    public void onBound(AttributeHolder holderOrig)
        {
        super.onBound(holderOrig);

        // The external flag is transient, so it is copied from the holder being replaced to keep
        // pointing at the cached value.
        if (holderOrig instanceof SplittableHolder)
            {
            setExternal(((SplittableHolder) holderOrig).isExternal());
            }
        }

    /**
     * {@link SplittableHolder} behavior.
     *
     * @param fReplaced  true if the holder was unbound for the purpose of
     *                   being replaced by another holder
     * @param fAll       particiates in the recursive unbind aspect of the
     *                   unbind lifecycle
     */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        super.onUnbound(fReplaced, fAll);

        // On a recursive unbind (fAll) the model removes all external data by session id, so only
        // the flag is reset here.
        if (!fReplaced && isExternal())
            {
            if (fAll)
                {
                setExternal(false);
                }
            else
                {
                removeExternalBinary();
                }
            }
        }

    // ----- internal -------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    protected void flush()
            throws IOException
        {
        boolean fExternalOld = isExternal();
        Binary  binValueOld  = getInternalBinary();

        super.flush();

        boolean fExternalNew = isExternal();
        Binary  binValueNew  = getInternalBinary();

        if (fExternalNew)
            {
            // The external copy is rewritten only when the holder just became external or its
            // serialized bytes changed.
            if (!fExternalOld || !equals(binValueOld, binValueNew))
                {
                setExternalBinary(binValueNew);
                }
            }
        else
            {
            if (fExternalOld)
                {
                removeExternalBinary();
                }
            }
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);

        // save space if the value isn't suspect
        maybeSaveSpace();
        }

    /**
     * {@inheritDoc}
     * If the AttributeHolder has been externalized, it will be retrieved
     * from the cache.
     */
    protected Binary ensureInternalBinary()
        {
        Binary binValue = getInternalBinary();
        if (binValue == null)
            {
            // without an internal binary the value must be external
            if (!isExternal())
                {
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException(
                    "missing binary value for attribute \"" + sName +
                    "\" of session id \"" + getModel().getId() + "\"");
                }

            // get the external value
            binValue = getExternalBinary();
            if (binValue == null)
                {
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException(
                    "missing external value for attribute \"" + sName +
                    "\" of session id \"" + getModel().getId() + "\"");
                }

            // keep the retrieved binary locally
            setInternalBinary(binValue);
            }
        return binValue;
        }

    /**
     * Return true if this AttributeHolder represents an immutable, cached
     * Binary value.
     *
     * @return true if this AttributeHolder is in an external reference
     */
    protected boolean isExternal()
        {
        return m_fExternal;
        }

    /**
     * Adjust the external reference flag.
     *
     * @param fExternal  true to indicate a reference to an external,
     *        immutable, cached Binary value
     */
    protected void setExternal(boolean fExternal)
        {
        m_fExternal = fExternal;
        }

    /**
     * Determine if the attribute value represented by the passed Binary
     * is desirable to be externalized.  Currently, this is the case when
     * the value  is "large".
     *
     * @param binValue  attribute value serialized to a binary
     *
     * @return true if the attribute value represented by the passed Binary reference
     *         should be "externalized"
     */
    protected boolean isExternalDesirable(Binary binValue)
        {
        // Activation listeners need their object form when sessions move, so their values always
        // stay internal.
        if (isActivationListener())
            {
            // can't externalize; would have to reconstitute
            return false;
            }

        // The comparison is strictly greater, so a value exactly at the threshold stays internal,
        // e.g. 1024 bytes with the default 1024.
        return binValue.length()
            > ((SplitHttpSessionModel) getModel()).getMinExternalAttributeSize();
        }

    /**
     * Return the key to be used for the external cache.
     *
     * @return the key to be used for the external cache
     */
    protected Object getExternalKey()
        {
        Object oKey = m_oKey;
        if (oKey == null)
            {
            // in most cases, this should just be this same "session id cat
            // name" value, but allow for subclasses to customize
            oKey = assignExternalKey(getModel().getId());
            }
        return oKey;
        }

    /**
     * Assign a new external key.
     *
     * @param sId the session id
     * @return the new new assigned key
     */
    protected Object assignExternalKey(String sId)
        {
        return m_oKey = new CompositeKey(sId, getName());
        }

    /**
     * Return the external stored Binary reference.
     *
     * @return  the binary reference or null
     */
    protected Binary getExternalBinary()
        {
        Binary binValue = null;
        NamedCache cache  = ((SplitHttpSessionModel) getModel()).getExternalCache();
        // check to see if the value is externalized
        if (isExternal())
            {
            // get the external value
            Object oValue = cache.get(getExternalKey());
            if (oValue instanceof Binary)
                {
                binValue = (Binary) oValue;
                }
            else if (oValue instanceof Set && isInstanceOfElasticKeys(oValue))
                {
                // joins all the entries belonging to the elastic keys
                Set setEntry = cache.getAll((Set) oValue).entrySet();
                Binary[] aBinaries = new Binary[setEntry.size()];
                for (Object entry : setEntry)
                    {
                    Map.Entry e = (Map.Entry) entry;
                    // Each fragment is placed by its ElasticKey index, since getAll returns
                    // entries in no guaranteed order; a missing fragment leaves a null slot in the
                    // array.
                    aBinaries[((Integer) ((CompositeKey) e.getKey()).getSecondaryKey())] = (Binary) e.getValue();
                    }
                binValue = Binary.join(aBinaries);
                }
            }
        return binValue;
        }

    /**
     * Return the external stored value.
     *
     * @return the external stored value
     */
    protected Object getExternalValue()
        {
        Object value = null;
        NamedCache cache = ((SplitHttpSessionModel) getModel()).getExternalCache();
        if (isExternal())
            {
            // get the external value
            value = cache.get(getExternalKey());
            if (value instanceof Binary)
                {
                // Plain Binary values return null so callers can tell them from a set of elastic
                // keys.
                return null;
                }
            }
        return value;
        }

    /**
     * Post the Binary value to the cache as the external value.
     *
     * @param binValue  the binary value to be placed into the external cache
     */
    protected void setExternalBinary(Binary binValue)
        {
        // this will check for max elastic value size
        ((SplitHttpSessionModel) getModel()).setExternalBinary(getExternalKey(), binValue);
        // mark this holder as external
        setExternal(true);
        // track for statistics and the heuristics
        ((SplitHttpSessionCollection)
            getModel().getCollection()).onExternalAttributeUpdate(binValue.length());
        }

    /**
     * Removes the externalized Binary value from the cache.
     */
    protected void removeExternalBinary()
        {
        // remove the external reference
        ((SplitHttpSessionModel) getModel()).removeExternalAttribute(getExternalKey());

        // mark this holder as internal
        setExternal(false);
        }

    /**
     * Possibly trade internal storage for external, designed to save
     * the memory of having two copies of the Binary.
     */
    private void maybeSaveSpace()
        {
        if (!isEnableSuspectAttributes() && isExternal())
            {
            // The local copy is dropped only when the value is external and suspect attributes are
            // disabled; ensureInternalBinary reloads it from the cache on demand.
            setInternalBinary(null);
            }
        }

    /**
     * {@inheritDoc}
     */
    protected void prepareWrite()
            throws IOException
        {
        // Serialization is skipped when a binary already exists, unless the value is suspect and
        // may have changed in place.
        if (getInternalValue() != null            // make sure there is a value
                && (getInternalBinary() == null   // and it hasn't already been split
                    || isSuspect()))              // if it is suspect we have to write the value
            {
            try
                {
                super.prepareWrite();
                }
            catch (Exception e)
                {
                // A failed serialization marks the holder internal, so no stale external reference
                // is flushed.
                setExternal(false);
                if (e instanceof IOException)
                    {
                    throw (IOException) e;
                    }
                throw ensureRuntimeException(e);
                }

            setExternal(isExternalDesirable(getInternalBinary()));
            }
        }

    /**
     * {@inheritDoc}
     */
    protected Binary readBinary(DataInput in)
            throws IOException
        {
        Binary  binValue = null;
        boolean fInternal = in.readBoolean();
        // The leading boolean in the stream marks an internal value; when false no bytes follow
        // and the value is fetched from the external cache.
        setExternal(!fInternal);
        if (fInternal)
            {
            binValue = super.readBinary(in);
            }
        return binValue;
        }

    /**
     * {@inheritDoc}
     */
    protected void writeBinary(DataOutput out)
            throws IOException
        {
        boolean fInternal = !isExternal();
        out.writeBoolean(fInternal);
        if (fInternal)
            {
            super.writeBinary(out);
            }
        }

    // ----- helper methods ---------------------------------------------------

    /**
     * Checks whether the input parameter is of type ElasticKey, or if the input is a set, it checks
     * if all its elements are of type ElasticKey.
     *
     * @param object The input check
     * @return true if the input parameter is of type ElasticKey, or if the input is a set, it checks
     * if all its elements are of type ElasticKey.
     */
    protected static boolean isInstanceOfElasticKeys(Object object)
        {
        if (object instanceof SplitHttpSessionModel.ElasticKey)
            {
            return true;
            }
        else if (object instanceof Set)
            {
            // An empty set satisfies allMatch, so any empty Set counts as a set of elastic keys.
            return ((Set) object).stream().allMatch(item -> isInstanceOfElasticKeys(item));
            }
        return false;
        }
    }
