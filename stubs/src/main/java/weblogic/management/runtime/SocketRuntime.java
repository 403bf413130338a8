/*
 * Stand-in for the server's socket runtime bean: the addresses and ports of one socket.
 */
package weblogic.management.runtime;

public interface SocketRuntime {
    String getRemoteAddress();
    int getRemotePort();
    String getLocalAddress();
    int getLocalPort();
}
