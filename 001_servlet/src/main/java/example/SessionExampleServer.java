/*
 * Starts an embedded Jetty server on the host and port taken from system properties, deploys the
 * web application folder named by the first argument at /example, and then blocks until the server
 * stops.
 */
package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts Jetty serving the example web application (its folder is the
 * argument) at /example. Settings: example.host (default localhost),
 * example.port (default 8001).
 */
public final class SessionExampleServer
    {
    public static void main(String[] asArg)
            throws Exception
        {
        String sHost = System.getProperty("example.host", "localhost");
        // Integer.getInteger falls back to 8001 when example.port is unset or is not a number.
        int    nPort = Integer.getInteger("example.port", 8001);

        Server          server    = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(sHost);
        connector.setPort(nPort);
        server.addConnector(connector);

        // The first argument is required; with no arguments this line throws
        // ArrayIndexOutOfBoundsException.
        WebAppContext ctx = new WebAppContext(asArg[0], "/example");
        // Parent-first delegation makes the web application load classes from the server's class
        // path before its own.
        ctx.setParentLoaderPriority(true);
        server.setHandler(ctx);
        server.start();
        System.out.println("example at http://" + sHost + ':' + nPort + "/example/visits");
        // Keeps main alive until the server is stopped.
        server.join();
        }
    }
