/*
 * Builds and tracks multi-day plans of the kind given at construction: a large assignment split
 * into steps ("project"), or a review schedule before exams. The page switches between a list
 * mode, with one card per plan showing progress and pending items, and an edit mode whose draft
 * lives in this page's fields. render rebuilds body entirely from those fields, so every change
 * sets state and then calls render. onShow runs Dplan.replanAll first and keeps its message for
 * display. Saving hands the draft to Dplan.saveProject or saveReview and returns to list mode.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Dplan
import com.brivovex.classcalendar.core.DplanCore
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.Tools
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 大作业拆解（kind "project"）/ 期末复习排期（"review"）：倒排进截止前的每一天，没做完的打开时自动顺延。 */
class DplanPage(a: Main, private val kind: String) : Page(a) {
    private lateinit var body: LinearLayout
    private val proj = kind == "project"
    private var said = ""                 // replanAll 的那句话
    /**
     * True while a draft form is shown. render and onBack branch on it.
     */
    private var editing = false
    /**
     * Set while a split is pending. It blocks a second split and changes the button label.
     */
    private var busy = false
    private val open = HashSet<String>()  // 展开了全部步骤的计划
    // 新计划的草稿（项目、复习共用每天时长/时刻/跳过的星期）
    private var title = ""; private var course = ""; private var req = ""
    /**
     * Joined as "$dueDay $dueTime" when the draft is built.
     */
    private var dueDay = ""; private var dueTime = "23:59"
    /**
     * steps stays null until a split finishes, and until then the form shows only the split
     * button. src records "ai" or "rule".
     */
    private var steps: MutableList<DplanCore.Step>? = null; private var src = ""; private var stepNote = ""
    private var exams = mutableListOf<DplanCore.Exam>(); private var start = ""
    /**
     * The defaults are minute values listed in PER, so the Seg in settings starts on a matching
     * option. skip holds weekday numbers 1..7.
     */
    private var perDay = if (proj) 60 else 120; private var time = "20:00"; private var skip = listOf<Int>()

    /**
     * The header action and the list button both start a fresh draft.
     */
    override fun build(): View = scaffold(if (proj) "大作业拆解" else "期末复习排期",
        ctx.text("＋ 新建", 14f, C.accent, BOLD).also { it.pad(12, 8); it.press(C.selected, 12); it.tap { startEdit() } }) { body = it }

    override fun onShow() {
        // 没做完的自动顺延；有变动时它会发 data，页面随之重画。
        said = Dplan.replanAll()
        // Renders only when replanAll returned a message.
        if (said.isNotEmpty()) render()
    }

    /**
     * Returns false in list mode so the back press is handled elsewhere. In edit mode it returns
     * to the list and consumes the press. Draft fields are not cleared here; startEdit resets
     * them.
     */
    override fun onBack(): Boolean {
        if (!editing) return false
        editing = false; render(); return true
    }

    override fun render() {
        view
        keepScroll(body)
        // Edit mode returns right after drawing the form, so no list content is added.
        if (editing) { if (proj) editProject() else editReview(); return }
        toolHead(body, if (proj) "拆成几步，倒排进截止前的每一天" else "按考试日期，排出每天复习什么",
            "排好的步骤写进你的日程；没做完的，下次打开时自动往后顺延，不会越过截止日期。")
        if (said.isNotEmpty()) body.add(ctx.text("⏩ $said", 13.5f, C.text).apply { bg(C.selected, 10); pad(12, 8) }, 12)
        if (proj) {
            val list = Dplan.projects()
            if (list.isEmpty()) body.add(ctx.empty("🪜", "还没有大作业", "论文、实验报告、课程设计……填上截止时间，帮你拆成小步"), 14)
            // due has the form day, space, time, as built by draft(). drop(11) keeps what follows
            // the 10-character day and its space.
            list.forEach { p ->
                val due = p.str("due")
                body.add(planCard(p, p.str("title"), (if (p.str("course").isNotEmpty()) "${p.str("course")} · " else "") +
                    "截止 ${DplanCore.md(due)} ${due.drop(11)} · " + left(due)), 14)
            }
            body.add(ctx.button("＋ 拆一个大作业") { startEdit() }, 16)
        } else {
            // Only the current review plan is shown. The button then offers a new plan that
            // archives the old one.
            val p = Dplan.currentReview()
            if (p == null) body.add(ctx.empty("🎓", "还没有复习计划", "把期末考试的日期填进来，帮你把复习排进考前的每一天"), 14)
            else body.add(planCard(p, "期末复习", Dplan.examsOf(p).joinToString("\n") {
                "${it.course} · ${DplanCore.md(it.date)} ${it.time} · " + left(it.date)
            }), 14)
            body.add(ctx.button(if (p == null) "＋ 排一个复习计划" else "重新排（旧计划归档）") { startEdit() }, 16)
        }
    }

