/*
 * Drives Sync against a Loopback server. Each udata_pull answer is taken from the pulls queue, one
 * page per request, and udata_push answers with pushStatus so a test can make pushes fail. Every
 * test starts from an emptied Kv, with both routes pointed at the server and no DoH servers.
 * Helpers build rows of namespace, key, value and time stamp, read back the MINE list as
 * id=subject, list the since value sent with each pull, and key the entries of the nth push by
 * namespace/key.
 */
package com.brivovex.classcalendar.core

import android.os.Looper
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sync against a loopback server answering udata_pull from a queue and recording udata_push. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val MINE = Items.MINE
    private val pulls = ConcurrentLinkedQueue<String>()
    @Volatile private var pushStatus = 200
    private val srv = Loopback { r ->
        when {
            // Once the queue is empty, poll gives null, so any extra pull sees no rows and
            // more=false.
            r.path.endsWith("/udata_pull") -> 200 to (pulls.poll() ?: "{\"rows\":[],\"more\":false}")
            r.path.endsWith("/udata_push") -> pushStatus to "null"
            else -> 404 to ""
        }
    }

    @Before fun setUp() {
        Http.dohServers = emptyList()
        // Both routes go to the same server, so whichever route Net uses reaches it.
        Net.routes = listOf(srv.url, srv.url)
        Kv.init(RuntimeEnvironment.getApplication())
        // A predicate that keeps nothing empties Kv.
        Kv.clear { false }
    }

    @After fun tearDown() { Kv.onSet = null; srv.close() }

    private fun ev(id: String, subject: String) = jsonOf("id" to id, "subject" to subject)
    private fun row(k: String, v: Any?, t: Long, ns: String = MINE) = jsonOf("ns" to ns, "k" to k, "v" to v, "t" to t)
    /**
     * Queues one pull answer: its rows, the rev the client sends back as since on the next pull,
     * and whether another page follows.
     */
    private fun page(rev: Long, more: Boolean, vararg rows: JSONObject) =
        pulls.add(jsonOf("rows" to JSONArray(rows.toList()), "rev" to rev, "more" to more).toString())
    private fun mine() = Kv.arr(MINE).objs().map { it.str("id") + "=" + it.str("subject") }
    private fun sinces() = srv.to("/rest/v1/rpc/udata_pull").map { JSONObject(it.body).getLong("since") }
    private fun pushed(n: Int) = JSONObject(srv.to("/rest/v1/rpc/udata_push")[n].body).getJSONArray("p").objs()
        .associate { it.str("ns") + "/" + it.str("k") to it }

    @Test fun firstSignInMergesThenPullsNewerRows() {
        Kv.set(MINE, JSONArray(listOf(ev("a", "本地"), ev("b", "本地旧"), ev("c", "云端已删"),
            jsonOf("id" to "x", "local" to true, "subject" to "仅本机"))))
        Kv.set("quad_v1", jsonOf("k1" to 1))
        // A null value is a cloud deletion, and the last row belongs to a namespace Sync does not
        // keep.
        page(5, false, row("b", ev("b", "云端"), 100), row("c", null, 90), row("d", ev("d", "云端新"), 80),
            row("z", 1, 80, ns = "not_synced_v1"))
        Sync.start("u1")
        // The cloud wins where both have a record, a cloud deletion removes the local copy,
        // local-only records are pushed, and device-only ("local") records stay unsent.
        assertEquals(listOf("a=本地", "b=云端", "x=仅本机", "d=云端新"), mine())
        // Rows for a namespace outside the synced set are never written locally.
        assertNull(Kv.get("not_synced_v1"))
        // Only a and quad_v1/k1 are pushed: b, c and d were settled by the cloud, and x is marked
        // local.
        assertEquals(setOf("$MINE/a", "quad_v1/k1"), pushed(0).keys)
        assertEquals("本地", pushed(0).getValue("$MINE/a").getJSONObject("v").str("subject"))
        assertEquals(0, Sync.pending())

        // Row a's stamp of 1 is older than the local one and is ignored, d is deleted at 300, and
        // more=true makes Sync fetch the second page.
        page(9, true, row("b", ev("b", "云端2"), 200), row("a", ev("a", "旧的"), 1), row("d", null, 300))
        page(9, false)
        // pull returns the namespaces whose local data changed.
        assertEquals(setOf(MINE), Sync.pull())
        assertEquals(listOf("a=本地", "b=云端2", "x=仅本机"), mine())
        // First sign-in pulls from 0, the next pull sends rev 5 from the first page, and the
        // follow-up page request sends 9.
        assertEquals(listOf(0L, 5L, 9L), sinces())
    }

    @Test fun localEditsAreStampedPastTheStoredTimeAndOutliveAFailedPush() {
        // A stamp one hour ahead of this device's clock.
        val ahead = System.currentTimeMillis() + 3_600_000   // a server clock an hour ahead
        page(1, false, row("a", ev("a", "甲"), 10), row("b", ev("b", "乙"), ahead))
        Sync.start("u1")
        Kv.onSet = { Sync.note(it) }                          // as Store.init joins them
        pushStatus = 500
        Kv.set(MINE, JSONArray(listOf(ev("b", "本地改"))))    // edit b, delete a
        // Advancing the main looper by 300 ms lets a push scheduled there run. The push finishes
        // on another thread, hence the polling for the error state for up to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val deadline = System.currentTimeMillis() + 5_000
        while (Sync.state != "error" && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("error", Sync.state)
        val sent = pushed(0)
        // The edit is stamped one past the stored time, ahead+1, even though the device clock is
        // an hour behind it.
        assertEquals(ahead + 1, sent.getValue("$MINE/b").getLong("t"))
        assertTrue(sent.getValue("$MINE/a").isNull("v"))
        // Both the edit of b and the deletion of a stay queued after the 500.
        assertEquals(2, Sync.pending())

        // A remote row older than the local edit changes nothing; the pull then pushes the queue.
        pushStatus = 200
        // This row's stamp is ahead, below the local ahead+1, so the local edit is kept.
        page(2, false, row("b", ev("b", "别处改"), ahead))
        assertEquals(emptySet<String>(), Sync.pull())
        assertEquals(listOf("b=本地改"), mine())
        // The pull also flushes the queue, and this second push carries both entries.
        assertEquals(setOf("$MINE/a", "$MINE/b"), pushed(1).keys)
        assertEquals(0, Sync.pending())
    }

    @Test fun anotherAccountWipesThePreviousOnesData() {
        page(1, false, row("a", ev("a", "甲"), 10))
        Sync.start("u1")
        Kv.set("quad_v1", jsonOf("k1" to 1))
        // Signing in as another user clears the first user's synced data.
        Sync.start("u2")
        assertNull(Kv.get(MINE))
        assertEquals(0, Kv.obj("quad_v1").length())          // map namespaces come back as {}
        // Nothing of u1's data is pushed after the switch.
        assertEquals(0, srv.to("/rest/v1/rpc/udata_push").size)
    }
}
