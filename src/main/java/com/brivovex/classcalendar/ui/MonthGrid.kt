/*
 * Draws a 6 by 7 grid of 42 consecutive days beginning at start, with no check of which weekday
 * start falls on. The selected key and today are highlighted, and each date shows up to four dots
 * for its entries in by. Both by and sel use T.key strings. A tap is turned back into a date key
 * and passed to pick.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.T
import java.time.LocalDate

/** 月视图：6 行网格 */
class MonthGrid(ctx: Context, private val start: LocalDate, private val month: Int,
    private val sel: String, private val by: Map<String, List<Item>>,
    private val pick: (String) -> Unit) : View(ctx) {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rowH = ctx.dp(52)
    private val today = T.todayKey()

    /**
     * Width comes from the parent spec whatever its mode, and height is always six rows.
     */
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(MeasureSpec.getSize(w), rowH * 6)

    override fun onDraw(c: Canvas) {
        val cw = width / 7f; val d = context.resources.displayMetrics.density
        for (i in 0 until 42) {
            val date = start.plusDays(i.toLong()); val k = T.key(date)
            // Cells go row by row, so i = 9 is column 2 of row 1.
            val cx = (i % 7) * cw + cw / 2; val top = (i / 7) * rowH.toFloat()
            // off marks days outside the shown month, which are drawn in the muted color.
            val off = date.monthValue != month; val isSel = k == sel; val isT = k == today
            // The selected highlight takes precedence over today's highlight when both fall on the
            // same cell.
            if (isSel) { fillPaint.color = C.accent; c.drawRoundRect(RectF(cx - 17 * d, top + 4 * d, cx + 17 * d, top + 38 * d), 11 * d, 11 * d, fillPaint) }
            else if (isT) { fillPaint.color = C.selected; c.drawRoundRect(RectF(cx - 17 * d, top + 4 * d, cx + 17 * d, top + 38 * d), 11 * d, 11 * d, fillPaint) }
            textPaint.textSize = 15 * d; textPaint.typeface = if (isSel || isT) BOLD else Typeface.DEFAULT
            textPaint.color = when { isSel -> Color.WHITE; isT -> C.accent; off -> C.mutedText
                // Day-of-week values 6 and 7 are Saturday and Sunday.
                date.dayOfWeek.value >= 6 -> C.sub; else -> C.text }
            c.drawText(date.dayOfMonth.toString(), cx, top + 27 * d, textPaint)
            val items = by[k].orEmpty().take(4)
            // off0 centers the dots on cx: 4 items give offsets of -1.5 to 1.5 times 7dp, and a
            // single item sits at 0.
            val off0 = (items.size - 1) / 2f
            items.forEachIndexed { j, it ->
                fillPaint.color = if (it.course) it.color else C.type(it.type)
                // Entries that are done keep their color but at 35% alpha.
                if (it.done) fillPaint.color = C.alpha(fillPaint.color, 0.35f)
                c.drawCircle(cx + (j - off0) * 7 * d, top + 45 * d, 2.6f * d, fillPaint)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            // Clamping keeps edge touches inside the grid, so an x just past the width still maps
            // to column 6. The view returns true for every event so that it receives the UP event.
            val col = (e.x / (width / 7f)).toInt().coerceIn(0, 6); val row = (e.y / rowH).toInt().coerceIn(0, 5)
            playSoundEffect(SoundEffectConstants.CLICK); pick(T.key(start.plusDays((row * 7 + col).toLong())))
        }
        return true
    }
}
