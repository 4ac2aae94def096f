package com.brivovex.classcalendar

import android.os.Looper
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Http
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Net
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.Sync
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.parseJson
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.stub.StubServer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's server jobs, run through core against the in-process server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val pw = "secret-pw-1"
    private lateinit var server: StubServer

    class Who(val acct: String, val uid: String)

    @Before fun start() {
        server = StubServer.start()
        Net.routes = listOf(server.base, server.base); Net.sites = emptyList(); Http.dohServers = emptyList()
        Store.init(RuntimeEnvironment.getApplication())
        Api.signOut(); Store.reset()
    }

    @After fun stop() { Api.onLost = null; Api.signOut(); Store.reset(); server.stop() }

    /** Signs up a fresh account in place of whoever was signed in, and boots. */
    private fun signUp(role: String = "student"): Who {
        Api.signOut(); Store.reset()
        val acct = role + UUID.randomUUID().toString().take(8)
        Api.signUp(acct, pw, "名字$acct", role, "school")
        assertTrue(Store.boot())
        return Who(acct, Api.uid!!)
    }

    private fun signIn(w: Who) { Api.signOut(); Store.reset(); Api.signIn(w.acct, pw); assertTrue(Store.boot()) }

    /** A teacher's class with one approved student; the student is signed in at the end. */
    private fun classWithStudent(): Triple<Who, Who, String> {
        val t = signUp("teacher")
        val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        val s = signUp()
        Store.join(k.str("code"))
        signIn(t)
        Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to s.uid, "approve" to true))
        signIn(s)
        return Triple(t, s, k.str("id"))
    }

    private fun publish(id: String?, title: String, type: String = "作业") =
        Items.publish(id, type, title, "", "2030-05-01", "", "", "")

    @Test fun signUpAndBoot() {
        val w = signUp("teacher")
        assertEquals(w.acct, Store.me!!.str("account"))
        assertEquals("teacher", Store.me!!.str("role"))
        assertTrue(Store.ready && Store.classes.isEmpty() && Store.error.isEmpty())
    }

    @Test fun joinByCodeStaysPendingUntilApproved() {
        val t = signUp("teacher")
        val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        val s = signUp()
        assertEquals("pending", Store.join(k.str("code").lowercase()).str("status"))
        assertEquals(listOf(k.str("id")), Store.pending.map { it.str("id") })
        assertEquals(null, Store.cls)
        signIn(t)
        Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to s.uid, "approve" to true))
        signIn(s)
        assertEquals(k.str("id"), Store.cls!!.str("id"))
        assertTrue(Store.pending.isEmpty() && !Store.isTeacher())
    }

    @Test fun classItemNeedsTheRightToCreateEditAndDelete() {
        val (t, s, cid) = classWithStudent()
        assertThrows(ApiError::class.java) { publish(null, "读第三章") }
        signIn(t)
        val id = publish(null, "读第三章")!!
        signIn(s)
        assertEquals("没有修改权限", assertThrows(ApiError::class.java) { publish(id, "改掉") }.message)
        assertEquals("没有删除权限", assertThrows(ApiError::class.java) { Items.deleteClassItem(id) }.message)
        signIn(t)
        Api.rpc("set_member", jsonOf("cid" to cid, "uid" to s.uid, "mrole" to "monitor", "p_ingest" to false,
            "p_edit" to true, "p_delete" to false, "p_view" to false))
        signIn(s)
        publish(id, "读第四章")
        assertEquals(listOf("读第四章"), Store.items.map { it.str("subject") })
        assertThrows(ApiError::class.java) { Items.deleteClassItem(id) }
        signIn(t)
        Items.deleteClassItem(id)
        assertTrue(Store.items.isEmpty())
    }

    @Test fun itemSentToStaffIsNotSeenByStudents() {
        val (t, s, cid) = classWithStudent()
        signIn(t)
        Items.sendMany(listOf(cid), "会议", "班委会", "", "2030-05-02", "", "", "", false, jsonOf("kind" to "staff"))
        publish(null, "全班通知", "通知")
        assertEquals(2, Store.items.size)
        signIn(s)
        assertEquals(listOf("全班通知"), Store.items.map { it.str("subject") })
    }

    @Test fun personalDataPushedFromOneDeviceIsPulledOnAnother() {
        val w = signUp()
        Kv.set("personal_events_v1", JSONArray().put(jsonOf("id" to "p1", "subject" to "买书", "event_time" to "")))
        Sync.finish()
        assertEquals(0, Sync.pending())
        Store.logout(wipe = true)   // the other device starts with nothing local
        assertEquals(0, Kv.arr("personal_events_v1").length())
        signIn(w)
        assertEquals("买书", Kv.arr("personal_events_v1").objs().single().str("subject"))
    }

    @Test fun revokingADeviceEndsItsSession() {
        val w = signUp()
        var lost = ""
        Api.onLost = { lost = it }
        // The same account on a tablet revokes this phone.
        fun tablet(path: String, body: JSONObject, token: String?) = parseJson(Net.send(path, "POST", body.toString().toByteArray(),
            mapOf("apikey" to Api.KEY, "Authorization" to "Bearer ${token ?: Api.KEY}", "Content-Type" to "application/json"), false).body)
        val token = (tablet("/auth/v1/token?grant_type=password", jsonOf("account" to w.acct, "password" to pw), null) as JSONObject).str("access_token")
        tablet("/rest/v1/rpc/device_touch", jsonOf("p_device" to "and_tablet", "p_name" to "平板", "p_platform" to "android"), token)
        fun others() = (tablet("/rest/v1/rpc/device_list", jsonOf("p_device" to "and_tablet"), token) as JSONArray).objs().filter { !it.optBoolean("current") }
        tablet("/rest/v1/rpc/device_revoke", jsonOf("p_id" to others().single().opt("id").toString(), "p_all" to false, "p_device" to "and_tablet"), token)
        Store.boot()   // device_touch answers revoked
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("revoked", lost)
        assertFalse(Api.loggedIn)
        assertTrue(others().isEmpty())
    }

    @Test fun fileUploadedInPartsReadsBack() {
        signUp()
        val buf = ByteArray(1_300_000) { (it * 31 % 251).toByte() }
        val fid = NoteStore.upload("p_note1", "讲义.pdf", "application/pdf", buf, null)!!
        val (bytes, mime) = NoteStore.download("p_note1", fid)!!
        assertArrayEquals(buf, bytes)
        assertEquals("application/pdf", mime)
    }
}
