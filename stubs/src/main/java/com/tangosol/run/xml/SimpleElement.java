package com.tangosol.run.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cache library's SimpleElement: an in-memory XmlElement.
 */
public class SimpleElement
        implements XmlElement
    {
    public SimpleElement(String sName)
        {
        m_sName = sName;
        }

    public String getName()
        {
        return m_sName;
        }

    public String getString()
        {
        return m_sValue == null ? "" : m_sValue;
        }

    public String getString(String sDefault)
        {
        String s = getString().trim();
        return s.isEmpty() ? sDefault : s;
        }

    public int getInt(int nDefault)
        {
        String s = getString(null);
        // In this stub, a value that does not parse as an int throws NumberFormatException.
        // Coherence's SimpleElement returns the default for a value it cannot convert.
        return s == null ? nDefault : Integer.parseInt(s);
        }

    public boolean getBoolean(boolean fDefault)
        {
        String s = getString(null);
        return s == null ? fDefault : Boolean.parseBoolean(s) || s.equals("1") || s.equalsIgnoreCase("yes");
        }

    public void setString(String sValue)
        {
        m_sValue = sValue;
        }

    public XmlElement getElement(String sName)
        {
        for (XmlElement xml : m_listChildren)
            {
            if (xml.getName().equals(sName))
                {
                return xml;
                }
            }
        return null;
        }

    public XmlElement getSafeElement(String sName)
        {
        XmlElement xml = getElement(sName);
        return xml == null ? new SimpleElement(sName) : xml;
        }

    public XmlElement addElement(String sName)
        {
        XmlElement xml = new SimpleElement(sName);
        m_listChildren.add(xml);
        return xml;
        }

    public String toString()
        {
        StringBuilder sb = new StringBuilder("<").append(m_sName).append('>').append(getString().replace("&", "&amp;").replace("<", "&lt;"));
        for (XmlElement xml : m_listChildren)
            {
            sb.append("\n  ").append(xml.toString().replace("\n", "\n  "));
            }
        return sb.append(m_listChildren.isEmpty() ? "" : "\n").append("</").append(m_sName).append('>').toString();
        }

    private final String m_sName;
    private String m_sValue;
    private final List<XmlElement> m_listChildren = new ArrayList<>();
    }
