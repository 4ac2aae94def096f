/*
 * Builds the coach page from the Coach model. Each render reads the model once and derives the
 * weekly review and daily goal from it, then appends cards for the review, the rhythm, the
 * collection, settings and data use into body. The settings toggles, the clear action and onShow
 * all call render again, so the page always reflects the latest Coach state.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Flow
import com.brivovex.classcalendar.work.Background

/**
 * 「捞捞教练」页：
 *  · 本周复盘：这周完成 / 上周完成 / 连续坚持天数，再加上亮点和下周建议；
 *  · 你的节奏：各钟点柱状图 + 每天的小目标 + 作业一般提前多久做完；
 *  · 捞捞的收藏、设置开关，以及数据怎么用和清空学到的数据。
 */
class CoachPage(a: Main) : Page(a) {
    /**
     * Set by the callback passed to scaffold in build, so render must not touch it before the page
     * view exists.
     */
    private lateinit var body: LinearLayout

    // 交给 guardSection 处理，回调里重绘本页
    private fun guard() = guardSection(a, body) { render() }

    /**
     * Re-rendering on every show keeps the numbers current after the user completes tasks
     * elsewhere.
     */
    override fun onShow() { render() }

    override fun build(): View = scaffold("捞捞教练") { body = it }

    // 保留一位小数，整数不带小数点：3.0 → "3"，2.46 → "2.5"
    private fun n(x: Double): String { val r = Math.round(x * 10) / 10.0; return if (r == Math.floor(r)) r.toLong().toString() else r.toString() }

