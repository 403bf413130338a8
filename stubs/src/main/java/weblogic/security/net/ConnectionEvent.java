/*
 * Stand-in for the server's connection event: the peer that a connection filter judges.
 */
package weblogic.security.net;

import java.net.InetAddress;

public class ConnectionEvent {
    private final InetAddress remoteAddress;
    private final int remotePort;
    private final InetAddress localAddress;
    private final int localPort;
    private final String protocol;

    public ConnectionEvent(InetAddress remoteAddress, int remotePort,
                           InetAddress localAddress, int localPort, String protocol) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.protocol = protocol;
    }

    /**
     * Unlike WebLogic's ConnectionEvent, this stub offers no getters for the ports or the local
     * address.
     */
    public InetAddress getRemoteAddress() { return remoteAddress; }
    public String getProtocol() { return protocol; }
}
