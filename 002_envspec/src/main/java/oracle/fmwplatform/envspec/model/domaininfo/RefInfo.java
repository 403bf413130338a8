/*
 * Holds a name and version read from XML attributes of those names, such as a domain-template-ref
 * element; unknown attributes and child elements are skipped when reading.
 */
package oracle.fmwplatform.envspec.model.domaininfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class RefInfo {
	@XmlAttribute(name="name")
	private String      mName;
	@XmlAttribute(name="version")
	private String      mVersion;

	public String getName() {
		return mName;
	}
	public String getVersion() {
		return mVersion;
	}
}