    /** 一个计划：进度、下一步、没做完的步骤（日程里的条目），⋯ 里重排和归档。 */
    private fun planCard(p: JSONObject, name: String, sub: String): View {
        // pr supplies done, n, pct and the next item for this plan id.
        val id = p.str("id"); val pr = Dplan.progress(id)
        val c = ctx.card(14, 18)
        c.addView(ctx.row().apply {
            addView(ctx.text(name, 17f, C.text, BOLD, 2), LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(ctx.text("⋯", 20f, C.sub, BOLD).apply { pad(12, 0); tap { actions(id, name) } })
        })
        c.add(ctx.text(sub, 12.5f, C.sub), 4)
        c.add(ctx.row().apply {
            bg(C.mutedBg, 3)
            // Two weighted views split the bar: the filled part gets weight pct and the rest gets
            // 100 − pct. For example, 40% gives 40:60.
            addView(View(ctx).apply { bg(C.accent, 3) }, LinearLayout.LayoutParams(0, dp(6), pr.pct.toFloat()))
            addView(View(ctx), LinearLayout.LayoutParams(0, dp(6), 100f - pr.pct))
        }, 10)
        val shifted = p.optInt("shifted")
        c.add(ctx.text("完成 ${pr.done} / ${pr.n} 项 · ${pr.pct}%" + (if (shifted > 0) " · 已顺延 $shifted 项" else ""), 12.5f, C.sub), 6)
        pr.next?.let { n -> c.add(ctx.text("下一步：${n.str("subject")} · ${T.dayName(n.str("event_time").take(10))} ${n.str("event_time").drop(11)}", 13.5f, C.accent, SEMI, 2), 8) }
        // Only unfinished items, ordered by their event_time strings.
        val todo = Dplan.planItems(id).filter { !it.optBoolean("done") }.sortedBy { it.str("event_time") }
        // Collapsed cards show the first three items. Ids in open show all of them.
        val shown = if (id in open) todo else todo.take(3)
        // Ids that Items.find cannot resolve are skipped silently.
        shown.mapNotNull { Items.find(it.str("id")) }.forEach { c.add(ctx.hline(), 8); c.addView(a.itemRow(it, showDate = true)) }
        // The expand toggle appears only when more than three items are pending. Tapping it flips
        // membership in open and re-renders.
        if (todo.size > 3) c.add(ctx.text(if (id in open) "收起" else "查看全部 ${todo.size} 条没做完的 ›", 13f, C.accent, SEMI).apply {
            pad(4, 8); tap { if (!open.remove(id)) open.add(id); render() }
        }, 4)
        return c
    }

    private fun actions(id: String, name: String) =
        Dialogs.sheet(ctx, name, listOf("截止已过：没做完的挪到今天起", "没做完的从今天起全部重排", "归档"), setOf(2)) { i ->
            when (i) {
                // replanAll 跳过已过截止的计划；这里手动把它们过期没做的步骤挪过来。
                0 -> { val n = Dplan.plans().optJSONObject(id)?.let { Dplan.replan(it, false) } ?: 0
                    // An id missing from Dplan.plans() counts as 0 moved items.
                    a.toast(if (n > 0) "挪好了 $n 项" else "没有过期没做的步骤") }
                1 -> { Dplan.replanNow(id); a.toast("从今天起重新排好了") }
                else -> Dialogs.confirm(ctx, "归档「$name」？", "已完成的留在日程里，没做完的从日程移除。", "归档", true) {
                    Dplan.archive(id); a.toast("已归档")
                }
            }
        }

    /**
     * Resets every draft field, so nothing carries over from an earlier draft. The due day
     * defaults to seven days from today. The exams list is prefilled with only those whose dayDiff
     * is above 0.
     */
    private fun startEdit() {
        editing = true; busy = false; steps = null; src = ""; stepNote = ""
        title = ""; course = ""; req = ""; dueDay = DplanCore.add(Dplan.today(), 7); dueTime = "23:59"
        exams = Tools.exams().filter { T.dayDiff(it.str("date")) > 0 }
            .map { DplanCore.Exam(it.str("subject"), it.str("date").take(10)) }.toMutableList()
        start = Dplan.startDay()
        render()
    }

    // ====== 新的大作业：填写 → 拆步骤（AI，不行就按规则）→ 改 → 预览 → 排进日程 ======

    private fun editProject() {
        body.add(ctx.text("新的大作业", 17f, C.text, BOLD), 8)
        body.add(field("叫什么，比如：数据库课程设计", title) { title = it }, 10)
        val names = Courses.names()
        // Course pills appear only when course names exist. Tapping the selected pill clears the
        // course.
        if (names.isNotEmpty()) body.add(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(ctx.row().apply { names.forEach { n -> addView(pill(n, n == course) { course = if (course == n) "" else n; render() }) } })
        }, 10)
        // Picker callbacks re-render, so labels are redrawn from the fields.
        body.add(a.pickRow("截止日期", DplanCore.md(dueDay)) { Dialogs.pickDate(ctx, dueDay) { dueDay = it; render() } }, 10)
        body.add(a.pickRow("截止时刻", dueTime) { Dialogs.pickTime(ctx, dueTime) { dueTime = it; render() } }, 8)
        body.add(field("要求（字数、页数、小组、交什么…可不填）", req, true) { req = it }, 10)
        settings()
        // A local copy so the non-null branch can use the list without rechecking.
        val st = steps
        if (st == null) {
            body.add(ctx.button(if (busy) "正在拆…" else "拆成小步") { split() }, 16)
        } else {
            body.addView(ctx.section("步骤", "点一步可以改"))
            if (stepNote.isNotEmpty()) body.add(ctx.text(stepNote, 12.5f, C.sub), 0)
            val c = ctx.card(4, 18).apply { margins(top = 8) }
            st.forEachIndexed { i, s ->
                if (i > 0) c.addView(ctx.hline())
                c.addView(ctx.cell("${i + 1}", s.t, s.d, DplanCore.mins(s.m.toDouble())) { editStep(i) })
            }
            c.addView(ctx.hline()); c.addView(ctx.cell("＋", "加一步", "", "") { editStep(-1) })
            body.addView(c)
            body.add(ctx.soft("重新拆") { split() }, 8)
            if (st.isNotEmpty()) {
                // The preview is recomputed from the current draft on every render.
                val pv: DplanCore.Placed = Dplan.preview(draft())
                preview("共 ${DplanCore.mins(pv.total)}，排在 ${pv.days} 天里，每天最多 ${DplanCore.mins(pv.cap)}",
                    if (pv.tight) "截止前的时间不太够，有几天会超过每天 ${DplanCore.mins(perDay.toDouble())}" else "", pv.segs)
                body.add(ctx.button("排进日程") {
                    // Title is checked again because steps may be added by hand after the title
                    // was cleared.
                    if (title.isBlank()) { a.toast("先写上大作业叫什么"); return@button }
                    val n = Dplan.saveProject(draft())
                    editing = false; a.toast("排好了，$n 段写进了日程"); render()
                }, 16)
            }
        }
        body.add(ctx.soft("取消", C.mutedBg, C.sub) { editing = false; render() }, 10)
    }

