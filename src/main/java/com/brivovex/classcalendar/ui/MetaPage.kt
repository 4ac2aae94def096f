/*
 * Builds a scrolling page of level, daily tasks, badges and a collapsible wiki list, all drawn
 * from one Meta.stats() snapshot taken at the start of render. build creates the scaffold and
 * keeps its content container in body, and render fills that container. onShow only calls
 * Meta.visit(). Tapping a wiki row changes wiki and calls render again, so the whole page is
 * rebuilt rather than patched.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Meta
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.str

/** 等级与徽章 */
class MetaPage(a: Main) : Page(a) {
    private lateinit var body: LinearLayout
    /**
     * Index of the one expanded Meta.WIKI entry, or -1 when every entry is collapsed; it survives
     * re-renders because it lives on the page.
     */
    private var wiki = -1

    override fun build() = scaffold("等级与徽章") { body = it }

    override fun onShow() { Meta.visit() }

    override fun render() {
        // 确保页面已构建
        view
        // body is lateinit and is assigned inside build, so the view access just above must come
        // before this first use.
        body.keepScroll()
        val s = Meta.stats()

        // —— 角色卡 ——
        val hero = ctx.col().apply {
            pad(20, 20); background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(C.c("#1b1640"), C.c("#3b2a8c"))).apply { cornerRadius = dp(22).toFloat() }
        }
        hero.addView(ctx.row().apply {
            val me = Store.me
            // Any gender value other than "f" or "m", including a missing Store.me, falls back to
            // the robot avatar.
            val avatar = when (me?.str("gender")) { "f" -> "👩‍🚀"; "m" -> "🧑‍🚀"; else -> "🤖" }
            addView(ctx.text(avatar, 40f))
            val meta = ctx.col().apply { pad(14, 0) }
            meta.addView(ctx.text(Store.name().ifEmpty { "访客" }, 19f, Color.WHITE, HEAVY))
            meta.addView(ctx.text("Lv.${s.level} · ${s.title}", 14f, C.c("#ffd27a"), BOLD))
            addView(meta, LinearLayout.LayoutParams(0, -2, 1f))
        })
        // 经验条
        val track = FrameLayout(ctx).apply { bg(C.alpha(Color.WHITE, 0.15f), 5) }
        track.addView(View(ctx).apply { bg(C.c("#7ee8fa"), 5) }, FrameLayout.LayoutParams(0, -1))
        hero.addView(track, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(14) })
        // The fill width can only be set after layout, because track.width is 0 until then.
        // Multiplying before dividing keeps integer precision: a 300px track at pct 40 gives 12000
        // / 100 = 120px.
        track.post { track.getChildAt(0).layoutParams.apply {
            width = track.width * s.pct / 100; track.getChildAt(0).layoutParams = this; track.requestLayout() } }
        // The remaining amount is s.hi minus s.exp, so exp 250 with hi 300 shows 50.
        hero.addView(ctx.text("经验 ${s.exp} · 距离 Lv.${s.level + 1} 还差 ${s.hi - s.exp}", 12.5f, C.c("#c9c3f0")).apply {
            margins(0, 6, 0, 0) })
        // 三项终身
        val life = ctx.row(); life.margins(0, 12, 0, 0)
        listOf(s.doneAll.toString() to "完成的事", s.checks.toString() to "打卡", s.pomos.toString() to "番茄").forEach { (v, l) ->
            life.addView(ctx.col().apply { gravity = Gravity.CENTER_HORIZONTAL
                addView(ctx.text(v, 20f, Color.WHITE, HEAVY))
                addView(ctx.text(l, 11.5f, C.c("#c9c3f0")))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        hero.addView(life)
        body.addView(hero)

        // —— 今日任务 ——
        val tasks = listOf(
            Triple("完成 1 件事", s.doneToday, 10) to { a.selectTab(0); close() },
            Triple("打卡 1 个习惯", s.checksToday, 5) to { a.selectTab(2); close() },
            Triple("专注 1 个番茄", s.pomosToday, 15) to { a.push(PlanPage(a)) },
        )
        // Each task is a Triple of label, today's count and reward, paired with an action. A task
        // counts as done once its count reaches 1, so got ranges from 0 to 3.
        val got = tasks.count { it.first.second >= 1 }
        body.addView(ctx.section("今日任务", "$got / 3"))
        ctx.card(4, 18).also { c ->
            tasks.forEachIndexed { i, x ->
                if (i > 0) c.addView(ctx.hline())
                // Tapping a done task does nothing. An unfinished one runs its action: the first
                // two switch tabs and close this page, while the third pushes PlanPage.
                c.addView(ctx.cell(if (x.first.second >= 1) "✅" else "⬜", x.first.first, "+${x.first.third} 经验",
                    if (x.first.second >= 1) "完成" else "去做") { if (x.first.second < 1) x.second() })
            }
            body.addView(c)
        }

        // —— 徽章 ——
        val list = Meta.badges(s)
        val owned = list.count { it.on }
        body.addView(ctx.section("成就徽章", "$owned / ${list.size}"))
        var rowView: LinearLayout? = null
        list.forEachIndexed { i, b ->
            if (i % 3 == 0) {
                rowView = ctx.row().apply { gravity = Gravity.TOP }
                body.addView(rowView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (i == 0) 0 else dp(8) })
            }
            val cellView = ctx.col().apply {
                gravity = Gravity.CENTER_HORIZONTAL; pad(6, 12); bg(C.card, 14, C.line)
                // Badges not yet earned are dimmed to 40% opacity but stay tappable to show their
                // description.
                alpha = if (b.on) 1f else 0.4f
                tap { a.toast("${b.name}：${b.desc}" + (if (b.on) " ✓" else "")) }
                addView(ctx.text(b.icon, 28f))
                addView(ctx.text(b.name, 12.5f, C.text, BOLD, 1))
                addView(ctx.text(b.desc, 10.5f, C.sub, lines = 2).apply { gravity = Gravity.CENTER })
            }
            // rowView is never null here, since index 0 always creates the first row before any
            // cell is added.
            rowView!!.addView(cellView, LinearLayout.LayoutParams(0, -2, 1f)
                .apply { if (i % 3 > 0) leftMargin = dp(8) })
        }

        // —— 元宇宙小百科 ——
        body.addView(ctx.section("元宇宙小百科"))
        ctx.card(4, 18).also { c ->
            Meta.WIKI.forEachIndexed { i, (emoji, title, desc) ->
                if (i > 0) c.addView(ctx.hline())
                // Tapping the open entry collapses it to -1, and tapping any other entry opens
                // that one instead, so at most one description is shown.
                c.addView(ctx.cell(emoji, title, "", if (wiki == i) "⌃" else "⌄") { wiki = if (wiki == i) -1 else i; render() })
                if (wiki == i) c.addView(ctx.text(desc, 13.5f, C.sub).apply {
                    pad(18, 0, 18, 14); setLineSpacing(0f, 1.35f) })
            }
            body.addView(c)
        }
        body.add(ctx.text("经验和徽章由你的完成记录、打卡、番茄钟、目标自动计算，跟着账号同步。",
            12f, C.mutedText).apply { gravity = Gravity.CENTER }, 12)
    }
}
