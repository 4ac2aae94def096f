/*
 * Draws a week timetable as a custom view with a date header, a left column of period numbers and
 * start times, grid lines, and one rounded block per lesson spanning its start to end period. Each
 * onDraw pass rebuilds the boxes list of drawn block rectangles, and the gesture detector reads
 * that list for taps and long presses, so touch handling matches the last drawn frame. All sizes
 * come from headH, leftW, rowH and the scale s, which switch to fixed pixels when forImage is set.
 * Horizontal flings report a step of +1 or -1 through onSwipe.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Lesson
import com.brivovex.classcalendar.core.T
import java.time.LocalDate
import kotlin.math.abs

/**
 * 自绘周视图
 * 设计：顶部整周日期头（含今天圆角标记）、左侧节次列、
 *      每门课包含起止节次范围时绘制一个绝对定位的圆角矩形（面积表达节次跨度）。
 * 交互：点击课块回调 pick，长按空白格子回调 addAt，左右滑动换周。
 */
class WeekGrid(
    ctx: Context,
    private val days: List<LocalDate>,
    private val lessons: List<List<Lesson>>,
    private val times: List<String>,
    private val isCurWeek: Boolean,
    private val pick: (LocalDate, Lesson) -> Unit,
    private val addAt: (LocalDate, Int) -> Unit,
) : View(ctx) {
    /** 生成图片时使用：关闭今天高亮，改用固定像素尺寸（尺度因子 2.2） */
    var forImage = false
    /** 聚焦某节课（课名、星期列索引、起始节次），其余课块淡化 */
    var hl: Triple<String, Int, Int>? = null
    /**
     * These are getters rather than stored values, so changing forImage after construction changes
     * the layout on the next measure and draw.
     */
    private val headH get() = if (forImage) 64f else 46 * d
    private val leftW get() = if (forImage) 70f else 34 * d
    /**
     * Five-day weeks get slightly taller rows (60 instead of 58 density units).
     */
    private val rowH get() = if (forImage) 120f else (if (days.size == 5) 60 else 58) * d
    private val s get() = if (forImage) 2.2f else d   // 尺度因子
    var onSwipe: ((Int) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Declared after the getters above, but they only read it when called, by which time it is
     * set.
     */
    private val d = ctx.resources.displayMetrics.density
    /**
     * Row count is the largest of the number of time slots, the highest lesson end period and 8.
     * For example, 10 slots and a lesson ending at period 12 give 12 rows; empty inputs still give
     * 8.
     */
    private val rowCount = maxOf(times.size, lessons.flatten().maxOfOrNull { it.end } ?: 0, 8)
    /**
     * Holds one entry per drawn block, in drawing order, so find on overlapping blocks returns the
     * one drawn first.
     */
    private val boxes = ArrayList<Triple<RectF, LocalDate, Lesson>>()

    override fun onMeasure(w: Int, h: Int) {
        // Width is taken from the spec as given; height is header plus all rows plus 4*s of
        // padding. With density 2 and 7 days and 8 rows: 92 + 116*8 + 8 = 1028 px.
        setMeasuredDimension(MeasureSpec.getSize(w), (headH + rowH * rowCount + 4 * s).toInt())
    }

    private fun colW() = (width - leftW) / days.size

    override fun onDraw(c: Canvas) {
        // Cleared first so hit testing never sees blocks from an earlier frame.
        boxes.clear()
        val colW = colW()
        val today = T.today(); val nowM = T.now().hour * 60 + T.now().minute
        // -1 when this is not the current week, when rendering for an image, or when today is not
        // among days; every today-specific drawing below checks this.
        val todayIdx = if (isCurWeek && !forImage) days.indexOf(today) else -1
        // 今天整列浅底（头部 + 网格）
        if (todayIdx >= 0) {
            paint.color = C.alpha(C.accent, if (C.dark) 0.12f else 0.06f)
            // The tint runs from just below the top to the full view height, covering both header
            // and grid.
            c.drawRoundRect(RectF(leftW + todayIdx * colW + s, 2 * s, leftW + (todayIdx + 1) * colW - s, height.toFloat()), 12 * s, 12 * s, paint)
        }
        // 头部日期
        textPaint.textAlign = Paint.Align.CENTER
        for ((i, day) in days.withIndex()) {
            val cx = leftW + i * colW + colW / 2
            val isToday = i == todayIdx
            if (isToday) {
                paint.color = C.accent
                c.drawRoundRect(RectF(cx - 17 * s, 5 * s, cx + 17 * s, headH - 5 * s), 11 * s, 11 * s, paint)
            }
            textPaint.textSize = 13 * s
            textPaint.color = if (isToday) Color.WHITE else C.text
            textPaint.typeface = BOLD
            // DayOfWeek.value is 1 for Monday, so subtracting one indexes WEEKDAYS from Monday.
            c.drawText(WEEKDAYS[day.dayOfWeek.value - 1].toString(), cx, headH / 2 - 1 * s, textPaint)
            textPaint.textSize = 9.5f * s
            textPaint.color = if (isToday) C.alpha(Color.WHITE, .85f) else C.sub
            textPaint.typeface = Typeface.DEFAULT
            c.drawText("${day.monthValue}/${day.dayOfMonth}", cx, headH / 2 + 12 * s, textPaint)
        }
        // 节次列 + 网格线（含课间休息分隔线）
        for (r in 0 until rowCount) {
            val y = headH + r * rowH
            textPaint.textSize = 12 * s
            textPaint.color = C.text
            textPaint.typeface = BOLD
            // Period numbers are 1-based while r is 0-based.
            c.drawText("${r + 1}", leftW / 2, y + rowH / 2 - 3 * s, textPaint)
            times.getOrNull(r)?.let { t ->
                textPaint.textSize = 8.5f * s
                textPaint.color = C.mutedText
                textPaint.typeface = Typeface.DEFAULT
                // Only the part before "-" is shown; rows beyond the times list show just the
                // number.
                c.drawText(t.substringBefore("-"), leftW / 2, y + rowH / 2 + 9 * s, textPaint)
            }
            // 与上一节的间隔 ≥ 1 小时（课间休息）时画横跨全宽的虚线，否则画细线
            if (r > 0) {
                // The gap is the difference between this row's start value and the previous row's
                // end value; if either time is missing or yields null, the gap falls back to 0 and
                // a thin line is drawn.
                val gap = T.min(times.getOrNull(r - 1)?.substringAfter("-"))
                    ?.let { prevEnd -> T.min(times.getOrNull(r)?.substringBefore("-"))?.minus(prevEnd) } ?: 0
                paint.color = if (gap >= 60) C.alpha(C.accent, .25f) else C.alpha(C.line, .55f)
                if (gap >= 60) {
                    // The dash effect and stroke style are reset right after, because the same
                    // paint is reused for the filled shapes that follow.
                    paint.pathEffect = DashPathEffect(floatArrayOf(4 * s, 4 * s), 0f)
                    paint.strokeWidth = 1.2f * s; paint.style = Paint.Style.STROKE
                    c.drawLine(leftW, y, width.toFloat(), y, paint)
                    paint.pathEffect = null; paint.style = Paint.Style.FILL
                } else {
                    c.drawRect(leftW + 4 * s, y, width - 4 * s, y + 0.8f * s, paint)
                }
            }
        }
        // 课块
        textPaint.textAlign = Paint.Align.LEFT
        // lessons is indexed in parallel with days: di is both the column and the index into days,
        // so lessons must not be longer than days.
        lessons.forEachIndexed { di, dayLessons ->
            for (le in dayLessons) {
                val color = Courses.color(le.name)
                // Block top sits at row start-1 and bottom at row end, so a lesson from period 3
                // to 4 with rowH 116 and headH 92 spans 92+232+2.5s to 92+464-4.5s.
                val l = leftW + di * colW + 2.5f * s; val t = headH + rowH * (le.start - 1) + 2.5f * s
                val rr = leftW + (di + 1) * colW - 2.5f * s; val b = headH + rowH * le.end - 4.5f * s
                val r = RectF(l, t, rr, b)
                val isToday = di == todayIdx
                // Only today's blocks can be in class; a null m0 becomes 9999, which
                // hour*60+minute never reaches, and a null m1 becomes 0, so either null keeps this
                // false.
                val inClass = isToday && (le.m0 ?: 9999) <= nowM && nowM < (le.m1 ?: 0)
                // Past means ended earlier today, or any earlier day when viewing the current week
                // on screen.
                val past = (isToday && (le.m1 ?: 9999) <= nowM) || (isCurWeek && !forImage && days[di].isBefore(today))
                val hi = hl?.let { it.first == le.name && it.second == di && it.third == le.start } == true
                // The two dimming factors multiply: a past lesson that is not the focused one gets
                // 0.62 * 0.38 ≈ 0.24.
                val fade = (if (past) 0.62f else 1f) * (if (hl != null && !hi) 0.38f else 1f)

                // 投影
                paint.color = C.alpha(C.mix(color, Color.BLACK, if (C.dark) .55f else .15f), (if (C.dark) .9f else .55f) * fade)
                c.drawRoundRect(
                    RectF(r.left, r.top + 2.5f * s, r.right, r.bottom + 2.5f * s),
                    10 * s, 10 * s, paint
                )
                // 渐变填充
                paint.shader = LinearGradient(
                    r.left, r.top, r.left, r.bottom,
                    if (C.dark) C.mix(color, Color.BLACK, .35f) else C.mix(color, Color.WHITE, .62f),
                    if (C.dark) C.mix(color, Color.BLACK, .55f) else C.mix(color, Color.WHITE, .8f),
                    Shader.TileMode.CLAMP
                )
                // Alpha is applied on top of the gradient shader and restored to 255 with the
                // shader cleared on the next line.
                paint.alpha = (255 * fade).toInt()
                c.drawRoundRect(r, 10 * s, 10 * s, paint)
                paint.shader = null; paint.alpha = 255

                // 高光描边
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f * s
                paint.color = C.alpha(Color.WHITE, (if (C.dark) .12f else .7f) * fade)
                c.drawRoundRect(RectF(r.left + .5f * s, r.top + .5f * s, r.right - .5f * s, r.bottom - .5f * s), 9.5f * s, 9.5f * s, paint)
                paint.style = Paint.Style.FILL
                // 左侧色条
                paint.color = C.alpha(color, fade)
                // Clipping the full rounded rectangle to its leftmost 3.5*s leaves a colour strip
                // that keeps the block's rounded left corners.
                c.save(); c.clipRect(r.left, r.top, r.left + 3.5f * s, r.bottom); c.drawRoundRect(r, 10 * s, 10 * s, paint); c.restore()

                // 上课中：实心描边环
                if (inClass) {
                    paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.2f * s; paint.color = color
                    c.drawRoundRect(r, 10 * s, 10 * s, paint); paint.style = Paint.Style.FILL
                }

                // 聚焦高亮：橙色描边环
                if (hi) {
                    paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * s; paint.color = Color.parseColor("#ff7a45")
                    c.drawRoundRect(RectF(r.left - 1.5f * s, r.top - 1.5f * s, r.right + 1.5f * s, r.bottom + 1.5f * s), 11 * s, 11 * s, paint)
                    paint.style = Paint.Style.FILL
                }

                val fg = if (C.dark) Color.WHITE else C.mix(color, Color.BLACK, .62f)
                // StaticLayout needs a positive width, so very narrow blocks still get at least 10
                // px.
                val lineW = maxOf(10, (r.width() - 11 * s).toInt())
                // 课名（允许多行，超出部分省略）
                textPaint.textSize = (if (days.size == 5) 12.5f else 11.5f) * s
                textPaint.color = fg; textPaint.typeface = BOLD; textPaint.alpha = (255 * fade).toInt()
                val extraH = if (le.location.isNotEmpty()) 24 * s else 0f
                // Lines that fit are counted after 10*s of padding and, when a location exists,
                // 24*s reserved for it; a 116 px block at s=2 with a location and 23 px text gives
                // (116-20-48)/27.14 → 1 line.
                val maxLines = maxOf(1, ((r.height() - 10 * s - extraH) / (textPaint.textSize * 1.18f)).toInt())
                val nameLayout = StaticLayout.Builder.obtain(le.name, 0, le.name.length, textPaint, lineW)
                    .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(0f, 1.05f).build()
                c.save(); c.translate(r.left + 7 * s, r.top + 5 * s); nameLayout.draw(c); c.restore()
                // 地点（课名下方，剩余高度足够时绘制）
                val locY = r.top + 5 * s + nameLayout.height + 3 * s
                // The location is drawn only if it would start at least 12*s above the block
                // bottom.
                if (le.location.isNotEmpty() && locY < r.bottom - 12 * s) {
                    textPaint.textSize = (if (days.size == 5) 10.5f else 9.5f) * s
                    textPaint.typeface = Typeface.DEFAULT; textPaint.color = C.alpha(fg, .8f * fade)
                    val locLayout = StaticLayout.Builder.obtain(le.location, 0, le.location.length, textPaint, lineW)
                        .setMaxLines(maxOf(1, ((r.bottom - locY - 4 * s) / (textPaint.textSize * 1.2f)).toInt()))
                        .setEllipsize(TextUtils.TruncateAt.END).build()
                    // The clip keeps location lines from spilling below the block.
                    c.save(); c.translate(r.left + 7 * s, locY); c.clipRect(0f, 0f, r.width(), r.bottom - locY); locLayout.draw(c); c.restore()
                }
                // "上课中"徽章
                if (inClass) {
                    textPaint.textSize = 9 * s; textPaint.typeface = BOLD
                    val lw = textPaint.measureText("上课中")
                    paint.color = color
                    // The badge width follows the measured label width, anchored to the block's
                    // bottom-right corner.
                    c.drawRoundRect(RectF(r.right - lw - 10 * s, r.bottom - 17 * s, r.right - 3 * s, r.bottom - 4 * s), 6 * s, 6 * s, paint)
                    textPaint.color = Color.WHITE; c.drawText("上课中", r.right - lw - 6.5f * s, r.bottom - 7.5f * s, textPaint)
                }
                // "调"/"加"标记
                if (le.add || le.from.isNotEmpty()) {
                    textPaint.textSize = 8.5f * s; textPaint.typeface = BOLD
                    textPaint.color = C.alpha(if (le.add) C.green else C.accent, fade)
                    c.drawText(if (le.add) "加" else "调", r.right - 12 * s, r.top + 12 * s, textPaint)
                }
                // Alpha is reset because textPaint is shared with the next block and the header
                // drawing.
                textPaint.alpha = 255
                // Stored rectangles are in view coordinates, matching MotionEvent x and y.
                boxes.add(Triple(r, days[di], le))
            }
        }
        // 当前时刻指示红线（在今天这一列，按分钟插值到具体行）
        if (todayIdx >= 0) {
            var nowY = -1f
            for (r in 0 until rowCount) {
                // Inside this loop s is the row start value, shadowing the scale factor; rows
                // whose times are missing or yield null are skipped via continue.
                val s = times.getOrNull(r)?.let { T.min(it.substringBefore("-")) } ?: continue
                val e = T.min(times.getOrNull(r)?.substringAfter("-")) ?: continue
                // Within a slot the line is interpolated linearly: start 480, end 525, nowM 500
                // and rowH 116 at r=0 give headH + 116*20/45 ≈ headH + 51.6.
                if (nowM in s until e) { nowY = headH + rowH * r + rowH * (nowM - s) / (e - s); break }
                val nextS = T.min(times.getOrNull(r + 1)?.substringBefore("-")) ?: continue
                // During a break between slots the line sits on the boundary after row r.
                if (nowM in e until nextS) { nowY = headH + rowH * (r + 1); break }
            }
            // nowY stays -1 when the current time falls in no slot or gap, so nothing is drawn.
            if (nowY > 0) {
                paint.color = C.red
                c.drawRect(leftW + todayIdx * colW, nowY - 1 * s, leftW + (todayIdx + 1) * colW, nowY + 1 * s, paint)
                c.drawCircle(leftW + todayIdx * colW + 2 * s, nowY, 4 * s, paint)
            }
        }
    }

    private val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector receive the rest of the gesture.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Taps outside every block do nothing but are still consumed.
            boxes.find { it.first.contains(e.x, e.y) }?.let { pick(it.second, it.third) }
            return true
        }
        // 长按空白格子 → 在该日该节新增课程
        override fun onLongPress(e: MotionEvent) {
            // Long presses only act on empty grid cells, never on blocks, the header or the period
            // column.
            if (boxes.any { it.first.contains(e.x, e.y) }) return
            if (e.x < leftW || e.y < headH) return
            // The column is clamped to valid days and the row made 1-based: e.y - headH = 250 with
            // rowH 116 gives 2, so row 3.
            val col = ((e.x - leftW) / colW()).toInt().coerceIn(0, days.size - 1)
            val row = ((e.y - headH) / rowH).toInt() + 1
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            addAt(days[col], row.coerceIn(1, rowCount))
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            val dx = e2.x - (e1?.x ?: e2.x); val dy = e2.y - (e1?.y ?: e2.y)
            // A fling counts only with over 80 density units of horizontal travel and more than
            // 1.5 times the vertical travel; a leftward fling reports +1, a rightward one -1.
            if (abs(dx) > 80 * d && abs(dx) > abs(dy) * 1.5f) { onSwipe?.invoke(if (dx < 0) 1 else -1); return true }
            return false
        }
    })
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // On each new touch the parent is allowed to intercept again.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(false)
        return gd.onTouchEvent(e)
    }
}
