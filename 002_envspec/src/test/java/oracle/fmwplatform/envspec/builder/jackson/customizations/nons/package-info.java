/**
 * Declares a schema with no namespace, leaving this package's elements unqualified.
 */
@XmlSchema
package oracle.fmwplatform.envspec.builder.jackson.customizations.nons;

import javax.xml.bind.annotation.XmlSchema;
