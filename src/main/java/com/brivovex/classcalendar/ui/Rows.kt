/*
 * Builds the list rows for calendar items and the actions they start. itemRow lays out a row in
 * three parts: a colour bar for courses or a check circle for other items, a middle column with
 * the title, a chip line and a note preview, and a right-side tag chosen from due status, item
 * state or time text. Tapping the check calls toggle, which flips completion through Items and
 * reports the result with a toast or Cheer. A long press calls quickActions, whose sheet can
 * complete, edit, pin, delete or hide the item. group stacks rows into a card, and toggle shares
 * Items.lastRoll with Items.toggleDone.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf

// ================================================================
//  通用行 + 操作（勾选/进详情）
// ================================================================
fun Main.check(done: Boolean, onToggle: (View) -> Unit): View {
    // Builds a 22dp square check, filled with accent when done; otherwise it uses fill 0 and the
    // muted colour.
    val b = text(if (done) "✓" else "", 13f, Color.WHITE, HEAVY)
    b.gravity = Gravity.CENTER
    b.bg(if (done) C.accent else 0, 7, if (done) C.accent else C.mutedText)
    b.layoutParams = LinearLayout.LayoutParams(b.dp(22), b.dp(22))
    // The tap feedback runs before the callback, so the callback can rebuild the view without
    // losing it.
    b.tap { it.buzz(); onToggle(it) }
    return b
}

/**
 * "作业" becomes "任务" only in work mode, "个人" always becomes "我的", and any other type passes through
 * unchanged.
 */
fun typeName(t: String): String = when {
    Store.work() && t == "作业" -> "任务"
    t == "个人" -> "我的"
    else -> t
}

fun Main.itemRow(r: Item, showDate: Boolean = false, dueTag: Boolean = false): View {
    val row = row()
    row.gravity = Gravity.TOP
    row.pad(4, 13, 4, 13)

    // Courses get a bar and no check, so they can't be toggled here, and quickActions also ignores
    // them.
    if (r.course) {
        // 课程用同色竖条，不放勾选圆
        val bar = View(this)
        bar.bg(r.color, 3)
        row.addView(bar, LinearLayout.LayoutParams(dp(6), dp(22)).apply { rightMargin = dp(8); leftMargin = dp(8); topMargin = dp(1) })
    } else {
        val ch = check(r.done) { toggle(r) }
        // The cast holds because check always sets LinearLayout.LayoutParams, and this keeps its
        // 22dp size while adding margins.
        val lp = (ch.layoutParams as LinearLayout.LayoutParams).apply { rightMargin = dp(12); topMargin = dp(1) }
        row.addView(ch, lp)
    }

    val col = col()

    // 标题（置顶的钉一下）
    val t = text((if (r.needConfirm) "⚠ " else "") + (if (r.pin && !r.done) "📌 " else "") + r.title, 15f, if (r.done) C.mutedText else C.text, SEMI, 2)
    if (r.done) t.paintFlags = t.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    col.addView(t)

    // 第二行：类型标 + 子项进度 + 重复周期 + 日期/副标题
    val sub = row()
    sub.margins(top = 4)
    // A personal non-homework item reads "我的" plus the mapped type only for kinds in MINE_KINDS,
    // otherwise just "我的".
    val typeText = when {
        r.course -> "课程"
        r.mine && !r.hw -> if (r.type in Items.MINE_KINDS) "我的${typeName(r.type)}" else "我的"
        else -> typeName(r.type)
    }
    // The background is dangerBg for homework, selected for "会议" and mutedBg for everything else.
    sub.addView(chip(typeText, C.type(r.type), if (r.hw) C.dangerBg else if (r.type == "会议") C.selected else C.mutedBg))
    if (r.list.isNotEmpty()) {
        // The progress chip turns green only when every sub-entry is done.
        val allDone = r.list.all { it.d }
        val prog = chip("☑ ${MemoCore.statText(r.list)}", if (allDone) C.green else C.sub, C.mutedBg)
        sub.addView(prog, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(6) })
    }
    // 有重复周期才挂🔁标签
    if (r.rep.isNotEmpty()) {
        sub.addView(chip("🔁 ${MemoCore.repName(r.rep)}", C.sub, C.mutedBg),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(6) })
    }
    // With showDate on a dated item this gives "day time  sub". If sub is empty the trailing
    // spaces are trimmed below, and a blank result adds no view.
    val time = buildString {
        if (showDate && r.dated) { append(T.dayName(r.day)); if (r.time.isNotEmpty()) append(" ${r.time}"); append("  ") }
        append(r.sub)
    }
    if (time.isNotBlank()) {
        val timeText = text(time.trim(), 12.5f, C.sub, lines = 1)
        timeText.pad(6, 0, 0, 0)
        sub.addView(timeText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    col.addView(sub)

    // 备注预览（有的话）
    if (r.note.isNotBlank()) {
        val note = text("📝 ${r.note}", 12.5f, C.sub, lines = 2)
        note.margins(top = 4)
        col.addView(note)
    }
    // Weight 1 lets the column take the leftover width, which pushes the right-side tag to the
    // end.
    row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    // 右侧
    if (dueTag && r.hw) {
        val (label, level) = Items.due(r)
        // Levels 1 and 2 share the accent colour and level 3 is red; any other level falls back to
        // sub.
        val color = when (level) { 3 -> C.red; 2 -> C.accent; 1 -> C.accent; else -> C.sub }
        val tag = chip(label, color, when (level) { 3 -> C.dangerBg; 1, 2 -> C.selected; else -> C.mutedBg }, 12f)
        tag.pad(8, 3)
        row.addView(tag, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(8) })
    } else if (Items.state(r) != null) {
        // 状态标签
        val (lab, lvl) = Items.state(r)!!
        // Level -1 gets muted text with no background and no horizontal padding, so it reads as
        // plain text.
        val fg = when (lvl) { -1 -> C.mutedText; 1 -> C.accent; 2, 3 -> Color.WHITE; else -> C.sub }
        val chipWrap = col(); chipWrap.gravity = Gravity.END
        val tag = chip(lab, fg, when (lvl) { -1 -> 0; 1 -> C.selected; 2 -> C.accent; 3 -> C.green; else -> C.mutedBg }, 11.5f)
        tag.pad(if (lvl == -1) 0 else 8, 3)
        chipWrap.addView(tag)
        // 状态为 0/1 时在标签下显示时间
        if (lvl in 0..1 && r.time.isNotEmpty()) {
            val tm = text(r.time, 11.5f, C.mutedText)
            tm.margins(top = 3)
            tm.gravity = Gravity.END
            chipWrap.addView(tm)
        }
        row.addView(chipWrap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(8) })
        if (lvl == -1 && !r.done) row.alpha = 0.55f   // 状态 -1 且未完成：整行调淡
    } else {
        // An undated item shows "待定" and a dated item with no time shows "全天". Otherwise it shows
        // the time, plus " 截止" for unfinished homework.
        val tail = buildString {
            if (!r.dated) append("待定")
            else if (r.time.isEmpty()) append("全天")
            else {
                append(r.time)
                if (r.hw && !r.done) append(" 截止")
            }
        }
        val highlight = r.hw && !r.done && r.time.isNotEmpty()
        val right = text(tail, 12.5f, if (highlight) C.accent else C.sub, SEMI)
        right.pad(8, 2, 0, 0)
        row.addView(right)
    }

    row.press(0, 12)
    // Courses open the shared CoursePage, while other items open their own ItemPage by key.
    row.tap { if (!r.course) push(ItemPage(this, r.key)) else push(CoursePage(this)) }
    // 长按 = 快捷操作，不必点进详情
    row.setOnLongClickListener { it.buzz(); quickActions(r); true }
    return row
}

