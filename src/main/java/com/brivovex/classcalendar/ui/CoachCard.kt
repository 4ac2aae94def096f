/*
 * Builds the home-screen coach card and appends it to the given LinearLayout. While the coach is
 * off and the user hasn't been asked yet, it shows an opt-in card whose buttons store the choice
 * and then call refresh so the caller rebuilds. While the coach is on, it takes one suggestion
 * from Coach.now() and renders from it a streak chip, a goal chip, a goal progress bar and the
 * spoken line. It can also add a recommendation with start, done and skip actions, a task-flow
 * entry, and a weekly review link. Showing or accepting a recommendation records an event to
 * Coach, and a throttle map for shown events is kept in Kv under "coach_shown_v1".
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.work.Background

// 教练卡：今日教练入口。
internal object CoachCard {
    /**
     * Rounds to one decimal and drops a trailing ".0". For example, 2.96 gives round(29.6)=30,
     * then 3.0, so the result is "3". And 2.44 gives 24, then 2.4, so the result is "2.4".
     */
    private fun fmt(x: Double): String { val r = Math.round(x * 10) / 10.0; return if (r == Math.floor(r)) r.toLong().toString() else r.toString() }

    // 同一推荐同一风格 3 小时内只记一次展示，超过一天的记录清掉
    private fun shown(key: String, style: String) {
        // An empty style skips both the throttle entry and the event, so unstyled suggestions are
        // never logged.
        if (style.isEmpty()) return
        val o = Kv.obj("coach_shown_v1")
        val k = key + "|" + style; val now = System.currentTimeMillis()
        // The map key joins the recommendation key and the style with "|", so one key shown in two
        // styles is counted twice. optLong returns 0 for an absent key, so a first sighting always
        // gets past this check.
        if (now - o.optLong(k) < 3 * 3600_000L) return
        // Keys are copied into a list before removal, so the loop doesn't walk the live key set it
        // is changing.
        for (x in o.keys().asSequence().toList()) { if (now - o.optLong(x) > 24 * 3600_000L) o.remove(x) }
        o.put(k, now)
        Kv.setQuiet("coach_shown_v1", o)
        Coach.record(Coach.Ev(t = now, e = "show", k = key, s = style))
    }
    private fun accept(key: String, style: String) {
        if (style.isEmpty()) return
        Coach.record(Coach.Ev(t = System.currentTimeMillis(), e = "acc", k = key, s = style))
    }

    fun build(a: Main, body: LinearLayout, refresh: () -> Unit) {
        fun dp(v: Int) = a.dp(v)
        if (!Coach.on()) {
            // Either button sets "asked", so after declining, this branch adds nothing on later
            // builds.
            if (Coach.opt("asked", false)) return
            val c = a.card(18, 22); c.margins(top = 14)
            c.addView(a.text("🧭 要不要试试嗖嗖教练？", 16f, C.text, HEAVY))
            c.add(a.text("开启后，嗖嗖会在这台手机上记下你几点完成了事、专注了多久，慢慢学会你的节奏：" +
                    "推荐现在最适合做的事、定一个够得着的小目标、在你状态最好的时候提醒、每周给你复盘。\n" +
                    "原始记录只存在本机；同步到账号的只有统计数字，没有标题和内容。随时可以关掉、清空。",
                    13f, C.sub).apply { setLineSpacing(0f, 1.4f) }, 6)
            c.addView(a.row().apply {
                margins(top = 12)
                // Both flags are set and Background.coach runs before refresh, so the rebuild
                // takes the enabled branch.
                addView(a.button("开启") { Coach.setOpt("asked", true); Coach.setOpt("on", true); Background.coach(a); a.toast("嗖嗖教练开始学你的节奏啦，用几天会越来越准"); refresh() }, LinearLayout.LayoutParams(0, dp(42), 1f))
                addView(a.soft("不用了", C.mutedBg, C.sub) { Coach.setOpt("asked", true); a.toast("以后可以在「我的 → 嗖嗖教练」里打开"); refresh() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)).apply { leftMargin = dp(8) })
            })
            body.addView(c); return
        }
        // If the suggestion fails, the method returns before adding anything, so the card is
        // absent rather than broken.
        val sug = try { Coach.now() } catch (e: Exception) { return }      // 绝不崩
        val c = a.col()
        c.pad(18, 16, 18, 14)
        c.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(C.mix(C.card, C.accent, if (C.dark) 0.16f else 0.07f), C.card)).apply {
            cornerRadius = dp(22).toFloat()
            setStroke(1, C.alpha(C.accent, 0.18f))
        }
        c.lift(4, C.accent)
        c.margins(top = 14)
        val head = a.row()
        head.addView(a.text("🧭 今日教练", 12.5f, C.accent, BOLD), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (sug.streak.days > 0) {
            head.addView(a.chip("🔥 " + sug.streak.days + " 天",
                if (sug.streak.atRisk) C.red else 0xFFE8590C.toInt(),
                if (sug.streak.atRisk) C.dangerBg else C.alpha(0xFFE8590C.toInt(), 0.12f), 12f).apply { pad(8, 3) })
        }
        head.addView(a.chip(
            if (sug.goal.met) "今日目标 ✓" else "今日 " + fmt(sug.goal.done) + "/" + sug.goal.target,
            if (sug.goal.met) C.green else C.accent,
            if (sug.goal.met) C.alpha(C.green, 0.12f) else C.selected, 12f).apply { pad(8, 3) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(6) })
        c.addView(head)
        // 今日目标进度条，宽度等布局完成后再按比例设置
        val track = FrameLayout(a)
        track.background = round(C.alpha(C.accent, 0.12f), dp(3))
        val fill = View(a)
        fill.background = round(if (sug.goal.met) C.green else C.accent, dp(3))
        track.addView(fill, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
        c.addView(track, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(5)).apply { topMargin = dp(10) })
        // The track has width 0 until layout, so the fill width is set in a posted callback.
        track.post {
            val lp = fill.layoutParams
            // max(1, target) avoids dividing by zero, and min caps the fill at full width. For
            // example, done 1.5 with target 3 on a 300px track gives 150px, while done 4 with
            // target 3 gives 300px.
            lp.width = (track.width * Math.min(1.0, sug.goal.done / Math.max(1, sug.goal.target))).toInt()
            fill.layoutParams = lp
            fill.requestLayout()
        }
        c.add(a.text(sug.say, 17f, C.text, HEAVY).apply { setLineSpacing(0f, 1.3f) }, 12)
        val top = sug.top
        // A "course" recommendation gets no box and no actions. Because of the else-if, it also
        // gets no sleep or rest line.
        if (top != null && top.kind != "course") {
            val recBox = a.col(); recBox.pad(14, 12); recBox.bg(C.alpha(C.card, if (C.dark) 0.6f else 0.85f), 16, C.line)
            recBox.addView(a.text(top.title, 15.5f, C.text, BOLD, 2))
            val meta = listOf(top.reason, top.step).filter { it.isNotEmpty() }.joinToString(" · ")
            if (meta.isNotEmpty()) recBox.add(a.text(meta, 12.5f, C.sub, lines = 2), 3)
            c.add(recBox, 12)
            // The show event is logged each time the box is rendered, and shown() thins these out
            // to once per three hours.
            shown(top.key, sug.style)
            val actions = a.row()
            actions.margins(top = 12)
            actions.addView(a.button("▶ 开始 25 分钟") {
                accept(top.key, sug.style)
                // A "pomo" recommendation starts an untitled session, while other kinds pass their
                // title. The alarm is scheduled before the plan page opens.
                Plan.start(if (top.kind == "pomo") "" else top.title)
                Background.pomoAlarm(a)
                a.push(PlanPage(a))
            }, LinearLayout.LayoutParams(0, dp(42), 1f))
            // Only "item" recommendations get a done button. The accept event is logged before the
            // lookup, and if Items.find returns null, nothing is toggled and no refresh happens.
            if (top.kind == "item") {
                actions.addView(a.soft("✓ 做完了") {
                    accept(top.key, sug.style)
                    Items.find(top.key)?.let { item -> toggle(a, item); refresh() }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)).apply { leftMargin = dp(8) })
            }
            if (top.kind == "item") {
                val skip = a.text("换一个", 13.5f, C.sub, SEMI)
                skip.gravity = Gravity.CENTER
                skip.pad(10, 0)
                // Coach.skip runs before refresh, so the rebuilt card asks Coach.now() again after
                // the skip.
                skip.tap { buzz(it); Coach.skip(top.key); refresh() }
                actions.addView(skip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)))
            }
            c.addView(actions)
        } else if (sug.mode == "sleep" || sug.mode == "rest") {
            c.add(a.text(if (sug.mode == "sleep") "🌙 明天的事明天再说" else "🍵 休息也是计划的一部分",
                13f, C.sub), 8)
        }
        // 刷任务入口
        if (sug.mode != "class" && sug.mode != "sleep") {
            val tdlay = a.col(); tdlay.pad(16, 12)
            tdlay.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF7C3AED.toInt(), 0xFFDB2777.toInt())).apply { cornerRadius = dp(16).toFloat() }
            tdlay.lift(6, 0xFFDB2777.toInt())
            tdlay.addView(a.text("🔥 刷任务", 16f, Color.WHITE, HEAVY))
            tdlay.addView(a.text("一张张小卡，上划下一张 · 走完有机会掉宝贝", 12f, 0xD9FFFFFF.toInt()).apply { margins(top = 2) })
            tdlay.springy()
            tdlay.tap {
                buzz(it)
                a.push(FlowPage(a))
            }
            c.add(tdlay, 12)
        }
        val review = a.row()
        review.addView(a.text("📊 本周复盘 · 你的节奏", 13f, C.accent, SEMI), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        review.addView(a.text("›", 18f, C.accent))
        review.pad(0, 10, 0, 0)
        // The review row is always added in the enabled branch, whatever the mode or
        // recommendation.
        review.tap { a.push(CoachPage(a)) }
        c.add(review, 4)
        body.addView(c)
    }

}
