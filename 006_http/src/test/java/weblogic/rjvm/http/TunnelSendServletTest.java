/*
 * Starts Jetty with the tunnel send servlet on a free loopback port and posts messages to it with
 * the JDK HTTP client, putting the connection and request ids in the query string. It checks that
 * each request id of an open connection is dispatched once and a resend answered OK, and that an
 * unknown connection or a peer refused by ConnectionFilterService is answered DEAD. It also checks
 * that a failed dispatch answers DEAD without recording its id, so a retry is dispatched again.
 */
package weblogic.rjvm.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.TunnelServer;
import weblogic.security.net.ConnectionFilterService;

class TunnelSendServletTest {
    /**
     * May be an IPv6 address, which is why brackets are added when the URL is built.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private static Server server;
    private static String base;
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Holds the messages the connections from open() hand on; it is thread-safe because the
     * servlet dispatches on Jetty's threads, not the test's.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startJetty() throws Exception {
        // Port 0 lets the connector pick a free port, which is read back from the connector once
        // the server has started.
        server = TunnelServer.start(HOST, 0);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // An IPv6 address such as ::1 contains colons and must be written as [::1] in a URL.
        base = "http://" + (HOST.contains(":") ? "[" + HOST + "]" : HOST) + ":" + port + TunnelServer.PATH;
    }

    @AfterAll
    static void stopJetty() throws Exception {
        server.stop();
    }

    private HTTPServerJVMConnection open() {
        return new HTTPServerJVMConnection((id, msg) -> received.add(new String(msg)));
    }

    private String send(long connectionId, long requestId, String message) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "?" + Utils.CONNECTION_ID + "="
                + connectionId + "&" + Utils.REQUEST_ID + "=" + requestId))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(message)).build();
        // Trimmed because Utils writes OK or DEAD followed by a newline.
        return client.send(req, HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    @Test
    void dispatchesEachSendOnceAndAnswersOkForAResend() throws Exception {
        long id = open().getId();
        assertEquals("OK", send(id, 1, "first=1"));
        assertEquals("OK", send(id, 2, "second"));
        // The repeated request id 2 is answered OK but not dispatched again, so "second" appears
        // only once below.
        assertEquals("OK", send(id, 2, "second"));
        assertEquals(List.of("first=1", "second"), received);
    }

    @Test
    void unknownConnectionIsDead() throws Exception {
        // Ids come from one counter that only goes up, so 1000 past a freshly opened id names no
        // open connection.
        assertEquals("DEAD", send(open().getId() + 1000, 1, "lost"));
        assertEquals(List.of(), received);
    }

    @Test
    void peerRejectedByFilterIsDeadAndLogged() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // Collects what the weblogic.socket logger logs, so the test can check that the refusal is
        // logged exactly once.
        Logger.getLogger("weblogic.socket").addHandler(handler);
        // The deny setting names this test's host, so the peer is refused; it is cleared in
        // finally so the later tests are not refused.
        System.setProperty(ConnectionFilterService.DENY, "T3S, " + HOST);
        try {
            assertEquals("DEAD", send(open().getId(), 1, "denied"));
        } finally {
            System.clearProperty(ConnectionFilterService.DENY);
            Logger.getLogger("weblogic.socket").removeHandler(handler);
        }
        assertEquals(List.of(), received);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("addr=" + HOST), lines.get(0));
    }

    @Test
    void failedDispatchIsDeadAndItsIdNotRecorded() throws Exception {
        List<String> tries = new CopyOnWriteArrayList<>();
        // Fails on its first call only, so the first send fails to dispatch and the resend
        // succeeds.
        long id = new HTTPServerJVMConnection((cid, msg) -> {
            tries.add(new String(msg));
            if (tries.size() == 1) throw new IOException("message layer down");
        }).getId();
        // The failed dispatch answers DEAD and leaves id 7 unrecorded, so the resend with the same
        // id is dispatched again and answers OK; tries holds both attempts.
        assertEquals("DEAD", send(id, 7, "retry me"));
        assertEquals("OK", send(id, 7, "retry me"));
        assertEquals(List.of("retry me", "retry me"), tries);
    }
}
