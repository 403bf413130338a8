/*
 * Stand-in for the server's connection filter exception: thrown for a rejected peer.
 */
package weblogic.security.net;

public class FilterException extends Exception {
    public FilterException(String msg) {
        super(msg);
    }
}
