package com.brivovex.classcalendar.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import com.brivovex.classcalendar.core.Kv
import org.json.JSONObject

/**
 * 色彩 token：白天 / 夜间两套，按本地开关或系统夜间模式切换；
 * 自定义主色会推导强调色和几种浅底。
 */
object C {
    var dark = false
        private set

    var bg = 0
    var card = 0
    var hover = 0
    var line = 0
    var text = 0
    var sub = 0
    var accent = 0

    var red = 0
    var green = 0
    var gray = 0
    var purple = 0
    var course = 0xFF17A2B8.toInt()

    var selected = 0
    var hero = 0
    var heroText = 0
    var mint = 0
    var mutedBg = 0
    var mutedText = 0
    var tab = 0
    var dangerBg = 0
    var noteBg = 0

    /** 读「外观」开关与自定义色，填充当前生效的颜色。 */
    fun load(ctx: Context) {
        val mode = ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("dark_mode", "")
        dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }

        if (!dark) {
            bg = c(""); card = c(""); line = c("")
            text = c(""); sub = c(""); accent = c("")
            red = c(""); green = c(""); gray = c("")
            purple = c(""); hover = c("")
            mutedBg = c(""); mutedText = c("")
            selected = c(""); dangerBg = c("")
            noteBg = c(""); hero = c("")
            heroText = c(""); mint = c(""); tab = c("")
        } else {
            bg = c(""); card = c(""); line = c("")
            text = c(""); sub = c(""); accent = c("")
            red = c(""); green = c(""); gray = c("")
            purple = c(""); hover = c("")
            mutedBg = c(""); mutedText = c("")
            selected = c(""); dangerBg = c("")
            noteBg = c(""); hero = c("")
            heroText = c(""); mint = c(""); tab = c("")
        }

        // 自定义主色：用它推导强调色与几种浅底
        val custom = (Kv.get("ui_palette_v1") as? JSONObject)?.optString("") ?: ""
        if (custom.matches(Regex(""))) {
            val main = c(custom)
            accent = if (dark) mix(main, Color.WHITE, 0.35f) else main
            selected = if (dark) mix(main, Color.BLACK, 0.72f) else mix(main, Color.WHITE, 0.88f)
            hero = if (dark) mix(main, Color.BLACK, 0.7f) else mix(main, Color.WHITE, 0.87f)
        }
    }

    /** 事项类型 → 颜色。 */
    fun type(t: String): Int = when (t) {
        "作业" -> red
        "个人" -> purple
        "会议" -> accent
        "课程" -> course
        "活动" -> green
        else -> gray
    }

    fun c(hex: String): Int = Color.parseColor(hex)
    fun mix(a: Int, b: Int, t: Float): Int {
        val inRatio = 1f - t
        return Color.rgb(
            (Color.red(a) * inRatio + Color.red(b) * t).toInt(),
            (Color.green(a) * inRatio + Color.green(b) * t).toInt(),
            (Color.blue(a) * inRatio + Color.blue(b) * t).toInt()
        )
    }
    fun alpha(c: Int, a: Float): Int =
        Color.argb((a * 255).toInt(), Color.red(c), Color.green(c), Color.blue(c))
}
