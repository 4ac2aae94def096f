/*
 * Draws a fixed-height line chart of daily values, with two series taken from the second and third
 * items of each Triple in the given colours. onDraw works out a rounded axis maximum, draws three
 * horizontal grid lines, labels some days along the bottom, then draws each series with a dot and
 * its value at the last point. xAt and yAt map an index and a value to canvas coordinates inside
 * the padding. The data needs at least two entries: maxOf throws on an empty list, and a single
 * point makes xAt divide by zero.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** 按天折线趋势图：每条线取 Triple 中的一个值，末点标出数值 */
class TrendChart(ctx: Context, private val data: List<Triple<String, Int, Int>>, private val gA: Int, private val gB: Int) : View(ctx) {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(w: Int, h: Int) {
        // The width is taken from the parent's spec; the height is always 150dp.
        setMeasuredDimension(MeasureSpec.getSize(w), (150 * resources.displayMetrics.density).toInt())
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val padL = 24 * d; val padR = 22 * d; val padT = 8 * d
        var max = data.maxOf { maxOf(it.second, it.third) }
        // Rounds the peak up to an even number of at least 4, so the middle tick max / 2 is a
        // whole number: a peak of 7 becomes 8, and a peak of 2 becomes 4.
        max = ((maxOf(4, max) + 1) / 2) * 2
        val n = data.size
        textPaint.textSize = 10 * d; textPaint.color = C.sub
        for (tick in listOf(0, max / 2, max)) {
            linePaint.color = C.line; linePaint.strokeWidth = 1f
            // yAt receives padR as its bottom padding, which leaves room below the plot for the
            // day labels.
            c.drawLine(padL, yAt(padT, this, padR, max, tick), width - padR, yAt(padT, this, padR, max, tick), linePaint)
            textPaint.textAlign = Paint.Align.RIGHT
            c.drawText(tick.toString(), padL - 5 * d, yAt(padT, this, padR, max, tick) + 3.5f * d, textPaint)
        }
        textPaint.textAlign = Paint.Align.CENTER
        data.forEachIndexed { i, it ->
            val day = it.first
            // Labels every third point starting at index 1, plus the last point, which always
            // reads "今天". The month is parsed from characters 5–6 and the day from character 8
            // onward, and toInt drops leading zeros.
            if (i % 3 == 1 || i == n - 1) {
                val label = if (i == n - 1) "今天" else "${day.substring(5,7).toInt()}/${day.substring(8).toInt()}"
                c.drawText(label, xAt(padL, this, padR, n, i), height - 5 * d, textPaint)
            }
        }
        
        // The third-item series in gB is drawn first, so the gA line lies on top where they
        // overlap.
        listOf(gB to { t: Triple<String,Int,Int> -> t.third }, gA to { t: Triple<String,Int,Int> -> t.second }).forEach { (color, getter) ->
            val pathF = Path()
            data.forEachIndexed { i, it ->
                val v = getter(it)
                if (i == 0) pathF.moveTo(xAt(padL, this, padR, n, i), yAt(padT, this, padR, max, v))
                else pathF.lineTo(xAt(padL, this, padR, n, i), yAt(padT, this, padR, max, v))
            }
            linePaint.style = Paint.Style.STROKE; linePaint.strokeWidth = 2.2f * d
            linePaint.strokeJoin = Paint.Join.ROUND; linePaint.strokeCap = Paint.Cap.ROUND; linePaint.color = color
            c.drawPath(pathF, linePaint)
            linePaint.style = Paint.Style.FILL
            // The filled dot and the value text mark only the latest point.
            c.drawCircle(xAt(padL, this, padR, n, n - 1), yAt(padT, this, padR, max, getter(data.last())), 4 * d, linePaint)
            textPaint.textAlign = Paint.Align.LEFT; textPaint.color = color
            c.drawText(getter(data.last()).toString(), xAt(padL, this, padR, n, n - 1) + 7 * d, yAt(padT, this, padR, max, getter(data.last())) + 3.5f * d, textPaint)
            // textPaint is shared with the axis labels, so its colour is set back for the next
            // series.
            textPaint.color = C.sub
        }
    }

    private fun xAt(padL: Float, v: TrendChart, padR: Float, n: Int, i: Int): Float = padL + (v.width - padL - padR) * i / (n - 1)
    private fun yAt(padT: Float, v: TrendChart, padB: Float, max: Int, value: Int): Float = padT + (v.height - padT - padB) * (1 - value.toFloat() / max)
}
