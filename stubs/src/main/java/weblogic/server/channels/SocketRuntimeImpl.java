/*
 * Stand-in for the server's socket runtime implementation: a copy of another SocketRuntime.
 */
package weblogic.server.channels;

import weblogic.management.runtime.SocketRuntime;

public class SocketRuntimeImpl implements SocketRuntime {
    private final String remoteAddress;
    private final int remotePort;
    private final String localAddress;
    private final int localPort;

    public SocketRuntimeImpl(SocketRuntime from) {
        remoteAddress = from.getRemoteAddress();
        remotePort = from.getRemotePort();
        localAddress = from.getLocalAddress();
        localPort = from.getLocalPort();
    }

    public String getRemoteAddress() { return remoteAddress; }
    public int getRemotePort() { return remotePort; }
    public String getLocalAddress() { return localAddress; }
    public int getLocalPort() { return localPort; }
}
