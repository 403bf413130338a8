/*
 * Stand-in for the server's RMI utilities (the server is a host, not rebuilt): the remote methods
 * of a stub's interfaces in the fixed order the stubs index them, by name, then by parameter type
 * names, fewer parameters first on a tie. A method that two interfaces both declare is listed once.
 */
package weblogic.rmi.utils;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Utilities {

    private Utilities() {
    }

    public static Method[] getRemoteRMIMethods(Class[] interfaces) {
        Map<String, Method> bySignature = new LinkedHashMap<>();
        for (Class iface : interfaces) {
            for (Method m : iface.getMethods()) {
                if (Remote.class.isAssignableFrom(m.getDeclaringClass())) {
                    bySignature.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
                }
            }
        }
        Method[] methods = bySignature.values().toArray(new Method[0]);
        Arrays.sort(methods, Utilities::compare);
        return methods;
    }

    private static int compare(Method a, Method b) {
        int c = a.getName().compareTo(b.getName());
        Class<?>[] p = a.getParameterTypes();
        Class<?>[] q = b.getParameterTypes();
        for (int i = 0; c == 0 && i < Math.min(p.length, q.length); i++) {
            c = p[i].getName().compareTo(q[i].getName());
        }
        return c != 0 ? c : p.length - q.length;
    }
}
