package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
 * The session collection whose models keep every attribute inside the model.
 */
public class TraditionalHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    public String toString()
        {
        return "TraditionalHttpSessionCollection\n" + indentString(getDescription(), "  ");
        }

    /**
     * Every session of this collection gets a TraditionalHttpSessionModel, so its attributes stay
     * inside the model.
     */
    protected AbstractHttpSessionModel instantiateModel(HttpSession session, String sId)
        {
        return new TraditionalHttpSessionModel(this, session, sId);
        }
    }
