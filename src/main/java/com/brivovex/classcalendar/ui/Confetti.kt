/*
 * Adds a full-size overlay view to the given FrameLayout. On its first draw the overlay spawns 70
 * particles across the width and up to 30% of the height above the top edge. On every frame it
 * moves, spins and draws each particle as a squashed rounded rectangle. The particle list and the
 * start time t0 live on the overlay. It keeps requesting frames until 1600 ms have passed, then
 * removes itself from its parent.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

/** 小彩带爆发动画：手写自绘在一个全屏覆盖层上，渲染结束后自动移除。 */
object Confetti {

    /**
     * Per-particle state: x, y, vy and rot change every frame, while velocity sideways, spin rate,
     * size and colour stay as spawned.
     */
    private class P(
        var x: Float,
        var y: Float,
        val vx: Float,
        var vy: Float,
        var rot: Float,
        val vr: Float,
        val w: Float,
        val h: Float,
        val color: Int,
    )

    fun burst(root: FrameLayout) {
        val ctx = root.context
        val colors = intArrayOf(
            C.accent, -0x75a5, -0x36b3, -0xcb3c71,
            -0xa271, -0xb06201, -0x599301,
        )
        val density = ctx.resources.displayMetrics.density

        val overlay = object : View(ctx) {
            val ps: MutableList<P> = ArrayList()
            var t0 = 0L
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            override fun onDraw(c: Canvas) {
                // Particles are created on the first draw rather than at construction because
                // width and height are only known after layout.
                if (ps.isEmpty()) {
                    val rnd = Random()
                    repeat(70) {
                        ps.add(
                            P(
                                x = rnd.nextFloat() * width,
                                y = -rnd.nextFloat() * height * 0.3f,
                                vx = (rnd.nextFloat() - 0.5f) * 4 * density,
                                vy = (2 + rnd.nextFloat() * 4) * density,
                                rot = rnd.nextFloat() * 360,
                                vr = (rnd.nextFloat() - 0.5f) * 20,
                                w = (5 + rnd.nextFloat() * 5) * density,
                                h = (8 + rnd.nextFloat() * 6) * density,
                                color = colors[rnd.nextInt(colors.size)],
                            )
                        )
                    }
                    t0 = System.currentTimeMillis()
                }
                val dur = 1600f
                val prog = (System.currentTimeMillis() - t0) / dur
                // Alpha stays 255 until 70% progress, then fades linearly over the last 30%; for
                // example, prog 0.85 gives 255 * (1 - 0.5) = 127.
                val alpha = (255 * (1 - max(0f, prog - 0.7f) / 0.3f)).toInt().coerceIn(0, 255)

                // Positions advance a fixed step per drawn frame, and vy grows by 0.12 * density
                // each frame as gravity.
                ps.forEach { p ->
                    p.x += p.vx
                    p.y += p.vy
                    p.vy += density * 0.12f
                    p.rot += p.vr
                    paint.color = p.color
                    paint.alpha = alpha
                    c.save()
                    c.translate(p.x, p.y)
                    c.rotate(p.rot)
                    // The squash factor runs from 0.2 to 1.2 as rotation changes, so the piece
                    // looks like it is flipping; at rot 45 it is cos(90°) = 0, giving 0.2.
                    val squash = 0.2f + abs(cos(Math.toRadians(p.rot * 2.0))).toFloat()
                    c.scale(1f, squash)
                    c.drawRoundRect(-p.w / 2, -p.h / 2, p.w / 2, p.h / 2, 2 * density, 2 * density, paint)
                    c.restore()
                }
                // Redrawing stops only once progress reaches 1; removing the view ends the loop.
                if (prog < 1f) postInvalidateOnAnimation()
                else (parent as? ViewGroup)?.removeView(this)
            }
        }
        /**
         * -1 for both sizes means MATCH_PARENT, so the overlay covers the whole root.
         */
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
    }
}
