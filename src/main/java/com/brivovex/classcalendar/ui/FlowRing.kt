/*
 * Draws a circular progress indicator made of a faint full-circle track, a violet-to-pink gradient
 * arc, a blurred copy of that arc underneath as a glow, a large centred value text and a smaller
 * label below it. The arc starts at the top and sweeps clockwise in proportion to the progress
 * value. set() clamps progress to 0..1, stores the text and requests a redraw, and onDraw reads
 * only these fields and the view size.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.view.View

class FlowRing(ctx: Context) : View(ctx) {
    private val d = ctx.resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 12f * d; color = 0x1AFFFFFF
    }
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 12f * d; strokeCap = Paint.Cap.ROUND
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 16 * d; strokeCap = Paint.Cap.ROUND
        maskFilter = BlurMaskFilter(10 * d, BlurMaskFilter.Blur.NORMAL)
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 42 * d
        typeface = HEAVY; fontFeatureSettings = "tnum"
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF94A3B8.toInt(); textAlign = Paint.Align.CENTER; textSize = 12f * d
    }
    private var progress = 0f; private var txt = ""; var label = ""
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }   // 模糊高光需软件层
    fun set(p: Float, txt: String) { progress = p.coerceIn(0f, 1f); this.txt = txt; invalidate() }

    override fun onDraw(c: Canvas) {
        // Insetting by 14dp keeps the strokes inside the view, so a 200dp square view gives r =
        // 86dp.
        val r = (minOf(width, height) / 2f) - 14f * d
        val cx = width / 2f; val cy = height / 2f
        val o = RectF(cx - r, cy - r, cx + r, cy + r)
        c.drawCircle(cx, cy, r, bg)
        val sweep = SweepGradient(cx, cy, intArrayOf(0xFFA78BFA.toInt(), 0xFFF472B6.toInt(), 0xFFA78BFA.toInt()), null)
        // Rotating by -90° moves the gradient's start to 12 o'clock to match the arc start, and
        // the equal first and last colours hide the seam there.
        sweep.setLocalMatrix(Matrix().apply { setRotate(-90f, cx, cy) })
        fg.shader = sweep; glow.shader = sweep; glow.alpha = 140
        if (progress > 0f) {
            // For progress 0.25 the arc spans 90°, from the top to 3 o'clock.
            c.drawArc(o, -90f, progress * 360f, false, glow)   // 渐变高光
            c.drawArc(o, -90f, progress * 360f, false, fg)
        }
        c.drawText(txt, cx, cy + 14f * d, big)
        c.drawText(label, cx, cy + 36 * d, small)
    }
}
