package com.tangosol.run.xml;

/**
 * Stand-in for the cache library's XmlElement: a named element with a text
 * value and child elements.
 */
public interface XmlElement
    {
    String getName();

    String getString();

    /**
     * @return the value, or the default when the value is empty
     */
    String getString(String sDefault);

    int getInt(int nDefault);

    boolean getBoolean(boolean fDefault);

    void setString(String sValue);

    /**
     * @return the first child of that name, or null
     */
    XmlElement getElement(String sName);

    /**
     * @return the first child of that name, or an empty element
     */
    XmlElement getSafeElement(String sName);

    XmlElement addElement(String sName);
    }
