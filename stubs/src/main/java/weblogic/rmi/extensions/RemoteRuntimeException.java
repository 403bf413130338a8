/*
 * Stand-in for the server's RMI unchecked wrapper (the server is a host, not rebuilt): carries a
 * checked exception that a stub method does not declare.
 */
package weblogic.rmi.extensions;

public class RemoteRuntimeException extends RuntimeException {

    public RemoteRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
