/*
 * Draws a step indicator as a row of equal rounded segments, one per step. set() stores the count
 * and the current index, then invalidates the view. Earlier segments are solid, the current one
 * gets a gradient, and later ones are translucent. A count of zero or less draws nothing.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class ProgBar(ctx: Context) : View(ctx) {
    private var count = 0; private var cur = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    fun set(n: Int, cur: Int) { this.count = n; this.cur = cur; invalidate() }

    override fun onDraw(c: Canvas) {
        if (count <= 0) return
        val gap = 4f * resources.displayMetrics.density
        // For example, width 300px at density 2 gives an 8px gap, and count 4 gives (300 - 24) / 4
        // = 69px per segment.
        val segW = (width.toFloat() - gap * (count - 1)) / count
        val r = height / 2f
        for (i in 0 until count) {
            val x0 = i * (segW + gap)
            p.shader = if (i == cur) LinearGradient(x0, 0f, x0 + segW, 0f, 0xFFA78BFA.toInt(), 0xFFF472B6.toInt(), Shader.TileMode.CLAMP) else null
            // When a shader is set, only this color's alpha applies, so opaque WHITE keeps the
            // gradient fully visible. A cur outside the range fills all segments or none.
            p.color = when { i < cur -> 0xFFA78BFA.toInt(); i == cur -> Color.WHITE; else -> 0x26FFFFFF }
            c.drawRoundRect(RectF(x0, 0f, x0 + segW, height.toFloat()), r, r, p)
        }
    }
}
