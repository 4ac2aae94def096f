/*
 * Drives the tools reachable from Main through Robolectric and checks each result twice: on
 * screen, and in the stores and fake server behind it. Each test signs up, or joins a teacher's
 * class through student, then launches Main and clicks by visible text. It then reads back Items,
 * Coach, Plan, TimeMaster, Dplan or server rows. Time moves in one of two ways: idling the main
 * looper so the pages' own tick runnables fire, or rewriting a stored start or end time so the
 * next tick or alarm acts on it. The helpers walk view trees by position, so they depend on the
 * card and row layouts the pages build.
 */
package com.brivovex.classcalendar.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.TextView
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Dplan
import com.brivovex.classcalendar.core.DplanCore
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.TimeMaster
import com.brivovex.classcalendar.core.Tools
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.work.Guard
import com.brivovex.classcalendar.work.ReminderReceiver
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The tools run from Main: coach and game guard, 刷任务 and the study room, pomodoro and plan notes, time master, project and review plans. */
class ToolsJobsTest : AppTest() {

    /**
     * Decor view of the newest dialog. It is only usable after a click has opened one; otherwise
     * the non-null assertion throws.
     */
    private val dialog get() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Shadow of the main looper, fetched on each use. Idling it is what runs posted runnables and
     * delayed ticks.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * A getter, so the key is computed anew on every access rather than stored once for the test.
     */
    private val today get() = T.todayKey()

    /** A student approved into a teacher's class, signed in at the end; returns the class id. */
    private fun student(): String {
        val t = signUp("teacher", "王老师")
        val s = signUp()
        // Order matters: both accounts must exist before classOf links them, and the student is
        // signed in last so the Main launched afterwards acts as the student.
        return classOf(t, s).also { signIn(s) }
    }

    /** Signs up, starts Main and opens the tool [name] from the tools tab. */
    private fun tool(name: String): Main {
        signUp()
        val a = launch()
        // Tab index 3 is selected before the click. The click searches only tabArea, so the tool
        // name must be shown on that tab.
        a.selectTab(3)
        click(a.tabArea, name)
        return a
    }

    /**
     * Saves a not-done personal homework item at 20:00, with -daysAgo passed as the day offset.
     * Tests pass 0 for homework due tonight and larger values for older homework.
     */
    private fun homework(id: String, title: String, daysAgo: Int) = Items.saveMine(jsonOf("id" to id, "subject" to title,
        "event_time" to T.addDays(today, -daysAgo) + " 20:00", "kind" to "作业", "done" to false))

    /** The coach card's recommendation title (the line just above its buttons). */
    private fun coachPick(a: Main): String {
        // Steps from the first start button up to its button row, then up to the card, then reads
        // the first text of the view just before that row. Example: if the card holds [title
        // group, actions], indexOfChild(actions) is 1, so child 0 of child 0 is the title. Any
        // change to this nesting breaks the lookup.
        val actions = findAll(a.tabArea, "▶ 开始 25 分钟").first().parent as ViewGroup
        val card = actions.parent as ViewGroup
        return ((card.getChildAt(card.indexOfChild(actions) - 1) as ViewGroup).getChildAt(0) as TextView).text.toString()
    }

    /** The check box at the end of the row showing [title]. */
    private fun checkOf(root: View, title: String): View {
        var row = findAll(root, title).first().parent as ViewGroup
        // Climbs from the title's parent until the row's last child is a TextView with empty text
        // and a click listener, which is how the check box is recognised. If no ancestor ends in
        // such a view, the climb reaches a parent that is not a ViewGroup and the cast throws.
        while (row.getChildAt(row.childCount - 1).let { it !is TextView || it.text.isNotEmpty() || !it.hasOnClickListeners() }) row = row.parent as ViewGroup
        return row.getChildAt(row.childCount - 1)
    }

    /**
     * Settles 300 ms after the click so the store write and redraw it posts have run before the
     * next assertion.
     */
    private fun tick(v: View) { v.performClick(); settle(300) }

    /** Lets Robolectric's clock run [s] seconds, as the pages' own tick runnables see it. */
    private fun runFor(s: Long) { looper.idleFor(Duration.ofSeconds(s)); settle(500) }

    /** The 刷任务 page on top (its root holds the swipe hint). */
    private fun flow(a: Main) = findAll(a.rootView, "上划：下一张").single().parent.parent as View

