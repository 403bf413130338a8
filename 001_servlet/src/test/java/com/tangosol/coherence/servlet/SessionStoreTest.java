/*
 * Exercises the session store end to end through the HttpSession interface, a SessionHelper and
 * its real session collection. Each test builds one or more helpers from a proxied ServletContext
 * that answers only init parameters, a context path unique per helper, hashCode and equals. A
 * typical test creates or re-enters a session by id, changes or reads it, and closes the request
 * with exitSession. It then checks the sessions cache, the helper's session map, the collection's
 * existence test and the events gathered by recording listeners. Every helper is registered in a
 * static list so the AfterEach method shuts them all down, including helpers made by
 * SplitSessionTest.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionImpl;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestTimeoutException;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.tangosol.coherence.servlet.SessionHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The session store through HttpSessionImpl, the SessionHelper and the real
 * collection, over the in-memory stand-in cluster.
 */
class SessionStoreTest
    {
    // ----- sessions, locks and listeners -----------------------------------

    @Test
    void createsSessionWithGeneratedIdAndConfiguredTimeout()
        {
        // The timeout of 600 is expected back from getMaxInactiveInterval, and the id length of 20
        // is checked by the pattern below, which also allows only ASCII letters and digits.
        SessionHelper helper = helper(CTX_INIT_SESSION_TIMEOUT, "600", CTX_INIT_SESSIONID_LENGTH, "20");
        long        ldtStart = System.currentTimeMillis();
        HttpSession session  = helper.createHttpSession();
        String      sId      = session.getId();

        assertTrue(sId.matches("[A-Za-z0-9]{20}"), sId);
        assertEquals(600, session.getMaxInactiveInterval());
        assertTrue(session.isNew());
        assertTrue(session.getCreationTime() >= ldtStart);
        // A second create on the same helper must not hand out the first id again.
        assertNotEquals(sId, helper.createHttpSession().getId());
        assertInstanceOf(SplitHttpSessionCollection.class, helper.getHttpSessionCollection());
        // Once the creating request has ended, the collection must report the session as existing.
        helper.exitSession(sId, true);
        assertTrue(helper.getHttpSessionCollection().isExistent(sId));
        }

    @Test
    void keepsAttributesTimesAndNewFlag()
            throws Exception
        {
        SessionHelper helper  = helper();
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        // Trace of the attribute steps: a is set and then replaced by "3", b is set and then
        // removed, and c is set and then set to null, which the servlet API treats as a removal,
        // so only a is left.
        session.setAttribute("a", "1");
        session.setAttribute("b", 2);
        session.setAttribute("a", "3");
        session.removeAttribute("b");
        session.setAttribute("c", "x");
        session.setAttribute("c", null);
        assertEquals("3", session.getAttribute("a"));
        assertEquals(List.of("a"), Collections.list(session.getAttributeNames()));
        session.setMaxInactiveInterval(120);
        long ldtCreated = session.getCreationTime();
        helper.exitSession(sId, true);

        // The short pause lets the re-entry below record a last-accessed time strictly greater
        // than the creation time.
        Thread.sleep(5);
        // The re-entry loads the stored model, so the flag for a new session, the interval of 120
        // and the creation time must all come from the earlier request.
        session = helper.ensureHttpSession(sId);
        assertFalse(session.isNew());
        assertEquals(120, session.getMaxInactiveInterval());
        assertEquals(ldtCreated, session.getCreationTime());
        assertTrue(session.getLastAccessedTime() > ldtCreated);
        assertEquals("3", session.getAttribute("a"));
        assertNull(session.getAttribute("b"));
        helper.exitSession(sId, false);
        }

    @Test
    void flushedModelIsSeenByAnotherSessionObjectAndAfterExit()
        {
        // Two helpers share the same caches but keep their own session objects, which is why the
        // re-entry below returns a different object.
        SessionHelper helper1 = helper();
        SessionHelper helper2 = helper();
        HttpSession   session = helper1.createHttpSession();
        String        sId     = session.getId();
        session.setAttribute("cart", new ArrayList<>(List.of("apple")));
        helper1.exitSession(sId, true);

        HttpSession session2 = helper2.ensureHttpSession(sId);
        assertNotSame(session, session2);
        // a value changed in place is written again at the flush
        ((List) session2.getAttribute("cart")).add("pear");
        helper2.exitSession(sId, false);

        // The first helper's object, held outside any request, sees both items, so its reads are
        // not served from a copy taken before the second helper changed the list.
        assertEquals(List.of("apple", "pear"), session.getAttribute("cart"));
        }

    @Test
    void invalidateDeletesModelAndNotifiesInReverseOrder()
        {
        SessionHelper helper = helper();
        List<String>  listEvents = new CopyOnWriteArrayList<>();
        helper.addListener(new Recorder("first", listEvents));
        helper.addListener(new Recorder("second", listEvents));
        HttpSession session = helper.createHttpSession();
        String      sId     = session.getId();
        session.setAttribute("a", "1");
        helper.exitSession(sId, true);

        helper.ensureHttpSession(sId).invalidate();
        helper.exitSession(sId, false);
        // Recorder also logs attribute events; only lifecycle events are kept, so the check sees
        // created in registration order and destroyed in the reverse order.
        listEvents.removeIf(s -> !s.endsWith("created") && !s.endsWith("destroyed"));
        assertEquals(List.of("first:created", "second:created", "second:destroyed", "first:destroyed"), listEvents);
        // Invalidation must clear the collection, the sessions cache entry and the helper's own
        // map.
        assertFalse(helper.getHttpSessionCollection().isExistent(sId));
        assertFalse(helper.getCache(AbstractHttpSessionCollection.CACHENAME_SESSIONS).containsKey(sId));
        assertFalse(helper.getHttpSessionMap().containsKey(sId));
        // The invalidated object rejects further use, including a second invalidate.
        assertThrows(IllegalStateException.class, () -> session.getAttribute("a"));
        assertThrows(IllegalStateException.class, session::invalidate);
        }

    @Test
    void reaperRemovesExpiredSessions()
            throws Exception
        {
        // A reaper cycle of 1 overrides the 3600 default that context() sets, so the background
        // reaper runs while the loop below waits.
        SessionHelper helper  = helper(CTX_INIT_REAPER_CYCLE, "1");
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        session.setMaxInactiveInterval(1);
        helper.exitSession(sId, true);
        String sIdLive = helper.createHttpSession().getId();
        helper.exitSession(sIdLive, true);

        // Polling for up to 5 seconds in 100 ms steps tolerates scheduling delays. The 1-second
        // session must disappear, while sIdLive keeps its configured timeout and survives.
        long ldtLimit = System.currentTimeMillis() + 5000;
        while (helper.getHttpSessionCollection().isExistent(sId) && System.currentTimeMillis() < ldtLimit)
            {
            Thread.sleep(100);
            }
        assertFalse(helper.getHttpSessionCollection().isExistent(sId));
        assertFalse(helper.getHttpSessionMap().containsKey(sId));
        assertTrue(helper.getHttpSessionCollection().isExistent(sIdLive));
        }

    @Test
    void expiryKeepsSessionsInUseAndReturnsDeletedIds()
            throws Exception
        {
        SessionHelper                  helper     = helper();
        CoherenceHttpSessionCollection collection = helper.getHttpSessionCollection();
        HttpSession                    session    = helper.createHttpSession();
        String                         sId        = session.getId();
        session.setMaxInactiveInterval(1);
        helper.exitSession(sId, true);

        // While the session is entered and not yet exited it counts as in use, so after its
        // 1-second timeout the sweep must still skip it.
        collection.enter(sId, true);
        Thread.sleep(1100);
        assertFalse(collection.deleteExpiredSessions().contains(sId));
        assertTrue(collection.isExistent(sId));
        collection.exit(sId, false);

        // After the exit, the same sweep deletes the session and returns exactly its id.
        assertEquals(Collections.singleton(sId), collection.deleteExpiredSessions());
        assertFalse(collection.isExistent(sId));
        assertFalse(helper.getHttpSessionMap().containsKey(sId));
        }

    @Test
    void threadLockKeepsSecondThreadOutUntilExit()
            throws Exception
        {
        SessionHelper helper  = helper(CTX_INIT_THREAD_LOCKING, "true");
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        session.setAttribute("n", 1);

        // With thread locking on, the creating thread still holds the session, so this task blocks
        // inside ensureHttpSession; after 300 ms it must not have finished.
        CompletableFuture<Object> future = CompletableFuture.supplyAsync(() ->
            {
            Object o = helper.ensureHttpSession(sId).getAttribute("n");
            helper.exitSession(sId, false);
            return o;
            });
        Thread.sleep(300);
        assertFalse(future.isDone());
        // The value is changed before the release, so reading 2 in the other thread proves that it
        // waited for the flushed state.
        session.setAttribute("n", 2);
        helper.exitSession(sId, true);
        assertEquals(2, future.get(5, TimeUnit.SECONDS));
        }

    @Test
    void appLockTimesOutForAnotherApplication()
        {
        // Each helper has its own context path, so the second acts as another application and must
        // fail after the lock timeout of 1 while the first holds the session.
        String[] asParam = {CTX_INIT_APP_LOCKING, "true", CTX_INIT_LOCK_TIMEOUT, "1"};
        SessionHelper helper1 = helper(asParam);
        SessionHelper helper2 = helper(asParam);
        String        sId     = helper1.createHttpSession().getId();

        assertThrows(RequestTimeoutException.class, () -> helper2.ensureHttpSession(sId));
        helper1.exitSession(sId, true);
        assertNotNull(helper2.ensureHttpSession(sId).getCreationTime());
        helper2.exitSession(sId, false);
        }

    @Test
    void clusterLockTimesOutForAnotherMember()
        {
        String[] asParam = {CTX_INIT_MEMBER_LOCKING, "true", CTX_INIT_LOCK_TIMEOUT, "1"};
        SessionHelper helper1 = helper(asParam);
        SessionHelper helper2 = helper(asParam);
        String        sId     = helper1.createHttpSession().getId();

        // another member is another thread here, as cluster locks belong to threads
        long ldtStart = System.currentTimeMillis();
        // Future.get wraps the worker's failure in an ExecutionException, and getCause unwraps the
        // timeout raised on the other thread.
        Throwable e = assertThrows(Exception.class,
                () -> CompletableFuture.runAsync(() -> helper2.ensureHttpSession(sId)).get()).getCause();
        assertInstanceOf(RequestTimeoutException.class, e);
        // At least 900 ms must pass, matching a lock timeout of 1 second with some slack.
        assertTrue(System.currentTimeMillis() - ldtStart >= 900);
        // The timeout message must identify the member holding the lock, Id=1.
        assertTrue(e.getMessage().contains("Member(Id=1"), e.getMessage());
        helper1.exitSession(sId, true);
        // After the first helper releases the session, another thread can take and release the
        // lock; join rethrows if that failed.
        CompletableFuture.runAsync(() ->
            {
            helper2.ensureHttpSession(sId);
            helper2.exitSession(sId, false);
            }).join();
        }

    @Test
    void sessionAndAttributeListenersGetEvents()
        {
        SessionHelper helper     = helper();
        List<String>  listEvents = new CopyOnWriteArrayList<>();
        helper.addListener(new Recorder("l", listEvents));
        HttpSession session = helper.createHttpSession();
        // Expected trace: the first set fires added with 1, the second fires replaced carrying the
        // old value 1, and the removal fires removed with 2. Removing a missing name fires
        // nothing.
        session.setAttribute("a", "1");
        session.setAttribute("a", "2");
        session.removeAttribute("a");
        session.removeAttribute("missing");
        helper.exitSession(session.getId(), true);
        assertEquals(List.of("l:created", "l:added a=1", "l:replaced a=1", "l:removed a=2"), listEvents);
        }

    @Test
    void activationListenerIsPassivatedAtTheEndOfEachRequest()
        {
        // With local attributes and the hybrid controller, the non-serializable Activatable stays
        // in this JVM instead of going to the cluster.
        SessionHelper helper  = helper(CTX_INIT_ALLOW_LOCAL_ATTRIBUTES, "true",
                CTX_INIT_DISTRIBUTION_CONTROLLER, AbstractHttpSessionCollection.HybridController.class.getName());
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        Activatable   a       = new Activatable();
        session.setAttribute("a", a);
        helper.exitSession(sId, true);

        helper.ensureHttpSession(sId).getAttribute("a");
        helper.exitSession(sId, true);
        // Trace: passivated at the end of the first request, activated on re-entry, and passivated
        // again at the end of the second request.
        assertEquals("-+-", a.m_sEvents);
        }

    // ----- reaper, listener failures and reloading -------------------------

    @Test
    void reaperFiresDestroyedForEverySessionItRemoves()
            throws Exception
        {
        SessionHelper helper     = helper();
        List<String>  listEvents = new CopyOnWriteArrayList<>();
        HttpSession   session1   = helper.createHttpSession();
        HttpSession   session2   = helper.createHttpSession();
        // With timeouts of 1 and 2 seconds, only session1 has expired when the first reap runs
        // after 1.1 s.
        session1.setMaxInactiveInterval(1);
        session2.setMaxInactiveInterval(2);
        helper.exitSession(session1.getId(), true);
        helper.exitSession(session2.getId(), true);
        // the first destroy lasts until the second session has expired too
        helper.addListener(new HttpSessionListener()
            {
            public void sessionDestroyed(HttpSessionEvent evt)
                {
                listEvents.add(evt.getSession().getId());
                // The first destroy parks for 1.1 s, which pushes the total past 2 s so the second
                // reap finds session2 expired. Later events park for 0 ns and return at once.
                LockSupport.parkNanos(listEvents.size() == 1 ? 1_100_000_000L : 0L);
                }
            });

        Thread.sleep(1100);
        helper.reap();
        helper.reap();
        assertEquals(List.of(session1.getId(), session2.getId()), listEvents);
        }

    @Test
    void reaperExpiresLocalSessionsThatNoRequestHolds()
            throws Exception
        {
        // With the local controller the sessions live in this JVM, and reap must still expire them
        // once no request holds them.
        SessionHelper helper     = helper(CTX_INIT_DISTRIBUTION_CONTROLLER,
                AbstractHttpSessionCollection.LocalController.class.getName());
        List<String>  listEvents = new CopyOnWriteArrayList<>();
        helper.addListener(new Recorder("l", listEvents));
        HttpSession   session    = helper.createHttpSession();
        String        sId        = session.getId();
        session.setMaxInactiveInterval(1);
        helper.exitSession(sId, true);

        Thread.sleep(1100);
        helper.reap();
        assertEquals(List.of("l:created", "l:destroyed"), listEvents);
        assertFalse(helper.getHttpSessionCollection().isExistent(sId));
        }

    @Test
    void failingDestroyListenerIsLoggedOnceAndOnlyWhenAsked()
        {
        // The loop runs once with invalidation logging off and once with it on, each time with a
        // new helper.
        for (boolean fLog : new boolean[] {false, true})
            {
            SessionHelper helper     = helper(CTX_INIT_LOG_INVALIDATION_EXCEPTIONS, String.valueOf(fLog));
            List<String>  listEvents = new CopyOnWriteArrayList<>();
            helper.addListener(new Recorder("ok", listEvents));
            // Destroy events run in reverse registration order, so "fail" throws before "ok" is
            // called. The "ok" event must still be recorded and the session still removed.
            helper.addListener(new Recorder("fail", listEvents));
            HttpSession session = helper.createHttpSession();
            String      sId     = session.getId();

            // Only records at WARNING or above from SessionHelper's logger are counted: one when
            // logging is asked for and none otherwise.
            List<LogRecord> listLog = captureWarnings(() -> session.invalidate());
            helper.exitSession(sId, false);
            assertEquals(fLog ? 1 : 0, listLog.size());
            assertTrue(listEvents.contains("ok:destroyed"));
            assertFalse(helper.getHttpSessionCollection().isExistent(sId));
            }
        }

    @Test
    void everyLocalAttributeHolderGetsTheReloadedModel()
        {
        // Both a and the plain Object are not Serializable and stay local, while the string s is
        // stored in the cluster.
        SessionHelper helper  = helper(CTX_INIT_ALLOW_LOCAL_ATTRIBUTES, "true",
                CTX_INIT_DISTRIBUTION_CONTROLLER, AbstractHttpSessionCollection.HybridController.class.getName());
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        Activatable   a       = new Activatable();
        Object        b       = new Object();
        session.setAttribute("a", a);
        session.setAttribute("b", b);
        session.setAttribute("s", "kept in the cluster");
        helper.exitSession(sId, true);

        session = helper.ensureHttpSession(sId);
        // Re-entry must hand back the very same local instances, and a must have been activated.
        assertSame(a, session.getAttribute("a"));
        assertSame(b, session.getAttribute("b"));
        assertEquals("kept in the cluster", session.getAttribute("s"));
        assertTrue(a.m_sEvents.contains("+"));
        helper.exitSession(sId, false);
        }

    @Test
    void configureRetriesMissingSessionCacheLater()
        {
        // The counter lets exactly one call fail. The first lookup of the sessions cache returns
        // null, and getAndDecrement leaves the count at 0, so later calls reach the real cache.
        AtomicInteger cFail = new AtomicInteger(1);
        SessionHelper helper = new SessionHelper(context(Map.of(CTX_INIT_APP_LOCKING, "true")))
            {
            public NamedCache getCache(String sName)
                {
                return sName.equals(AbstractHttpSessionCollection.CACHENAME_SESSIONS) && cFail.getAndDecrement() > 0
                       ? null : super.getCache(sName);
                }
            };
        // This helper is not made by helper(), so it is registered by hand to be shut down after
        // the test.
        s_listHelpers.add(helper);
        HttpSession session = helper.createHttpSession();
        session.setAttribute("a", "1");
        helper.exitSession(session.getId(), true);
        assertEquals("1", helper.ensureHttpSession(session.getId()).getAttribute("a"));
        helper.exitSession(session.getId(), false);
        }

    // ----- helpers ---------------------------------------------------------

    @AfterEach
    void shutdown()
        {
        // The list is static and shared with SplitSessionTest. It is cleared so that each test
        // shuts down only its own helpers.
        s_listHelpers.forEach(SessionHelper::shutdown);
        s_listHelpers.clear();
        }

    /**
     * Arguments come as name and value pairs; an odd count makes asParam[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    static SessionHelper helper(String... asParam)
        {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < asParam.length; i += 2)
            {
            map.put(asParam[i], asParam[i + 1]);
            }
        SessionHelper helper = new SessionHelper(context(map));
        s_listHelpers.add(helper);
        return helper;
        }

    static ServletContext context(Map<String, String> mapParams)
        {
        Map<String, String> map = new HashMap<>(mapParams);
        // A reaper cycle of 3600 applies unless a test sets its own, so only tests that want the
        // reaper see it run.
        map.putIfAbsent(CTX_INIT_REAPER_CYCLE, "3600");
        // The counter gives every context a distinct path, /app1, /app2 and so on, even within one
        // test.
        String sPath = "/app" + s_cContexts.incrementAndGet();
        return (ServletContext) Proxy.newProxyInstance(SessionStoreTest.class.getClassLoader(),
                new Class[] {ServletContext.class}, (proxy, method, ao) -> switch (method.getName())
                    {
                    case "getInitParameterNames" -> Collections.enumeration(map.keySet());
                    case "getInitParameter"      -> map.get(ao[0]);
                    case "getContextPath"        -> sPath;
                    // Identity hashCode and equals let the proxy work as a map key. Any other
                    // method returns null.
                    case "hashCode"              -> System.identityHashCode(proxy);
                    case "equals"                -> proxy == ao[0];
                    default                      -> null;
                    });
        }

    static List<LogRecord> captureWarnings(Runnable task)
        {
        List<LogRecord> list    = new CopyOnWriteArrayList<>();
        // The handler is attached to SessionHelper's logger by class name and keeps records at
        // WARNING level or above.
        Logger          logger  = Logger.getLogger(SessionHelper.class.getName());
        Handler         handler = new Handler()
            {
            public void publish(LogRecord record)
                {
                if (record.getLevel().intValue() >= Level.WARNING.intValue())
                    {
                    list.add(record);
                    }
                }

            public void flush()
                {
                }

            public void close()
                {
                }
            };
        logger.addHandler(handler);
        try
            {
            task.run();
            }
        finally
            {
            // Removing the handler in finally keeps a throwing task from leaving it attached for
            // later tests.
            logger.removeHandler(handler);
            }
        return list;
        }

    /**
     * Records session and attribute events; one named "fail" throws on destroy.
     */
    static class Recorder
            implements HttpSessionListener, HttpSessionAttributeListener
        {
        Recorder(String sName, List<String> list)
            {
            m_sName = sName;
            m_list  = list;
            }

        /**
         * Each event is stored as the listener name followed by the event, with name=value for
         * attribute events.
         */
        public void sessionCreated(HttpSessionEvent evt)
            {
            m_list.add(m_sName + ":created");
            }

        public void sessionDestroyed(HttpSessionEvent evt)
            {
            // Only the listener named "fail" throws, and it records nothing for destroy.
            if (m_sName.equals("fail"))
                {
                throw new IllegalStateException("listener failure");
                }
            m_list.add(m_sName + ":destroyed");
            }

        public void attributeAdded(HttpSessionBindingEvent evt)
            {
            m_list.add(m_sName + ":added " + evt.getName() + '=' + evt.getValue());
            }

        public void attributeRemoved(HttpSessionBindingEvent evt)
            {
            m_list.add(m_sName + ":removed " + evt.getName() + '=' + evt.getValue());
            }

        public void attributeReplaced(HttpSessionBindingEvent evt)
            {
            m_list.add(m_sName + ":replaced " + evt.getName() + '=' + evt.getValue());
            }

        private final String m_sName;
        private final List<String> m_list;
        }

    /**
     * A value that is not Serializable and listens for activation.
     */
    static class Activatable
            implements HttpSessionActivationListener
        {
        /**
         * Activation appends '+' and passivation '-', so the string gives the order of events.
         */
        public void sessionDidActivate(HttpSessionEvent evt)
            {
            m_sEvents += '+';
            }

        public void sessionWillPassivate(HttpSessionEvent evt)
            {
            m_sEvents += '-';
            }

        String m_sEvents = "";
        }

    /**
     * A plain list, filled and cleared only on the test thread by helper(), by hand in one test,
     * and by the AfterEach method.
     */
    private static final List<SessionHelper> s_listHelpers = new ArrayList<>();
    private static final AtomicInteger s_cContexts = new AtomicInteger();
    }
