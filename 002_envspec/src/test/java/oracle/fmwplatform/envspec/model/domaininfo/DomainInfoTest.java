/*
 * Exercises DomainInfo reading from a file and writing back to XML. Each test writes XML into a
 * temporary domain-info.xml and parses it with fromFile. The checks cover attribute and
 * repeated-element binding, indented against compact output, a round trip, dropped unknown
 * content, absent arrays left out and an IOException on malformed input.
 */
package oracle.fmwplatform.envspec.model.domaininfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DomainInfoTest {
	@TempDir
	Path mDir;

	private File write(String xml) throws IOException {
		// Each call overwrites the same file in the per-test directory, so a later write replaces
		// what an earlier read used.
		return Files.writeString(mDir.resolve("domain-info.xml"), xml).toFile();
	}

	private DomainInfo read() throws IOException {
		// Holds an unknown attribute, extra, and an unknown nested element to show reading
		// tolerates them. It also has two domain-template-ref elements, to show repeated elements
		// become an array in document order.
		return DomainInfo.fromFile(write("<domain-info javahome='/jdk' appdir='/apps' mwhome='/mw' messagingType='JMS'"
			+ " cam-environment='prod' isManagedDomain='true' configuration-type='basic' extra='x'>"
			+ "<domain-template-ref name='base' version='1.0'/><domain-template-ref name='ws' version='2.0'/>"
			+ "<extention-template-ref name='ext' version='3'/><selection-template-ref name='sel' version='4'/>"
			+ "<install-comp-ref name='comp' version='5'/><variable name='PORT' value='7001'/>"
			+ "<unknown><deep/></unknown></domain-info>"));
	}

	@Test
	public void readsAttributesAndRepeatedElements() throws IOException {
		DomainInfo info = read();
		assertEquals("/jdk", info.getJavaHome());
		assertEquals("/apps", info.getAppDir());
		assertEquals("/mw", info.getMwHome());
		assertEquals("JMS", info.getMessagingType());
		assertEquals("prod", info.getCamEnvironment());
		assertEquals("true", info.getIsManagedDomain());
		assertEquals("basic", info.getConfigurationType());
		assertEquals(2, info.getDomainTemplateRefs().length);
		assertEquals("ws", info.getDomainTemplateRefs()[1].getName());
		assertEquals("2.0", info.getDomainTemplateRefs()[1].getVersion());
		assertEquals("ext", info.getExtentionTemplateRefs()[0].getName());
		assertEquals("sel", info.getSelectionTemplateRefs()[0].getName());
		assertEquals("5", info.getInstallCompRefs()[0].getVersion());
		assertEquals("7001", info.getVariables()[0].getValue());
	}

	@Test
	public void writesBackTheSameContent() throws IOException {
		DomainInfo info = read();
		String indented = info.toXmlString();
		String compact = info.toXmlCompactString();
		assertTrue(indented.contains("\n  <domain-template-ref name=\"ws\" version=\"2.0\"/>"), indented);
		assertFalse(compact.trim().contains("\n"), compact);
		assertEquals(indented, info.toString());
		assertFalse(compact.contains("unknown"));

		// Reading the indented text back and writing it compactly must give the first compact
		// text, so the round trip loses nothing that writing keeps.
		DomainInfo again = DomainInfo.fromFile(write(indented));
		assertEquals(compact, again.toXmlCompactString());
		// Without child elements the arrays stay null, and since null values are not written the
		// compact output keeps only the one attribute.
		DomainInfo empty = DomainInfo.fromFile(write("<domain-info javahome='/jdk'/>"));
		assertNull(empty.getVariables());
		assertEquals("<domain-info javahome=\"/jdk\"/>", empty.toXmlCompactString());
	}

	@Test
	public void malformedXmlIsAnIOException() throws IOException {
		File bad = write("<domain-info javahome='/jdk'><variable name='a'></domain-info>");
		assertThrows(IOException.class, () -> DomainInfo.fromFile(bad));
	}
}
