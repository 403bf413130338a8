/*
 * Handles a client's tunneled send over HTTP by finding the server-side connection for the
 * request, optionally checking the underlying socket against the connection filter, and passing
 * the request to that connection. A missing connection, a filter rejection or a dispatch I/O
 * failure gets a dead response. An already-handled request identifier, or a successful dispatch,
 * gets an OK response.
 */
package weblogic.rjvm.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.logging.Loggable;
import weblogic.management.runtime.SocketRuntime;
import weblogic.rjvm.WebRjvmSupport;
import weblogic.security.net.ConnectionEvent;
import weblogic.security.net.ConnectionFilterService;
import weblogic.security.net.FilterException;
import weblogic.server.channels.SocketRuntimeImpl;
import weblogic.socket.SocketLogger;
import weblogic.utils.LocatorUtilities;

/**
 * This is a servlet that handles the transmission of requests from a client to
 * a server.  This servlet delegates to an <code>HTTPServerJVMConnection</code>.
 */
public final class TunnelSendServlet extends HttpServlet {
    private static final boolean DEBUG = false;
    public void service(HttpServletRequest req, HttpServletResponse rsp)
    throws IOException {
        HTTPServerJVMConnection connection = Utils.getConnectionFromID(req);
        long reqId = Utils.getRequestIdentifier(req);

        // With no connection for the request's ID, reply dead and stop. A failure writing that
        // reply is swallowed because nothing else can be sent.
        if (connection==null) {
            try {
                Utils.sendDeadResponse(rsp);
            } catch(IOException io) {/*ignore*/}
            return;
        }

        ConnectionFilterService connectionService =
        weblogic.utils.LocatorUtilities.getService(ConnectionFilterService.class);

        // Filtering runs only when the service is found and enabled. Otherwise the request goes
        // straight to the identifier check.
        if (connectionService != null && connectionService.getConnectionFilterEnabled()) {
            SocketRuntime socketRuntime = new SocketRuntimeImpl (WebRjvmSupport.getWebRjvmSupport().getSocketRuntime(req));
            String protocol = req.getScheme();

            String tunneledProtocol;
            // The scheme is mapped to the protocol name the filter sees: https becomes T3S and
            // http becomes T3. Any other scheme throws instead of sending a dead response.
            if ("https".equalsIgnoreCase(protocol))
               tunneledProtocol = "T3S";
            else if ("http".equalsIgnoreCase(protocol))
               tunneledProtocol = "T3";
            else
            throw new ProtocolException("Unknown protocol: '" + protocol + '\'');

            InetAddress remoteAddr = getInetAddrFromString(socketRuntime.getRemoteAddress());
            InetAddress localAddr  = getInetAddrFromString(socketRuntime.getLocalAddress());

            // If either address fails to resolve, an exception is thrown rather than filtering
            // with an incomplete event.
            if ( remoteAddr == null || localAddr == null ) {
                throw new UnknownHostException("Unknown host: "
                        + socketRuntime.getRemoteAddress() + " or " + socketRuntime.getLocalAddress());
            }

            try {
                    ConnectionEvent evt = new ConnectionEvent(
                            remoteAddr,
                            socketRuntime.getRemotePort(),
                            localAddr,
                            socketRuntime.getLocalPort(),
                            tunneledProtocol);
                    connectionService.getConnectionFilter().accept(evt);
            } catch (FilterException fe) {
                // A rejection is logged only when connection logging is enabled, but the client
                // gets a dead response either way.
                if (connectionService.getConnectionLoggerEnabled()) {
                        Loggable log = SocketLogger.logConnectionRejectedFilterExLoggable(
                                "Socket" + "[addr=" +
                                socketRuntime.getRemoteAddress() + ",port=" +
                                socketRuntime.getRemotePort() +",localport=" +
                                socketRuntime.getLocalPort() + ",protocal=" +
                                tunneledProtocol,
                                fe);
                        log.log();
                }
                try {
                       Utils.sendDeadResponse(rsp);
                       } catch(IOException io) {/*ignore*/}
                return;
            }
        }

        // If this request has been dispatched already, then everything should be fine
        if (!connection.verifySendRequestIdentifier(reqId)) {
            Utils.sendOKResponse(rsp);
            return;
        }

        try {
            connection.dispatch(req, rsp);
            // The identifier is recorded only after dispatch returns without an IOException, so a
            // failed dispatch leaves it unchanged.
            connection.updateSendRequestIdentifier(reqId);
        } catch(IOException ioe) {
            try {
                Utils.sendDeadResponse(rsp);
            } catch(IOException io) {/*ignore*/}
            return;
        }

        Utils.sendOKResponse(rsp);
    }

    private InetAddress getInetAddrFromString ( String s ) {
        try {
           if ( s.indexOf("/") > -1 )
              return InetAddress.getByName(s.substring(s.indexOf("/") + 1));
           else
              return InetAddress.getByName(s);
        }
        catch ( Exception e ) { return null; }
   }
}
