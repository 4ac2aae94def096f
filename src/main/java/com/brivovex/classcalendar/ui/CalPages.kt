/*
 * Context extension builders for calendar pages. introCard lays out a hero box with a circular
 * icon bubble on the left and a title/subtitle column beside it. chipRow builds a wrapping FlowRow
 * of pill chips whose look follows each Boolean and whose taps report the chip's list index. Both
 * return the View for the caller to add.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

fun Context.introCard(icon: String, title: String, sub: String): View =
    HeroBox(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; pad(18, 18)
        addView(text(icon, 30f).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The bubble is mostly opaque white in light mode but only a faint tint in dark
                // mode.
                setColor(C.alpha(Color.WHITE, if (C.dark) 0.12f else 0.75f))
            }
        }, LinearLayout.LayoutParams(dp(56), dp(56)))
        addView(col().apply {
            pad(14, 0, 0, 0)
            addView(text(title, 18f, C.heroText, HEAVY))
            addView(text(sub, 12.5f, C.alpha(C.heroText, 0.72f)).apply {
                setLineSpacing(0f, 1.3f); margins(top = 3)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

/** Wrapping row of pill chips; [onTap] receives the tapped chip's index. */
fun Context.chipRow(list: List<Pair<String, Boolean>>, onTap: (Int) -> Unit): View =
    FlowRow(this, hGap = dp(8), vGap = dp(8)).apply {
        // Selected chips get an accent fill, white text, no border and a lift. The others get a
        // muted fill with a 1 dp line border.
        list.forEachIndexed { i, (label, on) ->
            addView(text(label, 13f, if (on) Color.WHITE else C.text, SEMI).apply {
                pad(13, 7)
                background = round(
                    if (on) C.accent else C.mutedBg, dp(16),
                    if (on) Color.TRANSPARENT else C.line, if (on) 0 else dp(1)
                )
                if (on) lift(3)
                // The chip's styling is fixed when it is built, so the caller must rebuild the row
                // to show a changed selection.
                tap { buzz(it); onTap(i) }
            })
        }
    }
