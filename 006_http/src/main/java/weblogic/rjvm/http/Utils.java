package weblogic.rjvm.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the tunnel's query parameters and writes its two answers. The parameters are read
 * from the query string only, so the request body stays whole for the message.
 */
final class Utils {
    /** Query parameter holding the id of the tunnelled connection. */
    static final String CONNECTION_ID = "connectionID";
    /** Query parameter holding the id of one send request of that connection. */
    static final String REQUEST_ID = "requestID";

    static final String OK = "OK";
    static final String DEAD = "DEAD";

    private Utils() {}

    /** Returns the open connection named in the request, or null. */
    static HTTPServerJVMConnection getConnectionFromID(HttpServletRequest req) {
        long id = getLong(req, CONNECTION_ID);
        // getLong returns -1 for a missing or malformed id, so any negative id means there is no
        // connection.
        return id < 0 ? null : HTTPServerJVMConnection.find(id);
    }

    /** Returns the send request id, or -1 when it is missing or not a number. */
    static long getRequestIdentifier(HttpServletRequest req) {
        return getLong(req, REQUEST_ID);
    }

    static void sendOKResponse(HttpServletResponse rsp) throws IOException {
        send(rsp, OK);
    }

    static void sendDeadResponse(HttpServletResponse rsp) throws IOException {
        send(rsp, DEAD);
    }

    private static void send(HttpServletResponse rsp, String answer) throws IOException {
        // The answer plus a newline in US-ASCII. Content-Length is set so the client reads exactly
        // this many bytes.
        byte[] body = (answer + "\n").getBytes(StandardCharsets.US_ASCII);
        rsp.setContentType("text/plain");
        rsp.setContentLength(body.length);
        rsp.getOutputStream().write(body);
        // Commits the response now.
        rsp.flushBuffer();
    }

    private static long getLong(HttpServletRequest req, String name) {
        String query = req.getQueryString();
        if (query == null) return -1;
        // Values are not URL-decoded, and the first pair with this exact name wins. A pair with no
        // '=' or with an empty name is skipped.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    // "connectionID=5" gives 5, and "connectionID=x" gives -1. A negative number
                    // such as -3 is returned as it stands.
                    return Long.parseLong(pair.substring(eq + 1));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
