package weblogic.rjvm.http;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.rjvm.MessageReceiver;

/**
 * The server side of one tunnelled connection. Each open connection stands in a table under
 * its id, where the tunnel servlets find it.
 */
public final class HTTPServerJVMConnection {
    /**
     * Ids start at 1 and only grow. Utils treats a negative id as missing.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, HTTPServerJVMConnection> OPEN = new ConcurrentHashMap<>();

    private final long id;
    private final MessageReceiver receiver;
    /**
     * Ids of send requests already dispatched, kept so that a repeated request is not dispatched
     * twice.
     */
    private final Set<Long> sentRequests = ConcurrentHashMap.newKeySet();

    /** Opens a connection whose messages go to the given message layer. */
    public HTTPServerJVMConnection(MessageReceiver receiver) {
        this.receiver = receiver;
        this.id = NEXT_ID.getAndIncrement();
        // Nothing in this class removes the entry, so a connection stays findable once it is
        // opened.
        OPEN.put(id, this);
    }

    public long getId() {
        return id;
    }

    static HTTPServerJVMConnection find(long id) {
        return OPEN.get(id);
    }

    /** False when a send request with this id was already dispatched. */
    boolean verifySendRequestIdentifier(long reqId) {
        return !sentRequests.contains(reqId);
    }

    void updateSendRequestIdentifier(long reqId) {
        sentRequests.add(reqId);
    }

    /** Hands the message in the request body to the message layer. */
    void dispatch(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        // Reads the whole body. The ids come from the query string, so the body holds only the
        // message.
        receiver.receive(id, req.getInputStream().readAllBytes());
    }
}
