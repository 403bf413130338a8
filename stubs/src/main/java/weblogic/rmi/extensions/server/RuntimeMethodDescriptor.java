/*
 * Stand-in for the server's RMI runtime method descriptor type (the server is a host, not
 * rebuilt): the type under which stubs hand a MethodDescriptor to their RemoteReference.
 */
package weblogic.rmi.extensions.server;

public interface RuntimeMethodDescriptor {
}