    /** The alarm the program set for [action]. */
    private fun alarm(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { it.operation?.let { pi -> shadowOf(pi).savedIntent.action } == action }

    /** 刷任务 deals no cards from 23:00 to 05:00 Beijing time: then it says so and closes. */
    private fun night(): Boolean {
        // Hours 5 through 22 count as day, so 23 and 0–4 fall through to the toast check. Example:
        // at 22:59 the hour is 22 and this returns false; at 23:00 the toast is asserted and this
        // returns true.
        if (T.now().hour in 5..22) return false
        assertEquals("夜深了，今天不刷了，睡饱了明天效率更高 🌙", ShadowToast.getTextOfLatestToast())
        return true
    }

    // ---- coach ----

    @Test fun theCoachSuggestsTheHomeworkLeftAndLearnsWhenItIsDone() {
        signUp()
        homework("p_hw1", "高数习题 3.2", 1)
        val a = launch()
        // The coach card is absent until it is switched on with 开启.
        assertFalse(shows(a.tabArea, "今日教练"))
        click(a.tabArea, "开启")
        assertTrue(Coach.on())
        assertEquals("高数习题 3.2", coachPick(a))
        // Marking the pick done must tick the item and also log an "acc" entry keyed by its id.
        // Once that homework is finished the done button disappears.
        click(a.tabArea, "✓ 做完了")
        assertTrue(Items.find("p_hw1")!!.done)
        assertTrue(Coach.log().any { it.e == "acc" && it.k == "p_hw1" })
        assertFalse(shows(a.tabArea, "✓ 做完了"))
        click(a.tabArea, "本周复盘")
        // The weekly review counts against last week, so the single completion shows as one more
        // than before.
        assertTrue(shows(a.rootView, "比上周多完成了 1 件"))
    }

    @Test fun skippingASuggestionBringsUpTheNextHomework() {
        signUp()
        homework("p_new", "英语作文", 1)
        homework("p_old", "物理实验报告", 3)
        val a = launch()
        click(a.tabArea, "开启")
        // The homework one day back is suggested before the one three days back.
        assertEquals("英语作文", coachPick(a))
        click(a.tabArea, "换一个")
        assertEquals("物理实验报告", coachPick(a))
        // Skipping stores a time in the future for the skipped id. Until that time passes, the id
        // stays out of the pick.
        assertTrue(Coach.skips().getValue("p_new") > System.currentTimeMillis())
    }

    @Test fun theGameGuardAsksOverAGameOnceBothPermissionsAreGiven() {
        signUp()
        val game = "com.example.kingsgame"
        // The package is both installed with the game category and resolvable as a launcher
        // activity; the guard page lists it only with both.
        val info = ApplicationInfo().apply { packageName = game; category = ApplicationInfo.CATEGORY_GAME; nonLocalizedLabel = "王者峡谷" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = game; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = game; name = "$game.Main"; applicationInfo = info } })
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "捞捞教练")
        click(a.rootView, "打开游戏时问我一句")
        // Overlay permission is still off, so turning the guard on gives this toast, lists the
        // game and marks one of the two permissions as already allowed.
        assertEquals("还要给下面两个权限才能用", ShadowToast.getTextOfLatestToast())
        assertTrue(shows(a.rootView, "王者峡谷") && shows(a.rootView, "✓ 已允许"))
        click(a.rootView, "去允许")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // Guard.Watch must not start while a permission is missing. The sequence drains every
        // service start recorded so far.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == Guard.Watch::class.java.name })

        ShadowSettings.setCanDrawOverlays(true)
        // With overlay allowed, reopening the coach page is what starts Guard.Watch.
        a.onBackPressed(); click(a.tabArea, "捞捞教练")
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == Guard.Watch::class.java.name }
        val watch = Robolectric.buildService(Guard.Watch::class.java, start).create().get()
        // A game resume one second in the past is the event the watch finds when it runs.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setPackage(game).setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        // buildService only ran onCreate, so the start command is delivered by hand, followed by a
        // settle.
        watch.onStartCommand(start, 0, 1); settle(500)
        // A foreground service: Android 8+ stops a plain one soon after the app goes to the background.
        assertTrue(shadowOf(watch).lastForegroundNotification != null)
        // The question view is added through the service's own window manager. It is therefore
        // found among that shadow's views, not in Main.
        val ask = Shadow.extract<ShadowWindowManagerImpl>(watch.getSystemService(WindowManager::class.java) as WindowManagerImpl).views
            .last { shows(it, "先做 5 分钟再玩？") }
        click(ask, "先做 5 分钟")
        // Choosing to do something first opens Main with go=plan; last() takes the newest such
        // start.
        assertEquals("plan", generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == Main::class.java.name }.getStringExtra("go"))
        // One question asked and one do-first answer, matching the page line checked next.
        assertEquals(1 to 1, Guard.stat())
        a.onBackPressed(); click(a.tabArea, "捞捞教练")
        assertTrue(shows(a.rootView, "今天问了 1 次，1 次你选了先做事"))
        watch.onDestroy()
    }

    // ---- focus flow ----

    @Test fun aFocusCardRunToTheEndAddsItsMinutesToTheStudyRoom() {
        val cid = student()
        val a = launch()
        click(a.tabArea, "开启")
        // With nothing urgent, the coach shows no 刷任务 from 23:00 to 05:00 and says to sleep.
        if (T.now().hour !in 5..22) return assertTrue(shows(a.tabArea, "🌙 明天的事明天再说"))
        click(a.tabArea, "刷任务")
        // The student is alone in the class's room, so the line says they started first.
        waitFor("room line") { shows(a.rootView, "你是今天班里第一个开始的") }
        assertTrue(shows(flow(a), "🚀 开头 · 2 分钟"))
        // After 60 seconds the two-minute card is still running, and no study minutes have been
        // sent yet.
        runFor(60)
        assertTrue(shows(flow(a), "跳过这张") && server.rows("study_min").isEmpty())
        // A page opened over the deck and closed again: the card goes on counting.
        a.push(AskPage(a)); a.onBackPressed()
        // Another 61 seconds makes 121 in all, past the card's two minutes. That ends the card,
        // sends the minutes and updates the room line.
        runFor(61)
        waitFor("room after the ping") { shows(flow(a), "今天全班 2 分钟 · 班级连续 1 天") }
        assertTrue(shows(flow(a), "继续 ↑") && shows(flow(a), "今天第一张，必掉！"))
        // Exactly one study_min row exists for this class and day, and it holds 2 minutes.
        assertEquals(2, server.rows("study_min").single { it.str("cid") == cid && it.str("day") == today }.optInt("min"))
        assertEquals(1, Coach.log().count { it.e == "flow" && it.m == 2 })
        click(a.rootView, "✕")
        assertEquals("这次专注了 2 分钟，掉了 1 样东西 👏", ShadowToast.getTextOfLatestToast())
        // Closing the deck leaves the room, which removes the study row. waitFor is used because
        // the removal finishes after the click.
        waitFor("left the room") { server.rows("study").isEmpty() }
    }

    @Test fun skippedCardsCountNoMinutesAndTheCheckCardTicksTheHomework() {
        student()
        homework("p_essay", "英语作文", 0)
        val a = launch()
        click(a.tabArea, "开启")
        // From 00:00 to 05:00 tonight's 20:00 homework is neither late nor urgent: the coach says to sleep.
        if (shows(a.tabArea, "🌙 明天的事明天再说")) return assertTrue(T.now().hour !in 5..22)
        click(a.tabArea, "刷任务")
        if (night()) return
        assertTrue(shows(a.rootView, "把作业拿出来，读完第一题"))
        // Three skips pass the opening cards and reach the check card for the homework. Each
        // runFor(1) lets the deck deal the next card.
        repeat(3) { click(flow(a), "跳过这张"); runFor(1) }
        assertTrue(shows(flow(a), "「英语作文」做完了吗？"))
        click(flow(a), "✓ 做完了"); runFor(1)
        assertTrue(Items.find("p_essay")!!.done)
        assertTrue(shows(flow(a), "复习 / 预习"))
        // Neither skipped cards nor the check card count minutes: there is no study_min row and no
        // "flow" log entry.
        assertTrue(server.rows("study_min").isEmpty() && Coach.log().none { it.e == "flow" })
    }

    // ---- plan and focus ----

    @Test fun aPomodoroInThePlanPageCountsOnTheGrowthTab() {
        val cid = student()
        val a = launch()
        a.selectTab(2)
        click(a.tabArea, "规划与专注")
        click(a.rootView, "15 分钟")
        // single() requires exactly one input with this hint.
        inputs(a.rootView).single { it.hint.startsWith("这个番茄做什么") }.setText("背单词")
        click(a.rootView, "开始专注 15 分钟")
        assertTrue(shows(a.rootView, "专注：背单词") && shows(a.rootView, "15:00"))
        // The alarm is set for the stored pomodoro end, so the end is still signalled if the page
        // is gone.
        assertEquals(Plan.pomo().end, alarm(ReminderReceiver.ACTION_POMO).triggerAtTime)
        // Fifteen minutes pass: the stored end moves into the past and the page's tick sees it.
        Kv.setQuiet(Plan.POMO, Kv.obj(Plan.POMO).put("end", System.currentTimeMillis() - 1))
        runFor(1)
        assertTrue(shows(a.rootView, "休息一下") && shows(a.rootView, "今天 1 个番茄"))
        click(a.rootView, "跳过休息")
        a.onBackPressed()
        assertTrue(shows(a.tabArea, "今天 1 个番茄 · 本周 1 个"))
        // The +2 line appears only after the growth write completes, hence waitFor.
        waitFor("xp for the pomodoro") { shows(a.tabArea, "今天 +2 经验") }
        // The growth row's r joins the day and the day's pomodoro count with "|". The first
        // pomodoro today gives "$today|1".
        assertEquals("$today|1", server.rows("growth").single { it.str("cid") == cid && it.str("k") == "pomo" }.str("r"))
    }

    @Test fun theSixThingsNotDoneMoveToTomorrow() {
        val a = tool("规划与专注")
        click(a.rootView, "六件事")
        // Each entry is written through its own dialog; only the first two slots are filled.
        for ((i, s) in listOf("背 30 个单词", "写实验报告").withIndex()) {
            click(a.rootView, "写下第 ${i + 1} 重要的事")
            inputs(dialog).single().setText(s)
            click(dialog, "确定")
        }
        tick(checkOf(a.rootView, "背 30 个单词"))
        // Only the unticked entry moves. Today keeps the ticked one, and tomorrow's list starts
        // with the moved one.
        click(a.rootView, "没做完的挪到明天")
        assertEquals("挪了 1 件到明天", ShadowToast.getTextOfLatestToast())
        assertTrue(shows(a.rootView, "背 30 个单词") && !shows(a.rootView, "写实验报告"))
        click(a.rootView, "明天")
        assertTrue(shows(a.rootView, "写实验报告") && !shows(a.rootView, "背 30 个单词"))
        assertEquals("写实验报告", Plan.ivy(T.addDays(today, 1))[0].str("text"))
    }

    // ---- time master ----

    @Test fun threeFrogsAreSetAndOneIsTicked() {
        val a = tool("时间管理大师")
        for (f in listOf("交实验报告", "背第三单元单词", "整理错题")) {
            click(a.rootView, "填写")
            // Destructuring needs at least two inputs in the dialog: the frog's title and the
            // planned minutes.
            val (title, plan) = inputs(dialog)
            title.setText(f); plan.setText("40")
            click(dialog, "保存")
        }
        tick(checkOf(a.rootView, "背第三单元单词"))
        // Frogs keep the order they were entered in, so only the second one is done.
        assertEquals(listOf(false, true, false), TimeMaster.frogs(today, false).map { it.optBoolean("done") })
        a.onBackPressed()
        assertTrue(shows(a.tabArea, "今天的青蛙 1/3 只"))
    }

    @Test fun aFrogsFocusEndsThroughTheAlarmAndIsCreditedToTheFrog() {
        val a = tool("时间管理大师")
        click(a.rootView, "填写")
        inputs(dialog)[0].setText("交实验报告")
        click(dialog, "保存")
        click(a.rootView, "专注这件事")
        click(a.rootView, "开始 / 继续")
        assertTrue(shows(a.rootView, "专注 · 进行中") && shows(a.rootView, "交实验报告"))
        a.onBackPressed()
        // Twenty-five minutes pass with the app in the background; the alarm the page set fires.
        val tm = alarm(ReminderReceiver.ACTION_TM)
        assertEquals(TimeMaster.endsAt(), tm.triggerAtTime)
        val st = "personal_time-master_pomodoro_state"
        // Moving the stored start 25 minutes back makes the receiver treat the focus as finished.
        Kv.setQuiet(st, Kv.obj(st).put("startTimestamp", System.currentTimeMillis() - 25 * 60_000L))
        // The receiver is called directly with the alarm's saved intent rather than by firing the
        // alarm.
        ReminderReceiver().onReceive(app, shadowOf(tm.operation).savedIntent)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString("android.title") == "🍅 专注完成" })
        assertEquals(1, Plan.today())
        click(a.tabArea, "时间管理大师")
        // This frog was saved without planned minutes, so it shows 0 planned next to the 25
        // focused.
        assertTrue(shows(a.rootView, "计划 0 分钟 · 已专注 25 分钟"))
        click(a.rootView, "专注记录")
        assertTrue(shows(a.rootView, "交实验报告") && shows(a.rootView, "$today · 25 分钟"))
    }

    // ---- project breakdown and review schedule ----

    @Test fun aProjectIsSplitByRulesSavedAsItemsAndAMissedStepMovesOn() {
        val a = tool("大作业拆解")
        click(a.rootView, "拆一个大作业")
        inputs(a.rootView)[0].setText("数据库课程设计")
        click(a.rootView, "拆成小步")
        // With no AI service deployed, the steps come from fixed rules. waitFor is used because
        // the split completes after the click returns.
        waitFor("rule steps") { shows(a.rootView, "AI 服务还没部署，先按常见做法拆好了") }
        assertTrue(shows(a.rootView, "实现核心功能"))
        click(a.rootView, "排进日程")
        val id = Dplan.projects().single().str("id")
        // A project's plan items include one fixed deadline entry; every other item is a step.
        val steps = Dplan.planItems(id).filter { !it.optBoolean("fixed") }
        val due = T.addDays(today, 7)
        assertEquals("排好了，${steps.size} 段写进了日程", ShadowToast.getTextOfLatestToast())
        assertEquals(8, steps.map { it.str("unit") }.distinct().size)
        // Every step falls between today and the due date inclusive. The first ten characters of
        // event_time are compared as text.
        assertTrue(steps.map { it.str("event_time").take(10) }.all { it >= today && it <= due })
        assertTrue(steps.map { it.str("event_time").take(10) }.distinct().size >= 5)
        // The fixed entry sits at 23:59 on the due day.
        assertEquals("$due 23:59", Dplan.planItems(id).single { it.optBoolean("fixed") }.str("event_time"))
        a.onBackPressed()

        // A day goes by and the first step was not done.
        val first = steps.minBy { it.str("event_time") }.str("id")
        // Rewrites the earliest step to 20:00 of the previous day in the stored list. Reopening
        // the tool then finds that step overdue.
        Kv.set(Items.MINE, org.json.JSONArray(Items.mine().map { if (it.str("id") == first) it.put("event_time", T.addDays(today, -1) + " 20:00") else it }))
        click(a.tabArea, "大作业拆解")
        assertTrue(shows(a.rootView, "「数据库课程设计」有 1 步没做完，已经帮你顺延到后面几天"))
        assertTrue(shows(a.rootView, "已顺延 1 项"))
        val now = Dplan.planItems(id).filter { !it.optBoolean("fixed") }
        assertEquals(8, now.map { it.str("unit") }.distinct().size)
        // After the shift the same eight units remain, and all of them are again within
        // today..due.
        assertTrue(now.all { it.str("event_time").take(10) in today..due })
    }

    @Test fun aReviewPlanIsMadeFromTwoExams() {
        val maths = T.addDays(today, 10); val english = T.addDays(today, 12)
        val a = tool("期末复习排期")
        // The exams as the countdown tool keeps them; the new plan is prefilled from them.
        Tools.saveExam(null, "高等数学", maths, "")
        Tools.saveExam(null, "大学英语", english, "")
        click(a.rootView, "排一个复习计划")
        // Both exams are prefilled into the new plan at 09:00 on their days.
        assertTrue(shows(a.rootView, DplanCore.md(maths) + " 09:00") && shows(a.rootView, DplanCore.md(english) + " 09:00"))
        click(a.rootView, "排进日程")
        assertTrue(shows(a.rootView, "重新排（旧计划归档）"))
        val items = Dplan.planItems(Dplan.currentReview()!!.str("id"))
        assertEquals("排好了：2 门考试，${items.count { !it.optBoolean("fixed") }} 段复习", ShadowToast.getTextOfLatestToast())
        // The two exams become the fixed items, in date order.
        assertEquals(listOf("$maths 09:00", "$english 09:00"), items.filter { it.optBoolean("fixed") }.map { it.str("event_time") })
        for ((course, day) in listOf("高等数学" to maths, "大学英语" to english)) {
            val mine = items.filter { !it.optBoolean("fixed") && it.str("subject").contains(course) }
            assertTrue(mine.all { it.str("event_time").take(10) < day })
            // Each course's review blocks lie before its exam day. Exactly one, the pre-exam
            // review, falls on the day before.
            assertEquals(T.addDays(day, -1), mine.single { it.str("subject").endsWith("考前回顾") }.str("event_time").take(10))
        }
    }
}
