/*
 * Shows one teaching week as a grid of Courses lessons. The arrows, swipes and the 回到本周 button
 * change the week, and render rebuilds the whole body each time. Tapping a lesson opens an action
 * sheet, and a long press on an empty slot opens the course form. Every write goes through job,
 * which runs it in the background, shows a toast and re-renders. The weekend columns follow a
 * stored 5 or 7 choice, or else whether the weekend has lessons.
 */
package com.brivovex.classcalendar.ui

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Lesson
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.time.LocalDate
import org.json.JSONObject

/** 显示几天（5 / 7；没选过按这周周末有没有课） */
private const val VIEW = "course_view_v1"
/**
 * Index 0 is Monday, matching the dayOfWeek.value - 1 used for a course's day.
 */
internal const val WEEKDAYS = "一二三四五六日"

/**
 * 课程表：按周看课（‹ 第N周 › 或左右滑换周，长按空格加课，点课看详情 / 修改 / 停课），
 * 下面是调课放假、早晚自习、班级课表和设置（CoursePages.kt）。
 */
class CoursePage(a: Main) : Page(a) {
    private lateinit var body: LinearLayout
    private lateinit var back: TextView
    /**
     * Set once when the page is built; the arrows, swipes and 回到本周 change it after that.
     */
    internal var week = thisWeek()

    /** 本周的周次；不在学期里（或还没有课）时取 1..MAX_WEEK 里最近的一周 */
    internal fun thisWeek() = Courses.weekNow().takeIf { it > 0 }
        ?: Courses.weekOf(T.todayKey()).coerceIn(1, Courses.MAX_WEEK)

    override fun build(): View {
        back = ctx.text("回到本周", 14f, C.accent, BOLD).apply {
            pad(12, 8); press(C.selected, 12); tap { week = thisWeek(); render() }
        }
        // Runs a forced pull; errors only show a toast, and the grid re-renders either way.
        return scaffold("课程表", back, onRefresh = { done ->
            Bg.load({ Courses.pull(force = true) }) { _, e ->
                done(); e?.let { a.toast(it.message ?: "刷新失败") }; render()
            }
        }) { body = it }
    }

    /** 正在看的这周的日子：周一起 7 天，或只到周五 */
    internal fun days(): List<LocalDate> {
        // Week N starts (N-1)*7 days after week1(), so week 3 covers week1()+14 to week1()+20.
        val all = (0..6).map { Courses.week1().plusDays((week - 1) * 7L + it) }
        // A stored 5 or 7 wins; anything else falls back to 7 only when this week's Saturday or
        // Sunday has a lesson.
        val n = Kv.obj(VIEW).optInt("days").takeIf { it == 5 || it == 7 }
            ?: if (all.drop(5).any { Courses.on(T.key(it)).isNotEmpty() }) 7 else 5
        return all.take(n)
    }

    /**
     * Moves stay within 1..MAX_WEEK, and a move out of that range does nothing.
     */
    private fun go(d: Int) { if (week + d in 1..Courses.MAX_WEEK) { week += d; render() } }