fun Main.toggle(r: Item) {
    // This is cleared first so a value left from an earlier toggle can't trigger the next-date
    // toast.
    Items.lastRoll = ""
    val done = Items.toggleDone(r.key)
    if (done && Items.lastRoll.isNotEmpty()) {
        // 重复的事项做完后排到下一次，说清楚下次是哪天
        toast(this, "✓ 已完成，下次是 ${T.md(Items.lastRoll)} ${T.wk(Items.lastRoll)}")
        Items.lastRoll = ""
        return
    }
    if (done) {
        // Counts pending dated homework on the same day as r. When the count is zero the "allhw"
        // cheer shows with empty text; otherwise the text names the day and count.
        val left = Items.pendingHomework().count { it.dated && it.day == r.day }
        if (r.hw) {
            Cheer.show(this, if (left == 0) "allhw" else "homework",
                if (left == 0) "" else "${T.dayName(r.day)}还有 $left 项")
        } else toast(this, "完成 ✓")
    }
}

// 长按快捷操作：完成 / 查看详情 / 我的事项可编辑、置顶、删除，其他的可隐藏
fun Main.quickActions(r: Item) {
    // Courses have no quick actions.
    if (r.course) return
    val labels = ArrayList<String>()
    labels += if (r.done) "取消完成" else "✓ 完成"
    labels += "查看详情"
    if (r.mine) { labels += "编辑"; labels += if (r.pin) "取消置顶" else "📌 置顶"; labels += "删除" }
    else labels += if (r.hidden) "取消隐藏" else "隐藏（只是自己看不到）"
    // The action is chosen by matching label text, so the labels above and the when branches must
    // match exactly. Only for personal items is the last index ("删除") passed in the set.
    Dialogs.sheet(this, r.title, labels, if (r.mine) setOf(labels.lastIndex) else emptySet()) { which ->
        when (labels[which]) {
            "✓ 完成", "取消完成" -> toggle(r)
            "编辑" -> push(EditPage(this, r.key))
            "查看详情" -> push(ItemPage(this, r.key))
            "📌 置顶", "取消置顶" -> toast(this, if (Items.togglePin(r.id)) "已置顶，首页最上面一直能看到" else "已取消置顶")
            "删除" -> Dialogs.confirm(this, "删除「${r.title}」？", "", "删除", true) { Items.deleteMine(r.id); toast(this, "已删除") }
            else -> {
                // The else branch handles both hide labels and writes the opposite of r.hidden as
                // it was when the sheet opened.
                Items.setMark(r.key, jsonOf("hidden" to !r.hidden))
                toast(this, if (r.hidden) "已恢复显示" else "已隐藏，可以在日历里点「显示隐藏的」找回")
            }
        }
    }
}

/**
 * Divider lines go only between rows, and an empty list returns an empty card.
 */
fun Main.group(list: List<Item>, showDate: Boolean = false, dueTag: Boolean = false): LinearLayout {
    val card = card(4, 18)
    card.pad(10, 2, 12, 2)
    list.forEachIndexed { i, r ->
        if (i > 0) card.addView(hline())
        card.addView(itemRow(r, showDate, dueTag))
    }
    return card
}
