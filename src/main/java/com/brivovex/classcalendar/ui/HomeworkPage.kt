/*
 * Builds the homework (or task) page: a header with a view switch, then either a due-date list or
 * a week-by-week view. The chosen view persists in Kv under "hw_view_v1", while the tab, week
 * offset and folded group keys live only in this page instance. Every control that changes state
 * updates a field and calls render() again, which rebuilds bodyCol from Items data. The label word
 * k switches between two nouns depending on Store.work().
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T

class HomeworkPage(a: Main) : Page(a) {
    private lateinit var bodyCol: LinearLayout
    /**
     * 0 shows pending groups and 1 shows the recently done list; it is only consulted in due-date
     * mode.
     */
    private var tab = 0
    /**
     * Week offset from the current week, passed to Items.homework and Items.weekStart; it has no
     * bound in either direction.
     */
    private var week = 0
    /**
     * Keys of the due-date groups the user has collapsed; they are kept across re-renders but not
     * stored.
     */
    private val folded = HashSet<String>()
    /**
     * Any stored value other than "week", including a missing one, falls back to "due".
     */
    private fun mode(): String = if (Kv.str("hw_view_v1", "due") == "week") "week" else "due"

    override fun build(): View {
        val root = FrameLayout(ctx)
        root.setBackgroundColor(C.bg)
        // The pull-to-refresh lambda receives a completion callback and calls it once
        // a.refreshSoon finishes.
        val scroll = PullScroll(ctx) { done -> a.refreshSoon(true) { done() } }
        bodyCol = scroll.content.apply { pad(18, 14, 18, 110) }
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        a.fabs += Fab(a, root) {
            val k = if (Store.work()) "任务" else "作业"
            val items = mutableListOf(FabItem("📝", "记一项$k") { a.push(EditPage(a, null, true)) })
            // The class-publishing entry is added only when Store.can("can_edit") holds.
            if (Store.can("can_edit")) items += FabItem("📢", "发布班级$k") { a.push(EditPage(a, null, true, classMode = true)) }
            items += FabItem("📋", "粘贴一段$k 自动拆分") { a.push(MemoPage(a, "")) }
            items
        }
        return root
    }

    override fun render() {
        // make sure the page has been built before filling it
        view
        keepScroll(bodyCol)
        val k = if (Store.work()) "任务" else "作业"
        val hv = Items.homeworkAll()
        val header = ctx.row()
        val titleCol = ctx.col()
        titleCol.addView(ctx.text(if (hv.left == 0) "都做完了 🎉" else "还有 ${hv.left} 项没做", 12f, C.sub, SEMI))
        titleCol.addView(ctx.text(k, 26f, C.text, HEAVY).apply { margins(t = 2) })
        header.addView(titleCol, LinearLayout.LayoutParams(0, -2, 1f))
        // Switching views stores the choice, resets the week offset to 0 and redraws.
        header.addView(Seg(ctx, listOf("按截止时间", "按周看"), if (mode() == "week") 1 else 0) { i ->
            Kv.set("hw_view_v1", if (i == 1) "week" else "due"); week = 0; render()
        }, LinearLayout.LayoutParams(dp(196), -2))
        bodyCol.addView(header)

        // In week mode, weekView supplies everything below the header, so the due-date blocks are
        // skipped.
        if (mode() == "week") { weekView(k); return }

        val prog = ctx.card(16, 18)
        prog.margins(t = 14)
        val progRow = ctx.row()
        // Overdue count is taken from the group keyed "late" and is 0 when that group is absent.
        val overdue = hv.groups.firstOrNull { it.key == "late" }?.items?.size ?: 0
        progRow.addView(ctx.text(when {
            hv.weekTotal == 0 -> "这周没有要交的$k"
            hv.weekDone == hv.weekTotal -> "这周的${k}全部完成 🎉"
            else -> "这周完成了 ${hv.weekDone} / ${hv.weekTotal}"
        }, 15.5f, C.text, BOLD), LinearLayout.LayoutParams(0, -2, 1f))
        if (overdue > 0) progRow.addView(ctx.chip("$overdue 项过期", C.red, C.dangerBg, 12f).apply { pad(8, 3) })
        prog.addView(progRow)
        val barWrap = FrameLayout(ctx)
        barWrap.bg(C.mutedBg, 5)
        val barFill = View(ctx)
        barFill.bg(C.accent, 5)
        barWrap.addView(barFill, FrameLayout.LayoutParams(0, -1))
        prog.addView(barWrap, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(12) })
        // The fill width is set in post because barWrap has no measured width until layout; with a
        // 300 px bar and 3 of 5 done it becomes 300*3/5 = 180 px, and a zero total gives an empty
        // bar instead of dividing by zero.
        barWrap.post { barFill.layoutParams = FrameLayout.LayoutParams(if (hv.weekTotal == 0) 0 else barWrap.width * hv.weekDone / hv.weekTotal, -1) }
        bodyCol.addView(prog)

        val tabs = Seg(ctx, listOf("待完成 ${hv.left}", "已完成 ${hv.done.size}"), tab) { i -> tab = i; render() }
        tabs.margins(t = 14)
        bodyCol.addView(tabs)

        if (tab == 1) {
            if (hv.done.isEmpty()) bodyCol.add(ctx.empty("📭", "最近 30 天还没有完成的$k"), 14)
            else {
                bodyCol.addView(ctx.section("最近完成的", "点方框可以改回没做"))
                // At most 60 completed items are listed, even though the tab label shows the full
                // count.
                bodyCol.addView(a.group(hv.done.take(60), showDate = true))
            }
            return
        }

        if (hv.groups.isEmpty()) {
            bodyCol.add(ctx.empty("✅", "没有要做的$k", "老师、班委发布的${k}会自动出现在这里；也可以点「＋」自己记"), 14)
            return
        }
        for (g in hv.groups) {
            val fold = folded.contains(g.key)
            val head = ctx.section(g.title, "${g.items.size} 项 · ${g.sub}" + if (fold) " · 已收起" else "",
                if (g.key == "late") C.red else C.text)
            // remove returns false when the key was not folded, so one tap toggles between folded
            // and unfolded before redrawing.
            head.tap { if (!folded.remove(g.key)) folded += g.key; render() }
            bodyCol.addView(head)
            // Groups keyed "today" and "tomorrow" omit the date on each item.
            if (!fold) bodyCol.addView(a.group(g.items, showDate = g.key != "today" && g.key != "tomorrow", dueTag = true))
        }
    }

    private fun weekView(k: String) {
        // The page's own week counter selects which week's data is shown.
        val wk = Items.homework(week)
        val navRow = ctx.row()
        navRow.margins(t = 14)
        val titleCol = ctx.col()
        titleCol.addView(ctx.text(wk.title.replace("作业", k), 18f, C.text, BOLD))
        titleCol.addView(ctx.text(wk.range, 12f, C.sub))
        navRow.addView(titleCol, LinearLayout.LayoutParams(0, -2, 1f))
        val prev = ctx.text("‹", 22f, C.text)
        prev.gravity = Gravity.CENTER
        prev.press(C.card, 12, C.line)
        // The previous and next arrows shift the week offset by one, and the 本周 button shown when
        // the offset is non-zero returns it to 0.
        prev.tap { week--; render() }
        navRow.addView(prev, LinearLayout.LayoutParams(dp(40), dp(40)))
        if (week != 0) {
            val thisWeek = ctx.text("本周", 13f, C.accent, BOLD)
            thisWeek.gravity = Gravity.CENTER
            thisWeek.press(C.selected, 12)
            thisWeek.pad(10, 0)
            thisWeek.tap { week = 0; render() }
            navRow.addView(thisWeek, LinearLayout.LayoutParams(-2, dp(40)).apply { leftMargin = dp(6) })
        }
        val next = ctx.text("›", 22f, C.text)
        next.gravity = Gravity.CENTER
        next.press(C.card, 12, C.line)
        next.tap { week++; render() }
        navRow.addView(next, LinearLayout.LayoutParams(dp(40), dp(40)).apply { leftMargin = dp(6) })
        bodyCol.addView(navRow)

        val total = wk.todo.size + wk.done.size
        // Counts undone, dated homework from all items whose day is after the viewed week's last
        // day (week start plus 6), so it covers every later week, not just the next.
        val later = Items.all().count { it.hw && !it.done && it.dated && it.day > T.addDays(Items.weekStart(week), 6) }
        val prog = ctx.card(16, 18)
        prog.margins(t = 12)
        prog.addView(ctx.text("这周完成了 ${wk.done.size} / $total" + if (wk.overdue.isNotEmpty()) " · 之前还有 ${wk.overdue.size} 项过期" else "", 15f, C.text, BOLD))
        if (later > 0) {
            val more = ctx.text("以后还有 $later 项没做 ›", 13f, C.accent, SEMI)
            // Tapping this hint only advances by one week, even when the counted items lie further
            // ahead.
            more.tap { week++; render() }
            prog.add(more, 6)
        }
        bodyCol.addView(prog)

        if (wk.overdue.isNotEmpty()) {
            bodyCol.addView(ctx.section("之前没交的", "过期但还没标记完成", C.red))
            bodyCol.addView(a.group(wk.overdue, true, true))
        }
        bodyCol.addView(ctx.section("待完成", "按截止时间排序"))
        // The empty message tells apart a week with no items from one where everything is done.
        if (wk.todo.isEmpty()) bodyCol.addView(ctx.empty("✅", if (total == 0) "这周没有$k" else "这周的${k}都做完了"))
        else bodyCol.addView(a.group(wk.todo, true, true))
        // Items without a due date get their own section instead of being placed among the dated
        // to-dos.
        if (wk.undated.isNotEmpty()) { bodyCol.addView(ctx.section("截止时间待定", "请去群里核实")); bodyCol.addView(a.group(wk.undated)) }
        if (wk.done.isNotEmpty()) { bodyCol.addView(ctx.section("已完成", "${wk.done.size} 项")); bodyCol.addView(a.group(wk.done, true)) }
    }
}
