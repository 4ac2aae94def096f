/*
 * Exercises the Me tab and the pages it opens: version check, account and devices, profile,
 * network check, dark mode, credits, mail binding, reminders, widgets and calendar export. me()
 * launches Main on tab 4 and can click one entry, after which top(a) is the opened page. raw()
 * posts straight to the server, bypassing Api, so a test can act as a second device of the same
 * account; token() uses it to sign in with a password. Each test checks both the visible text and
 * what the server stored, read through user() or server.rows.
 */
package com.brivovex.classcalendar.ui

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Net
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.parseJson
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.widget.HomeworkWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Me tab and the account, look and reminder pages it opens. */
class MeJobsTest : AppTest() {

    /** The latest dialog's window. */
    private fun dialog(): View? = ShadowDialog.getLatestDialog()?.window?.decorView
    /**
     * Yields false rather than throwing when no dialog has been shown yet.
     */
    private fun dialogShows(s: String) = dialog()?.let { shows(it, s) } == true
    /**
     * single throws unless exactly one users row has the account's uid.
     */
    private fun user(w: Who) = server.rows("users").single { it.str("id") == w.uid }

    /** Starts Main on the Me tab and opens [entry] when given. */
    private fun me(entry: String? = null): Main {
        val a = launch()
        // Tab 4 is the Me tab; an entry label is clicked inside the tab area, so the page it opens
        // becomes top(a).
        a.selectTab(4)
        entry?.let { click(a.tabArea, it) }
        return a
    }

    /** A call made by another device of the same account, straight to the server. */
    private fun raw(path: String, body: JSONObject, token: String? = null): Any? = parseJson(Net.send(path, "POST", body.toString().toByteArray(),
        mapOf("apikey" to Api.KEY, "Authorization" to "Bearer ${token ?: Api.KEY}", "Content-Type" to "application/json"), false).body)
    /**
     * A password grant made through raw; it returns the access_token field of the reply.
     */
    private fun token(acct: String, pass: String) =
        (raw("/auth/v1/token?grant_type=password", jsonOf("account" to acct, "password" to pass)) as JSONObject).str("access_token")

