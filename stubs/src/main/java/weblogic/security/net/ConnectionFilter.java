/*
 * Stand-in for the server's connection filter type: accept throws FilterException for a
 * rejected peer.
 */
package weblogic.security.net;

public interface ConnectionFilter {
    void accept(ConnectionEvent evt) throws FilterException;
}
