/*
 * Stand-in for the server's RMI remote reference (the server is a host, not rebuilt): a stub
 * forwards every call through it, and it throws what the remote side threw.
 */
package weblogic.rmi.extensions.server;

import java.lang.reflect.Method;
import java.rmi.Remote;

public interface RemoteReference {

    Object invoke(Remote stub, RuntimeMethodDescriptor descriptor, Object[] args, Method method)
        throws Throwable;

    int getObjectID();
}
