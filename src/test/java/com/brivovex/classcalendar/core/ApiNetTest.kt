package com.brivovex.classcalendar.core

import android.content.Context
import com.brivovex.classcalendar.AppTest
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiNetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun offline() { Http.dohServers = emptyList(); AppTest.unbind() }

    private fun apiError(f: () -> Unit): ApiError =
        try { f(); fail("no ApiError"); throw AssertionError() } catch (e: ApiError) { e }

    @Test fun routeSwitchesOnFailureAndIsRemembered() = Loopback { 200 to "{\"pong\":true}" }.use { live ->
        val dead = Loopback.deadUrl()
        app.getSharedPreferences("net", Context.MODE_PRIVATE).edit().putInt("route", 0).commit()
        Net.init(app)
        Net.routes = listOf(dead, live.url)
        assertEquals("国内线路", Net.routeName())
        assertEquals(true, (Api.rpc("ping") as JSONObject).get("pong"))   // a read is resent on the other route
        assertEquals("海外线路", Net.routeName())
        assertTrue(Net.lastError, Net.lastError.startsWith("国内线路："))
        Net.init(app)                                                      // as on the next start
        assertEquals("海外线路", Net.routeName())

        Net.routes = listOf(live.url, dead)
        val e = apiError { Api.rpc("save", write = true) }                 // a write is not resent
        assertEquals(0, e.code)
        assertTrue(e.message!!, e.message!!.startsWith("网络不太好，海外线路："))
        assertEquals(listOf("/rest/v1/rpc/ping"), live.seen.map { it.path })
        Api.rpc("save", write = true)                                      // the next call takes the other route
        assertEquals("国内线路", Net.routeName())
    }

    @Test fun apiErrorCarriesServerMessageAndStatus() = Loopback {
        if (it.path.endsWith("/join")) 409 to "{\"message\":\"名额已满\"}" else 502 to "Bad gateway"
    }.use { srv ->
        Net.routes = listOf(srv.url, srv.url)
        apiError { Api.rpc("join") }.let { assertEquals(409 to "名额已满", it.code to it.message) }
        apiError { Api.rest("class_info") }.let { assertEquals(502 to "服务器出错了（502）", it.code to it.message) }
    }

    @Test fun expiredTokenIsRefreshedOnceElseTheSessionIsDropped() {
        fun session(n: Int, life: Int = 3600) =
            "{\"access_token\":\"A$n\",\"refresh_token\":\"R$n\",\"expires_in\":$life,\"user\":{\"id\":\"u1\"}}"
        var nextLife = 3600
        Loopback { r ->
            when {
                r.path == "/auth/v1/token?grant_type=password" -> 200 to session(1, nextLife)
                r.path == "/auth/v1/token?grant_type=refresh_token" ->
                    if (JSONObject(r.body).getString("refresh_token") == "R1") 200 to session(2) else 400 to "{\"error_description\":\"bad token\"}"
                r.auth == "Bearer A2" && r.path.endsWith("/who") -> 200 to "{\"ok\":1}"
                else -> 401 to "{\"message\":\"JWT expired\"}"
            }
        }.use { srv ->
            Net.routes = listOf(srv.url, srv.url)
            Api.init(app)
            val lost = ArrayList<String>()
            Api.onLost = { lost += it }
            val prefs = app.getSharedPreferences("api", Context.MODE_PRIVATE)
            fun saved() = (parseJson(prefs.getString("session", null)) as? JSONObject)?.getString("access_token")

            assertEquals("u1", Api.signIn(" alice ", "pw").getString("id"))
            assertEquals("alice", JSONObject(srv.seen.last().body).getString("account"))
            assertEquals("A1", saved())
            // 401 → refresh with R1 → the same call again with the new token.
            assertEquals(1, (Api.rpc("who") as JSONObject).getInt("ok"))
            assertEquals(listOf("Bearer A1", "Bearer A2"), srv.to("/rest/v1/rpc/who").map { it.auth })
            assertEquals(1, srv.to("/auth/v1/token?grant_type=refresh_token").size)
            assertEquals("A2", saved())
            // 401 again, and the refresh with R2 is refused: the session goes and onLost is told.
            val e = apiError { Api.rpc("other") }
            assertEquals(401 to "JWT expired", e.code to e.message)
            assertFalse(Api.loggedIn)
            assertNull(saved())
            assertEquals(emptyList<String>(), lost)                       // posted to the main thread
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("expired"), lost)

            // A session about to expire is refreshed before the call, not after a 401.
            nextLife = 30
            Api.signIn("alice", "pw")
            srv.seen.clear()
            Api.rpc("who")
            assertEquals(listOf("/auth/v1/token?grant_type=refresh_token", "/rest/v1/rpc/who"), srv.seen.map { it.path })
            Api.onLost = null
        }
    }
}
