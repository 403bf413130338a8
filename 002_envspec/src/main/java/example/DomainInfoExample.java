package example;

import java.io.File;

import oracle.fmwplatform.envspec.model.domaininfo.DomainInfo;

/**
 * Reads the domain-info file named by the first argument and prints it back as XML.
 */
public class DomainInfoExample {
	public static void main(String[] args) throws Exception {
		// The file must be named by the first argument; with no arguments args[0] throws.
		System.out.println(DomainInfo.fromFile(new File(args[0])).toXmlString());
	}
}
