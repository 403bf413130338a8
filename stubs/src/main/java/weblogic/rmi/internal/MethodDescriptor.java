/*
 * Stand-in for the server's RMI method descriptor (the server is a host, not rebuilt): what a
 * stub states about one remote method, handed to its RemoteReference with every call. The
 * stand-in reference is given the Method itself with each call and reads nothing else from it.
 */
package weblogic.rmi.internal;

import java.lang.reflect.Method;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;

public class MethodDescriptor implements RuntimeMethodDescriptor {

    public MethodDescriptor(Method method, Class remoteInterface, boolean flag0, boolean flag1,
            boolean flag2, boolean flag3, int timeOut, int objectID, boolean flag4,
            String remoteExceptionWrapperClassName) {
    }
}
