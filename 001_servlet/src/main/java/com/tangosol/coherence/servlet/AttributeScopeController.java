package com.tangosol.coherence.servlet;

/**
 * Maps attribute names to the names under which they are stored, so that
 * applications may share a session without sharing attributes.
 */
public interface AttributeScopeController
    {
    void init(String sApplication);

    /**
     * The result must map back to the same name through extractAttributeName for the same
     * application.
     */
    String qualifyAttributeName(String sAttribute);

    /**
     * @return the application's name for a stored name, or null if the
     *         attribute belongs to another application
     */
    String extractAttributeName(String sAttribute);
    }
