/*
 * Builds a settings row with a title, an optional description and a pill switch whose knob slides
 * between 0 and 18 dp. The on flag is the only state. A tap flips it, repaints with animation and
 * then reports the new value to onChange. refresh repaints from on after it has been changed from
 * outside.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/** 开关：标题 + 说明 + 滑动钮。 */
class Toggle(ctx: Context, title: String, desc: String, var on: Boolean, val onChange: (Boolean) -> Unit) : LinearLayout(ctx) {
    private val track: FrameLayout = FrameLayout(ctx)
    private val knob = View(ctx)
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; pad(0, 12)
        col(ctx).also { c ->
            c.addView(ctx.text(title, 15f, C.text, SEMI))
            if (desc.isNotEmpty()) c.addView(ctx.text(desc, 12.5f, C.sub).apply { margins(top = 2) })
            addView(c, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        track.addView(knob, FrameLayout.LayoutParams(dp(22), dp(22)).apply { gravity = Gravity.CENTER_VERTICAL })
        addView(track, LayoutParams(dp(46), dp(28)).apply { leftMargin = dp(12) })
        knob.bg(-1, radiusDp = 11); knob.elevation = dp(2).toFloat()
        // The first paint is not animated, so the knob starts already in place.
        paint(false)
        tap { on = !on; paint(true); buzz(); onChange(on) }
    }
    fun refresh() = paint(true)
    private fun paint(anim: Boolean) {
        track.bg(if (on) C.accent else C.line, radiusDp = 14)
        track.setPadding(dp(3), 0, dp(3), 0)
        // The 46 dp track minus 3 dp of padding on each side leaves 40 dp, so the 22 dp knob
        // travels 18 dp.
        val x = if (on) dp(18).toFloat() else 0f
        if (anim) knob.animate().translationX(x).setDuration(150).start() else knob.translationX = x
    }
}
