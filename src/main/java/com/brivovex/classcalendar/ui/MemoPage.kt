/*
 * Turns pasted text into draft to-do or homework rows, lets the user adjust each one, and then
 * either saves them to the user's own items or publishes them to the class. build() sets up the
 * fixed header, which is the intro text, the input box and the button row. parse() fills rows from
 * Memo.parse and Items.withLesson, and fillLesson adds missing homework dates from the timetable.
 * redraw() rebuilds everything below the header from rows, toClass and canPublish, and every edit
 * goes back through it. save() writes only the ticked rows.
 */
package com.brivovex.classcalendar.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Memo
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import java.util.concurrent.atomic.AtomicInteger

/**
 * 导入待办 / 作业：把备忘录、剪贴板里的文字按行识别成事项，
 * 存到「我自己」，或勾了「发布给全班」就直接发布成通知 / 作业。
 */
class MemoPage(a: Main, private val initial: String) : Page(a) {
    override val autoRender: Boolean = false

    /** 单条待导入的草稿（识别结果 + 用户可改的时间）。 */
    private class R(
        var subject: String,
        var day: String,
        var time: String,
        val place: String,
        val note: String,
        val done: Boolean,
        var hw: Boolean,
        var auto: String = "",   // 自动填时间时的来源说明，如「下次语文课前」
        var on: Boolean = true,  // 是否导入这条
    )

    /**
     * Replaced wholesale by each parse(), so any edits made to the previous rows are discarded
     * when the text is re-recognised.
     */
    private var rows: MutableList<R> = mutableListOf()

    private lateinit var body: LinearLayout
    private lateinit var box: EditText
    /**
     * Besides choosing where save() goes, this also forces parsed rows to count as homework
     * (item.homework || toClass).
     */
    private var toClass = false // true = 发布给全班
    /**
     * Blocks a second publish while the background job is running; it is cleared only in the
     * Bg.load callback.
     */
    private var busy = false

    /**
     * Evaluated on every redraw; the save-to-self / publish switch is shown only while this is
     * true.
     */
    private val canPublish: Boolean get() = Store.can("can_edit") && Store.cls != null

    override fun build(): View = scaffold("导入待办 / 作业") { b ->
        body = b
        b.addView(ctx.text("把备忘录、群里老师发的作业粘贴进来：一行一件事，会自动认出「明天」「周三」「10月20日」「下午3点」「下节课前」；单独一行的日期算作下面几行的日期。没写截止时间的作业，自动按课程表填「下次上这门课之前」。",
            13.5f, C.sub).apply { setLineSpacing(0f, 1.35f) })

        box = ctx.input("比如：\n数学：练习册 P23-25\n英语：背 Unit3 单词，下节课前\n周三：\n- 下午3点 社团开会", initial, true).also {
            it.minLines = 6
            it.margins(0, 12)
        }
        b.addView(box)

        val row = ctx.row().also { it.margins(0, 10) }
        row.addView(ctx.soft("📋 粘贴") {
            val t = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
            if (t.isBlank()) toast(a, "剪贴板是空的") else { box.setText(t); parse() }
        })
        row.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        row.addView(ctx.soft("识别 ›", C.accent, Color.WHITE) { Dialogs.hideKeyboard(box); parse() })
        b.addView(row)

        // Text passed in at construction is recognised once automatically, deferred with post to a
        // later main-thread pass instead of running inside build.
        if (initial.isNotBlank()) b.post { parse() }
    }

    private fun parse() {
        val text = box.text.toString()
        val lines = text.replace("\r", "").split("\n")
        rows = Memo.parse(text).map { p ->
            // 找出包含这条标题的原始行，找不到就用标题本身
            val src = lines.firstOrNull { l -> l.contains(p.subject.take(6)) } ?: p.subject
            val item = Items.withLesson(p, src)
            // 识别时没日期、绑课表后才有日期的，标注来源
            R(item.subject, item.day, item.time, item.place, item.note, item.done,
                item.homework || toClass,
                auto = if (p.day.isEmpty() && item.day.isNotEmpty()) "下节课前" else "").also { r -> fillLesson(r) }
        }.toMutableList()
        redraw()
    }

