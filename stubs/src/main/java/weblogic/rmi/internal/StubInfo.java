/*
 * Stand-in for the server's RMI stub info (the server is a host, not rebuilt): the remote
 * reference a stub forwards through and the remote interfaces whose methods it indexes. The
 * stand-in has no deployment settings, so no method has a timeout (0) or an exception wrapper
 * class (null).
 */
package weblogic.rmi.internal;

import java.lang.reflect.Method;

import weblogic.rmi.extensions.server.RemoteReference;

public class StubInfo {
    private final RemoteReference remoteRef;
    private final Class[] interfaces;

    public StubInfo(RemoteReference remoteRef, Class[] interfaces) {
        this.remoteRef = remoteRef;
        this.interfaces = interfaces;
    }

    public RemoteReference getRemoteRef() {
        return this.remoteRef;
    }

    public Class[] getInterfaces() {
        return this.interfaces;
    }

    public int getTimeOut(Method method) {
        return 0;
    }

    public String getRemoteExceptionWrapperClassName(Method method) {
        return null;
    }
}
