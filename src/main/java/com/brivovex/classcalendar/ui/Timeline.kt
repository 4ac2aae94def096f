/*
 * Draws a horizontal day strip with a fixed 52 dp height. It shows lesson bars, item markers, a
 * current-time cursor and hour labels on a track that spans at least 08:00 to 22:00. The range is
 * fixed once in init from all lesson and item minutes, and xForMinute maps minutes to pixels for
 * both drawing and tap hit-testing. A touch listener records where the finger went down, and the
 * click listener then resolves that point to a lesson or falls back to a page route passed to go.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Lesson
import com.brivovex.classcalendar.core.T
import kotlin.math.max
import kotlin.math.min

/** 横向时间线（至少覆盖 08:00–22:00）：课程区间 + 截止标记 + 当前时间游标，点击进课程页或日历页。 */
class Timeline(
    ctx: Context,
    private val lessons: List<Lesson>,
    private val items: List<Item>,
    private val nowMin: Int,
    private val onLesson: ((Lesson) -> Unit)? = null,
    private val go: (String) -> Unit
) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ctx.dp(10).toFloat(); typeface = BOLD
    }
    private val startMin: Int
    private val endMin: Int
    /**
     * -1 means no press has been recorded, so a click without one skips the lesson hit test.
     */
    private var downX = -1f

    init {
        val pts = lessons.flatMap { listOfNotNull(it.m0, it.m1) } +
                items.mapNotNull { T.min(it.time) }
        // The start rounds each point down to the hour and the end rounds up. For example, a
        // lesson ending at 22:30 (1350) gives (1350+59)/60*60 = 1380, which is 23:00. The span is
        // always at least 840 minutes, so xForMinute never divides by zero.
        startMin = (listOf(8 * 60) + pts.map { it / 60 * 60 }).min()
        endMin = (listOf(22 * 60) + pts.map { ((it + 59) / 60) * 60 }).max()
        minimumHeight = ctx.dp(52)
        // 记录按下位置，供点击分发命中用
        setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_DOWN) downX = e.x; false }
        setOnClickListener {
            // 命中检测：点中某节课则回调 onLesson；否则有课跳课程页，无课跳日历页
            val density = context.resources.displayMetrics.density
            // The hit area is the same bar onDraw paints, widened by 4 dp on each side. A lesson
            // without an end counts as 45 minutes, and the first match in list order wins.
            val l = if (downX < 0) null else lessons.firstOrNull { les ->
                val s = les.m0 ?: return@firstOrNull false
                val e = les.m1 ?: (s + 45)
                downX >= xForMinute(s) - 4 * density && downX <= maxOf(xForMinute(e), xForMinute(s) + 6 * density) + 4 * density
            }
            // When no bar is hit, or no lesson callback was given, the route depends only on
            // whether any lessons exist.
            if (l != null && onLesson != null) onLesson.invoke(l)
            else go(if (lessons.isNotEmpty()) "course" else "calendar")
        }
    }

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        setMeasuredDimension(width, context.dp(52))
    }

    private fun xForMinute(m: Int): Float {
        val clamped = max(startMin, min(endMin, m))
        // Minutes outside the range stick to the edges. Example: with range 480 to 1320 and width
        // 840 px, 12:00 (720) maps to 240 px.
        return (clamped - startMin).toFloat() / (endMin - startMin) * width
    }

    override fun onDraw(c: Canvas) {
        val d = context.resources.displayMetrics.density
        val top = 6 * d
        val bottom = 28 * d
        // 轨道
        paint.style = Paint.Style.FILL
        paint.color = C.alpha(-1, if (C.dark) 0.1f else 0.55f)
        c.drawRoundRect(RectF(0f, top, width.toFloat(), bottom), 7 * d, 7 * d, paint)
        // 课程区间
        for (l in lessons) {
            val s = l.m0 ?: continue
            val e = l.m1 ?: (s + 45)
            // A negative nowMin never marks a lesson as past.
            val isPast = nowMin >= 0 && e <= nowMin
            paint.color = if (isPast) C.alpha(C.heroText, 0.18f) else C.accent
            // Bars are at least 6 dp wide so short or zero-length lessons stay visible and
            // tappable.
            val rect = RectF(xForMinute(s), top + 3 * d, max(xForMinute(e), xForMinute(s) + 6 * d), bottom - 3 * d)
            c.drawRoundRect(rect, 5 * d, 5 * d, paint)
            // Names are drawn only on bars wider than 26 dp and are ellipsized to the bar's width
            // minus 4 dp padding on each side.
            if (rect.width() > 26 * d) {
                textPaint.color = if (isPast) C.alpha(C.heroText, 0.55f) else android.graphics.Color.WHITE
                val name = TextUtils.ellipsize(l.name, TextPaint(textPaint), rect.width() - 8 * d, TextUtils.TruncateAt.END)
                c.drawText(name.toString(), rect.left + 4 * d, rect.centerY() + 3.5f * d, textPaint)
            }
        }
        // 截止点
        for (it in items) {
            val m = T.min(it.time) ?: continue
            val x = xForMinute(m)
            val cy = (top + bottom) / 2
            paint.color = if (C.dark) C.card else -1
            c.drawCircle(x, cy, 6 * d, paint)
            paint.color = if (it.hw) C.red else C.accent
            c.drawCircle(x, cy, 4 * d, paint)
        }
        // 当前时间游标
        if (startMin <= nowMin && nowMin <= endMin) {
            paint.color = C.heroText
            val x = xForMinute(nowMin)
            c.drawRect(x - d, top - 4 * d, x + d, bottom + 3 * d, paint)
            c.drawCircle(x, top - 4 * d, 4 * d, paint)
        }
        // 刻度
        textPaint.color = C.alpha(C.heroText, 0.6f)
        textPaint.typeface = Typeface.DEFAULT
        // The 12:00 and 18:00 labels appear only when they are more than 90 minutes from both
        // ends, so they cannot crowd the edge labels. For example, with a range of 420 to 1320,
        // noon (720) passes because 720 > 510.
        val ticks = (listOf(startMin) + listOf(12 * 60, 18 * 60).filter { it > startMin + 90 && it < endMin - 90 } + listOf(endMin))
        for ((i, t) in ticks.withIndex()) {
            val label = "${t / 60}:00"
            val tw = textPaint.measureText(label)
            // The first and last labels are pinned flush to the view edges. Middle labels are
            // centered on their tick.
            val x = when (i) { 0 -> 0f; ticks.size - 1 -> width - tw; else -> xForMinute(t) - tw / 2 }
            c.drawText(label, x, bottom + 16 * d, textPaint)
        }
        // Bold is restored because the same paint draws lesson names on the next frame.
        textPaint.typeface = BOLD
    }
}
