/*
 * Checks the parts of the program that run outside Main's window: widget lists, alarms and their
 * notifications, the sync job, push messages, notification collection and the backup export. Each
 * test first sets state through the stores. It then drives the Android entry point by hand, as the
 * system would: widget host views and list factories are built from shadows, alarms fire from the
 * shadow AlarmManager, services are built and called directly, and notifications are posted to the
 * listener. Outcomes are read back from the stores, the scheduled alarms or the posted
 * notifications.
 */
package com.brivovex.classcalendar.work

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import cn.jpush.android.api.JPushInterface
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Collect
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.push.Push
import com.brivovex.classcalendar.ui.BackupPage
import com.brivovex.classcalendar.widget.HomeworkWidget
import com.brivovex.classcalendar.widget.TodayWidget
import com.brivovex.classcalendar.widget.WidgetService
import com.brivovex.classcalendar.widget.WidgetTap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

/** What runs outside the app's window: widgets, reminders, the sync job, push, group-message collection. */
class GlueTest : AppTest() {

    /**
     * Saves one course on the weekday of day, periods 1–2 in weeks 1-20, with week1 set to today's
     * key. dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so the stored day runs 0–6; a
     * Wednesday gives 2.
     */
    private fun course(day: String) = Courses.save(listOf(jsonOf("name" to "高等数学", "day" to T.date(day)!!.dayOfWeek.value - 1,
        "start" to 1, "end" to 2, "weeks" to "1-20")), jsonOf("week1" to T.todayKey()))

    /**
     * A fixed id, so later steps can find the homework and tick it.
     */
    private fun homework(day: String) =
        Items.saveMine(jsonOf("id" to "p_hw", "subject" to "交实验报告", "kind" to "作业", "event_time" to day, "done" to false))

    @Test fun widgetsShowTodayAndHomeworkAndATapTicksDone() {
        signUp()
        val d = T.todayKey()
        course(d)
        Items.saveMine(jsonOf("id" to "p_meet", "subject" to "班会", "event_time" to "$d 19:00", "done" to false))
        homework(T.addDays(d, 1))
        val wm = shadowOf(AppWidgetManager.getInstance(app))
        // Both widgets use the same list layout; their header texts tell them apart.
        val today = wm.createWidget(TodayWidget::class.java, R.layout.widget_list)
        val hw = wm.createWidget(HomeworkWidget::class.java, R.layout.widget_list)
        // A launcher applies the widget's last RemoteViews in its host view and binds WidgetService for the
        // list: onCreate, then onDataSetChanged on the first bind (Robolectric's RemoteViewsAdapter skips that).
        fun host(id: Int) = (ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Map<Int, Any>>(wm, "widgetInfos")[id],
            "lastRemoteViews") as RemoteViews).apply(app, AppWidgetHostView(app))
        // Builds WidgetService for the list's intent and runs onCreate and onDataSetChanged by
        // hand. It then applies every row's views into the list.
        fun rows(v: View): List<View> {
            val list = v.findViewById<ListView>(R.id.w_list)!!
            val i = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
            val f = Robolectric.buildService(WidgetService::class.java, i).create().get().onGetViewFactory(i).apply { onCreate(); onDataSetChanged() }
            return (0 until f.count).map { f.getViewAt(it).apply(app, list) }
        }
        val t = host(today)
        assertTrue(shows(t, "今天的课和事"))
        val tr = rows(t).map { texts(it).joinToString(" ") }
        // The today list holds both the course and the 19:00 item. The joined row texts are the
        // failure message.
        assertTrue(tr.toString(), tr.any { "高等数学" in it } && tr.any { "班会" in it && "19:00" in it })
        val h = host(hw)
        assertTrue(shows(h, "作业清单"))
        // Only the homework is listed in its widget, shown as due tomorrow.
        val row = rows(h).single()
        assertTrue(shows(row, "交实验报告") && shows(row, "明天 截止"))

