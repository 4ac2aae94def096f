/*
 * Schedules the app's background work: a persisted 15-minute JobScheduler job, plus AlarmManager
 * alarms that carry reminder, refresh, morning-brief, coach and timer data to ReminderReceiver.
 * After a data refresh, afterRefresh posts new-item notices and throttles a server push RPC, then
 * calls reschedule. reschedule cancels earlier reminder alarms, rebuilds them from Store, Items,
 * Courses and Prefs, and ends by calling coach. Alarms are told apart by PendingIntent request
 * codes: coach from 90, timers 98 and 99, reminders 100 to 137, refresh tick 138 and brief 139.
 * The preference files app, news and alarms hold the push throttle time, the seen item ids and the
 * last slot count.
 */
package com.brivovex.classcalendar.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Island
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.TimeMaster
import com.brivovex.classcalendar.core.When
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.push.Push
import com.brivovex.classcalendar.widget.Widgets

// 后台调度：
//   1. JobScheduler 15 分钟一次的周期任务，负责拉数据；
//   2. AlarmManager 闹钟，每条提醒一个，每次刷新都整体重排一遍。
object Background {

    /**
     * One reminder to be scheduled; each field is copied into the alarm intent as an extra of the
     * same name, with at as the trigger time.
     */
    class Plan(                 // 一次性提醒
        val at: Long, val ch: String, val title: String,
        val text: String, val key: String?, val done: Boolean,
    )

    /**
     * Reminders use only MAX-2 of these slots, so request codes 138 and 139 stay free for the tick
     * and brief alarms.
     */
    private const val MAX = 40             // 提醒闹钟的槽位数
    private const val JOB = 7701
    private fun alarm(ctx: Context) = ctx.getSystemService(AlarmManager::class.java)!!
    private fun exactOk(ctx: Context) =
        Build.VERSION.SDK_INT < 31 || alarm(ctx).canScheduleExactAlarms()

