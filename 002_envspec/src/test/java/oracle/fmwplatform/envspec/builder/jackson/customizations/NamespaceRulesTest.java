/*
 * Checks which XML namespace each written element gets under the custom introspectors, by writing
 * beans through ReaderWriterFactory and parsing the text with a namespace-aware DOM parser. With
 * Jackson annotations an unqualified member takes the root element's namespace. With JAXB
 * annotations it takes the package's XmlSchema namespace, or none when that names none. In each
 * case an explicit namespace is kept and the id attribute stays unqualified.
 */
package oracle.fmwplatform.envspec.builder.jackson.customizations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import oracle.fmwplatform.envspec.builder.ReaderWriterFactory;

public class NamespaceRulesTest {
	@JacksonXmlRootElement(localName = "root", namespace = "urn:root")
	public static class RootBean {
		public String plain = "p";
		@JacksonXmlProperty(localName = "own", namespace = "urn:own")
		public String own = "o";
		@JacksonXmlProperty(localName = "id", isAttribute = true)
		public String id = "1";
	}

	/** Writes the bean through the shared mapper and answers the namespace of each child element. */
	private static String namespaces(Object bean) throws Exception {
		String xml = ReaderWriterFactory.getReaderWriter(bean.getClass()).objectToCompactXmlString(bean);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		StringBuilder sb = new StringBuilder(root.getLocalName() + "=" + root.getNamespaceURI());
		// The cast relies on the compact output having no whitespace text between children;
		// indented output would make it throw ClassCastException.
		for (Element e = (Element) root.getFirstChild(); e != null; e = (Element) e.getNextSibling()) {
			sb.append(' ').append(e.getLocalName()).append('=').append(e.getNamespaceURI());
		}
		// Looking up with a null namespace finds only an unqualified attribute, so a qualified id
		// would give null and fail here.
		return sb.append(" id=").append(root.getAttributeNodeNS(null, "id").getNamespaceURI()).toString();
	}

	@Test
	public void jacksonMembersTakeTheRootElementNamespace() throws Exception {
		assertEquals("root=urn:root plain=urn:root own=urn:own id=null", namespaces(new RootBean()));
	}

	@Test
	public void jaxbElementsTakeThePackageNamespace() throws Exception {
		assertEquals("pkg=urn:pkg plain=urn:pkg own=urn:own id=null", namespaces(new oracle.fmwplatform.envspec.builder.jackson.customizations.ns.PkgBean()));
		assertEquals("nons=null plain=null own=urn:own id=null", namespaces(new oracle.fmwplatform.envspec.builder.jackson.customizations.nons.PkgBean()));
	}
}