        // A tick on the row: the launcher fills the list's template with the row's "done".
        (h.findViewById<ListView>(R.id.w_list)!!.tag as PendingIntent).send(app, 0, Intent().putExtra("done", "p_hw"))
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(WidgetTap::class.java.name, tap.component?.className)
        // The tap opens WidgetTap, set up here as the system would start it. Setting it up is what
        // ticks the item.
        Robolectric.buildActivity(WidgetTap::class.java, tap).setup()
        assertTrue(Items.find("p_hw")!!.done)
        // After the tick the homework list is empty.
        assertTrue(rows(host(hw)).isEmpty())
    }

    @Test fun remindersAreArmedAndTheirDoneActionTicksTheHomework() {
        signUp()
        val tomorrow = T.addDays(T.todayKey(), 1)
        course(tomorrow)
        homework(tomorrow)
        // Arms the reminders from the stored courses and items.
        Background.reschedule(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Each alarm's PendingIntent carries the reminder's key and title as extras.
        fun extra(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent
        val first = Courses.on(tomorrow)[0]
        val cls = am.scheduledAlarms.single { extra(it).getStringExtra("key") == "crs_高等数学_1_$tomorrow" }
        // The class reminder fires 10 × 60 000 ms before the time built from the first period's m0
        // on that day.
        assertEquals(T.epoch(tomorrow, first.m0!!) - 10 * 60_000L, cls.triggerAtTime)
        assertEquals("10 分钟后上课：高等数学", extra(cls).getStringExtra("title"))
        val due = am.scheduledAlarms.single { extra(it).getStringExtra("title") == "今天要交：交实验报告" }
        // The due reminder fires at 7 × 60 + 30 = 450, that is 07:30 on the due day.
        assertEquals(T.epoch(tomorrow, 7 * 60 + 30), due.triggerAtTime)

        // Firing the due alarm posts the notification checked below.
        am.fireAlarm(due)
        settle(200)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals("今天要交：交实验报告", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("due", n.channelId)
        // Tapping the notification opens the item through its id extra.
        assertEquals("p_hw", shadowOf(n.contentIntent).savedIntent.getStringExtra("item"))
        val done = n.actions.single { it.title == "完成" }
        // Sending the 完成 action must tick the item and clear the notification.
        done.actionIntent.send()
        settle(200)
        assertTrue(Items.find("p_hw")!!.done)
        assertTrue(nm.allNotifications.isEmpty())
    }

    /** The same account writes a personal item on another phone: it reaches the server, not this one. */
    private fun writtenOnAnotherPhone() {
        // The item is written straight to the server with udata_push. The local store lacks it
        // until a pull, as the assertion after this confirms.
        Api.rpc("udata_push", jsonOf("p" to JSONArray().put(jsonOf("ns" to Items.MINE, "k" to "p_phone2",
            "v" to jsonOf("id" to "p_phone2", "subject" to "另一台手机记的事"), "t" to System.currentTimeMillis()))))
        assertNull(Items.mineRecord("p_phone2"))
    }

    @Test fun signInSchedulesTheSyncJobWhichPullsTheServersData() {
        signUp()
        launch()
        val js = app.getSystemService(JobScheduler::class.java)!!
        // Signing in schedules the sync job under id 7701. waitFor is used because scheduling
        // follows the launch.
        waitFor("sync job scheduled") { js.getPendingJob(7701)?.service?.className == SyncJob::class.java.name }
        writtenOnAnotherPhone()
        val job = Robolectric.buildService(SyncJob::class.java).create().get()
        // Job id 7701 with empty extras. If onStartJob returns true, the work goes on after the
        // call, so the test then waits for jobFinished.
        val params = JobParameters(null, null, 7701, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        assertTrue(job.onStartJob(params))
        waitFor("job finished") { shadowOf(job).isJobFinished }
        assertEquals("另一台手机记的事", Items.mineRecord("p_phone2")?.str("subject"))
    }

    @Test fun signInStartsPushAndAPushMessageRefreshes() {
        signUp()
        launch()
        // Push is ready once its alias is set through the push SDK.
        waitFor("alias set through the push SDK") { Push.ready(app) }
        writtenOnAnotherPhone()
        // A bare message broadcast to this package is enough to make the app pull.
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE).setPackage(app.packageName))
        waitFor("refreshed on the push") { Items.mineRecord("p_phone2") != null }
    }

    @Test fun aWeChatTaskLandsInTheCollectInboxAndAChatLineDoesNot() {
        Collect.set(app, "on", true)
        val listener = Robolectric.buildService(CollectListener::class.java).create().get()
        // Posts notifications as if from Collect.WX, under a group title with a new-message count
        // appended.
        fun post(text: String) = listener.onNotificationPosted(StatusBarNotification(Collect.WX, Collect.WX, 1, null, 0, 0,
            Notification.Builder(app, "x").setContentTitle("软件工程2班（3条新消息）").setContentText(text).build(),
            Process.myUserHandle(), null, System.currentTimeMillis()))
        post("张老师：周五前提交实验报告")
        post("李同学：收到")
        val inbox = Collect.inbox()
        // Only the task line reaches the inbox; the chat line is dropped. The group name loses its
        // message-count suffix.
        assertEquals(1, inbox.size)
        assertEquals("软件工程2班", inbox[0].group)
        assertEquals("周五前提交实验报告", inbox[0].text)
    }

    @Test fun theBackupExportOpensThroughThePhotoProvider() {
        signUp()
        Items.saveMine(jsonOf("id" to "p_read", "subject" to "读完第三章", "event_time" to "", "done" to false))
        val a = launch()
        a.push(BackupPage(a))
        click(a.rootView, "发到微信、QQ 或存到手机")
        // The click starts a chooser. Its EXTRA_INTENT holds the send intent, which carries the
        // exported file's uri.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the file back through the content resolver shows the provider serves it and that
        // it contains the saved item.
        val text = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text.contains("读完第三章"))
    }
}
