/*
 * Draws a three-tab page from data held in TimeMaster, which returns JSON objects and exposes the
 * mutators the page calls. Every user action calls a TimeMaster mutator and then render(), which
 * rebuilds body from scratch for the tab selected by tab. The frog tab and its edit dialog share
 * the day field. The focus tab creates clock, barBox and bar, which paint() later updates in
 * place. After every start, pause, reset or skip, the page calls Background.pomoAlarm and then
 * re-renders.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.TimeMaster
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.work.Background
import org.json.JSONObject
import kotlin.math.ceil

// The 时间管理大师 page: three frogs, the pomodoro timer and the focus record. While the page is shown,
// a one-second tick reconciles the timer; a finished phase re-renders the page, otherwise only the
// clock and the bar are repainted.
class TimeMasterPage(a: Main) : Page(a) {
    /**
     * Every tab draws into this container. The scaffold callback in build assigns it, so it can
     * only be used after view has been built.
     */
    private lateinit var body: LinearLayout
    /**
     * 0 selects the frogs tab, 1 the focus tab, and any other value the stats tab. It changes from
     * the Seg callback and from the "专注这件事" button.
     */
    private var tab = 0
    /**
     * The date key the frog tab shows. frogEdit and the assign link read it too, and it survives
     * re-renders until it is picked again or reset to today.
     */
    private var day = T.todayKey()
    /**
     * These three views are created only by focus() and read by paint(). They stay null until the
     * focus tab has been drawn once, and paint returns early for a missing box or bar.
     */
    private var clock: TextView? = null
    private var barBox: FrameLayout? = null
    private var bar: View? = null

    /**
     * Exceptions from reconcile or rendering are swallowed. The next post still runs, so the loop
     * keeps going until onHide removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            try {
                // A true result means a phase finished. The phase label, buttons and bar colour
                // all change, so a full render is needed instead of a repaint.
                if (TimeMaster.reconcile()) {
                    toast(a, "这一段计时已完成")
                    clock?.let { buzz(it) }
                    render()
                } else paint()
            } catch (e: Exception) {}
            // This call sits outside the try block, so a failing tick still schedules the next
            // one.
            Bg.main.postDelayed(this, 1000)
        }
    }

    override fun build(): View = scaffold("时间管理大师") { body = it }

    override fun onShow() {
        // Removing first stops a second onShow from starting a second self-rescheduling loop,
        // which would tick twice per second.
        Bg.main.removeCallbacks(tick)
        Bg.main.post(tick)
    }

    override fun onHide() {
        Bg.main.removeCallbacks(tick)
        // focus() may have set this flag. Clearing it here means the screen is not kept on after
        // leaving the page.
        a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Cheap repaint between renders: rewrites the clock text and the bar fill in place.
    private fun paint() {
        val t = TimeMaster.timer()
        // Remaining time is rounded up to whole seconds. For example, 59.2 becomes 60 and shows as
        // "01:00", so the clock reads 00:00 only when nothing is left.
        val s = ceil(TimeMaster.remaining(t)).toInt()
        clock?.text = "%02d:%02d".format(s / 60, s % 60)
        val box = barBox ?: return
        val fill = bar ?: return
        // Before the first layout pass the box is 0 wide. focus() therefore posts paint() to run
        // after layout.
        if (box.width <= 0) return
        // A zero or negative duration is raised to 1, which avoids dividing by zero.
        val total = t.optDouble("duration").coerceAtLeast(1.0)
        val p = s / total
        val lp = fill.layoutParams
        // The fill shows the elapsed fraction. With a duration of 1500 and 375 left, p is 0.25, so
        // the fill covers 75% of the box.
        lp.width = (box.width * (1 - p)).toInt()
        fill.requestLayout()
        fill.layoutParams = lp
    }

    override fun render() {
        view // first access builds the page, which assigns body
        keepScroll(body)
        toolHead(body, "少一点拖延，多一点掌控", "先吃掉最重要的三只青蛙，再用一个番茄，认真做好一件事。")
        // Picking a segment stores its index and rebuilds the whole page.
        body.add(Seg(ctx, listOf("三只青蛙", "番茄专注", "专注记录"), tab) { tab = it; render() }, 12)
        try {
            // An exception from any tab is drawn into the body by err, so the header and the
            // segment control still show.
            when (tab) { 0 -> frogs(); 1 -> focus(); else -> stats() }
        } catch (e: Exception) { err(body, e) }
    }

    // 三只青蛙 — one date strip drives both the daily and the weekly three.
    private fun frogs() {
        val b = body
        val strip = row(ctx).apply { margins(0, 12) }
        strip.addView(ctx.text("📅 ${T.md(day)} ${T.wk(day)}", 15f, C.text, SEMI).apply {
            pad(12, 8); bg(C.card, 12, C.line)
            tap { Dialogs.pickDate(ctx, day) { day = it; render() } }
        })
        // The "回到今天" shortcut appears only while another day is selected.
        if (day != T.todayKey()) strip.addView(ctx.text("回到今天", 13f, C.accent, SEMI).apply {
            pad(12, 8); tap { day = T.todayKey(); render() }
        })
        b.addView(strip)

        // Daily comes first, so today's three are drawn above the week's three.
        listOf(false, true).forEach { weekly ->
            b.addView(ctx.section(
                if (weekly) "本周的三件大事" else "今天，先做这三件事",
                if (weekly) "让每天的努力有方向" else ""))
            // The index i identifies the slot. It is what toggleFrog and saveFrog receive, and the
            // title falls back to a placeholder when empty.
            TimeMaster.frogs(day, weekly).forEachIndexed { i, f ->
                val card = card(ctx, 14, 16).apply {
                    // Finished frogs stay listed but are faded to 60% opacity.
                    margins(0, if (i == 0) 0 else 8); if (f.optBoolean("done")) alpha = 0.6f
                }
                val r = row(ctx)
                r.addView(ctx.text("${i + 1}", 14f, Color.WHITE, HEAVY).apply {
                    gravity = Gravity.CENTER
                    bg(if (weekly) C.purple else C.green, 9)
                }, LinearLayout.LayoutParams(dp(26), dp(26)))
                r.addView(col(ctx).apply { pad(10, 0) }.also { c ->
                    c.addView(ctx.text(f.str("title").ifEmpty { if (weekly) "给这一周一个方向" else "写下最重要的一件事" }, 15f,
                        if (f.str("title").isEmpty()) C.mutedText else C.text, SEMI))
                    val sub = if (weekly) {
                        if (f.str("due").isNotEmpty()) "截止 ${f.str("due")}" else "尚未设置截止日期"
                    } else {
                        // Focused minutes are rounded for display, so 24.6 shows as 25.
                        val plan = f.optInt("planMin"); val actual = Math.round(f.optDouble("actualMin"))
                        // With stars at 3 this appends " · ★★★"; with 0 or less it appends
                        // nothing.
                        val star = if (f.optInt("stars") > 0) " · " + "★".repeat(f.optInt("stars")) else ""
                        "计划 ${plan} 分钟 · 已专注 ${actual} 分钟$star"
                    }
                    c.addView(ctx.text(sub, 12f, C.sub))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The frog is toggled by day, list and slot. A failure only shows a toast.
                r.addView(check(a, f.optBoolean("done")) {
                    try { TimeMaster.toggleFrog(day, weekly, i); render() } catch (e: Exception) { toast(a, e.message ?: "") }
                }, LinearLayout.LayoutParams(dp(24), dp(24)))
                card.addView(r)
                if (f.str("note").isNotEmpty()) card.add(ctx.text(f.str("note"), 12.5f, C.sub), 6)

                val acts = row(ctx).apply { margins(0, 8) }
                acts.addView(ctx.text(if (f.str("title").isEmpty()) "填写" else "编辑", 13f, C.accent, SEMI).apply {
                    pad(10, 5); bg(C.selected, 10)
                    tap { frogEdit(weekly, i, f) }
                })
                // Only a daily frog that has a title can be sent to the timer.
                if (!weekly && f.str("title").isNotEmpty()) {
                    acts.addView(ctx.text("🍅 专注这件事", 13f, C.red, SEMI).apply {
                        pad(10, 5); bg(C.dangerBg, 10)
                        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) }
                        tap {
                            try {
                                // No task id is passed. Instead a link object carries the day, the
                                // frog id and the title, and the page then jumps to the focus tab.
                                TimeMaster.assign(null, f.str("title"), JSONObject().put("day", day).put("id", f.str("id")).put("title", f.str("title")))
                                tab = 1; render()
                            } catch (e: Exception) { toast(a, e.message ?: "") }
                        }
                    })
                }
                card.addView(acts)
                b.addView(card)
            }
        }
    }

    private fun frogEdit(weekly: Boolean, i: Int, f: JSONObject) {
        val c = col(ctx)
        c.pad(20, 18, 20, 18)
        lateinit var d: Dialog
        // These locals are edited by the star, priority and date controls. They are written back
        // only when 保存 succeeds, so cancelling changes nothing.
        var stars = f.optInt("stars"); var prio = f.str("priority"); var due = f.str("due")
        c.addView(ctx.text("安排这只青蛙", 18f, C.text, BOLD))
        val title = ctx.input("最重要的事，比如：完成实验报告", f.str("title"))
        c.add(title, 12)

        val starRow = row(ctx)
        fun drawStars() {
            starRow.removeAllViews()
            starRow.addView(ctx.text("重要程度  ", 14f, C.sub))
            // Stars up to the current value are filled. With stars at 3 the row reads ★★★☆☆, and
            // tapping a star redraws the whole row.
            for (n in 1..5) starRow.addView(ctx.text(if (n <= stars) "★" else "☆", 24f, C.c("#e0a526")).apply {
                pad(4, 0); tap { stars = n; drawStars() }
            })
        }
        drawStars(); c.add(starRow, 10)
        val prioRow = row(ctx)
        fun drawPrio() {
            prioRow.removeAllViews()
            // The chip whose key equals prio is highlighted. Tapping a chip redraws the row so
            // only one stays selected.
            TimeMaster.PRIOS.forEach { (k, label) ->
                prioRow.addView(ctx.text(label, 12.5f, if (k == prio) Color.WHITE else C.text).apply {
                    pad(10, 6); bg(if (k == prio) C.accent else C.mutedBg, 12)
                    tap { prio = k; drawPrio() }
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
            }
        }
        drawPrio(); c.add(HorizontalScrollView(ctx).apply { addView(prioRow) }, 10)

        // A stored plan of 0 or less shows as an empty field, not as "0".
        val plan = ctx.input("计划时长（分钟）", if (f.optInt("planMin") > 0) f.optInt("planMin").toString() else "", false, 2)
        val dueBtn = ctx.text("", 15f, C.text).apply { pad(14, 12); bg(C.mutedBg, 12) }
        fun redraw() { dueBtn.text = "截止日期：" + if (due.isEmpty()) "点这里选（可不填）" else due }
        // Weekly frogs get the due-date picker and daily frogs get the plan field. The field that
        // is not shown keeps the frog's stored value, so saveFrog receives it unchanged.
        if (weekly) { redraw(); dueBtn.setOnClickListener { Dialogs.pickDate(ctx, due.ifEmpty { T.todayKey() }) { due = it; redraw() } }; c.add(dueBtn, 10) }
        else c.add(plan, 10)
        val note = ctx.input("行动备注：把第一步写得具体一点…", f.str("note"), true).apply { minLines = 2 }
        c.add(note, 10)

        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        c.add(err, 6)
        c.add(ctx.button("保存") {
            try {
                // A non-numeric or empty plan is sent as 0. The done state is passed through, so
                // editing does not untick a frog.
                TimeMaster.saveFrog(day, weekly, i, title.text.toString(), stars, prio,
                    plan.text.toString().toIntOrNull() ?: 0, due, note.text.toString(), f.optBoolean("done"))
                // On success the keyboard is hidden and the dialog closed before re-rendering. On
                // failure the exception message appears in red and the dialog stays open.
                Dialogs.hideKeyboard(c); d.dismiss(); render()
            } catch (e: Exception) { err.text = e.message; err.visibility = View.VISIBLE }
        }, 10)
        // d is assigned last. This is fine because the save button cannot be tapped before the
        // dialog is shown.
        d = Dialogs.show(ctx, ScrollView(ctx).apply { addView(c) }, true)
    }

    private fun focus() {
        val t = TimeMaster.timer(); val s = TimeMaster.settings()
        // Keep the screen on while the timer runs, if the settings ask for it.
        if (t.optBoolean("isRunning") && s.optBoolean("keepScreenOn")) a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val card = card(ctx, 18, 22).apply {
            gravity = Gravity.CENTER_HORIZONTAL; margins(0, 12)
        }
        // A phase missing from PHASE is labelled 专注.
        val phaseLabel = TimeMaster.PHASE[t.str("phase")] ?: "专注"
        card.addView(ctx.text("$phaseLabel · ${if (t.optBoolean("isRunning")) "进行中" else "准备好了"}", 13.5f, C.sub, SEMI).apply {
            gravity = Gravity.CENTER
        })
        // The clock is recreated on every render, so paint() always writes into the view currently
        // on screen.
        clock = ctx.text("", 52f, C.text, HEAVY).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
        card.addView(clock)
        card.addView(ctx.text(t.str("currentTaskTitle").ifEmpty { "一次只专注一件事" }, 14f, C.text).apply {
            gravity = Gravity.CENTER
        })

        barBox = FrameLayout(ctx).apply { bg(C.mutedBg, 4) }
        // The fill is red during the focus phase and green in any other phase. It starts 0 wide
        // until paint() sizes it.
        bar = View(ctx).apply { bg(if (t.str("phase") == "focus") C.red else C.green, 4) }
        barBox!!.addView(bar, FrameLayout.LayoutParams(0, -1))
        card.addView(barBox, LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(14) })
        // The post lets the box be laid out first, so paint() sees a real width.
        barBox!!.post { paint() }

        val acts = row(ctx).apply { margins(0, 16) }
        acts.addView(ctx.button(if (t.optBoolean("isRunning")) "暂停" else "开始 / 继续",
            if (t.optBoolean("isRunning")) C.selected else C.red,
            if (t.optBoolean("isRunning")) C.accent else Color.WHITE) {
            try {
                // The timer is read again here, so the button acts on its current state rather
                // than on the snapshot t taken at render time.
                if (TimeMaster.timer().optBoolean("isRunning")) TimeMaster.pause() else TimeMaster.start()
                Background.pomoAlarm(a); render()
            } catch (e: Exception) { toast(a, e.message ?: "") }
        }, LinearLayout.LayoutParams(0, dp(46), 1f))
        acts.addView(ctx.button("重置", C.mutedBg, C.sub) {
            // Reset happens only after confirmation. The dialog text warns that the unfinished
            // segment is not recorded.
            Dialogs.confirm(ctx, "重置当前计时？", "未完成的这一段不会计入专注记录。", "重置") { TimeMaster.reset(); Background.pomoAlarm(a); render() }
        }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(10) })
        card.addView(acts, LinearLayout.LayoutParams(-1, -2))

        val meta = row(ctx).apply { margins(0, 10) }
        meta.addView(ctx.text("本轮已完成 ${t.optInt("completedInCycle")} 个番茄", 12.5f, C.sub), LinearLayout.LayoutParams(0, -2, 1f))
        meta.addView(ctx.text("切换阶段", 13f, C.accent, SEMI).apply {
            tap {
                // Skipping also needs confirmation and likewise does not record the unfinished
                // segment.
                Dialogs.confirm(ctx, "切换到下一阶段？", "未完成的这一段不会计入记录。", "切换") { TimeMaster.skip(); Background.pomoAlarm(a); render() }
            }
        })
        meta.addView(ctx.text("计时设置", 13f, C.accent, SEMI).apply {
            tap { settings() }
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(14) })
        card.addView(meta, LinearLayout.LayoutParams(-1, -2))
        body.addView(card)

        // Task list; the task currently in focus is highlighted.
        val head = ctx.section("专注任务", "").apply {
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            addView(ctx.text("＋ 添加", 14f, C.accent, BOLD).apply { tap { addTask() } })
        }
        body.addView(head)
        val tasks = TimeMaster.tasks()
        if (tasks.isEmpty()) body.addView(ctx.text("添加一个任务，把番茄用在真正重要的事上。", 13.5f, C.sub).apply {
            bg(C.card, 14, C.line); pad(14, 14)
        })
        val list = card(ctx, 4, 18)
        tasks.forEachIndexed { i, task ->
            if (i > 0) list.addView(hline(ctx))
            // Both ids are compared as strings. A missing currentTaskId gives null, which never
            // matches, so no row is highlighted.
            val active = t.opt("currentTaskId")?.toString() == task.opt("id").toString()
            val r = row(ctx).apply { pad(14, 10); if (active) bg(C.selected, 14) }
            // Toggling a task's done state does not catch exceptions, unlike the other actions in
            // this list.
            r.addView(check(a, task.optBoolean("done")) { TimeMaster.toggleTask(task.opt("id").toString()); render() },
                LinearLayout.LayoutParams(dp(22), dp(22)))
            r.addView(col(ctx).apply { pad(10, 0) }.also { c ->
                c.tap {
                    // Tapping the text column makes this task the focus task, passing no frog
                    // link.
                    try { TimeMaster.assign(task.opt("id").toString(), task.str("title"), null); toast(a, "已选择专注任务"); render() }
                    catch (e: Exception) { toast(a, e.message ?: "") }
                }
                c.addView(ctx.text(task.str("title") + (if (active) "  · 当前" else ""), 15f, C.text, SEMI))
                c.addView(ctx.text("🍅 ${task.optInt("pomodoros")} / ${task.optInt("estimate")} 个番茄 · 点一下选它", 12f, C.sub))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            r.addView(ctx.text("删除", 12.5f, C.mutedText).apply {
                pad(8, 4)
                tap {
                    Dialogs.confirm(ctx, "删除这个番茄任务？", "已完成的专注记录保留。", "删除", true) {
                        try { TimeMaster.deleteTask(task.opt("id").toString()); render() } catch (e: Exception) { toast(a, e.message ?: "") }
                    }
                }
            })
            list.addView(r)
        }
        // The list card is added only when there are tasks; otherwise the hint above stands in its
        // place.
        if (tasks.isNotEmpty()) body.addView(list)
        body.add(ctx.text("离开页面或锁屏后，剩余时间按真实时间计算，到点会提醒你。", 12f, C.mutedText), 10)
    }

    private fun addTask() {
        Dialogs.prompt(ctx, "添加专注任务", "", "这一轮，要做好什么？") { title ->
            if (title.isBlank()) return@prompt
            // The sheet index is zero-based, so choosing "1 个" passes 1 and "8 个" passes 8.
            Dialogs.sheet(ctx, "预计需要几个番茄", (1..8).map { "$it 个" }) { idx ->
                try { TimeMaster.addTask(title, idx + 1); render() } catch (e: Exception) { toast(a, e.message ?: "") }
            }
        }
    }

    private fun settings() {
        val s = TimeMaster.settings()
        val c = col(ctx)
        c.pad(20, 18, 20, 18)
        lateinit var d: Dialog
        c.addView(ctx.text("计时设置", 18f, C.text, BOLD))
        // Each call adds a label and a numeric input to the dialog column, in call order, and
        // returns the input so its text can be read on save.
        fun numField(label: String, value: Int): EditText {
            c.add(ctx.text(label, 13f, C.sub), 10)
            return ctx.input("", value.toString(), false, 2).also { c.add(it, 4) }
        }
        val fMin = numField("专注（1 至 180 分钟）", s.optInt("focusMin"))
        val sMin = numField("短休息（1 至 60 分钟）", s.optInt("shortMin"))
        val lMin = numField("长休息（1 至 120 分钟）", s.optInt("longMin"))
        val lEvery = numField("每完成几个番茄长休息（2 至 12）", s.optInt("longEvery"))
        // The toggles write into these locals. They reach TimeMaster only through saveSettings.
        var autoBreak = s.optBoolean("autoBreak"); var autoNext = s.optBoolean("autoNext")
        var sound = s.optBoolean("sound"); var screen = s.optBoolean("keepScreenOn")
        c.add(Toggle(ctx, "自动开始休息", "", autoBreak) { autoBreak = it }, 8)
        c.addView(Toggle(ctx, "休息后自动专注", "", autoNext) { autoNext = it })
        c.addView(Toggle(ctx, "结束时振动提醒", "", sound) { sound = it })
        c.addView(Toggle(ctx, "计时期间保持亮屏", "", screen) { screen = it })

        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        c.add(err, 6)
        c.add(ctx.button("保存") {
            try {
                // Empty or non-numeric fields are sent as 0. Any exception from saving is shown in
                // red and keeps the dialog open.
                TimeMaster.saveSettings(fMin.text.toString().toIntOrNull() ?: 0, sMin.text.toString().toIntOrNull() ?: 0,
                    lMin.text.toString().toIntOrNull() ?: 0, lEvery.text.toString().toIntOrNull() ?: 0,
                    autoBreak, autoNext, sound, screen)
                Dialogs.hideKeyboard(c); d.dismiss(); render()
            } catch (e: Exception) { err.text = e.message; err.visibility = View.VISIBLE }
        }, 10)
        d = Dialogs.show(ctx, ScrollView(ctx).apply { addView(c) }, true)
    }

    private fun stats() {
        val b = body
        val strip = row(ctx).apply { margins(0, 12) }
        // The count covers every recorded focus session, not only the 30 listed below.
        val focusCount = TimeMaster.sessions().count { it.str("phase") == "focus" }
        listOf(
            TimeMaster.focusMinutes(1).toString() to "今天 · 分钟",
            TimeMaster.focusMinutes(7).toString() to "近 7 天 · 分钟",
            focusCount.toString() to "完成的番茄",
        ).forEachIndexed { i, (v, l) ->
            strip.addView(col(ctx).apply {
                pad(12, 12); bg(C.card, 14, C.line); gravity = Gravity.CENTER_HORIZONTAL
                addView(ctx.text(v, 22f, C.text, HEAVY))
                addView(ctx.text(l, 11.5f, C.sub))
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) leftMargin = dp(8) })
        }
        b.addView(strip)

        // The 30 most recent sessions are shown newest first.
        val sessions = TimeMaster.sessions().takeLast(30).reversed()
        if (sessions.isEmpty()) {
            b.addView(empty(ctx, "🍅", "还没有记录", "完成第一个专注时段，这里就会留下你的真实记录。"))
            return
        }
        val list = card(ctx, 4, 18).apply { margins(0, 12) }
        sessions.forEachIndexed { i, se ->
            if (i > 0) list.addView(hline(ctx))
            val phase = if (se.str("phase") == "focus") "🍅" else "☕"
            // A session without a task title gets a generic label chosen by its phase, and the
            // minutes are rounded for display.
            list.addView(cell(ctx, phase, se.str("taskTitle").ifEmpty { if (se.str("phase") == "focus") "专注时段" else "休息时段" },
                "${se.str("date")} · ${Math.round(se.optDouble("minutes"))} 分钟", "") { })
        }
        b.addView(list)
    }
}
