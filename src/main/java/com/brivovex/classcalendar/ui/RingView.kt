/*
 * Draws a completion ring that fills the view. A faint full circle serves as the track, a coloured
 * arc shows done out of total, and the percentage is written in the centre. The counts and colour
 * are fixed in the constructor, so a new value needs a new view.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// 完成率环：一圈线，已完成的部分亮起，中间写百分比
class RingView(ctx: Context, private val done: Int, private val total: Int, private val color: Int) :
    View(ctx) {

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = HEAVY
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val sw = 7 * d
        // Insetting the oval by half the stroke width keeps the 7dp stroke inside the view's
        // bounds instead of clipping at the edges.
        val pad = sw / 2
        val rect = RectF(pad, pad, width - pad, height - pad)

        stroke.strokeWidth = sw
        stroke.color = C.alpha(C.text, 0.08f)
        c.drawArc(rect, 0f, 360f, false, stroke)

        if (total > 0 && done > 0) {
            stroke.color = color
            // The arc starts at -90°, which is the top of the circle, and sweeps clockwise. With
            // done 3 and total 4, the sweep is 270°.
            c.drawArc(rect, -90f, done * 360f / total, false, stroke)
        }

        num.textSize = 16 * d
        num.color = C.text
        c.drawText(
            if (total > 0) "${done * 100 / total}%" else "–",
            width / 2f, height / 2f + d * 5.5f, num
        )
    }
}
