package com.tangosol.coherence.servlet;

/**
 * Decides whether a session, and each of its attributes, is kept in the
 * cluster or only in this JVM.
 */
public interface SessionDistributionController
    {
    void init(HttpSessionCollection collection);

    boolean isSessionDistributed(HttpSessionModel model);

    /**
     * Asked for each attribute name, so a distributed session may still keep some attributes in
     * this JVM.
     */
    boolean isSessionAttributeDistributed(HttpSessionModel model, String sName);
    }
