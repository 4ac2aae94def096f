package com.brivovex.classcalendar

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Http
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Net
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.stub.StubServer
import com.brivovex.classcalendar.ui.Main
import com.brivovex.classcalendar.ui.Page
import com.brivovex.classcalendar.ui.Updater
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests that run the program from Main against the server stand-in: a fresh server
 * per test, the app pointed at it, local data wiped, and small helpers to act on the screen.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: StubServer
    private var main: ActivityController<Main>? = null
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val pw = "secret-pw-1"

    class Who(val acct: String, val uid: String, val name: String)

    @Before fun startServer() {
        server = StubServer.start()
        Net.routes = listOf(server.base, server.base); Net.sites = emptyList(); Http.dohServers = emptyList()
        Updater.site = server.base + "/"
        unbind()
        Store.init(app)
        Api.signOut(); Store.reset(); Kv.clear { false }; Courses.clearLocal()
        app.getSharedPreferences("app", 0).edit().clear().commit()
    }

    @After fun stopServer() {
        main?.pause()?.stop()?.destroy()
        Api.onLost = null; Api.signOut(); Store.reset()
        server.stop()
        unbind()
    }


    /** Signs up a fresh account in place of whoever was signed in, and boots. */
    protected fun signUp(role: String = "student", name: String = "同学"): Who {
        Api.signOut(); Store.reset(); Kv.clear { false }
        val acct = role + UUID.randomUUID().toString().take(8)
        Api.signUp(acct, pw, name, role, "school")
        assertTrue(Store.boot())
        return Who(acct, Api.uid!!, name)
    }

    /** A class that [t] creates and [students] join, approved through core; [t] is signed in at the end. */
    protected fun classOf(t: Who, vararg students: Who): String {
        signIn(t)
        val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        for (s in students) { signIn(s); Store.join(k.str("code")) }
        signIn(t)
        for (s in students) Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to s.uid, "approve" to true))
        return k.str("id")
    }

    /** A homework that [t] publishes in class [cid] and [s] ticks done on the server; [t] is signed in at the end. */
    protected fun homeworkDone(t: Who, s: Who, cid: String): String {
        signIn(t)
        val id = Items.publish(null, "作业", "读第三章", "", "2030-05-01", "", "", "")!!
        signIn(s)
        Api.rpc("growth_log", jsonOf("cid" to cid, "k" to "done", "r" to id, "undo" to false))
        signIn(t)
        return id
    }

    protected fun signIn(w: Who) { Api.signOut(); Store.reset(); Api.signIn(w.acct, pw); assertTrue(Store.boot()) }

    /** Starts Main as the launcher does and lets its first background work settle. */
    protected fun launch(intent: Intent? = null): Main {
        main = Robolectric.buildActivity(Main::class.java, intent).setup()
        settle()
        return main!!.get()
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most [ms]. */
    protected fun settle(ms: Long = 3000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idle()
            if (done()) return
            Thread.sleep(25)
        }
        looper.idle()
    }

    /** Moves the main looper's clock on by [ms] (it stands still otherwise), running what was posted for then. */
    protected fun idleFor(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle(100) }

    /** Waits until [done] holds and fails with [what] otherwise. */
    protected fun waitFor(what: String, ms: Long = 8000, done: () -> Boolean) {
        settle(ms, done)
        assertTrue(what, done())
    }

    /** The view of the page on top of Main's stack. */
    protected fun top(a: Main): View =
        (Main::class.java.getDeclaredField("stack").apply { isAccessible = true }.get(a) as List<*>).filterIsInstance<Page>().last().view

    protected fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun shows(v: View, s: String) = texts(v).any { it.contains(s) }

    /** The visible views whose text contains [s], in screen order. */
    protected fun findAll(v: View, s: String): List<View> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> if (v.text.toString().contains(s)) listOf(v) else emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { findAll(v.getChildAt(it), s) }
        else -> emptyList()
    }

    /** Clicks the [nth] view showing [s] that can be clicked (itself or its nearest clickable parent). */
    protected fun click(v: View, s: String, nth: Int = 0) {
        val hits = findAll(v, s).mapNotNull { h -> generateSequence(h) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }.distinct()
        val x = hits.getOrNull(nth) ?: throw AssertionError("no clickable view shows \"$s\" in ${texts(v)}")
        x.performClick()
        settle(300)
    }

    protected fun inputs(v: View): List<EditText> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { inputs(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * Core's objects keep the Context of the test that first initialised them, and Robolectric
         * gives each test a new application: unbind them so the next init takes the current one.
         */
        fun unbind() {
            for ((o, f) in listOf(Store to "app", Kv to "p", Api to "p"))
                o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, null)
        }
    }
}