    /**
     * Title and requirements are trimmed, and a null steps list becomes empty.
     */
    private fun draft() = Dplan.Draft(title.trim(), course, "$dueDay $dueTime", req.trim(), perDay, time, skip, steps.orEmpty(), src)

    /** 先问 AI（后台，会轮询一阵），没有结果就按关键词模板拆，并说明一句。 */
    private fun split() {
        // Guards run in order: a pending split, a blank title, then a past due day. A daysLeft of
        // 0 (due today) is still allowed.
        if (busy) return
        if (title.isBlank()) { a.toast("先写上大作业叫什么"); return }
        val daysLeft = DplanCore.diff(Dplan.today(), dueDay)
        if (daysLeft < 0) { a.toast("截止日期已经过了"); return }
        Dialogs.hideKeyboard(body)
        // Render once so the button shows the pending label.
        busy = true; render()
        val input = jsonOf("title" to title.trim(), "course" to course, "due" to "$dueDay $dueTime",
            "req" to req.trim(), "per_day" to perDay, "days_left" to daysLeft)
        Bg.load({ Dplan.aiSteps(input) }) { r, e ->
            busy = false
            // If the user left edit mode meanwhile, the result is dropped. busy is cleared either
            // way.
            if (!editing) return@load
            // An empty list is treated like no result, so rule-based steps are used.
            val ai = r?.takeIf { it.isNotEmpty() }
            steps = (ai ?: DplanCore.ruleSteps(title.trim(), req, daysLeft, perDay)).toMutableList()
            src = if (ai != null) "ai" else "rule"
            // The note quotes the error message when there is one.
            stepNote = if (ai != null) "AI 拆好了，可以再改" else "${e?.message ?: "AI 没拆出来"}，先按常见做法拆好了，可以再改"
            render()
        }
    }

