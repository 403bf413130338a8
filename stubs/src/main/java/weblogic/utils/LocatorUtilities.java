/*
 * Stand-in for the server's service locator: finds the first provider of a service that
 * java.util.ServiceLoader sees, or null when no service is set up.
 */
package weblogic.utils;

import java.util.ServiceLoader;

public final class LocatorUtilities {
    private LocatorUtilities() {}

    public static <T> T getService(Class<T> service) {
        return ServiceLoader.load(service).findFirst().orElse(null);
    }
}