    override fun render() {
        view
        keepScroll(body)
        val days = days()
        val isCur = Courses.weekOf(T.todayKey()) == week
        // The back button is hidden while the current week is shown.
        back.visibility = if (week == thisWeek()) View.GONE else View.VISIBLE
        // With no courses, the import prompt is shown above the grid, but the grid still renders
        // so lessons can be added by long press.
        if (!Courses.has()) {
            body.add(ctx.empty("📚", "还没有课程表", "拍一张课表截图导入，或者长按下面的格子一节节加"), 6)
            body.add(ctx.button("📷 拍课表导入") { a.push(CourseImportPage(a)) }, 12)
        }
        // ‹ 第N周 ›，学期名和这周的日期
        val sw = ctx.row().apply { bg(C.card, 18); lift(3, C.text); pad(4, 8) }
        // An arrow that points past 1..MAX_WEEK gets the other colour, and go ignores its tap.
        fun arrow(s: String, d: Int) = ctx.text(s, 28f, if (week + d in 1..Courses.MAX_WEEK) C.text else C.line).apply {
            gravity = Gravity.CENTER; press(0, 20); tap { go(d) }
        }
        sw.addView(arrow("‹", -1), LinearLayout.LayoutParams(dp(48), dp(48)))
        sw.addView(ctx.col().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ctx.text("第 $week 周" + if (isCur) " · 本周" else "", 17f, C.text, BOLD))
            addView(ctx.text(listOf(Courses.semester(), "${T.md(days.first())} - ${T.md(days.last())}")
                .filter { it.isNotEmpty() }.joinToString(" · "), 12.5f, C.sub, lines = 1))
        }, lp(0, WRAP, 1f))
        sw.addView(arrow("›", 1), LinearLayout.LayoutParams(dp(48), dp(48)))
        body.add(sw, 10)
        for (d in days) Courses.dayNote(T.key(d)).takeIf { it.isNotEmpty() }?.let {
            body.add(ctx.text("📌 ${T.md(d)} ${T.wk(d)}：$it", 13f, C.accent, SEMI).apply { bg(C.selected, 10); pad(12, 8) }, 8)
        }
        // A long press on an empty slot opens the form with the weekday as 0..6 and with start and
        // end both set to that slot. For example, Friday slot 3 gives day 4, start 3, end 3.
        val grid = WeekGrid(ctx, days, days.map { Courses.on(T.key(it)) }, Courses.times(), isCur, ::pick) { d, slot ->
            edit(jsonOf("day" to d.dayOfWeek.value - 1, "start" to slot, "end" to slot))
        }
        grid.onSwipe = { go(it) }
        body.add(ctx.card(4, 18).apply { addView(grid) }, 10)
        val tip = ctx.row().apply { pad(4, 6, 0, 0) }
        tip.addView(ctx.text("长按空白格子加课，左右滑动换周", 12f, C.mutedText), lp(0, WRAP, 1f))
        tip.addView(ctx.text(if (days.size == 7) "只看周一到周五" else "显示周末", 12.5f, C.accent, SEMI).apply {
            // Stores the opposite of the current view, so from then on the choice overrides the
            // weekend-lesson rule.
            pad(8, 4); tap { Kv.set(VIEW, jsonOf("days" to if (days.size == 7) 5 else 7)); render() }
        })
        body.addView(tip)
        adjSection(body)
        studySection(body)
        classSection(body)
        settingsSection(body)
        Courses.syncedAt().takeIf { it > 0 }?.let {
            body.add(ctx.text("云端同步于 ${T.ago(it)} · 下拉刷新", 12f, C.mutedText).apply { gravity = Gravity.CENTER }, 20)
        }
    }

    /** 点一节课：详情、修改、这天停这节、删整门课（调来的课按原来那天找记录，加的课没有记录） */
    private fun pick(d: LocalDate, l: Lesson) {
        // A moved lesson is looked up by the weekday of its from date, because the grid shows it
        // on another day. Added lessons have no record, so they are not offered edit or delete.
        val rec = if (l.add) null else Courses.courseOf(l, (T.date(l.from) ?: d).dayOfWeek.value - 1)
        val acts = listOfNotNull<Pair<String, () -> Unit>>(
            "课程详情" to { CourseView.open(a, d, l) },
            rec?.let { r -> "修改这门课" to { edit(r) } },
            if (l.add) null else "${T.md(d)}这节不上" to {
                // Builds a cancel adjustment for this date and start section, keyed by course
                // name.
                val x = jsonOf("date" to T.key(d), "type" to "cancel", "name" to l.name, "start" to l.start)
                job({ Courses.addAdj(x) }) { "已记进调课：${Courses.adjText(x)}" }
            },
            rec?.let { "删除「${l.name}」整门课" to {
                Dialogs.confirm(ctx, "删除「${l.name}」？", "这门课每周的所有时段都会删掉。", "删除", true) {
                    // Removes every course entry with this name, including all its weekly slots,
                    // by saving the filtered list.
                    job({ Courses.save(Courses.all().filterNot { it.str("name") == l.name }) }) { "已删除「${l.name}」" }
                }
            } })
        // When delete is offered it is the last action, and its index is passed in the set.
        Dialogs.sheet(ctx, "${l.name} · ${T.wk(d)} 第${l.start}节", acts.map { it.first },
            if (rec != null) setOf(acts.size - 1) else emptySet()) { acts[it].second() }
    }

    /** 课程表单：没有 id 是新加；保存失败就带着填好的内容重新打开 */
    internal fun edit(c: JSONObject) {
        // An empty id means a new course: the title says 添加 and no delete action is given.
        val id = c.str("id")
        var day = c.optInt("day")
        lateinit var name: EditText; lateinit var wk: EditText; lateinit var loc: EditText; lateinit var tch: EditText
        lateinit var se: Pair<EditText, EditText>
        a.formSheet(if (id.isEmpty()) "添加课程" else "修改课程", { f ->
            name = nameField(f, c.str("name"))
            f.add(Seg(ctx, WEEKDAYS.map { it.toString() }, day) { day = it }, 10)
            se = range(f, c.optInt("start", 1), c.optInt("end", 1))
            wk = ctx.input("上课周次，比如 1-16、1-8单、1,3,5", weeks(c.str("weeks"))).also { f.add(it, 10) }
            loc = ctx.input("上课地点（可不填）", c.str("location")).also { f.add(it, 10) }
            tch = ctx.input("老师（可不填）", c.str("teacher")).also { f.add(it, 10) }
        }, id.takeIf { it.isNotEmpty() }?.let { { Dialogs.confirm(ctx, "删除这一节？",
            "只删「${c.str("name")}」周${WEEKDAYS[c.optInt("day").coerceIn(0, 6)]}第${c.optInt("start")}节这个时段。", "删除", true) {
            // Deletes only this record by id, which is one weekday slot, unlike the whole-course
            // delete in pick.
            job({ Courses.deleteCourse(id) }) { "已删除" }
        } } }) {
            // Section boxes that are not numbers become 0 through num, and the weeks text is
            // normalised before saving.
            val n = jsonOf("id" to id, "name" to name.text.toString().trim(), "day" to day,
                "start" to num(se.first), "end" to num(se.second), "weeks" to weeks(wk.text.toString()),
                "location" to loc.text.toString().trim(), "teacher" to tch.text.toString().trim())
            // saveCourse puts a new id into what it gets; the copy keeps n as typed for a retry.
            job({ Courses.saveCourse(JSONObject(n.toString())) }, { edit(n) }) { "已保存" }
        }
    }

    /** 周次串写成 weeksText 的样子；认不出的原样留着，让 saveCourse 报错 */
    private fun weeks(s: String) = Courses.parseWeeks(s).let { if (it.isEmpty()) s.trim() else Courses.weeksText(it) }

    internal fun num(e: EditText) = e.text.toString().trim().toIntOrNull() ?: 0

    /** 课程名输入框，下面一排已有的课名点一下就填上 */
    internal fun nameField(into: LinearLayout, v: String): EditText {
        val et = ctx.input("课程名称", v)
        into.add(et, 14)
        val names = Courses.names()
        if (names.isNotEmpty()) into.add(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(ctx.row().apply {
                for (n in names) addView(ctx.chip(n, C.accent, C.selected, 13f).apply {
                    // Fills in the name and puts the caret at its end.
                    pad(10, 5); tap { et.setText(n); et.setSelection(n.length) }
                }, lp(WRAP, WRAP).apply { rightMargin = dp(6) })
            })
        }, 8)
        return et
    }

    /** 「第 [开始] 到 [结束] 节」 */
    internal fun range(into: LinearLayout, s: Int, e: Int): Pair<EditText, EditText> {
        val r = ctx.row()
        fun box(v: Int) = ctx.input("节", v.toString(), type = InputType.TYPE_CLASS_NUMBER).also { r.addView(it, lp(0, WRAP, 1f)) }
        fun word(w: String) = r.addView(ctx.text(w, 14.5f, C.sub).apply { pad(8, 0) })
        // Builds 第 [start] 到 [end] 节 from left to right and returns the two boxes as start to end.
        word("第"); val b0 = box(s); word("到"); val b1 = box(e); word("节")
        into.add(r, 10)
        return b0 to b1
    }

    /** 课表的写操作都要连服务器：后台跑，完了提示（then 给出提示语，空串不提示），失败时 retry */
    internal fun <R> job(work: () -> R, retry: (() -> Unit)? = null, then: (R) -> String) {
        // On failure the toast comes before retry, which edit uses to reopen the form with the
        // typed values; render runs in both cases.
        Bg.load(work) { r, e ->
            if (e != null) { a.toast(e.message ?: "没成功，检查一下网络"); retry?.invoke() }
            else @Suppress("UNCHECKED_CAST") then(r as R).takeIf { it.isNotEmpty() }?.let { a.toast(it) }
            render()
        }
    }
}
