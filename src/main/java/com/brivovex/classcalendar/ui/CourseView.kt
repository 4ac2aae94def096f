/*
 * Builds a detail dialog for one lesson, with two ways to open it. The date-and-lesson entry finds
 * the Monday-start week around the date, loads each day's non-evening lessons, and then builds a
 * header, an info line, a switchable content area and a footer. The content area is one
 * FrameLayout that table() and shot() each clear and refill. shot() decodes the stored import
 * image on a background loader and lays a box over it, scaled from normalized coordinates. The
 * name-based entry resolves a lesson from a day key or falls back to the course page.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.CourseShot
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Lesson
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str
import java.time.Instant
import java.time.LocalDate

/**
 * 课程详情弹窗：课名 + 色块、时间/地点/老师行，下方分段切换「在课表里」（本周课表，高亮这门课）
 * 与「截图原图」（导入时的课表原图，橙框标出这门课），底部 [打开课程表][关闭]。
 * 两个入口：open(Main, date, Lesson) 直接打开；open(Main, dayKey, name, start) 在 dayKey 当天按名找课。
 */
object CourseView {
    fun open(a: Main, d: LocalDate, l: Lesson) {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so dow is 0..6. For a Wednesday,
        // dow is 2 and weekStart is the Monday two days earlier.
        val dow = d.dayOfWeek.value - 1
        val weekStart = d.minusDays(dow.toLong())
        val week = (0..6).map { weekStart.plusDays(it.toLong()) }
        val rows = week.map { dd -> Courses.on(T.key(dd)).filter { !it.evening } }
        // 周末两天都没课、且当天是工作日时只显示周一到周五
        val weekdaysOnly = rows[5].isEmpty() && rows[6].isEmpty() && dow < 5
        val shown = if (weekdaysOnly) 5 else 7
        // The footer tap lambdas capture dlg before Dialogs.show assigns it at the end, and they
        // can only fire once the dialog is showing.
        lateinit var dlg: Dialog

        val body = a.col().apply { pad(18, 18, 18, 12) }
        // 名
        val head = a.row()
        head.addView(View(a).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Courses.color(l.name)) }
        }, LinearLayout.LayoutParams(a.dp(12), a.dp(12)))
        head.addView(a.text(l.name, 19f, C.text, HEAVY, 1).apply { pad(10, 0) },
            LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(head)
        // 时间行
        val tinfo = (if (l.t0.isNotEmpty()) "（${l.t0}–${l.t1}）" else "")
        // Blank location or teacher parts are filtered out before joining. The period range adds
        // "-end" only when end exceeds start, so start 3 and end 4 gives 第3-4节, while 3 and 3
        // gives 第3节.
        body.add(a.text(listOf("${T.md(d)} ${T.wk(d)} 第${l.start}${if (l.end > l.start) "-${l.end}" else ""}节$tinfo",
            if (l.location.isNotEmpty()) "📍 ${l.location}" else "", if (l.teacher.isNotEmpty()) "👤 ${l.teacher}" else "")
            .filter { it.isNotEmpty() }.joinToString("  "), 12.5f, C.sub), 4)

        val imgWrap = FrameLayout(a)
        fun table() {
            imgWrap.removeAllViews()
            val sc = ScrollView(a)
            // Both callbacks are no-ops, so the embedded grid is display-only. The today flag is
            // set only when this week contains today.
            val grid = WeekGrid(
                a, week.take(shown), rows.take(shown), Courses.times(),
                week.contains(T.today()), { _, _ -> }, { _, _ -> },
            )
            // The highlight is keyed by lesson name, day index within the week, and start period.
            grid.hl = Triple(l.name, dow, l.start)
            sc.addView(grid, FrameLayout.LayoutParams(-1, -2))
            imgWrap.addView(sc, FrameLayout.LayoutParams(-1, -1))
            // 滚到这门课前两节附近
            grid.post {
                // The grid height is split into times().size + 1 equal slices. With start 5 and 12
                // times, idx is 3 and the scroll is height * 3 / 13. maxOf keeps the divisor at
                // least 1.
                val idx = (l.start - 2).coerceAtLeast(0)
                sc.scrollTo(0, grid.height * idx / maxOf(1, Courses.times().size + 1))
            }
        }
        fun shot() {
            imgWrap.removeAllViews()
            val hint = a.text("正在取原图…", 13.5f, C.sub).apply { gravity = Gravity.CENTER; pad(16, 40) }
            imgWrap.addView(hint, FrameLayout.LayoutParams(-1, -2))
            // 后台解码原图（data URL 的 base64 部分），并取这门课的框
            Bg.load({
                // Without a stored shot the loader yields null, and the callback turns that into
                // the "no image" hint.
                val o = CourseShot.get() ?: return@load null
                // substringAfter drops the data-URL prefix up to the first comma. Flag 0 is
                // Base64.DEFAULT.
                val iv = Base64.decode(str(o, "img").substringAfter(","), 0)
                Triple(BitmapFactory.decodeByteArray(iv, 0, iv.size), CourseShot.boxOf(o, l.name), o.optLong("at"))
            }) cb@{ triple, _ ->
                // 取图期间已切回课表（提示已被移除）就不再替换内容
                if (hint.parent == null) return@cb
                // A present record whose bytes fail to decode (decodeByteArray returned null) gets
                // the same hint as a missing one.
                if (triple == null || triple.first == null) {
                    hint.text = "还没有课表原图。用「拍照 / 截图导入」导入课表后，这里就能看原图，还会框出这门课。"
                } else {
                    val (bmp, ds, at) = triple
                    imgWrap.removeAllViews()
                    val sc = ScrollView(a)
                    val inner = a.col()
                    val pic = FrameLayout(a)
                    pic.addView(ImageView(a).apply {
                        setImageBitmap(bmp)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }, FrameLayout.LayoutParams(-1, -2))
                    if (ds != null) {
                        val box = View(a)
                        box.background = round(0, a.dp(6), ORANGE, a.dp(3))
                        pic.addView(box, FrameLayout.LayoutParams(0, 0))
                        // 框坐标是按图片宽高归一化的，按实际显示尺寸换算成像素
                        pic.post {
                            val w = pic.width.toFloat()
                            // The displayed height keeps the bitmap's aspect ratio. A 1000×2000
                            // bitmap shown 500 px wide gives h = 1000.
                            val h = bmp.height * w / maxOf(1, bmp.width)
                            // ds holds fractions as left, top, right, bottom. With ds = [0.1, 0.2,
                            // 0.3, 0.25], w = 500 and h = 1000, the box is 100×50 at margins 50
                            // and 200.
                            box.layoutParams = FrameLayout.LayoutParams(
                                ((ds[2] - ds[0]) * w).toInt(), ((ds[3] - ds[1]) * h).toInt(),
                            ).apply {
                                leftMargin = (ds[0] * w).toInt()
                                topMargin = (ds[1] * h).toInt()
                            }
                            box.requestLayout()
                        }
                    }
                    inner.addView(pic)
                    // at is epoch milliseconds. optLong yields 0 when the key is absent, and that
                    // leaves the date prefix out.
                    val day = if (at > 0L) T.md(Instant.ofEpochMilli(at).atZone(T.BJ).toLocalDate()) + " " else ""
                    inner.add(a.text(day + "导入时的原图" + (if (ds != null) "，橙色框出来的就是这门课" else ""),
                        12f, C.sub), 6)
                    sc.addView(inner)
                    imgWrap.addView(sc, FrameLayout.LayoutParams(-1, -1))
                    if (ds != null) {
                        // This puts the box's top about 80 dp below the scroll top, clamped at 0
                        // for boxes near the image top.
                        sc.post { sc.scrollTo(0, maxOf(0, (ds[1] * pic.height - a.dp(80)).toInt())) }
                    }
                }
            }
        }
        // Index 0 selects table() and any other index selects shot(). The initial index 0 matches
        // the table() call below.
        body.add(Seg(a, listOf("在课表里", "📷 截图原图"), 0) { if (it == 0) table() else shot() }, 12)
        // The content area has a fixed height of 55% of the screen height, whichever tab is shown.
        body.addView(imgWrap, LinearLayout.LayoutParams(-1, (a.resources.displayMetrics.heightPixels * 0.55).toInt())
            .also { it.topMargin = a.dp(10) })
        // 底部
        val foot = a.row().apply { gravity = Gravity.END; margins(t = 8) }
        // Dismisses first, then pushes the full course page.
        foot.addView(a.text("打开课程表", 15f, C.sub, SEMI).apply { pad(16, 10); press(0, 10); tap { dlg.dismiss(); a.push(CoursePage(a)) } })
        foot.addView(a.text("关闭", 15f, C.accent, BOLD).apply { pad(16, 10); press(0, 10); tap { dlg.dismiss() } })
        body.addView(foot)
        // 默认先显示课表
        table()
        dlg = Dialogs.show(a, body)
        // The window width is set after showing, to 94% of the screen width. The height wraps
        // content.
        dlg.window?.setLayout((a.resources.displayMetrics.widthPixels * 0.94).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** 在 dayKey 当天按名找课（给了 start 时先找节次相同的，再退回第一门同名课）。
     *  找到非晚间课就打开详情，否则去课程页。 */
    fun open(a: Main, dayKey: String, name: String, start: Int?) {
        val dd = T.date(dayKey) ?: return
        val cand = Courses.on(dayKey).filter { it.name == name }
        // With start 3 and same-named lessons at periods 1 and 5, nothing matches, so the period-1
        // lesson is used.
        val l = cand.firstOrNull { start == null || it.start == start } ?: cand.firstOrNull()
        // No match, or an evening lesson, leads to the course page. An unparseable dayKey has
        // already returned silently.
        if (l != null && !l.evening) open(a, dd, l)
        else a.push(CoursePage(a))
    }
}