    /** 作业没写日期 → 按课名匹配课程表，填上「下次上这门课之前」。 */
    private fun fillLesson(r: R) {
        // Rows that are not homework, or that already have a date, are left alone. A null from
        // match or nextOf leaves the row undated.
        if (!r.hw || r.day.isNotEmpty()) return
        val sub = Courses.match(r.subject) ?: return
        val nx = Courses.nextOf(sub) ?: return
        r.day = nx.day
        r.time = nx.time
        r.auto = "下次${sub}课前"
    }

    private fun redraw() {
        // 只重建列表部分，保留简介、输入框和按钮行
        while (body.childCount > 3) body.removeViewAt(3) // 0 简介 1 输入框 2 行按钮

        if (rows.isEmpty()) {
            add(body, ctx.empty("🤔", "没认出事项", "一行写一件事试试"), 16); return
        }

        if (canPublish) {
            val className = Store.cls?.optString("name") ?: ""
            add(body, Seg(ctx,
                listOf("存到我自己", "发布给全班（$className）"), if (toClass) 1 else 0) { i ->
                toClass = i == 1
                // Switching to the class marks every row as homework and tries to date it.
                // Switching back does not undo hw.
                if (toClass) rows.forEach { r -> if (!r.hw) { r.hw = true; fillLesson(r) } }
                redraw()
            }, 14)
        }

        body.addView(ctx.section("认出 ${rows.size} 件", "点一条可以改时间；点方框可以不导入"))
        val card = ctx.card(4, 18)
        rows.forEachIndexed { idx, r ->
            if (idx > 0) card.addView(ctx.hline())
            val line = ctx.row().apply { pad(8, 10); press(0, 10) }
            // Unticking keeps the row and only greys it out and drops it from the count; save()
            // filters on on.
            line.addView(check(a, r.on) { r.on = !r.on; redraw() }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(10) })
            val mid = ctx.col()
            mid.addView(ctx.text(r.subject, 15f, if (r.on) C.text else C.mutedText, SEMI, 2))
            val whenText = if (r.day.isNotEmpty())
                T.dayName(r.day) + " " + T.md(r.day) + (if (r.time.isNotEmpty()) " " + r.time else "") + (if (r.hw) " 截止" else "")
            else "没写日期" + (if (toClass) "" else "（放进待办）")
            val chips = ctx.row().apply { margins(0, 3) }
            chips.addView(ctx.chip(if (r.hw) typeName("作业") else if (toClass) "通知" else "待办",
                if (r.hw) C.red else C.sub,
                if (r.hw) C.dangerBg else C.mutedBg))
            chips.addView(ctx.text(whenText + (if (r.auto.isNotEmpty()) " · " + r.auto else ""), 12.5f,
                if (r.auto.isNotEmpty()) C.accent else C.sub, lines = 1).apply { pad(6, 0, 0, 0) })
            mid.addView(chips)
            line.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
            line.addView(ctx.text("改 ›", 13f, C.accent, SEMI).apply { pad(8, 0, 0, 0) })
            line.tap { editTime(r) }
            card.addView(line)
        }
        body.addView(card)