    /**
     * i = −1 makes getOrNull return null, which opens add mode. The delete handler is passed only
     * when editing an existing step.
     */
    private fun editStep(i: Int) {
        val list = steps ?: return
        val s = list.getOrNull(i)
        lateinit var t: EditText; lateinit var m: EditText; lateinit var d: EditText
        a.formSheet(if (s == null) "加一步" else "改第 ${i + 1} 步", { c ->
            t = ctx.input("做什么", s?.t ?: ""); c.add(t, 14)
            m = ctx.input("大概几分钟", (s?.m ?: 30).toString(), type = InputType.TYPE_CLASS_NUMBER); c.add(m, 10)
            d = ctx.input("怎么做（可不填）", s?.d ?: ""); c.add(d, 10)
        }, s?.let { { list.removeAt(i); render() } }) {
            val min = m.text.toString().toIntOrNull()
            if (t.text.isBlank()) throw Exception("写上这一步做什么")
            // Minutes outside 10..900, or text that is not a number, are refused.
            if (min == null || min !in 10..900) throw Exception("时长填 10 到 900 分钟")
            // The step text is cut to 40 characters and its detail to 120.
            val n = DplanCore.Step(t.text.toString().trim().take(40), min, d.text.toString().trim().take(120))
            if (s == null) list.add(n) else list[i] = n
            render()
        }
    }

    // ====== 新的复习计划：考试（先填上考试倒计时里的）→ 预览 → 排进日程 ======

    private fun editReview() {
        body.add(ctx.text("新的复习计划", 17f, C.text, BOLD), 8)
        body.add(ctx.text("已经填上考试倒计时里还没到的考试；难度越高，复习越长、模拟题越多。", 12.5f, C.sub), 4)
        val c = ctx.card(4, 18).apply { margins(top = 10) }
        exams.forEachIndexed { i, e ->
            if (i > 0) c.addView(ctx.hline())
            // w runs from 2 to 4 and maps to a LEVELS index of w − 2, clamped into 0..2.
            c.addView(ctx.cell("📝", e.course, "${DplanCore.md(e.date)} ${e.time}", LEVELS[(e.w - 2).coerceIn(0, 2)]) { editExam(i) })
        }
        if (exams.isNotEmpty()) c.addView(ctx.hline())
        c.addView(ctx.cell("＋", "加一门考试", "", "") { editExam(-1) })
        body.addView(c)
        settings()
        body.add(a.pickRow("从哪天开始", DplanCore.md(start)) { Dialogs.pickDate(ctx, start) { start = it; render() } }, 8)
        // A null result means no usable exam, and the form shows the empty card instead of a
        // preview.
        val rv: DplanCore.Review? = Dplan.buildReview(exams, perDay, start, skip)
        if (rv == null) body.add(ctx.empty("🗓", "没有还没到的考试", "考试日期要在今天之后"), 14)
        else {
            preview("${rv.exams.size} 门考试，考前有 ${rv.days} 天可用，共 ${rv.segs.size} 段复习",
                if (rv.tight) "离考试太近或每天时间太少，有的复习会挤在同一天" else "", rv.segs)
            body.add(ctx.button("排进日程") {
                // A null result leaves edit mode unchanged. Otherwise first is the segment count
                // and second the exam count.
                val r = Dplan.saveReview(exams, perDay, time, start, skip) ?: return@button
                editing = false; a.toast("排好了：${r.second} 门考试，${r.first} 段复习"); render()
            }, 16)
        }
        body.add(ctx.soft("取消", C.mutedBg, C.sub) { editing = false; render() }, 10)
    }

