/*
 * Draws one rounded bar per hour from 7 to 23, each scaled against the largest of those hours'
 * values in h. Hours listed in best are drawn in full accent colour and the rest faded, and labels
 * appear under every third hour and every best hour.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max

// 7~23 点每小时的活跃度小柱，最佳时段高亮
class HourBars(ctx: Context, private val h: DoubleArray, private val best: List<Int>) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun onDraw(c: Canvas) {
        val dp = resources.displayMetrics.density
        val hrs = (7..23).toList()
        // h is read at indexes 7 to 23, so it needs at least 24 entries; the 0.0001 floor keeps
        // the division finite when all are zero, leaving every bar at the 2dp minimum.
        val m = max(0.0001, hrs.maxOf { h[it] })
        val bw = width.toFloat() / hrs.size
        val base = height - 16 * dp
        tp.textSize = 9.5f * dp
        tp.color = C.sub
        hrs.forEachIndexed { i, hh ->
            val bh = ((h[hh] / m).toFloat() * (base - 4 * dp)).coerceAtLeast(2f * dp)
            p.color = if (hh in best) C.accent else C.alpha(C.accent, 0.28f)
            c.drawRoundRect(RectF(i * bw + bw * 0.18f, base - bh, (i + 1) * bw - bw * 0.18f, base), 3 * dp, 3 * dp, p)
            if (hh % 3 == 0 || hh in best) {
                c.drawText("$hh", i * bw + bw / 2, height - 3 * dp, tp)
            }
        }
    }
}