    override fun render() {
        // 先取一次 view，确保页面已建好
        view
        keepScroll(body)
        // One timestamp is shared by weekly and goal, so both are computed against the same
        // moment.
        val now = System.currentTimeMillis()
        val st = Coach.model()
        val wk = Coach.weekly(st, now)
        val goal = Coach.goal(st, now)

        body.addView(introCard(ctx, "🧭", "捞捞教练", "在这台手机上学你的节奏：几点状态最好、作业习惯提前还是拖到最后、哪种提醒对你有用，然后推荐现在最适合做的事。"))

        // 本周复盘：这周 / 上周完成数和连续天数
        body.addView(ctx.section("本周复盘", "和上周比"))
        val face = row(ctx).apply { clipChildren = false }
        // Zero width with weight 1 on each of the three stats splits the row into equal thirds;
        // only the second and third get a left margin, as gaps between them.
        face.addView(renderStat("${n(wk.thisWeek.done)}", "件", "这周完成", C.accent), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        face.addView(renderStat("${n(wk.lastWeek.done)}", "件", "上周", C.sub), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
        face.addView(renderStat("${wk.streak}", "天", "连续坚持", 0xFFE8590C.toInt()), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
        body.addView(face)
        // The tips card is skipped entirely when there are neither highlights nor suggestions.
        if (wk.highlights.isNotEmpty() || wk.next.isNotEmpty()) {
            val tips = card(ctx, 16, 20).apply { margins(top = 12) }
            wk.highlights.forEach { tips.addView(ctx.text("✨ $it", 14.5f, C.text, SEMI).apply { setLineSpacing(0f, 1.35f); pad(0, 4) }) }
            // With no highlights the header is the card's first child, so it gets no top gap;
            // otherwise it gets 10 to separate it from the highlights.
            if (wk.next.isNotEmpty()) tips.add(ctx.text("下周可以试试", 12.5f, C.sub, SEMI), if (wk.highlights.isEmpty()) 0 else 10)
            wk.next.forEach { tips.addView(ctx.text("· $it", 14f, C.text).apply { setLineSpacing(0f, 1.35f); pad(0, 4) }) }
            body.addView(tips)
        }

        // 你的节奏：钟点柱状图 + 每天目标 + 提前量
        body.addView(ctx.section("你的节奏", "最近 60 天，越近的越算数"))
        val rhythm = card(ctx, 16, 20)
        // An empty best list falls back to the encouragement text; for example, best hours 9 and
        // 20 read as "9:00、20:00".
        rhythm.addView(ctx.text(wk.best.takeIf { it.isNotEmpty() }?.let { "状态最好的时候：" + it.joinToString("、") { x -> "$x:00" } } ?: "再用几天，捞捞就能看出你几点状态最好", 14.5f, C.text, BOLD))
        rhythm.addView(HourBars(ctx, st.h, wk.best), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(110)).apply { topMargin = dp(12) })
        rhythm.add(ctx.text("每天的小目标：${goal.target} 件（最近每天一般完成 ${n(goal.cap)} 件，目标只比它高一点点）", 12.5f, C.sub).apply { setLineSpacing(0f, 1.35f) }, 10)
        // No line is shown when lead is null. Below 3 hours the nudge wording is used, so 2.46
        // shows as "2.5 hours"; exactly 3 already counts as early.
        wk.lead?.let { lead -> rhythm.add(ctx.text(if (lead < 3) "⏰ 作业一般在截止前 ${n(lead)} 小时才做完，试试提前一天开始" else "👍 作业一般提前 ${n(lead)} 小时做完", 12.5f, C.sub), 6) }
        // The suspicious-check note appears only when the count is positive.
        if (st.sus > 0) rhythm.add(ctx.text("🧐 最近有 ${st.sus} 次一口气勾了好几件、或者勾了又马上取消，这些只算了一部分。做完一件勾一件，记录才准，目标和连续天数也更有意义。", 12.5f, C.sub).apply { setLineSpacing(0f, 1.35f) }, 6)
        body.addView(rhythm)

        // 捞捞的收藏，点开进入 FlowPage
        val members = Flow.fullBag()
        body.addView(card(ctx, 16, 20).apply {
            margins(top = 12)
            addView(row(ctx).apply {
                addView(ctx.text("🎁 捞捞的收藏", 15f, C.text, BOLD), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Owned items are shown against the size of the full loot table.
                addView(ctx.text("${members.owned()}/${Flow.LOOT.size} ›", 13.5f, C.accent, SEMI))
            })
            addView(ctx.text("在「刷任务」里每走完一张卡都有机会掉一样，有些能给捞捞戴上", 12.5f, C.sub).apply { margins(top = 4) })
            tap(this) { a.push(FlowPage(a, true)) }
        })

        // 设置
        body.addView(ctx.section("设置"))
        body.addView(card(ctx, 10, 18).apply {
            // Turning the coach on or off also records that the user has been asked and
            // reschedules background work. The page then re-renders so the two dependent toggles
            // below appear or disappear.
            addView(Toggle(ctx, "打开捞捞教练", "关掉后不再记录，首页也不显示教练卡片", Coach.on()) {
                Coach.setOpt("asked", true); Coach.setOpt("on", it); Background.coach(a); render()
            }.apply { pad(6, 6) })
            if (Coach.on()) {
                addView(hline(ctx))
                addView(Toggle(ctx, "到合适的时候提醒我", "状态最好的钟点、连续天数快断了、周日晚上复盘；一天最多 3 条，23 点到 7 点不打扰", Coach.opt("notify")) {
                    // Notification changes reschedule background work but need no redraw, since no
                    // other row depends on them.
                    Coach.setOpt("notify", it); Background.coach(a)
                }.apply { pad(6, 6) })
                addView(hline(ctx))
                addView(Toggle(ctx, "让捞捞说教练的话", "左下角的捞捞偶尔冒泡泡提醒现在适合做什么", Coach.opt("lao")) {
                    // This option only stores the flag; it neither reschedules nor re-renders.
                    Coach.setOpt("lao", it)
                }.apply { pad(6, 6) })
            }
        })
        guard()

        // 数据怎么用 + 清空学到的数据
        body.addView(ctx.section("数据怎么用"))
        body.addView(card(ctx, 16, 20).apply {
            listOf(
                "🔒 几点完成了哪件事这些原始记录只存在这台手机，最多保留 60 天，不上传。",
                "☁ 跟着账号同步的只有统计数字（每个钟点的活跃度、每天完成几件、哪种提醒有用），没有标题和内容，换手机不用重新学。",
                "👥 「刷任务」时班里只能看到有几个人在专注、全班专注了多少分钟，看不到是谁、在做什么。",
                "🎮 「游戏前先做 5 分钟」只在手机上判断你打开了哪个 App，不记录、不上传你用了什么 App。",
                "🧠 所有计算都在手机上完成，不用大模型，不发给任何第三方。",
                "🗑 随时可以清空，清空后从头开始学。"
            ).forEach { addView(ctx.text(it, 13f, C.sub).apply { setLineSpacing(0f, 1.4f); pad(0, 4) }) }
            add(soft(ctx, "清空学到的数据", C.dangerBg, C.red) {
                // Clearing runs only after confirmation, then re-renders so every section shows
                // the emptied model.
                Dialogs.confirm(ctx, "清空捞捞教练学到的数据？", "这台手机的记录和云端的统计数字都会清掉，教练从头开始学。", "清空", true) { Coach.clear(); toast(a, "已清空"); render() }
            }, 12)
        })
    }

    // 一格统计：大号数字 + 单位，下面一行说明
    private fun renderStat(num: String, unit: String, label: String, color: Int) =
        col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            pad(8, 14)
            bg(C.card, 18, C.line); lift(3, C.text)
            addView(row(ctx).apply {
                gravity = Gravity.BOTTOM
                addView(ctx.text(num, 26f, color, HEAVY))
                addView(ctx.text(unit, 12f, C.sub).apply { pad(3, 0, 0, 4) })
            })
            addView(ctx.text(label, 12f, C.sub).apply { margins(top = 2) })
        }
}
