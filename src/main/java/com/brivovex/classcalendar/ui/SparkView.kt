/*
 * Draws a one-shot burst of spinning colored squares that fly out from a point just above the
 * view's center, fall under a fixed per-frame gravity step and fade out over 1.3 seconds. burst
 * fills the shared particle list and resets the start time. onDraw then moves and paints every
 * particle each frame and schedules the next frame, until the elapsed fraction reaches 1 and the
 * list is cleared. Call burst after layout, because the origin is taken from the current width and
 * height.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 一次性彩色碎片爆发：从视图中部偏上向四周喷出、重力下落、淡出。
 * 无外部资源，纯 Canvas。调用 [burst] 触发一次，自动消亡、不拦截触摸。
 */
class SparkView(ctx: Context) : View(ctx) {
    private class Particle(
        var x: Float, var y: Float, val vx: Float, var vy: Float,
        var rot: Float, val vr: Float, val color: Int,
    )

    private val particles = ArrayList<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var startTime = 0L
    private val density = ctx.resources.displayMetrics.density

    init { isClickable = false; isFocusable = false }

    fun burst(n: Int, vararg colors: Int) {
        val rnd = Random()
        for (i in 0 until n) {
            val ang = rnd.nextDouble() * PI * 2
            // Speed is 4 to 13 dp per frame, and the extra -3 dp on vy gives each particle an
            // upward kick before gravity pulls it down. Colors are cycled by index, so with three
            // colors the fourth particle reuses the first.
            val spd = (4 + rnd.nextFloat() * 9) * density
            particles.add(
                Particle(
                    width / 2f, height * 0.45f,
                    (cos(ang) * spd).toFloat(), (sin(ang) * spd).toFloat() - 3 * density,
                    rnd.nextFloat() * 360f, (rnd.nextFloat() - 0.5f) * 24f,
                    colors[i % colors.size]
                )
            )
        }
        // One shared clock serves all particles, so a second burst before the first ends also
        // extends the older particles' life.
        startTime = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (particles.isEmpty()) return
        val dur = 1300f
        val p = (SystemClock.uptimeMillis() - startTime) / dur
        // Example: 650 ms in gives p = 0.5 and alpha 127.
        if (p >= 1f) { particles.clear(); return }
        val alpha = (255 * (1f - p)).toInt().coerceIn(0, 255)
        for (pt in particles) {
            pt.x += pt.vx; pt.y += pt.vy; pt.vy += 0.35f * density; pt.rot += pt.vr
            paint.color = pt.color; paint.alpha = alpha
            c.save(); c.translate(pt.x, pt.y); c.rotate(pt.rot)
            c.drawRect(-4 * density, -4 * density, 4 * density, 4 * density, paint)
            c.restore()
        }
        postInvalidateOnAnimation()
    }
}
