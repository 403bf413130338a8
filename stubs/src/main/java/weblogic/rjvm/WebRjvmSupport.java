/*
 * Stand-in for the server's web RJVM support: reads the socket addresses and ports of an
 * HTTP request.
 */
package weblogic.rjvm;

import javax.servlet.http.HttpServletRequest;

import weblogic.management.runtime.SocketRuntime;

public final class WebRjvmSupport {
    private static final WebRjvmSupport INSTANCE = new WebRjvmSupport();

    public static WebRjvmSupport getWebRjvmSupport() {
        return INSTANCE;
    }

    public SocketRuntime getSocketRuntime(final HttpServletRequest req) {
        return new SocketRuntime() {
            public String getRemoteAddress() { return req.getRemoteAddr(); }
            public int getRemotePort() { return req.getRemotePort(); }
            public String getLocalAddress() { return req.getLocalAddr(); }
            public int getLocalPort() { return req.getLocalPort(); }
        };
    }
}
