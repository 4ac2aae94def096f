/*
 * Builds the account-level views: a small level chip, a thin progress bar, a personal level card
 * that opens the leaderboard, and the leaderboard itself. The card reads the current level from
 * Level.me(). While a user is logged in, it also calls Level.refresh, whose callback emits "xp" on
 * the Bus, but no more than once per minute, which the shared refreshedAt timestamp enforces.
 * board reads a JSON object with "me", "rows" and "teacher" fields and appends a personal card,
 * then either an empty state or a ranked list, to the given body.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Level
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/**
 * 等级 & 等级榜。等级跟着**账号**走；卡片点开就是榜。
 */
internal val ORANGE get() = Color.parseColor("#ff7a45")

object LevelUi {

    // Time in milliseconds when card last started a refresh. Starting at 0 means the first card
    // built with a logged-in user always triggers one.
    private var refreshedAt = 0L

    /** 等级小标签。 */
    fun chip(ctx: Context, level: Int): View =
        text(ctx, "Lv.$level ${Level.title(level)}", 11f, Color.parseColor("#a34a12"), BOLD)
            .apply {
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.parseColor("#ffe7c7"), Color.parseColor("#ffd9e2")))
                    .apply { cornerRadius = ctx.dp(9).toFloat() }
                pad(7, 1)
            }

    /** 细进度条。 */
    private fun bar(ctx: Context, pct: Int): View = FrameLayout(ctx).apply {
        bg(C.mutedBg, 4)
        val fill = View(ctx).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#ffb35c"), ORANGE)).apply { cornerRadius = ctx.dp(4).toFloat() }
        }
        // The fill starts at zero width and full height (-1 is MATCH_PARENT), and is resized once
        // the bar has a real width.
        addView(fill, FrameLayout.LayoutParams(0, -1))
        // 等布局量出宽度后再按百分比设置填充宽度
        post {
            val lp = fill.layoutParams
            // The width is 0 before layout, which is why this runs in post. For example, a 300px
            // bar at 40% gives 120px, and the dp(6) floor keeps a sliver visible at 0%.
            lp.width = maxOf(ctx.dp(6), width * pct / 100)
            fill.layoutParams = lp
            requestLayout()
        }
    }

    /** 「我」的等级卡（点开 = 等级榜）。 */
    fun card(main: Main): View {
        val ctx: Context = main
        // refreshedAt is set before the asynchronous refresh, so rebuilding the card within 60
        // seconds does not start another request even if the first is still running.
        if (Store.me != null && System.currentTimeMillis() - refreshedAt > 60_000) {
            refreshedAt = System.currentTimeMillis()
            Level.refresh { Bus.emit("xp") }
        }
        val card = ctx.card(16, 18)
        card.margins(top = 14)
        // A null result shows a generic introduction instead of level details.
        val me = Level.me()
        if (me == null) {
            card.addView(text(ctx, "⭐ 账号等级", 16f, C.text, BOLD))
            card.addView(
                text(ctx, "完成事项、打卡、专注都能攒经验升级，在排行榜「等级」里和同学比一比。",
                    12.5f, C.sub).also { it.margins(top = 2) })
        } else {
            card.addView(ctx.row().apply {
                addView(text(ctx, "Lv.${me.level}", 30f, ORANGE, HEAVY))
                addView(ctx.col().apply {
                    pad(12, 0)
                    addView(text(ctx, me.title, 16f, C.text, BOLD))
                    addView(text(ctx, "今天 +${Level.today()} 经验 · 一共 ${me.xp}", 12.5f, C.sub))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(ctx, "🏆 等级榜 ›", 13f, C.sub, SEMI))
            })
            val barView = card.add(bar(ctx, me.pct), 12)
            // The last child is the bar just added. Its LinearLayout params are read back so the
            // bar can get a fixed 8dp height.
            val barParams = card.getChildAt(card.childCount - 1).layoutParams as LinearLayout.LayoutParams
            barParams.height = ctx.dp(8)
            barView.layoutParams = barParams
            card.add(text(ctx, "${me.xp} / ${me.to} · 再攒 ${me.need} 经验升到 Lv.${me.level + 1}",
                12f, C.sub), 6)
        }
        // 经验来源
        card.add(text(ctx,
            "完成班级作业 +10、其它班级事项 +5、自己的事 +2、打卡 +3、番茄 +2、位置签到 +5；同一件事只算一次，取消完成会扣回来。",
            11.5f, C.mutedText).apply { setLineSpacing(0f, 1.25f) }, 8)
        card.press(C.card, 18, C.line)
        card.tap {
            // The leaderboard needs a class. Without one, only a toast is shown.
            if (Store.cls != null) main.push(RankPage(main, true))
            else ctx.toast("加入班级后就能和同学比等级")
        }
        return card
    }

    /** 等级榜：我的等级 + 班级排行。 */
    fun board(main: Main, body: LinearLayout, x: JSONObject) {
        val ctx: Context = main
        // A missing "me" or "level" object makes parse receive null, and a null result skips the
        // personal card.
        val me = Level.parse(x.optJSONObject("me")?.optJSONObject("level"))
        if (me != null) {
            val card = ctx.card(16, 18)
            card.margins(top = 14)
            card.addView(ctx.row().apply {
                addView(text(ctx, "Lv.${me.level}", 28f, ORANGE, HEAVY))
                addView(ctx.col().apply {
                    pad(12, 0)
                    addView(text(ctx, "我 · ${me.title}", 15f, C.text, BOLD))
                    addView(text(ctx, "一共 ${me.xp} 经验 · 再攒 ${me.need} 升级", 12.5f, C.sub))
                })
            })
            val barView = card.add(bar(ctx, me.pct), 10)
            val barParams = card.getChildAt(card.childCount - 1).layoutParams as LinearLayout.LayoutParams
            barParams.height = ctx.dp(8)
            barView.layoutParams = barParams
            body.addView(card)
        }
        // A missing "rows" array becomes an empty list. That leads to the empty state and an early
        // return, so the footer note is not added.
        val rows = x.optJSONArray("rows")?.objs().orEmpty()
        if (rows.isEmpty()) {
            body.addView(ctx.empty("⭐", "班里还没有人攒经验", "完成一项作业就能上榜"))
            return
        }
        val listCard = ctx.card(4, 18).apply { margins(top = 14) }
        rows.forEachIndexed { i, r ->
            if (i > 0) listCard.addView(ctx.hline())
            // A name is hidden only when the row is flagged anonymous, the viewer is not a
            // teacher, and the row is not the viewer's own. For example, anon=true with
            // teacher=true still shows the name.
            val anon = r.optBoolean("anon") && !x.optBoolean("teacher") && !r.optBoolean("me")
            listCard.addView(ctx.row().apply {
                pad(14, 10)
                if (r.optBoolean("me")) bg(C.selected, 14)
                val rank = r.optInt("rank")
                // Ranks 1–3 map to medals through rank-1. Any other value, including the optInt
                // default of 0 for a missing rank, is shown as a number.
                val badge = if (rank in 1..3) listOf("🥇", "🥈", "🥉")[rank - 1] else "$rank"
                addView(text(ctx, badge, if (rank in 1..3) 18f else 15f, C.sub, BOLD).apply {
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(main.dp(30), -2))
                addView(CK.avatar(ctx, r.str("name"), 34, anon = anon),
                    LinearLayout.LayoutParams(main.dp(34), main.dp(34)))
                addView(ctx.col().apply {
                    pad(10, 0)
                    addView(text(ctx, (if (anon) "匿名同学" else r.str("name")) + if (r.optBoolean("me")) "（我）" else "",
                        14.5f, C.text, SEMI, 1))
                    // Rows without a level are shown as level 1.
                    addView(chip(ctx, r.optInt("level", 1)),
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = main.dp(3) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(ctx, "${r.optInt("xp")}", 15f, C.text, HEAVY))
                addView(text(ctx, " 经验", 11.5f, C.sub))
            })
        }
        body.addView(listCard)
        body.add(text(ctx,
            "等级跟着账号走（换班、换设备都在），按账号总经验排；在「本周」那页选了匿名 / 不参加，这里也一样。",
            12.5f, C.sub).apply { setLineSpacing(0f, 1.3f) }, 12)
    }

    // Lets the list code call dp on main directly by routing it through the Context extension.
    private fun Main.dp(v: Int): Int = (this as Context).dp(v)
}
