/**
 * Sets urn:pkg as the default namespace of this package's elements.
 */
@XmlSchema(namespace = "urn:pkg")
package oracle.fmwplatform.envspec.builder.jackson.customizations.ns;

import javax.xml.bind.annotation.XmlSchema;
