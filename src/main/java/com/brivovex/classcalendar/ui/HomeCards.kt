package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Items

/** 首页底部的两张卡：每日一句（点一下换一句）和今日心情打卡 */
class HomeCards(private val page: HomePage) {

    fun build(body: LinearLayout, ag: Items.Agenda) {
        val ctx = page.ctx
        val q = Enc.card(ag.overdue.size, ag.hwLeft)
        body.add(ctx.col().apply {
            pad(18, 16)
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(C.c(q.gradientStart), C.c(q.gradientEnd))).apply { cornerRadius = dp(18).toFloat() }
            addView(ctx.text(q.emo + "  " + q.zh, 17f, Color.WHITE, BOLD))
            addView(ctx.text(q.en, 12.5f, C.alpha(Color.WHITE, 0.85f)).apply { margins(top = 6) })
            tap { Enc.shift++; page.render() }
        }, 16)

        val mood = Enc.mood()
        body.add(ctx.card(16, 18).apply {
            addView(ctx.text("今天心情怎么样？", 15f, C.text, SEMI))
            addView(ctx.row().apply {
                margins(top = 10)
                for ((k, emo, label) in Enc.MOODS) addView(ctx.col().apply {
                    gravity = Gravity.CENTER_HORIZONTAL; pad(2, 6)
                    press(if (k == mood) C.selected else 0, 12)
                    addView(ctx.text(emo, 24f).apply { gravity = Gravity.CENTER })
                    addView(ctx.text(label, 11.5f, if (k == mood) C.accent else C.sub).apply { gravity = Gravity.CENTER })
                    tap { Enc.setMood(if (k == mood) null else k) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
            if (mood.isNotEmpty()) addView(ctx.text(Enc.reply(mood), 13f, C.sub).apply { margins(top = 8) })
        }, 12)
    }
}
