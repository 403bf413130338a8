/*
 * Stand-in for the server's socket message catalog: the messages for rejected connections,
 * logged to the java.util.logging logger "weblogic.socket".
 */
package weblogic.socket;

import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.logging.Loggable;
import weblogic.security.net.FilterException;

public final class SocketLogger {
    private static final Logger LOGGER = Logger.getLogger("weblogic.socket");

    private SocketLogger() {}

    public static Loggable logConnectionRejectedFilterExLoggable(String socket, FilterException fe) {
        return new Loggable(LOGGER, Level.WARNING,
                "Connection rejected by the connection filter: " + socket + ": " + fe.getMessage());
    }
}
