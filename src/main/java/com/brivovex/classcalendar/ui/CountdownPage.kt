/*
 * Shows exam countdowns. render splits the exams from Tools.exams() by day difference into
 * upcoming (0 or more days) and past. It shows the first upcoming exam as a large card, lists the
 * remaining upcoming ones in a card, and puts past exams behind a tap-to-toggle section. edit
 * opens a form sheet to add or change an exam, with a date picker and, for existing exams, a
 * delete action. Saving, deleting and toggling each call render again to rebuild the page.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.Tools
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 考试倒计时：最近一场作为主卡片展示天数，其余按顺序排列，已考过的折叠。 */
class CountdownPage(a: Main) : Page(a) {
    /**
     * Assigned by the scaffold callback in build, so it is only usable after build has run.
     */
    private lateinit var body: LinearLayout
    /**
     * Kept only in this page object; toggled by tapping the past section header.
     */
    private var showPast = false

    override fun build(): View {
        val add = ctx.text("＋ 添加", 14f, C.accent, BOLD).also {
            it.pad(12, 8); it.press(C.selected, 12)
            it.tap { edit(null) }
        }
        return scaffold("考试倒计时", add) { body = it }
    }

    override fun render() {
        // make sure build() has run so that body is set
        view
        keepScroll(body)
        val all = Tools.exams()
        val upcoming = all.filter { T.dayDiff(it.str("date")) >= 0 }
        // Past exams are reversed relative to the order Tools.exams returns.
        val past = all.filter { T.dayDiff(it.str("date")) < 0 }.reversed()

        // With no exams at all, only the empty state and an add button are shown, and the sections
        // below are skipped.
        if (all.isEmpty()) {
            body.addView(empty(ctx, "⏳", "还没有考试", "把期中、期末、四六级加进来，每天打开就能看到还剩几天"))
            body.add(ctx.button("添加第一场考试") { edit(null) }, 16)
            return
        }

        // 最近的一场：大卡片
        upcoming.firstOrNull()?.let { next ->
            val d = T.dayDiff(next.str("date"))
            val hero = HeroBox(ctx).also { c ->
                c.orientation = LinearLayout.VERTICAL
                c.pad(22, 20)
                c.tap { edit(next) }
            }
            hero.addView(ctx.text("最近的一场", 12.5f, C.sub, SEMI))
            hero.addView(ctx.text(next.str("subject"), 22f, C.heroText, HEAVY, 2).also { it.margins(top = 4) })
            hero.addView(row(ctx).also { r ->
                r.gravity = Gravity.BOTTOM
                r.margins(top = 10)
                // d is never negative here because of the upcoming filter; today gets text in a
                // smaller size, and any later day gets the number plus a unit label.
                r.addView(ctx.text(if (d == 0L) "就是今天" else d.toString(), if (d == 0L) 34f else 54f, C.accent, HEAVY))
                if (d > 0) r.addView(ctx.text(" 天", 17f, C.sub, BOLD).also { it.pad(0, 0, 0, 10) })
            })
            hero.addView(ctx.text("${T.md(next.str("date"))} ${T.wk(next.str("date"))}" + (if (next.str("note").isBlank()) "" else " · ${next.str("note")}"), 13f, C.sub, maxLines = 2).also { it.margins(top = 2) })
            body.addView(hero)
        }

        // 接下来的几场
        if (upcoming.size > 1) {
            // The count here includes the exam already shown in the large card.
            body.addView(ctx.section("接下来", "${upcoming.size} 场"))
            // drop(1) skips the exam shown in the large card, and a divider goes before every row
            // except the first.
            body.addView(card(ctx, 4, 18).also { c -> upcoming.drop(1).forEachIndexed { i, e -> if (i > 0) c.addView(hline(ctx)); c.addView(examRow(e)) } })
        } else if (upcoming.isEmpty()) body.addView(empty(ctx, "🎉", "考完啦", "没有还没到的考试了"))

        // 已经考过的：折叠
        if (past.isNotEmpty()) {
            body.addView(ctx.section("已经考过", "${past.size} 场").also { s ->
                s.addView(ctx.text(if (showPast) "收起" else "展开", 13f, C.accent, SEMI))
                // Toggling rebuilds the whole page through render.
                s.tap { showPast = !showPast; render() }
            })
            if (showPast) body.addView(card(ctx, 4, 18).also { c -> past.forEachIndexed { i, e -> if (i > 0) c.addView(hline(ctx)); c.addView(examRow(e)) } })
        }
    }

    private fun examRow(e: JSONObject): View {
        val d = T.dayDiff(e.str("date"))
        return row(ctx).also { r ->
            r.pad(14, 12); r.press(0, 14); r.tap { edit(e) }
            r.addView(col(ctx).also { cl ->
                cl.addView(ctx.text(e.str("subject"), 15.5f, if (d < 0) C.mutedText else C.text, BOLD, 1))
                cl.addView(ctx.text("${T.md(e.str("date"))} ${T.wk(e.str("date"))}" + (if (e.str("note").isBlank()) "" else " · ${e.str("note")}"), 12.5f, C.sub, maxLines = 1).also { it.margins(top = 2) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Day colour rule: 0 to 7 days is red, past is muted, and anything later is accent;
            // for example, d = 3 shows red "3 天" and d = 10 shows accent.
            r.addView(ctx.text(if (d < 0) "已考" else if (d == 0L) "今天" else "$d 天", 16f, when {
                d in 0..7 -> C.red
                d < 0 -> C.mutedText
                else -> C.accent
            }, HEAVY))
        }
    }

    private fun edit(e: JSONObject?) {
        // A new exam defaults to 14 days after today; date is a var so the picker callback can
        // change the value that save later reads.
        var date = e?.str("date") ?: T.addDays(T.todayKey(), 14)
        // lateinit because these are assigned inside the form-building lambda and read in the save
        // lambda, so the form must be built before saving.
        lateinit var subj: EditText
        lateinit var note: EditText
        // Arguments are the title, the form builder, a delete action only when editing (null for a
        // new exam), and the save callback.
        a.formSheet(if (e == null) "添加考试" else "修改考试", { c ->
            subj = ctx.input("考试科目，比如：高数期中", e?.str("subject") ?: ""); c.add(subj, 14)
            c.add(a.pickRow("考试日期", "${T.md(date)} ${T.wk(date)}") { tv ->
                Dialogs.pickDate(ctx, date) { date = it; tv.text = "${T.md(it)} ${T.wk(it)}" }
            }, 10)
            c.add(ctx.input("备注（考场、范围…可不填）", e?.str("note") ?: "").also { note = it }, 10)
            // Focus and the keyboard are requested only when adding a new exam.
            if (e == null) {
                subj.requestFocus()
                Dialogs.showKeyboard(subj)
            }
        }, e?.let { x -> { Dialogs.confirm(ctx, "删除「${x.str("subject")}」？", "", "删除", true) { Tools.delExam(x.opt("id").toString()); render() } } }) {
            // Passes the existing id when editing, or null for a new exam.
            Tools.saveExam(e?.opt("id")?.toString(), subj.text.toString(), date, note.text.toString())
            render()
        }
    }
}
