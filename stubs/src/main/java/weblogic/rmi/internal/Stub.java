/*
 * Stand-in for the server's RMI stub base class (the server is a host, not rebuilt). Generated
 * client stubs extend it and keep the StubInfo they are built with themselves.
 */
package weblogic.rmi.internal;

public class Stub {

    public Stub(StubInfo stubinfo) {
    }
}
