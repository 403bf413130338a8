/*
 * Tests the split model, in which large attribute values are stored in an overflow cache under
 * CompositeKey(session id, attribute name). The session model keeps small values inline and only a
 * marker for large ones. Helpers come from SessionStoreTest.helper, and every test names a fresh
 * overflow cache through cacheName. Some tests cap the wrapper cache's value size, which forces
 * values to be stored as a key set plus fragments. The tests then check that invalidation, expiry,
 * attribute removal and id changes handle those fragments. text builds repeatable strings, so
 * values read back can be compared with equals.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.WrapperNamedCache;
import com.tangosol.util.CompositeKey;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.tangosol.coherence.servlet.SessionStoreTest.helper;
import static com.tangosol.coherence.servlet.SplitHttpSessionCollection.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The split model: large attributes kept in the overflow cache, through
 * HttpSessionImpl, the SessionHelper and the real collection and holders.
 * Each test has its own overflow cache, as the model caches the maximum
 * value size per cache name.
 */
class SplitSessionTest
    {
    // ----- attributes in the overflow cache --------------------------------

    @Test
    void largeAttributeGoesToOverflowCacheAtFlushAndSmallStaysInModel()
        {
        String        sCache  = cacheName();
        // With a threshold of 2000, text(3000) must go to the overflow cache and text(1900) must
        // stay in the model.
        SessionHelper helper  = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache, CTX_INIT_ATTR_OVERFLOW_THRESHOLD, "2000");
        NamedCache    cache   = helper.getCache(sCache);
        HttpSession   session = helper.createHttpSession();
        String        sId     = session.getId();
        session.setAttribute("big", text(3000));
        session.setAttribute("small", text(1900));
        // Nothing reaches the overflow cache before the request exits.
        assertTrue(cache.isEmpty());
        helper.exitSession(sId, true);

        assertEquals(Set.of(new CompositeKey(sId, "big")), cache.keySet());
        // the stored model carries the small value and only a marker for the big one
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                helper.getCache(AbstractHttpSessionCollection.CACHENAME_SESSIONS).get(sId);
        SplittableHolder holderBig   = (SplittableHolder) model.getAttributeMap().get("big");
        SplittableHolder holderSmall = (SplittableHolder) model.getAttributeMap().get("small");
        assertTrue(holderBig.isExternal());
        assertNull(holderBig.getInternalBinary());
        assertFalse(holderSmall.isExternal());
        assertNotNull(holderSmall.getInternalBinary());

        SplitHttpSessionCollection collection = (SplitHttpSessionCollection) helper.getHttpSessionCollection();
        // One external write has happened. Its size exceeds 3000, and with a single sample the
        // average equals the maximum.
        assertEquals(1, collection.getExternalAttributeUpdates());
        assertTrue(collection.getMaxExternalAttributeSize() > 3000);
        assertEquals(collection.getMaxExternalAttributeSize(), collection.getAverageExternalAttributeSize());
        }

    @Test
    void largeAttributeIsReadLazilyAfterReEntry()
        {
        String        sCache  = cacheName();
        // No threshold is given, so the default must be below the stored size of text(5000) for
        // both values to go to the overflow cache.
        SessionHelper helper1 = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        SessionHelper helper2 = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        HttpSession   session = helper1.createHttpSession();
        String        sId     = session.getId();
        session.setAttribute("big", text(5000));
        session.setAttribute("other", text(5000));
        helper1.exitSession(sId, true);

        // the model is loaded without the value; it is fetched when read
        HttpSession session2 = helper2.ensureHttpSession(sId);
        // Removing the entry after the load but before any read makes that read fail, while the
        // untouched value still loads.
        helper2.getCache(sCache).remove(new CompositeKey(sId, "other"));
        assertEquals(text(5000), session2.getAttribute("big"));
        assertThrows(IllegalStateException.class, () -> session2.getAttribute("other"));
        helper2.exitSession(sId, false);
        }

    @Test
    void invalidationRemovesOnlyThisSessionsOverflowEntries()
        {
        String        sCache = cacheName();
        SessionHelper helper = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        NamedCache    cache  = helper.getCache(sCache);
        String        sIdA   = createWithLarge(helper, 5000);
        String        sIdB   = createWithLarge(helper, 5000);

        // Invalidating A must leave exactly B's key in the shared overflow cache, and B's value
        // must still read back.
        helper.ensureHttpSession(sIdA).invalidate();
        helper.exitSession(sIdA, false);
        assertEquals(Set.of(new CompositeKey(sIdB, "big")), cache.keySet());
        assertEquals(text(5000), helper.ensureHttpSession(sIdB).getAttribute("big"));
        helper.exitSession(sIdB, false);
        }

    @Test
    void expiryRemovesOverflowEntriesAndFragmentKeySets()
            throws Exception
        {
        String        sCache = cacheName();
        SessionHelper helper = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        ((WrapperNamedCache) helper.getCache(sCache)).setMaxValueSize(1000);
        String      sId     = helper.createHttpSession().getId();
        HttpSession session = helper.ensureHttpSession(sId);
        session.setAttribute("big", text(5000));
        session.setMaxInactiveInterval(1);
        helper.exitSession(sId, true);
        String sIdLive = createWithLarge(helper, 5000);

        SplitHttpSessionCollection collection = (SplitHttpSessionCollection) helper.getHttpSessionCollection();
        // Two sessions hold fragmented values, so the collection tracks two fragment key sets.
        assertEquals(2, collection.getMultiExternalAttributeMap().size());
        Thread.sleep(1100);
        assertEquals(Set.of(sId), collection.deleteExpiredSessions());
        // After expiry, no overflow entry whose primary key is the expired id may remain, and only
        // the live session's key set is still tracked.
        assertTrue(helper.getCache(sCache).keySet().stream().noneMatch(k -> sId.equals(((CompositeKey) k).getPrimaryKey())));
        assertEquals(Set.of(new CompositeKey(sIdLive, "big")), collection.getMultiExternalAttributeMap().keySet());
        }

    @Test
    void fragmentsAreJoinedOnReadAndRemovedWithTheirOwnSessionOnly()
        {
        String        sCache = cacheName();
        SessionHelper helper = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        NamedCache    cache  = helper.getCache(sCache);
        ((WrapperNamedCache) cache).setMaxValueSize(1000);
        String sIdA = createWithLarge(helper, 5000);
        String sIdB = createWithLarge(helper, 6000);
        // each value: its key set plus fragments of 1000 - 256 bytes
        assertTrue(cache.size() >= 2 * 8, String.valueOf(cache.size()));
        // The main key of a fragmented value holds the set of fragment keys, not the value itself.
        assertInstanceOf(Set.class, cache.get(new CompositeKey(sIdA, "big")));
        assertEquals(text(5000), helper.ensureHttpSession(sIdA).getAttribute("big"));

        // Invalidating A must not touch B's fragments; B's value must still join back to
        // text(6000).
        helper.ensureHttpSession(sIdA).invalidate();
        helper.exitSession(sIdA, false);
        assertEquals(text(6000), helper.ensureHttpSession(sIdB).getAttribute("big"));
        helper.exitSession(sIdB, false);

        // B's fragments are still known to the collection, so removing the attribute removes them
        HttpSession sessionB = helper.ensureHttpSession(sIdB);
        sessionB.removeAttribute("big");
        helper.exitSession(sIdB, true);
        // Removing B's only attribute must delete its key set and every fragment, leaving the
        // cache empty.
        assertTrue(cache.isEmpty(), cache.keySet().toString());
        }

    @Test
    void idChangeMovesOverflowEntries()
        {
        String        sCache = cacheName();
        SessionHelper helper = helper(CTX_INIT_CACHENAME_OVERFLOW, sCache);
        NamedCache    cache  = helper.getCache(sCache);
        ((WrapperNamedCache) cache).setMaxValueSize(4000);
        String      sId     = helper.createHttpSession().getId();
        HttpSession session = helper.ensureHttpSession(sId);
        session.setAttribute("big", text(2000));
        session.setAttribute("huge", text(9000));
        helper.exitSession(sId, true);
        int cEntries = cache.size();

        SplitHttpSessionCollection collection = (SplitHttpSessionCollection) helper.getHttpSessionCollection();
        helper.ensureHttpSession(sId);
        AbstractHttpSessionModel model = collection.getModel(sId);
        // The new id is set on the model first, and remapSessionId then moves the overflow entries
        // to keys under the new id.
        model.setNewId("renamed" + sId);
        collection.remapSessionId(model);
        helper.exitSession("renamed" + sId, true);

        // The entry count is unchanged and every key now carries the new id, so entries were
        // moved, not copied.
        assertEquals(cEntries, cache.size());
        assertTrue(cache.keySet().stream().allMatch(k -> ("renamed" + sId).equals(((CompositeKey) k).getPrimaryKey())));
        HttpSession session2 = helper.ensureHttpSession("renamed" + sId);
        assertEquals(text(2000), session2.getAttribute("big"));
        assertEquals(text(9000), session2.getAttribute("huge"));
        // Removing huge must drop its key set and fragments under the new id, leaving only the key
        // for big.
        session2.removeAttribute("huge");
        helper.exitSession("renamed" + sId, true);
        assertEquals(Set.of(new CompositeKey("renamed" + sId, "big")), cache.keySet());
        }

    // ----- helpers ---------------------------------------------------------

    @AfterEach
    void shutdown()
        {
        // Delegates to SessionStoreTest, which shuts down every helper registered in the shared
        // static list.
        new SessionStoreTest().shutdown();
        }

    /**
     * Creates a session with one attribute named big, ends the request with true and returns the
     * id.
     */
    static String createWithLarge(SessionHelper helper, int cch)
        {
        HttpSession session = helper.createHttpSession();
        session.setAttribute("big", text(cch));
        helper.exitSession(session.getId(), true);
        return session.getId();
        }

    static String text(int cch)
        {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cch; i++)
            {
            // The letter changes every 100 characters and cycles through 26: positions 0 to 99 are
            // 'a', 100 to 199 are 'b', and 2600 wraps back to 'a'.
            sb.append((char) ('a' + i / 100 % 26));
            }
        return sb.toString();
        }

    static String cacheName()
        {
        // The counter yields session-overflow-1, session-overflow-2 and so on, one name per call.
        return "session-overflow-" + s_cCaches.incrementAndGet();
        }

    private static final AtomicInteger s_cCaches = new AtomicInteger();
    }
