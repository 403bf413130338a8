/*
 * Stand-in for the server's connection filter service, set up through
 * META-INF/services. Its rules come from system properties:
 * "connection.filter.deny" lists, comma separated, the remote addresses (as
 * InetAddress.getHostAddress() writes them) and protocols (T3, T3S) that are denied;
 * the filter is on while the list is not empty. "connection.logger" set to false turns
 * the logging of rejected connections off.
 */
package weblogic.security.net;

public class ConnectionFilterService {
    public static final String DENY = "connection.filter.deny";
    public static final String LOGGER = "connection.logger";

    public boolean getConnectionFilterEnabled() {
        return !System.getProperty(DENY, "").isBlank();
    }

    public boolean getConnectionLoggerEnabled() {
        return Boolean.parseBoolean(System.getProperty(LOGGER, "true"));
    }

    public ConnectionFilter getConnectionFilter() {
        return evt -> {
            String addr = evt.getRemoteAddress().getHostAddress();
            for (String rule : System.getProperty(DENY, "").split(",")) {
                rule = rule.trim();
                if (rule.equalsIgnoreCase(evt.getProtocol()) || rule.equals(addr)) {
                    throw new FilterException("denied by rule '" + rule + "'");
                }
            }
        };
    }
}
