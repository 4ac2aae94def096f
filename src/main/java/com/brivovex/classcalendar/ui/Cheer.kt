/*
 * Shows a completion reward over the activity's root view. It reads the fun_opts_v1 settings
 * object from Kv and may fire Confetti.burst. Then, by the cheer setting, it shows nothing, shows
 * a random line as a toast, or pops a mascot card over a scrim that catches taps. Each call adds
 * its own scrim and card, and both detach themselves from root once their fade-out ends.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Kv

/** 完成时的鼓励：按开关决定是否炸彩纸，再以吐司或吉祥物卡片显示一句祝贺 */
object Cheer {
    /**
     * Keys are the kind values callers pass in. Every list must stay non-empty, because random()
     * throws on an empty list.
     */
    private val SAY = mapOf(
        "homework" to listOf("又搞定一项作业！", "效率真高 💪", "离周末又近了一步"),
        "allhw" to listOf("这天的作业全做完了 🎉", "今天可以安心休息啦"),
        "item" to listOf("完成 ✓", "又少了一件事"),
        "habit" to listOf("打卡成功 🔥", "坚持就是胜利"),
        "pomo" to listOf("一个番茄完成 🍅", "专注力满分！休息 5 分钟吧")
    )

    fun show(a: Main, kind: String, extra: String = "") {
        val root = a.rootView
        val opts = Kv.obj("fun_opts_v1")
        // Confetti is on when the key is absent, and it does not depend on the cheer mode.
        if (opts.optBoolean("confetti", true)) Confetti.burst(root)
        // Any value other than "off" or "text", including a missing key, takes the mascot branch.
        when (opts.optString("cheer", "mascot")) {
            "off" -> Unit
            "text" -> {
                // An unknown kind falls back to the item lines, so kind "exam" picks from "完成 ✓"
                // or "又少了一件事".
                val say = (SAY[kind] ?: SAY["item"]!!).random()
                toast(a, say)
            }
            else -> {  // "mascot"：半透明遮罩 + 居中吉祥物卡片，1.5 秒或点击消失
                // isClickable makes the scrim take taps, so views beneath it get none while the
                // card is up.
                val scrim = View(a).apply { setBackgroundColor(0x33080E20); alpha = 0f; isClickable = true }
                val card = col(a).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    background = round(C.card, dp(a, 26))
                    elevation = dp(a, 10).toFloat()
                    pad(22, 16, 22, 18)
                    addView(ImageView(a).apply { setImageResource(R.drawable.mascot) },
                        LinearLayout.LayoutParams(dp(a, 86), dp(a, 86)))
                    a.text((SAY[kind] ?: SAY["item"]!!).random(), 17f, C.text, HEAVY).apply {
                        gravity = Gravity.CENTER; margins(0, 6, 0, 0)
                    }.also { addView(it) }
                    if (extra.isNotEmpty()) a.text(extra, 13f, C.sub).apply {
                        gravity = Gravity.CENTER; margins(0, 4, 0, 0)
                    }.also { addView(it) }
                    // This is the start state for the pop-in below, where the overshoot carries
                    // the scale briefly past 1 before it settles.
                    scaleX = 0.6f; scaleY = 0.6f; alpha = 0f
                }
                // The scrim is added before the card, so the card draws above it. -1 is
                // MATCH_PARENT and -2 is WRAP_CONTENT.
                root.addView(scrim, FrameLayout.LayoutParams(-1, -1))
                root.addView(card, FrameLayout.LayoutParams(dp(a, 250), -2).apply {
                    gravity = Gravity.CENTER
                })
                scrim.animate().alpha(1f).setDuration(150).start()
                card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320)
                    .setInterpolator(OvershootInterpolator(1.6f)).start()
                // Fades both views over 200 ms and detaches each one only when its own fade ends.
                fun dismiss() {
                    scrim.animate().alpha(0f).setDuration(200)
                        .withEndAction { root.removeView(scrim) }.start()
                    card.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(200)
                        .withEndAction { root.removeView(card) }.start()
                }
                scrim.setOnClickListener { dismiss() }
                // After 1.5 s it dismisses only if the card is still attached, that is, only if a
                // tap has not already removed it.
                card.postDelayed({ if (card.parent != null) dismiss() }, 1500)
                card.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
        }
    }
}