        val n = rows.count { it.on }
        val label = if (toClass) "发布 $n 条给全班" else "导入 $n 件"
        add(body, ctx.button(label) { save() }, 16)
        if (toClass) add(body, ctx.text("发布后全班同学都能看到，也会收到推送。", 12.5f, C.sub).apply { gravity = Gravity.CENTER }, 8)
    }

    /** 改一条待办的时间：课表多选 / 手填。 */
    private fun editTime(r: R) {
        // Lesson choices come first, so indexes below choices.size map straight into choices.
        // Later entries are matched by label text. With 2 choices, i = 2 is "今天".
        val choices = Courses.nextChoices(r.subject, 4) // 该课程接下来几次课
        val labels = choices.map { "📚 下次${it.name}课前 · ${it.text}" } +
            listOf("今天", "明天", "📅 选日期和时间…", "不定日期",
                if (r.hw) "不是作业" else "标成作业",
                "✏️ 改标题")
        Dialogs.sheet(ctx, r.subject, labels) { i ->
            when {
                i < choices.size -> {
                    // Picking a lesson slot also marks the row as homework, since the deadline is
                    // tied to that lesson.
                    val c = choices[i]; r.day = c.day; r.time = c.time; r.auto = "下次${c.name}课前"; r.hw = true; redraw()
                }
                else -> when (labels[i]) {
                    "✏️ 改标题" -> Dialogs.prompt(ctx, "改标题", r.subject, "") { v -> if (v.isNotBlank()) { r.subject = v; redraw() } }
                    "今天" -> { r.day = T.todayKey(); r.auto = ""; redraw() }
                    "明天" -> { r.day = T.addDays(T.todayKey(), 1); r.auto = ""; redraw() }
                    "不定日期" -> { r.day = ""; r.time = ""; r.auto = ""; redraw() }
                    "不是作业" -> { r.hw = false; redraw() }
                    "标成作业" -> { r.hw = true; fillLesson(r); redraw() }
                    else -> Dialogs.pickDate(ctx, r.day) { d -> r.day = d; r.auto = ""; Dialogs.pickTime(ctx, r.time) { t -> r.time = t; redraw() }; redraw() }
                }
            }
        }
    }

    private fun save() {
        val chosen = rows.filter { it.on }
        if (chosen.isEmpty()) { toast(a, "没有要导入的"); return }
        if (toClass) {
            if (busy) return
            busy = true
            toast(a, "正在发布…")
            // Counts successful publishes on the background thread so the callback can tell how
            // far the loop got.
            val done = AtomicInteger()
            Bg.load({
                // Publishes one by one. An exception ends the loop, leaving done at the number
                // already sent.
                chosen.forEach { r ->
                    Items.publish(null, if (r.hw) "作业" else "通知", r.subject, r.note, r.day, r.time, r.place, "")
                    done.incrementAndGet()
                }
            }) { _, e ->
                busy = false
                if (e != null) {
                    // chosen keeps the order of rows, so the first done entries are exactly the
                    // published ones. Unticking them makes a retry send only the rest. For
                    // example, with 5 chosen and a failure on the 3rd, done = 2 and the button
                    // then reads 3.
                    chosen.take(done.get()).forEach { r -> r.on = false }
                    redraw()
                    toast(a, "发布了 ${done.get()} 条，后面的没成功：${e.message}")
                }
                else { toast(a, "已发布 ${done.get()} 条，全班都能看到 ✓"); close() }
            }
        } else {
            // Each item id is "p<millis>_m<index>", so items within one batch differ by index.
            val baseId = System.currentTimeMillis()
            chosen.forEachIndexed { i: Int, r: R ->
                val jo = jsonOf(
                    "id" to "p${baseId}_m$i",
                    "subject" to r.subject,
                    "event_time" to (if (r.day.isEmpty()) "" else r.day + (if (r.time.isNotEmpty()) " " + r.time else "")),
                    "location" to r.place,
                    "note" to r.note,
                    "done" to r.done,
                    "src" to "memo"
                )
                if (r.hw) jo.put("kind", "作业")
                // A note that reads like a list is moved into the list field and the note is
                // cleared, so the text is not stored twice.
                if (MemoCore.looksLikeList(r.note)) {
                    jo.put("list", MemoCore.toJson(MemoCore.listFromText(r.note)))
                    jo.put("note", "")
                }
                Items.saveMine(jo)
            }
            // Closes right after the loop, because saveMine runs synchronously here, unlike the
            // publish path.
            toast(a, "导入了 ${chosen.size} 件 ✓"); close()
        }
    }
}
