package com.tangosol.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the cache library's CompositeKey: a (primary, secondary) key pair.
 */
public class CompositeKey
        implements Serializable
    {
    public CompositeKey()
        {
        }

    public CompositeKey(Object oPrimary, Object oSecondary)
        {
        m_oPrimary   = oPrimary;
        m_oSecondary = oSecondary;
        }

    /**
     * This stub does not implement KeyAssociation. Coherence's CompositeKey does, and returns the
     * primary key as the associated key.
     */
    public Object getPrimaryKey()
        {
        return m_oPrimary;
        }

    public Object getSecondaryKey()
        {
        return m_oSecondary;
        }

    public boolean equals(Object o)
        {
        return o != null && o.getClass() == getClass()
            && Objects.equals(m_oPrimary, ((CompositeKey) o).m_oPrimary)
            && Objects.equals(m_oSecondary, ((CompositeKey) o).m_oSecondary);
        }

    public int hashCode()
        {
        return Objects.hashCode(m_oPrimary) * 31 + Objects.hashCode(m_oSecondary);
        }

    public String toString()
        {
        return "CompositeKey{" + m_oPrimary + ", " + m_oSecondary + '}';
        }

    private Object m_oPrimary;
    private Object m_oSecondary;
    }
