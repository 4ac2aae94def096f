/*
 * Starts Main under Robolectric and walks through the entry flows. These are the signed-out login
 * screen, registering, a refused and then accepted sign-in, switching the five tabs, pushing and
 * popping a page, opening an item from a launch intent, and signing out. Steps that reach the
 * server are awaited with waitFor until the expected text or state appears. Purely local UI
 * changes are asserted straight away.
 */
package com.brivovex.classcalendar.ui

import android.content.Intent
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The program's start, its login layer, the tabs and the page stack, run from Main. */
class MainTest : AppTest() {

    @Test fun startsSignedOutOnTheLogin() {
        val a = launch()
        // Both the login title and the network-check entry must be on screen, while the home
        // workbench title must not be.
        assertTrue(shows(a.rootView, "登录") && shows(a.rootView, "网络检测"))
        assertFalse(shows(a.rootView, "学习工作台"))
    }

    @Test fun registeringSignsInAndShowsHome() {
        val a = launch()
        click(a.rootView, "注册")
        // inputs returns the text fields in layout order, so on the register form they come out as
        // display name, account and password.
        val (name, acct, pass) = inputs(a.rootView)
        name.setText("王小明"); acct.setText("xiaoming01"); pass.setText("12345678")
        click(a.rootView, "注册并登录")
        waitFor("home after sign-up") { shows(a.rootView, "学习工作台") }
        // Store.me holds the signed-in profile after sign-up; the !! throws if it was never
        // filled.
        assertEquals("王小明", Store.me!!.optString("display_name"))
        assertFalse(shows(a.rootView, "注册并登录"))
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        // signUp leaves a live session, so signing out and resetting Store is what makes the next
        // launch open on the login screen.
        val w = signUp(); Api.signOut(); Store.reset()
        val a = launch()
        val (acct, pass) = inputs(a.rootView)
        acct.setText(w.acct); pass.setText("wrong-password")
        // The index picks the second view with this label, counting from zero, because the login
        // screen shows the label more than once.
        click(a.rootView, "登录", 1)
        waitFor("server message") { shows(a.rootView, "账号或密码不对") }
        assertFalse(Api.loggedIn)
        // pw is the password signUp used, so the same form must still sign in after a refusal.
        pass.setText(pw)
        click(a.rootView, "登录", 1)
        waitFor("home after sign-in") { shows(a.rootView, "学习工作台") }
    }

    @Test fun eachTabShowsItsPageAndBackReturnsToTheTab() {
        signUp()
        val a = launch()
        // Tab indexes 0 to 4 map to these titles in order, and each selectTab must swap the tab
        // area to that page.
        for ((i, title) in listOf("学习工作台", "作业", "成长", "工具", "我的").withIndex()) {
            a.selectTab(i)
            assertTrue(title, shows(a.tabArea, title))
        }
        a.push(NetCheckPage(a))
        assertTrue(shows(a.rootView, "开始检测"))
        // The first back pops the pushed page and leaves the Me tab showing. The second back, with
        // no page left, returns to the first tab instead of leaving.
        a.onBackPressed()
        assertFalse(shows(a.rootView, "开始检测"))
        assertTrue(shows(a.tabArea, "我的"))
        a.onBackPressed()
        assertTrue(shows(a.tabArea, "学习工作台"))
    }

    @Test fun anIntentWithAnItemOpensItsPage() {
        signUp()
        Items.saveMine(jsonOf("id" to "p_read1", "subject" to "读完第三章", "event_time" to "", "done" to false))
        // The "item" extra carries the id saved just before launch, so Main opens that item's
        // detail page on top.
        val a = launch(Intent(app, Main::class.java).putExtra("item", "p_read1"))
        assertTrue(shows(a.rootView, "事项详情") && shows(a.rootView, "读完第三章"))
    }

    @Test fun signingOutFromMeShowsTheLoginAgain() {
        signUp()
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "退出登录")
        // The confirm dialog repeats the button label, so this click is aimed at the latest
        // dialog's window and not at the tab area.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "退出登录")
        waitFor("login after sign-out") { shows(a.rootView, "注册") && !Api.loggedIn }
        assertFalse(shows(a.rootView, "学习工作台"))
    }
}
