package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.brivovex.classcalendar.core.T
import org.json.JSONObject

/** 活跃热力图：16 周 × 7 天，到本周为止；按当天次数相对最大值上色，今天描边 */
class HeatMap(ctx: Context, private val days: JSONObject) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        val today = T.today()
        val start = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(15)
        val max = days.keys().asSequence().maxOfOrNull { days.optInt(it) }?.coerceAtLeast(1) ?: 1
        val gap = dp(3).toFloat()
        val cell = minOf((width - gap * 15) / 16f, (height - gap * 6) / 7f)
        for (w in 0 until 16) for (d in 0 until 7) {
            val day = start.plusDays(w * 7L + d)
            if (day.isAfter(today)) continue
            val n = days.optInt(T.key(day))
            paint.style = Paint.Style.FILL
            paint.color = if (n <= 0) C.mutedBg else C.mix(C.mutedBg, C.accent, 0.25f + 0.75f * n / max)
            rect.set(w * (cell + gap), d * (cell + gap), w * (cell + gap) + cell, d * (cell + gap) + cell)
            c.drawRoundRect(rect, cell / 4, cell / 4, paint)
            if (day == today) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1.5f).toFloat(); paint.color = C.text
                c.drawRoundRect(rect, cell / 4, cell / 4, paint)
            }
        }
    }

    private fun dp(v: Float) = context.dp(v)
}
