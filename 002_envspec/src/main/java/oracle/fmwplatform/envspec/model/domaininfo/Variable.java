/*
 * Holds one name and value read from the attributes of those names on a variable element; fields
 * are bound directly and unknown input is skipped.
 */
package oracle.fmwplatform.envspec.model.domaininfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Variable {
	@XmlAttribute(name="name")
	private String      mName;
	@XmlAttribute(name="value")
	private String      mValue;

	public String getName() {
		return mName;
	}
	public String getValue() {
		return mValue;
	}
}
