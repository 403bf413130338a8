/*
 * Holds the domain-info XML record as a read-only bean whose fields are filled only by
 * deserialization, since no setter or constructor sets them. fromFile reads a file through the
 * shared Jackson XML mapper. Writing back to text goes through the reader-writer that
 * ReaderWriterFactory supplies for this class, in full or compact form.
 */
package oracle.fmwplatform.envspec.model.domaininfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.fmwplatform.envspec.builder.ReaderWriterFactory;
import oracle.fmwplatform.envspec.builder.jackson.JacksonIOUtils;

/**
 * Unknown elements and attributes in the input are skipped instead of failing the read. The FIELD
 * access type makes JAXB map the private fields directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="domain-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainInfo {
	@XmlAttribute(name="javahome")
	private String      mJavaHome;
	@XmlAttribute(name="appdir")
	private String      mAppDir;
	@XmlAttribute(name="mwhome")
	private String      mMwHome;
	@XmlAttribute(name="messagingType")
	private String      mMessagingType;
	@XmlAttribute(name="cam-environment")
	private String      mCamEnvironment;
	/**
	 * Kept as the raw attribute text, not parsed into a boolean.
	 */
	@XmlAttribute(name="isManagedDomain")
	private String      mIsManagedDomain;
	@XmlAttribute(name="configuration-type")
	private String      mConfigurationType;
	/**
	 * With wrapping off, each entry is a repeated domain-template-ref element directly under
	 * domain-info, with no enclosing list element; the four arrays below follow the same rule.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name="domain-template-ref")
	private RefInfo[]   mDomainTemplateRefs;
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name="extention-template-ref")
	private RefInfo[]   mExtentionTemplateRefs;
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name="selection-template-ref")
	private RefInfo[]   mSelectionTemplateRefs;
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name="install-comp-ref")
	private RefInfo[]   mInstallCompRefs;
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name="variable")
	private Variable[]  mVariables;
	
	/**
	 * Getters return fields as stored, so any attribute or element absent from the input comes
	 * back null.
	 */
	public String getJavaHome() {
		return mJavaHome;
	}
	public String getAppDir() {
		return mAppDir;
	}
	public String getMwHome() {
		return mMwHome;
	}
	public String getMessagingType() {
		return mMessagingType;
	}
	public String getCamEnvironment() {
		return mCamEnvironment;
	}
	public String getIsManagedDomain() {
		return mIsManagedDomain;
	}
	public RefInfo[] getExtentionTemplateRefs() {
		return mExtentionTemplateRefs;
	}
	public RefInfo[] getSelectionTemplateRefs() {
		return mSelectionTemplateRefs;
	}
	public RefInfo[] getInstallCompRefs() {
		return mInstallCompRefs;
	}
	public RefInfo[] getDomainTemplateRefs() {
		return mDomainTemplateRefs;
	}
	public String getConfigurationType() {
		return mConfigurationType;
	}
	public Variable[] getVariables() {
		return mVariables;
	}
	
	public String toXmlCompactString() {
		return ReaderWriterFactory.getReaderWriter(DomainInfo.class).objectToCompactXmlString(this);
	}

	public String toXmlString() {
		return ReaderWriterFactory.getReaderWriter(DomainInfo.class).objectToXmlString(this);
	}
	
	@Override
	public String toString() {
		return toXmlString();
	}

	/**
	 * Reads with the XML mapper directly rather than the factory's reader-writer; I/O and parse
	 * failures both surface as IOException.
	 */
	public static DomainInfo fromFile(File f) throws IOException {
		return JacksonIOUtils.getXmlMapper().readValue(f, DomainInfo.class);
	}

}