    @Test fun meTabShowsTheAccountAndOffersANewerVersion() {
        val w = signUp(name = "王小明")
        val a = me()
        assertTrue(shows(a.tabArea, "王小明") && shows(a.tabArea, "账号 ${w.acct} · 学生"))
        click(a.tabArea, "检查更新")
        // With no release set on the server, the check answers with an "already latest" toast.
        waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        // Publishing release 1.1 with versionCode 2 makes the next check offer it in a dialog,
        // with its notes.
        server.release = jsonOf("versionCode" to 2, "versionName" to "1.1", "notes" to "修好了提醒", "url" to server.base + "/download/")
        click(a.tabArea, "检查更新")
        waitFor("update offered") { dialogShows("有新版本 1.1") && dialogShows("修好了提醒") }
        click(dialog()!!, "去下载")
        // "去下载" must start an activity whose data is the release url.
        assertEquals(server.base + "/download/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun changingThePasswordAndRevokingAnotherDevice() {
        val w = signUp()
        // A second session of the same account stands for the tablet.
        val tablet = token(w.acct, pw)
        // device_touch, called with the tablet's token, registers it so it shows in the device
        // list under the name "平板".
        raw("/rest/v1/rpc/device_touch", jsonOf("p_device" to "and_tablet", "p_name" to "平板", "p_platform" to "android"), tablet)
        val a = me("账号与安全")
        waitFor("devices listed") { shows(top(a), "平板") }
        // The phone's own row is tagged " · 本机", and the page shows the account.
        assertTrue(shows(top(a), " · 本机") && shows(top(a), w.acct))
        click(top(a), "踢出")
        click(dialog()!!, "踢出")
        // Kicking confirms with a dialog naming the device. "不用" below dismisses the follow-up
        // question, which lets the list reload.
        waitFor("kicked") { dialogShows("「平板」已退出登录") }
        click(dialog()!!, "不用")
        waitFor("list reloaded") { !shows(top(a), "平板") }
        // The server keeps the device row and flags it _revoked rather than deleting it.
        assertTrue(server.rows("devices").single { it.str("device") == "and_tablet" }.optBoolean("_revoked"))

        click(top(a), "修改密码")
        val box = dialog()!!
        // Three fields in order: current password, new password, and the new password again.
        val (old, new1, new2) = inputs(box)
        old.setText("wrong-password"); new1.setText("brand-new-9"); new2.setText("brand-new-9")
        click(box, "保存")
        // A wrong current password is reported inside the same dialog, which stays open, so box is
        // reused for the retry.
        waitFor("refused") { shows(box, "没改成：原密码不对") }
        old.setText(pw)
        click(box, "保存")
        waitFor("changed") { ShadowToast.getTextOfLatestToast() == "密码已修改" }
        // A sign-in with the new password returning a non-empty token proves the server took the
        // change.
        assertTrue(token(w.acct, "brand-new-9").isNotEmpty())
    }

    @Test fun profileBioAndCoverAreSaved() {
        val w = signUp()
        val a = me("编辑资料")
        val sheet = dialog()!!
        // These two choices are stored as codes, "x" for gender and "galaxy" for cover, as the
        // assertion below expects.
        click(sheet, "保密")
        click(sheet, "星空")
        inputs(sheet).single().setText("今日事今日毕")
        click(sheet, "保存")
        // Waits until the profile in Store is refreshed with the new bio before reading the server
        // row.
        waitFor("saved") { Store.me!!.str("bio") == "今日事今日毕" }
        assertEquals(listOf("x", "galaxy", "今日事今日毕"), listOf("gender", "cover", "bio").map { user(w).str(it) })
        click(a.tabArea, "我的主页")
        waitFor("shown on the user page") { shows(top(a), "“ 今日事今日毕") }
    }

    @Test fun netCheckPrintsALinePerTargetAndCopiesThem() {
        // Replaces the check targets with a page on the test server and a closed loopback port 1,
        // so the report must hold one passing line and one failing line next to the two fixed
        // lines.
        Net.sites = listOf("本机网站" to server.base + "/app/android.json", "关着的端口" to "http://127.0.0.1:1/")
        signUp()
        val a = me("网络线路")
        click(top(a), "开始检测")
        // Allows up to 30 000 ms, since every target is tried before "检测完了" appears.
        waitFor("check done", 30_000) { shows(top(a), "检测完了") }
        // The whole report is one text view, so a single match is expected.
        val out = texts(top(a)).single { it.contains("检测完了") }
        for (s in listOf("国内线路：通（HTTP 200）", "海外线路：通（HTTP 200）", "本机网站：通（HTTP 200）", "关着的端口：不通，卡在连接"))
            assertTrue(s, out.contains(s))
        // The in-progress marker must be gone from the finished report.
        assertFalse(out.contains("检测中"))
        click(top(a), "复制结果")
        // The clipboard must hold exactly the report text.
        assertEquals(out, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun darkModeSwitchRecreatesMainDark() {
        signUp()
        val a = me("外观")
        assertFalse(C.dark)
        click(top(a), "总是深色")
        // Gives Main time to be recreated after the switch.
        idleFor(500)
        assertTrue(C.dark)
        // The choice is kept in the "app" preferences under dark_mode.
        assertEquals("dark", app.getSharedPreferences("app", 0).getString("dark_mode", ""))
        // Switching the mode recreates Main, so the old instance is destroyed.
        assertTrue(a.isDestroyed)
    }

    @Test fun creditsAreListedAndAnAdminEditsThem() {
        val w = signUp()
        user(w).put("role", "admin")   // sign-up cannot make an admin
        // Reloads the profile so the admin role set on the server row is seen by the app.
        Store.boot()
        val a = me("感谢名单")
        waitFor("list loaded") { shows(top(a), "＋ 添加") }
        click(top(a), "＋ 添加")
        // Adding asks twice in a row, first for the name and then for the contribution.
        inputs(dialog()!!).single().setText("小林"); click(dialog()!!, "确定")
        inputs(dialog()!!).single().setText("画了云宠形象"); click(dialog()!!, "确定")
        waitFor("listed") { shows(top(a), "画了云宠形象") }
        // Clicking a name opens the same two prompts: the name is changed, and the contribution is
        // confirmed unchanged.
        click(top(a), "小林")
        inputs(dialog()!!).single().setText("小林同学"); click(dialog()!!, "确定")
        click(dialog()!!, "确定")
        waitFor("edited") { shows(top(a), "小林同学") }
        // Exactly one row afterwards shows that the edit changed the row and did not add one.
        assertEquals(listOf("小林同学" to "画了云宠形象"), server.rows("credits").map { it.str("name") to it.str("contribution") })
    }

    @Test fun mailPageFollowsTheStandInsState() {
        val w = signUp()
        val a = me("邮箱通知")
        waitFor("loaded") { shows(top(a), "绑定邮箱") }
        inputs(top(a)).single().setText("xm@example.com")
        click(top(a), "发验证码")
        waitFor("code sent") { shows(top(a), "验证码已发送") }
        // After a code is sent, a resend countdown is shown.
        assertTrue(shows(top(a), "秒后可以重发"))
        // The code is read from the _mail object on the user's server row.
        val code = user(w).getJSONObject("_mail").str("code")
        // Adds one and wraps at 1 000 000, padding to six digits, so the code is always wrong but
        // well formed: "012345" becomes "012346" and "999999" becomes "000000".
        inputs(top(a))[1].setText("%06d".format((code.toInt() + 1) % 1_000_000))
        click(top(a), "确认绑定")
        waitFor("wrong code") { shows(top(a), "没成功：验证码不对") }
        inputs(top(a))[1].setText(code)
        click(top(a), "确认绑定")
        waitFor("bound") { shows(top(a), "✓ 已绑定") }
        assertTrue(shows(top(a), "📧 xm@example.com"))
        click(top(a), "发一封测试邮件")
        waitFor("test mail listed") { shows(top(a), "没发出去（本地替身不发信）") }
    }

    @Test fun reminderTestNotificationPostsAndThePushTestExplains() {
        signUp()
        val a = me("提醒与通知")
        click(top(a), "发一条测试提醒")
        // single finds the one posted notification titled "测试提醒 ✓" and throws if there are none or
        // several.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "测试提醒 ✓" }
        // The test reminder is posted on the "class" channel.
        assertEquals("class", n.channelId)
        click(top(a), "即时推送")
        // The push test is answered with a dialog explaining that no push can be sent.
        waitFor("push answer") { dialogShows("暂时发不了") }
        assertTrue(dialogShows("发不了测试推送"))
    }

    @Test fun widgetsPagePinsAWidget() {
        signUp()
        val wm = AppWidgetManager.getInstance(app)
        // The shadow must report pin support, or a pin request would not be made.
        shadowOf(wm).setRequestPinAppWidgetSupported(true)
        val a = me("桌面小组件")
        click(top(a), "添加", 2)   // the third card: the homework list
        // Pinning must leave exactly one widget id for HomeworkWidget.
        assertEquals(1, wm.getAppWidgetIds(ComponentName(app, HomeworkWidget::class.java)).size)
    }

    @Test fun feedExportsAnIcsWithTheItemsAndTheCoursesSwitch() {
        signUp()
        val tomorrow = T.addDays(T.todayKey(), 1)
        Items.saveMine(jsonOf("id" to "p_lab", "subject" to "交实验报告", "kind" to "作业", "event_time" to "$tomorrow 18:00", "done" to false))
        // A course on today's weekday, periods 1 to 2, weeks 1 to 4, with week 1 starting today.
        Courses.save(listOf(jsonOf("name" to "高等数学", "day" to T.today().dayOfWeek.value, "start" to 1, "end" to 2, "weeks" to "1-4")),
            jsonOf("week1" to T.todayKey()))
        val a = me("加到手机日历")
        // Clicks export, waits for the started activity, checks that it views text/calendar, and
        // reads the exported file back through the content resolver.
        fun export(): String {
            click(top(a), "导出并用日历打开")
            waitFor("calendar opened") { shadowOf(a).peekNextStartedActivity() != null }
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "text/calendar", i.action to i.type)
            // Read through PhotoProvider as the calendar app would (closing it trips a JDK module check).
            return app.contentResolver.openInputStream(i.data!!)!!.readBytes().toString(Charsets.UTF_8)
        }
        val ics = export()
        // Homework is summarised with its kind and a deadline mark, and courses with a "[课程]"
        // prefix.
        assertTrue(ics.contains("SUMMARY:[作业] 交实验报告（截止）") && ics.contains("SUMMARY:[课程] 高等数学"))
        click(top(a), "课程也放进去")
        // The switch is stored in the course meta as ics=false; a missing key reads as true.
        waitFor("switch saved") { !Courses.metaNow().optBoolean("ics", true) }
        val again = export()
        // With the switch off, the second export keeps the homework and drops the course.
        assertTrue(again.contains("交实验报告") && !again.contains("高等数学"))
    }
}
