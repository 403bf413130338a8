/*
 * Runs SessionFilter inside embedded Jetty servers on a loopback port and uses real HTTP requests
 * to a probe servlet to check that sessions are created, read back, moved to a new id, invalidated
 * and reported to the application's listeners. start builds a new Jetty with the given init
 * parameters, records its server and SessionHelper, and sends later requests to it. get sends one
 * request with an optional session cookie, and cookie reads the id back from Set-Cookie. Events
 * writes each callback into the shared EVENTS list, which start clears. After each test every
 * server is stopped, and the cache of each recorded helper must be empty.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionImpl;
import com.tangosol.coherence.servlet.api24.ServletRequestListenerImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.tangosol.coherence.servlet.SessionHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Sessions of a web application in an embedded Jetty, installed as its
 * web.xml does: SessionFilter, ServletRequestListenerImpl and the
 * application's listeners in coherence-session-listeners.
 */
class SessionFilterTest
    {
    @Test
    void createsSessionAndReadsItBackInTheNextRequest()
            throws Exception
        {
        // Events is installed by class name, as an application listener, through the init
        // parameter that CTX_INIT_LISTENERS names.
        start(CTX_INIT_LISTENERS, Events.class.getName());
        HttpResponse<String> res = get("set&v=red", null);
        String sId = cookie(res);
        // No id was requested, so the body starts "null false", and the session class must be
        // HttpSessionImpl rather than a Jetty session.
        assertEquals("null false " + sId + " " + HttpSessionImpl.class.getSimpleName(), res.body());

        // With the cookie the id is valid, the value is red, and isNew is false because the
        // session already exists.
        assertEquals(sId + " true " + sId + " red false", get("get", sId).body());
        // Without a cookie, getSession(false) finds no session.
        assertEquals("null false none", get("get", null).body());

        // a second Jetty over the same cache sees what the first one wrote at the end of a request
        get("set&v=blue", sId);
        // Requests now go to the new server, and stop checks the caches of both helpers.
        start(CTX_INIT_LISTENERS, Events.class.getName());
        assertEquals(sId + " true " + sId + " blue false", get("get", sId).body());
        }

    @Test
    void changeSessionIdMovesTheSessionToANewId()
            throws Exception
        {
        start();
        // A long 3000-character value is stored, and the check after the id change compares all of
        // it.
        String sBig = "x".repeat(3000);
        String sOld = cookie(get("set&v=" + sBig, null));

        HttpResponse<String> res  = get("change", sOld);
        String               sNew = cookie(res);
        assertNotEquals(sOld, sNew);
        // The body is the old id, which is valid, followed by the id that changeSessionId returns.
        assertEquals(sOld + " true " + sNew, res.body());
        assertEquals(sNew + " true " + sNew + " " + sBig + " false", get("get", sNew).body());
        // The old id is no longer valid and finds no session.
        assertEquals(sOld + " false none", get("get", sOld).body());
        }

    @Test
    void requestAndAttributeEventsReachTheApplicationListenersOnce()
            throws Exception
        {
        start(CTX_INIT_LISTENERS, Events.class.getName());
        get("attrs", null);
        // Setting a twice reports "added" with 1 and then "replaced" with the old value 1.
        // Removing it reports 2, and removing the absent "none" adds nothing. Each event may
        // appear only once.
        assertEquals(List.of("initialized", "added a=1", "replaced a=1", "removed a=2", "destroyed"), EVENTS);

        // the wrapper's own request events reach a listener that is also an attribute listener
        EVENTS.clear();
        get("dispatch", null);
        // The first "destroyed" comes from Probe calling dispatchRequestEvent(false), and the
        // second comes from the end of the request.
        assertEquals(List.of("initialized", "destroyed", "destroyed"), EVENTS);
        }

    @Test
    void invalidateEndsTheSession()
            throws Exception
        {
        start(CTX_INIT_LISTENERS, Events.class.getName());
        String sId = cookie(get("set&v=red", null));
        // Clearing the list leaves only the events of the invalidation to check.
        EVENTS.clear();

        // Nothing follows "true " because the invalidate action prints nothing after the id and
        // its validity.
        assertEquals(sId + " true ", get("invalidate", sId).body());
        assertTrue(EVENTS.contains("sessionDestroyed " + sId), EVENTS.toString());
        assertEquals(sId + " false none", get("get", sId).body());
        }

    @Test
    void strictModeCreatesNoSessionOnACommittedResponse()
            throws Exception
        {
        // Strict mode is enabled by setting the init parameter that CTX_INIT_STRICT names to
        // "true".
        start(CTX_INIT_STRICT, "true");
        HttpResponse<String> res = get("late", null);
        // Probe commits the response before calling getSession(true), so the call must throw, and
        // no session cookie may be sent.
        assertTrue(res.body().endsWith("IllegalStateException"), res.body());
        assertTrue(res.headers().firstValue("Set-Cookie").isEmpty());
        }

    @Test
    void destroyStopsTheReaperAndReleasesTheHelper()
            throws Exception
        {
        start();
        SessionHelper helper = m_listHelpers.get(0);
        // The server is taken out of the list so that stop does not stop it again, while its
        // helper stays listed for the cache check.
        m_listServers.remove(0).stop();

        // The reaper thread can end after stop returns, so the test polls for up to 5 seconds in
        // 50 ms steps.
        long ldtLimit = System.currentTimeMillis() + 5000;
        while (isReaperAlive() && System.currentTimeMillis() < ldtLimit)
            {
            Thread.sleep(50);
            }
        assertFalse(isReaperAlive());
        // Null means the helper had already been released when the server stopped.
        assertNull(SessionHelperManager.releaseSessionHelper(helper.getServletContext()));
        }

    @Test
    void applicationClassesLoadThroughTheApplicationClassLoader()
            throws Exception
        {
        // a listener that only the application's own class loader sees
        Path dir = Files.createTempDirectory("classes");
        Path src = Files.writeString(dir.resolve("AppListener.java"),
                "public class AppListener implements javax.servlet.http.HttpSessionListener {}");
        String sApi = Path.of(HttpSessionListener.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The listener is compiled against the jar that holds the servlet API; javac returns 0 on
        // success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", sApi, src.toString()));
        // This loader is a child of the test's loader and is the only one that can see
        // AppListener.
        m_loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader());

        start(CTX_INIT_LISTENERS, "AppListener");
        HttpResponse<String> res = get("set&v=red", null);
        assertEquals(200, res.statusCode());
        // The helper's first listener must come from the application's loader, which shows that
        // the listener named in the parameter was resolved through it.
        assertSame(m_loader, m_listHelpers.get(0).getListeners().listeners()[0].getClass().getClassLoader());
        }

    // ----- helpers ---------------------------------------------------------

    static boolean isReaperAlive()
        {
        // The exact thread name ends in /app, the context path that start sets.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SessionReaper:/app"));
        }

    /**
     * Start a Jetty with the application; the requests go to the latest one.
     */
    void start(String... asParam)
            throws Exception
        {
        // Events left over from earlier servers or requests would break the exact list
        // comparisons.
        EVENTS.clear();
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        // Only the class-loader test sets m_loader; in every other test it is still null here.
        ctx.setClassLoader(m_loader);
        // The parameters come in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < asParam.length; i += 2)
            {
            ctx.setInitParameter(asParam[i], asParam[i + 1]);
            }
        ctx.addEventListener(new ServletRequestListenerImpl());
        // The filter handles only REQUEST dispatches.
        ctx.addFilter(SessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(new ServletHolder(new Probe()), "/probe");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so the connector binds a free port, and getLocalPort gives that port
        // after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(ctx);
        server.start();
        m_listServers.add(server);
        // Returns the helper that SessionHelperManager holds for this context, creating one if it
        // holds none, so stop can later inspect its cache.
        m_listHelpers.add(SessionHelperManager.ensureSessionHelper(ctx.getServletContext()));
        m_sUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/app/probe?do=";
        }

    HttpResponse<String> get(String sQuery, String sId)
            throws Exception
        {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(m_sUrl + sQuery));
        if (sId != null)
            {
            // The id goes in a Cookie header under DEFAULT_COOKIE_NAME. This is the only way a
            // request carries a session, because each request uses a new HttpClient and no client
            // keeps cookies between requests.
            builder.header("Cookie", DEFAULT_COOKIE_NAME + '=' + sId);
            }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }

    static String cookie(HttpResponse<String> res)
        {
        // orElseThrow fails the test when the response sets no cookie.
        String sCookie = res.headers().firstValue("Set-Cookie").orElseThrow();
        // For "NAME=abc; Path=/app" this returns "abc". The code expects a ';' after the value.
        return sCookie.substring(sCookie.indexOf('=') + 1, sCookie.indexOf(';'));
        }

    @AfterEach
    void stop()
            throws Exception
        {
        for (Server server : m_listServers)
            {
            server.stop();
            }
        // no session is left held once the requests are over
        for (SessionHelper helper : m_listHelpers)
            {
            // The cast is needed because getOwnedCache is declared on
            // AbstractHttpSessionCollection.
            assertTrue(((AbstractHttpSessionCollection) helper.getHttpSessionCollection()).getOwnedCache().isEmpty());
            }
        }

    /**
     * Answers "requestedId requestedIdValid " and then what its action shows.
     */
    static class Probe
            extends HttpServlet
        {
        protected void doGet(HttpServletRequest req, HttpServletResponse res)
                throws IOException
            {
            PrintWriter out = res.getWriter();
            // The requested id and its validity are read before the action, so they show the
            // cookie as it was sent.
            String      sId = req.getRequestedSessionId();
            boolean     fOk = req.isRequestedSessionIdValid();
            HttpSession session;
            // Every request built by get passes the do parameter, so the switch never gets a null.
            switch (req.getParameter("do"))
                {
                case "set":
                    session = req.getSession();
                    session.setAttribute("v", req.getParameter("v"));
                    out.print(sId + " " + fOk + " " + session.getId() + " " + session.getClass().getSimpleName());
                    break;
                case "get":
                    session = req.getSession(false);
                    out.print(sId + " " + fOk + " " + (session == null ? "none"
                            : session.getId() + " " + session.getAttribute("v") + " " + session.isNew()));
                    break;
                case "change":
                    out.print(sId + " " + fOk + " " + req.changeSessionId());
                    break;
                case "invalidate":
                    // This assumes a live session; the invalidate test sends a valid cookie.
                    req.getSession(false).invalidate();
                    out.print(sId + " " + fOk + " ");
                    break;
                case "attrs":
                    req.setAttribute("a", "1");
                    req.setAttribute("a", "2");
                    req.removeAttribute("a");
                    // Removing an attribute that does not exist must cause no event.
                    req.removeAttribute("none");
                    break;
                case "dispatch":
                    ((com.tangosol.coherence.servlet.api24.HttpServletRequestWrapper) req).dispatchRequestEvent(false);
                    break;
                case "late":
                    out.print("committed ");
                    // flushBuffer commits the response, so any session created after this point
                    // could not send its cookie.
                    res.flushBuffer();
                    try
                        {
                        out.print(req.getSession(true).getId());
                        }
                    catch (IllegalStateException e)
                        {
                        out.print("IllegalStateException");
                        }
                    break;
                }
            }
        }

    /**
     * An application listener of requests, request attributes and sessions.
     */
    public static class Events
            implements ServletRequestListener, ServletRequestAttributeListener, HttpSessionListener
        {
        public void requestInitialized(ServletRequestEvent evt)
            {
            EVENTS.add("initialized");
            }

        public void requestDestroyed(ServletRequestEvent evt)
            {
            EVENTS.add("destroyed");
            }

        public void attributeAdded(ServletRequestAttributeEvent evt)
            {
            EVENTS.add("added " + evt.getName() + '=' + evt.getValue());
            }

        public void attributeRemoved(ServletRequestAttributeEvent evt)
            {
            EVENTS.add("removed " + evt.getName() + '=' + evt.getValue());
            }

        public void attributeReplaced(ServletRequestAttributeEvent evt)
            {
            EVENTS.add("replaced " + evt.getName() + '=' + evt.getValue());
            }

        /**
         * Creation is not recorded, so only destruction entries appear for sessions.
         */
        public void sessionCreated(HttpSessionEvent evt)
            {
            }

        public void sessionDestroyed(HttpSessionEvent evt)
            {
            EVENTS.add("sessionDestroyed " + evt.getSession().getId());
            }
        }

    /**
     * The list is static because Jetty creates Events from its class name. It is copy-on-write
     * because callbacks run on server threads while the test thread reads it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private final List<Server> m_listServers = new ArrayList<>();

    /**
     * Points at the probe servlet of the latest started server and ends in "do=", so each query
     * starts with the action name.
     */
    private String m_sUrl;

    /**
     * Becomes the context class loader of every server that start builds after it is set.
     */
    private ClassLoader m_loader;

    /**
     * Holds one helper per started server, kept in the same order as the servers in m_listServers.
     */
    private final List<SessionHelper> m_listHelpers = new ArrayList<>();
    }
