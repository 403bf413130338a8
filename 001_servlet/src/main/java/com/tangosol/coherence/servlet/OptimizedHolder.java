package com.tangosol.coherence.servlet;

import java.io.IOException;

/**
 * An AttributeHolder that serializes its value again only when it has no
 * serialized form yet or the value is suspect of a change.
 */
public class OptimizedHolder
        extends AttributeHolder
    {
    public OptimizedHolder()
        {
        }

    public OptimizedHolder(AbstractHttpSessionModel model)
        {
        super(model);
        }

    public OptimizedHolder(String sName, Object oValue, AbstractHttpSessionModel model)
        {
        super(sName, oValue, model);
        }

    protected void prepareWrite()
            throws IOException
        {
        // The last serialized form is reused. A suspect value may have changed in place, so it is
        // serialized again; otherwise the stale bytes would be written.
        if (getInternalBinary() == null || isSuspect())
            {
            super.prepareWrite();
            }
        }
    }