    // 已经排着同一个 SyncJob 就不重复排
    fun startJob(ctx: Context) {
        val s = ctx.getSystemService(JobScheduler::class.java)!!
        // The lookup is by id, so a pending job under JOB that runs some other service class gets
        // replaced by the schedule call below.
        if (s.getPendingJob(JOB)?.service?.className == SyncJob::class.java.name) return
        s.schedule(
            JobInfo.Builder(JOB, ComponentName(ctx, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L).setPersisted(true).build()
        )
    }

    // 数据刷新成功之后的一串附带动作：新事项通知、让服务端扫一次推送、重排闹钟、更新小部件。
    fun afterRefresh(ctx: Context) {
        try { news(ctx) } catch (_: Exception) {}
        // 最多每 5 分钟触发一次服务端推送扫描，失败静默吞掉
        try {
            val p = ctx.getSharedPreferences("app", 0)
            // With no saved tick the default is 0, so the first refresh while Store.me is set
            // passes the 300,000 ms (5 minute) check.
            if (Store.me != null && System.currentTimeMillis() - p.getLong("wx_tick_at", 0) > 5 * 60_000) {
                // The time is stored before the RPC is handed to Bg, so a failing call still waits
                // out the full 5 minutes.
                p.edit().putLong("wx_tick_at", System.currentTimeMillis()).apply()
                Bg.run { try { Api.rpc("wx_push_tick") } catch (_: Exception) {} }
            }
        } catch (_: Exception) {}
        // Unlike news and the push tick, these three calls are not wrapped, so an exception here
        // reaches the caller.
        reschedule(ctx)
        startJob(ctx)
        Widgets.update(ctx)
    }

    // 新事项提醒：拿上一次看过的 id 集合一减，自己添加的不算。
    private fun news(ctx: Context) {
        val c = Store.cls ?: return
        val p = ctx.getSharedPreferences("news", 0)
        // The key holds the class id, so each class keeps its own seen set.
        val key = "seen_${str(c, "id")}"
        val now = Store.items.map { it.opt("id").toString() }.toSet()
        val seen = p.getStringSet(key, null)
        // The stored set is replaced before comparing, so an item counts as new only on the first
        // refresh that sees it.
        p.edit().putStringSet(key, now).apply()
        if (seen == null) return                // 首次，不轰炸
        val new = Store.items.filter { it.opt("id").toString() !in seen && str(it, "created_by") != Api.uid }
        if (new.isEmpty() || !Prefs.newsOn(ctx)) return
        // 一天内收到过推送就不再发本地通知
        if (System.currentTimeMillis() - Push.lastArrived(ctx) < 86_400_000L) return
        val cls = str(c, "name")
        if (new.size == 1) {
            val it = new[0]
            val title = str(it, "subject").ifBlank { str(it, "summary").take(30) }
            val w = When.of(str(it, "event_time"))
            val lead = w?.let { "（${T.dayName(it.day)}${if (it.time.isNotEmpty()) " ${it.time}" else ""}）" }.orEmpty()
            // The id is 9000 plus the low 12 bits of the item id's hash, so it falls in 9000 to
            // 13095; a hash of 0x1234 gives 9000 + 0x234 = 9564.
            Notify.show(ctx, 9000 + (it.opt("id").hashCode() and 0xFFF), "news",
                "$cls：新${str(it, "msg_type").ifBlank { "通知" }}", "$title$lead", "c${it.opt("id")}",
                null, str(it, "msg_type") == "作业")
        } else {
            // The fixed id 9000 makes a later batch summary replace the earlier one. Its body
            // lists the first three subjects and ends with " 等".
            Notify.show(ctx, 9000, "news", "$cls：${new.size} 条新消息",
                new.take(3).joinToString("、") { str(it, "subject").ifBlank { "新事项" } } + " 等",
                null, "homework", false)
        }
    }

    // ── 早间摘要："今天有 X 节课、Y 件事、Z 项作业"，可在设置里关 ──
    fun brief(ctx: Context) {
        if (!Prefs.briefOn(ctx) || !Api.loggedIn) return
        val d = T.todayKey()
        val cs = if (Store.feat("courses")) Courses.on(d) else emptyList()
        val ev = Items.all().filter { it.day == d && !it.done && !it.hw }
        // Only dated pending homework whose T.dayDiff value is 0 or 1 is counted.
        val hw = Items.pendingHomework().filter { it.dated && T.dayDiff(it.day).let { n -> n in 0..1 } }
        if (cs.isEmpty() && ev.isEmpty() && hw.isEmpty()) return
        val parts = buildList {
            if (cs.isNotEmpty()) add("${cs.size} 节课" + (cs.firstOrNull()?.let { "（第一节 ${it.t0} ${it.name}）" } ?: ""))
            if (ev.isNotEmpty()) add("${ev.size} 件事")
            if (hw.isNotEmpty()) add("${hw.size} 项作业今明两天截止")
        }
        // The body has at most six lines, class lines first and then event lines. Id 8000 makes
        // each day's brief replace the last one.
        Notify.show(ctx, 8000, "brief", "早上好，今天有 " + parts.joinToString("、"),
            (cs.map { "${it.t0} ${it.name}" } + ev.map { (if (it.time.isNotEmpty()) "${it.time} " else "") + it.title }).take(6).joinToString("\n"),
            null, null, false)
    }

    fun reschedule(ctx: Context) {
        // 先取消上次排过的提醒，按较大者算免得尾巴上留活闹钟
        val s = ctx.getSharedPreferences("alarms", 0)
        // Taking the larger value means at least MAX codes, 100 to 139, are swept even when n is
        // missing or 0.
        val old = maxOf(s.getInt("n", 0), MAX)
        for (i in 0 until old) {
            // FLAG_NO_CREATE yields null when no matching intent exists, so only live slots are
            // cancelled. This intent has no action, so the tick and brief intents at 138 and 139
            // do not match it.
            val pi = PendingIntent.getBroadcast(ctx, 100 + i,
                Intent(ctx, ReminderReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (pi != null) { alarm(ctx).cancel(pi); pi.cancel() }
        }
        // When logged out nothing is rebuilt, and the coach alarms are left as they are.
        if (!Api.loggedIn) { s.edit().putInt("n", 0).apply(); return }

        val now = System.currentTimeMillis()
        // 36 hours is 129,600,000 ms.
        val horizon = now + 36 * 3_600_000L
        val out = mutableListOf<Plan>()
        // A lead of 10 minutes gives 600,000 ms, taken off each class and item start.
        val lead = Prefs.lead(ctx) * 60_000L
        val d0 = T.todayKey()

        // 上课前要提前，所以拿"今天+明天"两天的课。
        if (Prefs.classOn(ctx) && Store.feat("courses")) {
            for (d in listOf(d0, T.addDays(d0, 1))) for (c in Courses.on(d)) {
                // Courses with no m0 get no reminder.
                val m = c.m0 ?: continue
                val at = T.epoch(d, m) - lead
                // key=课程名_第几节_日期
                out += Plan(at, "class", "${Prefs.lead(ctx)} 分钟后上课：${c.name}",
                    "${c.t0}-${c.t1}${if (c.location.isNotEmpty()) " · 📍 ${c.location}" else ""} · 第${c.start}-${c.end}节",
                    "crs_${c.name}_${c.start}_$d", false)
            }
        }
        for (it in Items.all()) {
            // Finished and undated items are skipped; dated items without a time still reach the
            // homework branch.
            if (it.done || !it.dated) continue
            val m = T.min(it.time)
            if (it.hw) {
                if (!Prefs.hwOn(ctx)) continue
                // 作业的提醒单独管，和事项独立：
                //  截止前 1 小时——只在有具体截止时间时；
                //  前一晚 20:00——"明天要交"；
                //  当天早 7:30——截止在 12:00 之前的不发。
                if (m != null) out += Plan(T.epoch(it.day, m) - 3_600_000, "due",
                    "作业 1 小时后截止：${it.title}", "截止 ${T.dayName(it.day)} ${it.time}，做完了点「完成」", it.key, true)
                // 20 * 60 = 1200 minutes, the evening before the due day.
                out += Plan(T.epoch(T.addDays(it.day, -1), 20 * 60), "due",
                    "明天要交：${it.title}", "${if (m != null) "明天 ${it.time} 截止" else "明天截止"}，今晚做完吧", it.key, true)
                // A deadline at 10:00 (m = 600) gets no 7:30 plan, while 15:00 (m = 900) or no
                // time at all does.
                if (m == null || m >= 12 * 60) out += Plan(T.epoch(it.day, 7 * 60 + 30), "due",
                    "今天要交：${it.title}", "${if (m != null) "今天 ${it.time} 截止" else "今天截止"}", it.key, true)
                continue
            }
            // A non-homework item needs both a parsed time and the items switch.
            if (m == null || !Prefs.itemsOn(ctx)) continue
            val at = T.epoch(it.day, m) - lead
            out += Plan(at, "class", "${Prefs.lead(ctx)} 分钟后：${it.title}",
                T.dayName(it.day) + " " + it.time + (if (it.location.isNotEmpty()) " · 📍 ${it.location}" else ""), it.key, true)
        }

        // 只排 36 小时内、还没过去的，按时间先后取前 MAX-2 条
        val dues = out.filter { it.at >= now + 5_000 && it.at <= horizon }.sortedBy { it.at }.take(MAX - 2)
        // Only plans at least 5 s ahead and inside the horizon are kept, sorted by time and capped
        // at 38. Index i uses request code 100+i and notification id 1000+i, which runs up to 137
        // and 1037.
        dues.forEachIndexed { i, p ->
            val pi = PendingIntent.getBroadcast(ctx, 100 + i,
                Intent(ctx, ReminderReceiver::class.java).putExtra("nid", 1000 + i).putExtra("ch", p.ch)
                    .putExtra("title", p.title).putExtra("text", p.text).putExtra("key", p.key).putExtra("done", p.done),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            set(ctx, p.at, pi, exact = true)
        }

        // 找"下一个边界"：今明两天每节课的起止，到点再刷新一次
        val caps = mutableListOf<Long>()
        if (Store.feat("courses")) for (d in listOf(d0, T.addDays(d0, 1))) for (c in Courses.on(d)) {
            c.m0?.let { caps += T.epoch(d, it) }; c.m1?.let { caps += T.epoch(d, it) }
        }
        // 次日零点过 1 分钟也要刷
        caps += T.epoch(T.addDays(d0, 1), 0) + 60_000
        // Only the earliest boundary more than 5 s away is set, inexact, under code 138. It
        // replaces the previous tick through FLAG_UPDATE_CURRENT.
        caps.filter { it > now + 5_000 }.minOrNull()?.let { edge ->
            val pi = PendingIntent.getBroadcast(ctx, 138,
                Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            set(ctx, edge, pi, exact = false)
        }

        // 早间摘要：开启时每天 07:00，一次性闹钟
        if (Prefs.briefOn(ctx)) {
            val b0 = T.epoch(d0, 7 * 60)
            // If 07:00 today has passed, the brief goes to 07:00 tomorrow.
            val bt = if (b0 >= now) b0 else T.epoch(T.addDays(d0, 1), 7 * 60)
            val bpi = PendingIntent.getBroadcast(ctx, 139,
                Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_BRIEF),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            set(ctx, bt, bpi, exact = true)
        }

        // MAX is stored whatever the number of alarms set, so the next sweep covers all slots.
        s.edit().putInt("n", MAX).apply()
        coach(ctx)
    }

    // ── 教练提醒：先取消旧的 3 个槽位，再按 nudges 重排，不要求精确 ──
    fun coach(ctx: Context) {
        // Only codes 90, 91 and 92 are swept.
        var off = 0; for (i in 0 until 3) {
            val pi = PendingIntent.getBroadcast(ctx, 90 + i,
                Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_COACH),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (pi != null) { alarm(ctx).cancel(pi); pi.cancel() }
        }
        if (!Api.loggedIn || !Coach.on() || !Coach.opt("notify")) return
        // Any exception while ranking or building nudges gives an empty list, so no coach alarm is
        // set.
        for (b in (try {
            val c = Island.ctx()
            Coach.nudges(Island.rank(c.items, c.courses, c.now), c.courses, Coach.model(), System.currentTimeMillis())
        } catch (_: Exception) { emptyList<Coach.Nudge>() })) {
            // off grows by one per nudge, so the nth nudge uses code 90+n.
            val pi = PendingIntent.getBroadcast(ctx, 90 + off++,
                Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_COACH)
                    .putExtra("kind", b.kind).putExtra("title", b.title).putExtra("text", b.body),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            set(ctx, b.at, pi, exact = false)
        }
    }

    // 精确闹钟没授权就降级成非精确，不崩。
    private fun set(ctx: Context, at: Long, pi: PendingIntent, exact: Boolean) {
        val a = alarm(ctx)
        try {
            when {
                // An exact alarm is used only when asked for and allowed, which below API 31 is
                // always. Both calls still fire in Doze.
                exact && exactOk(ctx) -> a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                else -> a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (_: SecurityException) { a.set(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    fun exactAllowed(ctx: Context) = exactOk(ctx)

    // ── 番茄钟当前相位结束 + 计时大师结束的闹钟 ──
    fun pomoAlarm(ctx: Context) {
        val pi = PendingIntent.getBroadcast(ctx, 99,
            Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_POMO),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val s = com.brivovex.classcalendar.core.Plan.pomo()
        // Any mode other than focus or break cancels the phase alarm.
        if (s.mode != "focus" && s.mode != "break") alarm(ctx).cancel(pi)
        else set(ctx, s.end, pi, exact = true)

        // 计时大师的收尾通知：结束时刻不大于 0 表示不在跑，取消
        val pi2 = PendingIntent.getBroadcast(ctx, 98,
            Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_TM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A failing endsAt counts as 0, which cancels the alarm.
        val end = try { TimeMaster.endsAt() } catch (_: Exception) { 0L }
        if (end > 0) set(ctx, end, pi2, exact = true) else alarm(ctx).cancel(pi2)
    }
}
