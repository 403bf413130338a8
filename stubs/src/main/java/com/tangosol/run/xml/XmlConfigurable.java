package com.tangosol.run.xml;

/**
 * Stand-in for the cache library's XmlConfigurable: an object configured from XML.
 */
public interface XmlConfigurable
    {
    void setConfig(XmlElement xml);
    }
