/*
 * Draws twelve pie wedges from the centre. Each is 15° wide with a 15° gap, filled with a radial
 * gradient from color to fully transparent at the edge. The view does not rotate itself.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** 放射光芒：从中心向外的一圈光束，越往外越透明（调用方负责旋转） */
class RaysView(ctx: Context, private val color: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // Radius is half the shorter side; a 200×120 view gives r = 60.
        val cx = width / 2f; val cy = height / 2f; val r = minOf(cx, cy)
        if (r <= 0f) return
        // A new shader is built on each draw so it matches the current size.
        paint.shader = RadialGradient(cx, cy, r, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        val n = 12
        // Wedge i starts at i × 30° and sweeps 15°; useCenter draws it as a pie slice.
        for (i in 0 until n) c.drawArc(cx - r, cy - r, cx + r, cy + r, i * 360f / n, 360f / n / 2, true, paint)
    }
}