    private fun editExam(i: Int) {
        val e = exams.getOrNull(i)
        // A new exam defaults to 14 days from today at 09:00 with weight 2.
        var date = e?.date ?: DplanCore.add(Dplan.today(), 14); var at = e?.time ?: "09:00"; var w = e?.w ?: 2
        lateinit var name: EditText
        a.formSheet(if (e == null) "加一门考试" else "改考试", { c ->
            name = ctx.input("科目", e?.course ?: ""); c.add(name, 14)
            c.add(a.pickRow("考试日期", DplanCore.md(date)) { tv -> Dialogs.pickDate(ctx, date) { date = it; tv.text = DplanCore.md(it) } }, 10)
            c.add(a.pickRow("开考时间", at) { tv -> Dialogs.pickTime(ctx, at) { at = it; tv.text = it } }, 8)
            // The Seg index is shifted by 2 back into the w range.
            c.add(Seg(ctx, LEVELS, (w - 2).coerceIn(0, 2)) { w = it + 2 }, 10)
        }, e?.let { { exams.removeAt(i); render() } }) {
            if (name.text.isBlank()) throw Exception("写上考试科目")
            val n = DplanCore.Exam(name.text.toString().trim().take(40), date, at, w)
            if (e == null) exams.add(n) else exams[i] = n
            render()
        }
    }

    // ====== 共用 ======

    /** 每天多久、几点开始、哪几天不排。 */
    private fun settings() {
        body.add(ctx.text("每天花多久", 13f, C.sub), 14)
        // The selected index is the PER entry whose minutes equal perDay.
        body.add(Seg(ctx, PER.map { it.second }, PER.indexOfFirst { it.first == perDay }) { perDay = PER[it].first; render() }, 6)
        body.add(a.pickRow("每天几点开始", DplanCore.hm(time)) { Dialogs.pickTime(ctx, time) { time = it; render() } }, 10)
        body.add(ctx.text("星期几不排", 13f, C.sub), 12)
        body.add(ctx.row().apply {
            // Day d uses label WD[d − 1]. Each tap builds a new list with d added or removed.
            for (d in 1..7) addView(pill(DplanCore.WD[d - 1].toString(), d in skip) { skip = if (d in skip) skip - d else skip + d; render() })
        }, 6)
    }

    /** 预览：一句总结、排不下时的提醒，再按天列出每一段（时刻同写进日程时一样往后累加）。 */
    private fun preview(head: String, warn: String, segs: List<DplanCore.Seg>) {
        body.addView(ctx.section("预览"))
        val c = ctx.card(14, 18)
        c.addView(ctx.text(head, 14f, C.text, SEMI))
        if (warn.isNotEmpty()) c.add(ctx.text("⚠ $warn", 13f, C.red).apply { bg(C.dangerBg, 10); pad(10, 6) }, 8)
        // groupBy keeps days in the order they first appear in segs, and only the first 14 are
        // listed.
        val days = segs.groupBy { it.day }
        days.entries.take(14).forEach { (day, list) ->
            c.add(ctx.text(DplanCore.md(day), 13.5f, C.accent, SEMI), 10)
            // off accumulates rounded minutes within one day, so segments of 45, 30 and 20 get
            // offsets 0, 45 and 75 from time.
            var off = 0
            list.forEach { s ->
                val part = if (s.part > 0) "（${s.part}/${s.parts}）" else ""
                c.add(ctx.text("${DplanCore.hm(time, off)}  ${s.u.subject}$part · ${DplanCore.mins(s.min)}", 13f, C.text), 3)
                off += Math.round(s.min).toInt()
            }
        }
        if (days.size > 14) c.add(ctx.text("…后面还有 ${days.size - 14} 天", 12.5f, C.mutedText), 8)
        body.add(c, 4)
    }

    /**
     * A negative difference reads as passed, 0 as today, and anything else as the days left.
     */
    private fun left(day: String) = DplanCore.diff(Dplan.today(), day).let { if (it < 0) "已经过了" else if (it == 0) "就是今天" else "还有 $it 天" }

    private fun pill(s: String, on: Boolean, fn: () -> Unit) = ctx.text(s, 13.5f, if (on) Color.WHITE else C.text, SEMI).apply {
        pad(10, 6); bg(if (on) C.accent else C.card, 14, if (on) 0 else C.line); tap { fn() }
        layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(6) }
    }

    /** 输入框：边打字边记进草稿，重画时不丢。 */
    private fun field(hint: String, v: String, multi: Boolean = false, set: (String) -> Unit) = ctx.input(hint, v, multi).apply {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, n: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, n: Int) {}
            override fun afterTextChanged(s: Editable?) { set(s.toString()) }
        })
    }

    private companion object {
        /**
         * Each entry is minutes per day paired with its label. LEVELS is indexed by exam weight
         * minus 2.
         */
        val PER = listOf(30 to "30 分", 60 to "1 小时", 90 to "1.5 小时", 120 to "2 小时")
        val LEVELS = listOf("一般", "重点", "很难")
    }
}
