/*
 * Holds the app's current colour tokens as mutable fields that views read directly. load() fills
 * them in three steps: decide dark mode, assign the light or dark set, then let a custom primary
 * colour override accent, selected and hero. Until load() runs, every token except course is 0.
 * type() maps event types to these tokens, and mix() and alpha() derive new colours from existing
 * ones.
 */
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
    /**
     * Set only by load(), from the saved preference or the system night mode.
     */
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
    /**
     * The only token with a fixed initial value; load() never changes it.
     */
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
        // "dark" and "light" force a mode; any other value, including a missing one, follows the
        // system night-mode flag.
        val mode = ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("dark_mode", "")
        dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }

        if (!dark) {
            bg = c("#f5f6fa"); card = c("#ffffff"); line = c("#e3e6ee")
            text = c("#1d2230"); sub = c("#687084"); accent = c("#5366e8")
            red = c("#e5484d"); green = c("#1f9d6b"); gray = c("#8a93a6")
            purple = c("#8c6bff"); hover = c("#eef0f7")
            mutedBg = c("#f0f2f7"); mutedText = c("#9aa2b3")
            selected = c("#e8ebfc"); dangerBg = c("#fdeceb")
            noteBg = c("#fff7e0"); hero = c("#e9ecfd")
            heroText = c("#1e2660"); mint = c("#dff5ec"); tab = c("#5366e8")
        } else {
            bg = c("#12151c"); card = c("#1c2029"); line = c("#2c3240")
            text = c("#e8eaf0"); sub = c("#a0a7b8"); accent = c("#8593f0")
            red = c("#ff6b6b"); green = c("#3ecf8e"); gray = c("#8a93a6")
            purple = c("#a98cff"); hover = c("#252a35")
            mutedBg = c("#232834"); mutedText = c("#737b8e")
            selected = c("#262c4a"); dangerBg = c("#3a2226")
            noteBg = c("#3a3320"); hero = c("#1f2547")
            heroText = c("#e6e9ff"); mint = c("#1d3a30"); tab = c("#8593f0")
        }

        // 自定义主色：用它推导强调色与几种浅底
        val custom = (Kv.get("ui_palette_v1") as? JSONObject)?.optString("p") ?: ""
        // Only an exact #RRGGBB value is used; anything else keeps the light or dark set.
        if (custom.matches(Regex("#[0-9a-fA-F]{6}"))) {
            val main = c(custom)
            // In dark mode the custom colour is moved 35% toward white for contrast, while the
            // selected and hero backgrounds are moved 70–72% toward black.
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
    /**
     * Linear per-channel blend: t=0 gives a and t=1 gives b. For example, mix(black, white, 0.5)
     * gives 127 per channel (127.5 truncated). The result is always opaque.
     */
    fun mix(a: Int, b: Int, t: Float): Int {
        val inRatio = 1f - t
        return Color.rgb(
            (Color.red(a) * inRatio + Color.red(b) * t).toInt(),
            (Color.green(a) * inRatio + Color.green(b) * t).toInt(),
            (Color.blue(a) * inRatio + Color.blue(b) * t).toInt()
        )
    }
    /**
     * Scales a 0–1 opacity to 0–255 and truncates it, so 0.5 gives 127, and keeps the RGB channels
     * of c.
     */
    fun alpha(c: Int, a: Float): Int =
        Color.argb((a * 255).toInt(), Color.red(c), Color.green(c), Color.blue(c))
}
