/*
 * Robolectric tests that turn class chat text into items. Text can be pasted from the clipboard or
 * read from a picked document and split into personal items. A cloud job can turn a teacher's text
 * into class items. Group notifications can be caught by CollectListener, filtered into Collect's
 * inbox and confirmed on the collection page. monitor builds a student with the monitor role and
 * every p_ flag off, then launches Main as that student. notify builds a notification and hands it
 * straight to a newly created listener, so no system binding is involved.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Collect
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.work.CollectListener
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Class messages turned into items: pasted or read from documents (IngestPage), and collected from group notifications (CollectPage). */
class IngestCollectTest : AppTest() {
    /** A monitor without the cloud right, whose class lets monitors ingest locally. */
    private fun monitor(): Main {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        val cid = classOf(t, s)
        // Every permission flag is false, so this monitor lacks the cloud right; the tests that
        // use monitor take the local paths.
        Api.rpc("set_member", jsonOf("cid" to cid, "uid" to s.uid, "mrole" to "monitor", "p_ingest" to false,
            "p_edit" to false, "p_delete" to false, "p_view" to false))
        // Main launches as the student.
        signIn(s)
        return launch()
    }

    @Test fun pastedMessagesImportIntoMyItems() {
        val a = monitor()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("群消息", "数学：练习册 P23-25\n英语：背 Unit3 单词"))
        a.selectTab(3)
        click(a.tabArea, "整理群消息")
        // Pastes the clip set above into the box.
        click(top(a), "📋 粘贴")
        click(top(a), "拆成待办，自己确认")
        // Each of the two lines becomes one item.
        waitFor("parsed") { shows(top(a), "认出 2 件") }
        click(top(a), "导入 2 件")
        // Locally imported items carry src memo.
        assertEquals(2, Items.mine().count { it.str("src") == "memo" })
        assertTrue(Items.mine().any { it.str("subject").contains("练习册") })
    }

    @Test fun theCloudPathTurnsMessagesIntoClassItems() {
        classOf(signUp("teacher", "李老师"))
        val a = launch()
        a.push(IngestPage(a))
        inputs(top(a))[0].setText("周三交数学作业\n收到\n周五下午开班会")
        click(top(a), "交给 AI 整理成班级事项")
        // The cloud job gets up to 10 s.
        waitFor("cloud job done", 10_000) { shows(top(a), "整理完成，新增 2 条事项") }
        assertEquals(listOf("周三交数学作业" to "作业", "周五下午开班会" to "通知"), Store.items.map { it.str("subject") to it.str("msg_type") })
        // The box is cleared after a successful run.
        assertEquals("", inputs(top(a))[0].text.toString())
    }

    @Test fun aDocumentsTextFillsTheBox() {
        val a = monitor()
        a.push(IngestPage(a))
        click(top(a), "📄 文档")
        // A blank middle line and a trailing newline: the box gets the text without the trailing
        // newline, and the count reports the 2 non-empty lines.
        val f = File(app.cacheDir, "通知.txt").apply { writeText("周三下午班会\n\n周五交实验报告\n") }
        // The document button started a picker for a result; it is answered with the file's URI.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitFor("document read") { shows(top(a), "读到 2 行文字") }
        assertEquals("周三下午班会\n\n周五交实验报告", inputs(top(a))[0].text.toString())
    }

    /**
     * pkg defaults to Collect.WX and at to the current time.
     */
    private fun notify(title: String, text: String, pkg: String = Collect.WX, at: Long = System.currentTimeMillis()) {
        val n = Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build()
        // A new listener is built for each call and fed the posted notification directly.
        Robolectric.buildService(CollectListener::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, at))
    }

    @Test fun aCollectedGroupMessageTurnsIntoAnItem() {
        signUp()
        // Lists CollectListener in the secure setting Android keeps for granted notification
        // access.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/${CollectListener::class.java.name}")
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, "群消息自动收集")
        click(top(a), "打开自动收集")
        // The title holds the group name with an unread-count suffix; the saved note keeps only
        // the group name and the sender, as checked below.
        notify("软件2班（3条新消息）", "张老师：周五下午3点前交实验报告")
        waitFor("in the inbox") { shows(top(a), "待确认 1 条") && shows(top(a), "噗噗认出") }
        click(top(a), "✓ 记下")
        val x = Items.mine().single()
        assertEquals("collect", x.str("src"))
        assertTrue(x.str("note").startsWith("来自微信「软件2班」 · 张老师："))
        // A date is taken from the message text.
        assertTrue(x.str("event_time").isNotEmpty())
        waitFor("inbox emptied") { shows(top(a), "待确认 0 条") }
    }

    @Test fun theListenerKeepsOnlyTaskLikeMessagesFromChosenApps() {
        signUp()
        // Rejected because collection has not been switched on.
        notify("软件2班", "周五交实验报告")                 // collection still off
        assertEquals(0, Collect.count())
        // Turns collection on and keeps only groups whose name contains 软件.
        Collect.set(app, "on", true); Collect.set(app, "groups", "软件")
        notify("篮球群", "周五交实验报告")                   // not a chosen group
        notify("软件2班", "收到")                            // chatter
        notify("软件2班", "张三：[图片]")                    // a picture
        // Rejected because it comes from a package that is not a chosen app.
        notify("软件2班", "周五交实验报告", pkg = "com.example.sms")
        assertEquals(0, Collect.count())
        // The bracketed count prefix is stripped, so this message and the next have the same text
        // and only one is kept.
        notify("软件2班", "[2条]周五交实验报告")
        notify("软件2班（2条新消息）", "周五交实验报告")       // the same message again
        notify("软件2班", "下周一期中考试", pkg = "com.tencent.mobileqq")
        // Newest first, with each package shown under its app name.
        assertEquals(listOf("QQ" to "下周一期中考试", "微信" to "周五交实验报告"), Collect.inbox().map { it.app to it.text })
    }
}
