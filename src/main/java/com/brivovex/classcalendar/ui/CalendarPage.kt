/*
 * Shows a month calendar whose tapped day lists that day's items below, with add buttons for that
 * day. build() creates the pull-to-refresh scroll container and the floating add button once.
 * render() fills the body with a month header, a six-week grid, the selected day and a
 * hidden-items toggle. The state in month, sel and showHidden is changed by tap handlers, and each
 * handler then calls render() again.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.T

/**
 * 日历页
 *
 *  · 月历 —— 点某天下方就列出那天的事项
 *  · 「这天」：日期 + 星期 + 周次 + 课程备注 + 右上「＋ 记一件事」
 *  · 那天的事项列表
 *  · 右下角「+」悬浮按钮：【记一件事】【记作业】，都记在选中的那天
 *  · 有隐藏的事项时，末尾「显示隐藏的事项」可切换
 */
class CalendarPage(a: Main, private val pushed: Boolean = false) : Page(a) {
    /**
     * Always kept at day 1, so minusMonths/plusMonths never hit a short month and the grid start
     * can be computed from it.
     */
    private var month = T.today().withDayOfMonth(1)
    /**
     * A day key string; T.date parses it, and it also indexes the map returned by Items.byDay.
     */
    private var sel = T.todayKey()
    private var showHidden = false   // 底部链接只看当下有效，不落盘
    private lateinit var body: LinearLayout

    override fun build(): View {
        val root = FrameLayout(ctx); root.setBackgroundColor(C.bg)
        val scroll = PullScroll(ctx) { done -> a.refreshSoon(true) { done() } }
        body = scroll.content
        body.pad(18, if (pushed) 0 else 14, 18, 110)
        if (pushed) {
            // 被推入时补个标题
            root.addView(ctx.col().apply { addView(header("日历")); addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f)) }, FrameLayout.LayoutParams(-1, -1))
        } else {
            root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }
        // 右下角「+」：记一件事 / 记作业
        a.fabs.add(Fab(a, root) { listOf(
            FabItem("✏️", "在 ${T.dayName(sel)} 记一件事") { a.push(EditPage(a, null, day = sel)) },
            FabItem("📝", "在 ${T.dayName(sel)} 记作业") { a.push(EditPage(a, null, true, sel)) },
        ) })
        return root
    }

    /** 跳到某天——这天连所在月一并拨过去 */
    fun jump(day: String) { T.date(day)?.let { month = it.withDayOfMonth(1); sel = day } }

    override fun render() {
        view   // 触发 build()，确保 body 已建好
        body.keepScroll()
        // 头：月份切换
        val head = ctx.row()
        head.addView(ctx.col().apply {
            addView(ctx.text("${month.year}年", 12f, C.sub, SEMI))
            addView(ctx.text("${month.monthValue}月", 26f, C.text, HEAVY).apply { margins(top = 2) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        val prev = ctx.text("‹", 22f, C.text).apply { gravity = Gravity.CENTER; press(C.card, 12, C.line) }
        // Each header button changes month (and "今天" also sel), then calls render() again.
        prev.tap { month = month.minusMonths(1); render() }; head.addView(prev, LinearLayout.LayoutParams(dp(40), dp(40)))
        val today = ctx.text("今天", 13f, C.accent, BOLD).apply { gravity = Gravity.CENTER; press(C.selected, 12); pad(10, 0) }
        today.tap { month = T.today().withDayOfMonth(1); sel = T.todayKey(); render() }
        head.addView(today, LinearLayout.LayoutParams(-2, dp(40)).apply { leftMargin = dp(6) })
        val next = ctx.text("›", 22f, C.text).apply { gravity = Gravity.CENTER; press(C.card, 12, C.line) }
        next.tap { month = month.plusMonths(1); render() }; head.addView(next, LinearLayout.LayoutParams(dp(40), dp(40)).apply { leftMargin = dp(6) })
        body.addView(head)

        // 月历：从当月 1 号所在那周的周一起，共 6 周
        val gridStart = month.minusDays((month.dayOfWeek.value - 1).toLong())
        val gridEnd = gridStart.plusDays(41)
        // Items are fetched only for the visible grid's range and grouped by day key, so both the
        // grid and the selected-day list read from this one map.
        val map = Items.byDay(Items.all(showHidden, T.key(gridStart) to T.key(gridEnd)))
        body.addView(ctx.card(10, 20).apply {
            margins(top = 14)
            addView(ctx.row().apply { T.WEEK.forEach { n -> addView(ctx.text(n, 12f, C.sub, SEMI).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f)) } })
            // Tapping a day from a neighbouring month also switches month to that day's month
            // before rendering.
            add(MonthGrid(ctx, gridStart, month.monthValue, sel, map) { k ->
                sel = k; T.date(k)!!.let { if (it.monthValue != month.monthValue) month = it.withDayOfMonth(1) }; render()
            }, 6)
        })

        // 当前选中的那天
        run {
        // The !! assumes sel always holds a parseable key; jump only assigns sel after T.date
        // succeeds.
        val item = T.date(sel)!!
        val dayItems = map[sel] ?: emptyList()
        body.addView(ctx.row().apply {
            gravity = Gravity.BOTTOM; pad(4, 22, 4, 10)
            addView(ctx.text("${T.md(item)} ${T.wk(item)}", 17f, C.text, BOLD))
            // 副标题：日名 · 第几周 · 课程备注，空的不显示
            val note = Courses.dayNote(sel)
            // Without courses the week is 0, which the 1..MAX_WEEK check turns into an empty
            // string.
            val week = if (Courses.has()) Courses.weekOf(sel) else 0
            // Each part may be empty, and empty parts are filtered out before joining, so no stray
            // " · " appears.
            val info = listOf(
                        if (T.dayName(sel).length <= 3 && T.dayName(sel) != T.wk(item)) T.dayName(sel) else "",
                        if (week in 1..Courses.MAX_WEEK) "第 $week 周" else "",
                        note).filter { it.isNotEmpty() }.joinToString(" · ")
            addView(ctx.text(info, 12.5f, C.sub).apply { pad(8, 0, 0, 1) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.text("＋ 记一件事", 13f, C.accent, BOLD).apply {
                pad(8, 4); press(0, 8); tap { a.push(EditPage(a, null, day = sel)) }
            })
        })
        // The hint to add an item appears only when T.dayDiff(sel) is zero or positive; otherwise
        // the empty state has no hint line.
        if (dayItems.isEmpty()) body.addView(ctx.empty("☕", "这天没有安排", if (T.dayDiff(sel) >= 0) "点右上角「＋ 记一件事」可以加" else ""))
        else body.addView(a.group(dayItems))
        }

        // 有隐藏的事项（或正在显示）才给切换入口
        val gridDays = T.key(gridStart)..T.key(gridEnd)
        // Days are compared as key strings within the key range, so this relies on keys sorting in
        // date order.
        val hiddenMonth = Items.all(true).count { it.hidden && it.day in gridDays }
        // The count takes only the grid's days, the range that the toggle shows. The link stays
        // visible while showHidden is on, even at zero, so it can always be switched back.
        if (hiddenMonth > 0 || showHidden) body.add(ctx.text(if (showHidden) "不显示隐藏的事项" else "显示隐藏的事项（$hiddenMonth）", 13f, C.accent, SEMI).apply {
            // Flipping showHidden re-renders, which refetches the grid's items with or without
            // hidden ones.
            gravity = Gravity.CENTER; pad(10); tap { showHidden = !showHidden; render() }
        }, 10)
    }

}
