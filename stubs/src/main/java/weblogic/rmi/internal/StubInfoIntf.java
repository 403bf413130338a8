/*
 * Stand-in for the server's RMI stub-info accessor (the server is a host, not rebuilt): a stub
 * hands out the StubInfo it was built with.
 */
package weblogic.rmi.internal;

public interface StubInfoIntf {

    StubInfo getStubInfo();
}
