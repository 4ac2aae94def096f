/*
 * Draws a 10 dp ring: a faint full circle underneath, then a solid arc from 12 o'clock clockwise
 * covering frac of a turn. frac is a plain field, so changing it does not redraw the view.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** 计时环：按 [frac]（0–1）从顶部顺时针绘制进度弧。 */
class TimerRing(ctx: Context, private val color: Int) : View(ctx) {
    var frac = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    override fun onDraw(c: Canvas) {
        val d = 10 * resources.displayMetrics.density
        // Insetting by half the stroke keeps the stroke inside the bounds. For example, frac 0.25
        // sweeps 90 degrees, from -90 to 0.
        val r = RectF(d / 2, d / 2, width - d / 2, height - d / 2)
        paint.strokeWidth = d
        paint.color = C.alpha(color, 0.13f)
        c.drawArc(r, 0f, 360f, false, paint)
        paint.color = color
        c.drawArc(r, -90f, 360f * frac.coerceIn(0f, 1f), false, paint)
    }
}
