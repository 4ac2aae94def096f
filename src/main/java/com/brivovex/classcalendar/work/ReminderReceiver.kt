/*
 * Handles every alarm and notification action by its action string. Focus-timer and pomodoro
 * alarms close out a phase, post a notification and arm the next local alarm. Coach alarms check
 * streak or goal state before notifying. Brief and tick refresh content and then reschedule. Done
 * marks an item complete and dismisses its notification. Any other action, including none, falls
 * through to the plain reminder path.
 */
package com.brivovex.classcalendar.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.TimeMaster
import com.brivovex.classcalendar.widget.Widgets

/**
 * 闹钟 / 通知动作的统一接收：专注/番茄结束、教练提醒、每日简报、小组件刷新，以及普通提醒通知。
 * 全部在本地触发、本地弹通知。
 */
class ReminderReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        Store.init(ctx)
        when (i.action) {
            ACTION_TM -> {
                // The phase is captured before reconcile so the message matches the phase that was
                // running; a failure gives "", which selects the break-ended text.
                val phase = try { TimeMaster.timer().optString("phase") } catch (e: Exception) { "" }
                val ended = try { TimeMaster.reconcile() } catch (e: Exception) { false }
                // A notification is posted only when reconcile reports an end, and the fixed id
                // 7101 replaces the previous timer notice.
                if (ended) Notify.show(ctx, 7101, "class",
                    if (phase == "focus") "🍅 专注完成" else "休息结束",
                    if (phase == "focus") "这一段专注已经记录，休息一下吧" else "准备开始下一段专注",
                    null, "timemaster", false)
                Background.pomoAlarm(ctx) // 续上下一个本地闹钟
                return
            }
            ACTION_POMO -> {
                // Both outcomes share id 7100 so a newer notice replaces the older one; any other
                // tick result posts nothing, but the alarm below is still re-armed.
                when (Plan.tick()) {
                    "focus" -> Notify.show(ctx, 7100, "class",
                        "🍅 一个番茄完成！", "休息 5 分钟吧，今天已经 ${Plan.today()} 个番茄", null, "plan", false)
                    "break" -> Notify.show(ctx, 7100, "class",
                        "休息结束", "准备下一个番茄吧 🍅", null, "plan", false)
                }
                Background.pomoAlarm(ctx) // 续上下一个本地闹钟
                return
            }
            ACTION_COACH -> {
                if (!Coach.on() || !Coach.opt("notify")) return
                val now = System.currentTimeMillis()
                val model = Coach.model()
                val kind = i.getStringExtra("kind") ?: ""
                // streak：今天还没续上才提醒；best：目标未达成且当前建议为 go 才提醒；其余直接提醒
                val send = if (kind == "streak") !(Coach.streak(model, now).today >= 1.0)
                    else kind != "best" || (!Coach.goal(model, now).met && Coach.now().mode == "go")
                if (send) {
                    // The best kind shows the coach's current advice text, and other kinds show
                    // the text from the intent.
                    val say = if (kind == "best") Coach.now().say else i.getStringExtra("text") ?: ""
                    Notify.show(ctx, 7200, "class", i.getStringExtra("title") ?: "", say,
                        null, if (kind == "weekly") "coach" else null, false)
                }
                return
            }
            // Brief and tick both reschedule after their work so the next alarm is set again.
            ACTION_BRIEF -> { Background.brief(ctx); Background.reschedule(ctx); return }
            ACTION_TICK -> { Widgets.update(ctx); Background.reschedule(ctx); return }
            ACTION_DONE -> {
                // 通知上的「完成」：打勾、收起这条通知、刷新小组件
                i.getStringExtra("key")?.let { Items.setDone(it, true) }
                ctx.getSystemService(android.app.NotificationManager::class.java)?.cancel(i.getIntExtra("nid", 1))
                Widgets.update(ctx); return
            }
        }

        val key = i.getStringExtra("key")
        // 课程 key 以 "crs_" 开头，不在 items 里，不查；其余查不到或已完成就不弹
        if (key != null && !key.startsWith("crs_") && Items.find(key)?.done != false) return
        val nid = i.getIntExtra("nid", 1)
        val ch = i.getStringExtra("ch") ?: "class"
        Notify.show(ctx, nid, ch, i.getStringExtra("title") ?: "", i.getStringExtra("text") ?: "",
            if (key?.startsWith("crs_") == false) key else null,
            if (key?.startsWith("crs_") == true) "course" else null,
            i.getBooleanExtra("done", false))
        Widgets.update(ctx)
    }

    companion object {
        const val ACTION_TICK = "com.brivovex.classcalendar.TICK"
        const val ACTION_POMO = "com.brivovex.classcalendar.POMO"
        const val ACTION_TM = "com.brivovex.classcalendar.TM"         // 专注/休息本地结束闹钟：到点即收尾+通知+续下一个
        const val ACTION_BRIEF = "com.brivovex.classcalendar.BRIEF"
        const val ACTION_COACH = "com.brivovex.classcalendar.COACH"   // 教练提醒：streak / best / weekly
        const val ACTION_DONE = "com.brivovex.classcalendar.DONE"     // 通知上的「完成」按钮
    }
}
