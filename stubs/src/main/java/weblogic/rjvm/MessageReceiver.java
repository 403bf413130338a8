/*
 * Stand-in for the server's message layer (a host, not rebuilt): it receives each message
 * that a tunnelled connection dispatches. The program that opens the connection hands it in.
 */
package weblogic.rjvm;

import java.io.IOException;

public interface MessageReceiver {
    void receive(long connectionId, byte[] message) throws IOException;
}
