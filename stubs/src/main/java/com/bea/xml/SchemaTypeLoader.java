// Stand-in for the XML-binding type of the same name (outside code); a type only.
package com.bea.xml;

/** Loads the types bound from an application's XML schemas. */
public interface SchemaTypeLoader {
}
