package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
 * The session model that keeps every attribute inside the model, each in an
 * OptimizedHolder.
 */
public class TraditionalHttpSessionModel
        extends AbstractHttpSessionModel
    {
    /**
     * Construct a model to be read from the session cache.
     */
    public TraditionalHttpSessionModel()
        {
        }

    /**
     * Construct the model of the session sId in the given collection.
     */
    public TraditionalHttpSessionModel(AbstractHttpSessionCollection collection, HttpSession session, String sId)
        {
        super(collection, session, sId);
        }

    public String toString()
        {
        return "TraditionalHttpSessionModel\n" + indentString(getDescription(), "  ");
        }

    /**
     * Both factories return an OptimizedHolder bound to this model. This one starts with no name
     * and no value.
     */
    protected AttributeHolder instantiateAttributeHolder()
        {
        return new OptimizedHolder(this);
        }

    /**
     * The holder for a named attribute, built with its value.
     */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new OptimizedHolder(sName, oValue, this);
        }
    }
