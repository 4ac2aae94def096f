/*
 * Builds the appearance settings page: a preview card drawn in the current theme colors, a grid of
 * palette swatches and a three-way dark-mode switch. The render method reads the stored palette
 * from Kv key "ui_palette_v1" to mark the picked swatch. Picking a palette writes that key, runs
 * Sync.finish in the background and recreates the activity after 200 ms. The dark-mode choice goes
 * to SharedPreferences "app" under "dark_mode" and recreates the activity after 150 ms.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Sync
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 外观 */
class LookPage(a: Main) : Page(a) {

    // 主色板（主色 + 辅色）
    class Pal(val id: String, val name: String, val p: String, val s: String)

    override fun build(): View = scaffold("外观") { body = it }

    /**
     * Assigned inside the scaffold callback during build, so it must not be read until the page
     * view exists.
     */
    private lateinit var body: LinearLayout

    override fun render() {
        view // 确保页面已建好
        keepScroll(body)

        val cur: JSONObject? = Kv.get("ui_palette_v1") as? JSONObject
        // A missing or non-JSONObject value gives an empty id, which matches the default cell.
        val curId = cur?.str("id") ?: ""

        // 顶部预览卡
        val hero = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; pad(20, 18) }
        hero.addView(ctx.text("预览", 12.5f, C.sub, SEMI))
        hero.addView(ctx.text("今天还有 2 件事", 20f, C.heroText, HEAVY).apply { margins(t = 4) })
        hero.addView(row(ctx).apply {
            margins(t = 12)
            addView(ctx.text("主按钮", 14f, Color.WHITE, BOLD).apply {
                gravity = Gravity.CENTER; bg(C.accent, 12); pad(16, 8)
            }, LinearLayout.LayoutParams(-2, -2))
            addView(ctx.text("次按钮", 14f, C.accent, SEMI).apply {
                gravity = Gravity.CENTER; bg(C.selected, 12); pad(16, 8)
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
        })
        body.addView(hero)

        body.addView(ctx.section("主题色", "网页、小程序会一起换"))
        body.addView(card(ctx, 12, 18).apply {
            var rowV: LinearLayout? = null
            // 第一格换成默认配色
            val pals = listOf(Pal("", "清爽（默认）", "#5366e8", "#bf6650")) + PALETTES.drop(1)
            // A new row starts at every fourth entry (i = 0, 4, 8, 12), and only rows after the
            // first get a top margin.
            pals.forEachIndexed { i, p ->
                if (i % 4 == 0) {
                    rowV = row(ctx).apply { gravity = Gravity.TOP }
                    addView(rowV, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(12) })
                }
                // The default entry has an empty id, so it is marked whenever nothing is stored.
                val picked = p.id == curId || (p.id.isEmpty() && curId.isEmpty())
                val cell = col(ctx).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    pad(2, 6); press(if (picked) C.selected else 0, 14)
                    tap(this) { pick(p) }
                }
                val sw = FrameLayout(ctx)
                sw.addView(View(ctx).apply {
                    background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        intArrayOf(C.c(p.p), C.c(p.s))).apply { shape = GradientDrawable.OVAL }
                }, FrameLayout.LayoutParams(dp(cell, 40), dp(cell, 40)))
                if (picked) sw.addView(ctx.text("✓", 18f, Color.WHITE, HEAVY).apply { gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(dp(cell, 40), dp(cell, 40)))
                cell.addView(sw)
                cell.addView(ctx.text(p.name.replace("（默认）", ""), 12f, if (picked) C.accent else C.sub,
                    if (picked) BOLD else null, 1).apply { gravity = Gravity.CENTER; margins(t = 5) })
                // rowV is never null here, because index 0 always creates the first row.
                rowV!!.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
            }
            // 补齐最后一行
            val rem = pals.size % 4
            // Empty weighted spacers keep cell widths equal in a short last row. For example, 14
            // entries give rem 2, which adds 2 spacers. The current 16 entries give rem 0, so
            // nothing is added.
            if (rem != 0) repeat(4 - rem) { rowV!!.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f)) }
        })

        body.addView(ctx.section("深色模式", "只改这台手机"))
        val prefs = a.getSharedPreferences("app", Activity.MODE_PRIVATE)
        val opts = listOf("" to "跟随系统", "light" to "总是浅色", "dark" to "总是深色")
        body.addView(Seg(ctx, opts.map { it.second },
            opts.indexOfFirst { it.first == (prefs.getString("dark_mode", "") ?: "") }.coerceAtLeast(0)) { i ->
            prefs.edit().putString("dark_mode", opts[i].first).apply()
            // The short delay before recreate gives the preference write time to be applied first.
            Bg.later(150L) { a.recreate() }
        })
        body.add(ctx.text("桌面小组件的深浅跟着系统设置走。", 12.5f, C.sub).apply { pad(4, 0) }, 10)
    }

    private fun pick(p: Pal) {
        // Choosing the default stores null rather than an object, so the app falls back to its
        // built-in colors.
        Kv.set("ui_palette_v1", if (p.id.isEmpty()) null else jsonOf("id" to p.id, "p" to p.p, "s" to p.s))
        Bg.run {
            // Any exception from Sync.finish is caught and dropped, so the toast and recreate
            // still happen.
            try {
                Sync.finish()
            } catch (e: Exception) {
            }
        }
        toast(a, "已换成「${p.name.replace("（默认）", "")}」")
        Bg.later(200L) { a.recreate() }
    }
    companion object {
        /**
         * The first entry ("sky") is dropped from the grid and replaced by the default palette, so
         * the grid shows 1 + 15 = 16 cells.
         */
        val PALETTES = listOf(
            Pal("sky", "天空蓝", "#1ea0ff", "#ff7b2e"), Pal("sakura", "樱花粉", "#ff5f8f", "#ffb03b"),
            Pal("peach", "蜜桃", "#ff7a6b", "#ffc24b"), Pal("lavender", "薰衣草", "#8c6bff", "#ff7bc0"),
            Pal("grape", "葡萄紫", "#a03fd8", "#22c3a6"), Pal("mint", "薄荷绿", "#17b890", "#ff8a3d"),
            Pal("matcha", "抹茶", "#5f9e45", "#e0a526"), Pal("ocean", "深海", "#0f8bb5", "#ff6a5c"),
            Pal("navy", "海军蓝", "#2457d6", "#ffb020"), Pal("galaxy", "星空", "#5b5bd6", "#ff5fa2"),
            Pal("sunset", "落日", "#f25c54", "#f7b267"), Pal("orange", "活力橙", "#ff8a1f", "#1ea0ff"),
            Pal("lemon", "柠檬", "#e0b000", "#3c8dff"), Pal("cocoa", "可可", "#a0703f", "#e8a33d"),
            Pal("rose", "玫瑰", "#e0457b", "#8c6bff"), Pal("graphite", "石墨", "#3d4b5c", "#ff7b2e"),
        )
    }
}
