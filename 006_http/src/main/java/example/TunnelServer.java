package example;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import weblogic.rjvm.http.HTTPServerJVMConnection;
import weblogic.rjvm.http.TunnelSendServlet;

/**
 * Does the host's part for the tunnel send servlet: Jetty serves it at /tunnel/send, and one
 * tunnel connection is opened as the server's tunnel login would, its messages printed.
 * Settings: tunnel.host (default localhost), tunnel.port (default 8006).
 */
public final class TunnelServer {
    public static final String PATH = "/tunnel/send";

    /**
     * Starts Jetty with the send servlet at PATH and returns once it is running. Port 0 takes a
     * free port, which is read back from the connector.
     */
    public static Server start(String host, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(TunnelSendServlet.class, PATH);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("tunnel.host", "localhost");
        int port = Integer.getInteger("tunnel.port", 8006);
        Server server = start(host, port);
        // Opening the connection registers it, so the servlet finds it by the id printed below.
        HTTPServerJVMConnection connection = new HTTPServerJVMConnection((id, message) ->
            System.out.println("connection " + id + " received: "
                    + new String(message, StandardCharsets.UTF_8)));
        System.out.println("tunnel send servlet at http://" + host + ":" + port + PATH);
        System.out.println("connection id: " + connection.getId());
        // Blocks until the server stops.
        server.join();
    }
}
