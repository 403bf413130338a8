/*
 * JAXB bean whose root and plain elements take the package's urn:pkg namespace, while own names
 * urn:own and the id attribute stays unqualified.
 */
package oracle.fmwplatform.envspec.builder.jackson.customizations.ns;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pkg")
@XmlAccessorType(XmlAccessType.FIELD)
public class PkgBean {
	@XmlAttribute(name = "id")
	public String mId = "1";
	@XmlElement(name = "plain")
	public String mPlain = "p";
	@XmlElement(name = "own", namespace = "urn:own")
	public String mOwn = "o";
}
