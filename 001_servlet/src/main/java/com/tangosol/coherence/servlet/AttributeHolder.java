package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Holds one session attribute: its scoped name, its value in object form,
 * in serialized form (a Binary, written with the collection's Serializer) or
 * both, the model it belongs to, and whether the value listens for binding
 * or activation. A value that has been handed out may be changed in place;
 * with suspect attributes enabled it is then "suspect" and written again.
 */
public class AttributeHolder
        extends Base
    {
    // ----- constructors ----------------------------------------------------

    public AttributeHolder()
        {
        }

    /**
     * Used when reading from the stream; name, flags and serialized form come from readExternal.
     */
    public AttributeHolder(AbstractHttpSessionModel model)
        {
        m_model = model;
        }

    public AttributeHolder(String sName, Object oValue, AbstractHttpSessionModel model)
        {
        m_sName               = sName;
        m_oValue              = oValue;
        m_model               = model;
        // The listener flags are fixed here and written with the holder, so a read holder knows
        // them without deserializing.
        m_fActivationListener = oValue instanceof HttpSessionActivationListener;
        m_fBindingListener    = oValue instanceof HttpSessionBindingListener;
        }

    // ----- accessors -------------------------------------------------------

    public AbstractHttpSessionModel getModel()
        {
        return m_model;
        }

    public void setModel(AbstractHttpSessionModel model)
        {
        m_model = model;
        }

    public String getName()
        {
        return m_sName;
        }

    /**
     * @return the value in object form, if it has been deserialized or set
     */
    public Object getInternalValue()
        {
        return m_oValue;
        }

    public Binary getInternalBinary()
        {
        return m_binValue;
        }

    public void setInternalBinary(Binary bin)
        {
        m_binValue = bin;
        }

    public boolean isActivationListener()
        {
        return m_fActivationListener;
        }

    public boolean isSuspect()
        {
        return m_fSuspect;
        }

    public boolean isEnableSuspectAttributes()
        {
        // Needs the model and its collection to be set.
        return getModel().getCollection().isEnableSuspectAttributes();
        }

    /**
     * Return the value, deserializing it on first use.
     */
    public Object getValue()
        {
        Object oValue = m_oValue;
        if (oValue == null)
            {
            try
                {
                Binary bin = ensureInternalBinary();
                // Deserialized once and kept, so later calls return the same object.
                oValue = m_oValue = getModel().getCollection().getSerializer().deserialize(
                        new DataInputStream(new ByteArrayInputStream(bin.toByteArray())));
                }
            catch (IOException e)
                {
                throw ensureRuntimeException(e, "Failed to deserialize attribute " + m_sName);
                }
            }
        // Any value that is not a String, Number, Boolean or Character is marked suspect when
        // handed out. Only prepareWrite clears the mark.
        if (!m_fSuspect && isEnableSuspectAttributes() && !isImmutable(oValue))
            {
            // the caller may change the value in place
            m_fSuspect = true;
            }
        return oValue;
        }

    // ----- life cycle ------------------------------------------------------

    /**
     * The holder was bound to the session, replacing holderOrig (or null).
     */
    public void onBound(AttributeHolder holderOrig)
        {
        // Only values implementing HttpSessionBindingListener are told. getValue may deserialize
        // the value first.
        if (m_fBindingListener)
            {
            ((HttpSessionBindingListener) getValue()).valueBound(createBindingEvent());
            }
        }

    /**
     * The holder was unbound from the session.
     *
     * @param fReplaced  true if another holder replaces it
     * @param fAll       true if all holders of the session are being unbound
     */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        if (m_fBindingListener)
            {
            ((HttpSessionBindingListener) getValue()).valueUnbound(createBindingEvent());
            }
        }

    protected HttpSessionBindingEvent createBindingEvent()
        {
        HttpSession session = getModel().getHttpSession();
        // The event carries the application's name for the attribute, not the scoped one.
        return new HttpSessionBindingEvent(session, getModel().extractAttributeName(m_sName), m_oValue);
        }

    /**
     * Bring the serialized form up to date before the model is written.
     */
    protected void flush()
            throws IOException
        {
        // Reserializes whenever the object form is present, suspect or not.
        prepareWrite();
        }

    /**
     * Serialize the value.
     */
    protected void prepareWrite()
            throws IOException
        {
        Object oValue = m_oValue;
        // With only the serialized form present, the Binary is kept as it is.
        if (oValue != null)
            {
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            getModel().getCollection().getSerializer().serialize(new DataOutputStream(outBytes), oValue);
            m_binValue = new Binary(outBytes.toByteArray());
            m_fSuspect = false;
            }
        }

    /**
     * Return the serialized form, serializing the value if needed.
     */
    protected Binary ensureInternalBinary()
        {
        // An existing Binary is returned as is, even if the object was changed since.
        if (m_binValue == null)
            {
            try
                {
                prepareWrite();
                }
            catch (IOException e)
                {
                throw ensureRuntimeException(e, "Failed to serialize attribute " + m_sName);
                }
            }
        return m_binValue;
        }

    // ----- serialization ---------------------------------------------------

    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeUTF(m_sName);
        // The flags come before the value, in the order readExternal reads them.
        out.writeBoolean(m_fActivationListener);
        out.writeBoolean(m_fBindingListener);
        writeBinary(out);
        }

    public void readExternal(DataInput in)
            throws IOException
        {
        m_sName               = in.readUTF();
        m_fActivationListener = in.readBoolean();
        m_fBindingListener    = in.readBoolean();
        // Only the serialized form is read; getValue deserializes it on first use.
        m_binValue            = readBinary(in);
        }

    protected Binary readBinary(DataInput in)
            throws IOException
        {
        // A 4-byte length comes first, then the bytes: a 3-byte value takes 7 bytes.
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return new Binary(ab);
        }

    protected void writeBinary(DataOutput out)
            throws IOException
        {
        byte[] ab = ensureInternalBinary().toByteArray();
        out.writeInt(ab.length);
        out.write(ab);
        }

    // ----- internal --------------------------------------------------------

    /**
     * @return true for values that cannot be changed in place
     */
    protected static boolean isImmutable(Object o)
        {
        return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
        }

    public String toString()
        {
        return getClass().getSimpleName() + '{' + m_sName + (m_binValue == null ? "" : ", " + m_binValue) + '}';
        }

    // ----- data members ----------------------------------------------------

    private String m_sName;
    private transient Object m_oValue;
    private Binary m_binValue;
    private transient AbstractHttpSessionModel m_model;
    private boolean m_fActivationListener;
    private boolean m_fBindingListener;
    private transient boolean m_fSuspect;
    }
