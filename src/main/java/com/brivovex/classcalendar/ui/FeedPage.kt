package com.brivovex.classcalendar.ui

import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import java.io.File

/** 加到手机日历：把事项（和课程）导成一个 .ics 文件，交给手机日历一次性导入。 */
class FeedPage(a: Main) : Page(a) {
    private lateinit var body: LinearLayout
    private var span = 0
    private var busy = false

    override fun build(): View = scaffold("加到手机日历") { body = it }

    override fun render() {
        view
        keepScroll(body)
        toolHead(body, "一次性导入", "导出一个 .ics 文件，用手机自带的日历打开就能加进去。之后有了新事项，再导一次就好。")
        body.addView(ctx.section("放进日历的内容"))
        val c = ctx.card(4, 18)
        c.addView(ctx.cell("📝", "作业、通知、会议、活动", "班级通知和你自己记的事项：有时刻的是 1 小时的日程，没时刻的是全天", "") {})
        // The flag lives in the timetable's meta on the server, so it only shows with a timetable.
        val withCourses = Courses.has() && Courses.metaNow().optBoolean("ics", true)
        if (Courses.has()) {
            c.addView(ctx.hline())
            c.addView(Toggle(ctx, "课程也放进去", "按课表排出每一节课", withCourses) { setIcs(it) }.apply { pad(14, 12) })
        }
        body.addView(c)
        if (withCourses) {
            body.add(ctx.text("课程放多久", 13f, C.sub), 14)
            body.add(Seg(ctx, DAYS.map { it.second }, span) { span = it }, 6)
        }
        body.add(ctx.text("提醒跟手机日历的默认提醒走，可以在日历里改提前多久。", 12.5f, C.mutedText), 12)
        body.add(ctx.button(if (busy) "正在导出…" else "导出并用日历打开") { export(withCourses) }, 16)
    }

    /** 课程开关存在课表的 meta 里，要连服务器，放后台；失败时重画回原来的状态。 */
    private fun setIcs(on: Boolean) {
        Bg.load({ Courses.save(Courses.all(), jsonOf("ics" to on)) }) { _, e ->
            if (e != null) a.toast(e.message ?: "没保存上")
            render()
        }
    }

    private fun export(withCourses: Boolean) {
        if (busy) return
        busy = true; render()
        val from = T.todayKey()
        Bg.load({
            val items = Items.all(courses = if (withCourses) from to T.addDays(from, DAYS[span].first - 1) else null)
            File(File(a.cacheDir, "att").also { it.mkdirs() }, "$NAME.ics").also { it.writeText(Ics.build(items, NAME)) }
        }) { f, e ->
            busy = false; render()
            if (f != null) Media.open(a, f, "text/calendar") else a.toast(e?.message ?: "导出失败")
        }
    }

    private companion object {
        const val NAME = "捞捞课程表"
        val DAYS = listOf(28 to "4 周", 91 to "3 个月", 182 to "半年")
    }
}
