/*
 * Opens a bottom-sheet dialog for adding an item from one sentence. Each edit re-parses the text
 * through Memo.quick and Items.withLesson, then previews the recognised day, time, place and
 * homework flag, plus next-lesson suggestions. save() runs the same parse, stores a new local
 * item, and closes the dialog. One button then opens EditPage on the new id; the other only
 * confirms with a toast.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Local
import com.brivovex.classcalendar.core.Memo
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.When
import com.brivovex.classcalendar.core.jsonOf

/** 一句话记事：底部弹层一个输入框，边输边预览认出的日期、时间、地点和是否作业。 */
object QuickAdd {
    fun open(a: Main) {
        val v = a.col().apply { pad(20, 20, 20, 16) }
        v.addView(a.text("一句话记事", 18f, C.text, BOLD))
        val input = a.input("比如：周五下午3点 @实验楼 交物理报告", multi = true)
        v.add(input, 12)
        val preview = a.text("", 13f, C.sub)
        v.add(preview, 8)
        val choices = a.text("", 12.5f, C.mutedText)
        v.add(choices, 4)
        // Assigned only after the dialog is shown; save() dismisses through it, and it is
        // reachable only from buttons inside that dialog.
        lateinit var d: Dialog

        // Preview and save share this parse, so what is stored matches what was previewed.
        fun parse() = input.text.toString().trim().let { t -> Items.withLesson(Memo.quick(t), t) }
        fun save(): String? {
            val t = input.text.toString().trim()
            // Blank input is not saved; the null return makes both buttons skip their follow-up.
            if (t.isEmpty()) { a.toast("先写一句话"); return null }
            val q = parse()
            // The new id is also returned, so "更多选项" can open it in EditPage.
            val id = Local.id("p")
            // With no recognised day the event time is stored empty. Kind is "作业" only when the
            // text was recognised as homework.
            Items.saveMine(jsonOf("id" to id, "subject" to q.subject,
                "event_time" to if (q.day.isEmpty()) "" else When(q.day, q.time).toString(),
                "location" to q.place, "note" to "", "kind" to if (q.homework) "作业" else "", "done" to false))
            // The keyboard is hidden before dismissing.
            Dialogs.hideKeyboard(input); d.dismiss()
            return id
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val t = s?.toString()?.trim().orEmpty()
                // Clearing the text also clears both preview lines.
                if (t.isEmpty()) { preview.text = ""; choices.text = ""; return }
                val q = parse()
                // Empty parts are dropped and the rest are joined with a full-width space. A day
                // with no time shows only the day name.
                preview.text = listOf(
                    if (q.day.isNotEmpty()) "🗓 " + T.dayName(q.day) + (if (q.time.isNotEmpty()) " " + q.time else "") else "🗓 没有日期",
                    if (q.place.isNotEmpty()) "📍 " + q.place else "",
                    if (q.homework) "📝 作业" else "",
                ).filter { it.isNotEmpty() }.joinToString("　")
                val next = Courses.nextChoices(t)
                // Shows at most the first three suggestions.
                choices.text = if (next.isEmpty()) "" else "下节课：" + next.take(3).joinToString("、") { it.name + " " + it.text }
            }
        })

        val row = a.row().apply { margins(top = 16) }
        row.addView(a.soft("更多选项") { save()?.let { a.push(EditPage(a, it)) } }, LinearLayout.LayoutParams(-2, -2))
        // A zero-width spacer with weight 1 pushes the main button to the right edge.
        row.addView(LinearLayout(a), LinearLayout.LayoutParams(0, 1, 1f))
        row.addView(a.button("记下", h = 42) { if (save() != null) a.toast("记好了 ✓") }, LinearLayout.LayoutParams(a.dp(110), a.dp(42)))
        v.addView(row)
        d = Dialogs.show(a, v, bottom = true)
        // Focus and keyboard are requested only after the dialog is shown.
        input.requestFocus(); Dialogs.showKeyboard(input)
    }
}
