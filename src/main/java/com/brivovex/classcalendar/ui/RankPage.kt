/*
 * Shows a class growth-point leaderboard that switches between week, month, all-time and a level
 * board. Showing the page and pull-to-refresh both call load. On a background thread, load may
 * sync a student's finished items once, fetches the board and tags the result with the period it
 * was requested for. Its callback keeps the result only if that tag still matches the selected
 * tab, then calls render. render builds the class summary card, a podium, a list from fourth place
 * with bars scaled to the leader, and the member's own status with a privacy selector whose change
 * reloads.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Level
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

// 周期分段 + 领奖台 + 名次列表 + 隐私开关。排名页同时承载「等级」模式。
class RankPage(a: Main, level: Boolean = false) : Page(a) {
    /**
     * The period field is an index into this list. Index 3 is the level board, and the first three
     * entries line up with the tab labels and period names used in render.
     */
    private val periods = listOf("week", "month", "all", "level")
    /**
     * Opening with level set to true starts on the level board.
     */
    private var period = if (level) 3 else 0
    private var rankData: JSONObject? = null
    private lateinit var body: LinearLayout
    private var errorMsg = ""
    /**
     * This is set before the sync request, so the sync runs at most once per page instance even
     * when it throws.
     */
    private var synced = false

    override fun build(): View = scaffold("排行榜", onRefresh = { done -> load { done() } }) { body = it }

    override fun onShow() { load() }

    private fun load(after: (() -> Unit)? = null) {
        // With no class selected, render still runs and after still fires, so a refresh spinner is
        // not left spinning.
        val c = Store.cls ?: run { render(); after?.invoke(); return }
        // This shadows the field with the period name captured at call time. The result is tagged
        // with that name, so a late reply for a tab the user has left can be told apart.
        val period = periods[period]
        Bg.load({
            // 学生端首次进排行时，先把已勾完成的事项同步成成长值，再拉排行。
            if (!synced && !c.optBoolean("is_teacher")) {
                // An item counts as done when the marks object has key "c" plus its id with done
                // set to true.
                synced = true
                val marks = Items.marks()
                // Only items that exist in the store are sent. An empty list skips the call.
                val doneIds = Store.items.filter { marks.optJSONObject("c${it.opt("id")}")?.optBoolean("done") == true }
                    .map { it.opt("id") }
                // 同步失败只是漏算，别让整个排行页挂掉。
                try { if (doneIds.isNotEmpty()) Api.rpc("growth_sync_done",
                    jsonOf("cid" to c.str("id"), "ids" to JSONArray(doneIds))) } catch (e: Exception) {}
            }
            (if (period == "level") Level.board(c.str("id")) else Api.rpcObj("growth_board",
                jsonOf("cid" to c.str("id"), "period" to period))).put("_p", period)
        }) { d, err ->
            after?.invoke()
            // A failed level request whose message names the missing board function is replaced by
            // a hint. Other errors show their message, or a generic text when there is none.
            if (d == null) errorMsg = err?.message?.let { msg ->
                if (period == "level" && Regex("xp_board|PGRST202|Could not find").containsMatchIn(msg))
                    "服务器还没升级（需要执行 level.sql）" else msg
            } ?: "加载失败"
            else if (d.str("_p") == periods[this.period]) { rankData = d; errorMsg = "" }
            render()
        }
    }

    // 一行统计 ——「✓ 作业 3 · ✓ 其它 2 · 🔥 打卡 4」
    private fun stat(r: JSONObject): String {
        // The "other" count is done minus hw. For example, done 5 and hw 3 gives "✓ 作业 3 · ✓ 其它
        // 2". Zero counts are dropped, and if every count is zero the line reads "刚刚起步".
        val parts = listOf(
            if (r.optInt("hw") > 0) "✓ 作业 ${r.optInt("hw")}" else "",
            if (r.optInt("done") - r.optInt("hw") > 0) "✓ 其它 ${r.optInt("done") - r.optInt("hw")}" else "",
            if (r.optInt("habits") > 0) "🔥 打卡 ${r.optInt("habits")}" else "",
            if (r.optInt("pomos") > 0) "🍅 ${r.optInt("pomos")}" else "")
        return parts.filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "刚刚起步" }
    }

    override fun render() {
        view // 先取一次 view，保证页面已构建
        val b = body
        b.keepScroll()
        if (CK.gate(this, b)) return
        if (!Store.feat("rank")) { b.addView(ctx.empty("⏸", "排行榜现在关闭了")); return }
        // Switching tabs drops the old data first, so the page shows the loading text until the
        // new load answers.
        b.addView(Seg(ctx, listOf("本周", "本月", "总榜", "⭐ 等级"), period) { i ->
            period = i; rankData = null; errorMsg = ""; render(); load()
        })

        // Data tagged for another period is treated as absent. The page then shows errorMsg if it
        // is set, otherwise a loading line.
        val d = rankData?.takeIf { it.str("_p") == periods[period] } ?: run {
            b.add(ctx.text(errorMsg.ifEmpty { "加载中…" }, 14f, if (errorMsg.isNotEmpty()) C.red else C.sub), 14)
            return
        }

        if (periods[period] == "level") { LevelUi.board(a, b, d); return }

        val rows = d.optJSONArray("rows")?.objs().orEmpty()
        val cls = d.optJSONObject("class") ?: JSONObject()
        // Only indices 0 to 2 reach here, because the level board returned above, so three names
        // are enough.
        val periodName = listOf("本周", "本月", "总共")[period]

        // —— 班级成长值卡：大数 + 完成率 + 活跃人数 ——
        val di = HeroBox(ctx)
        di.orientation = LinearLayout.VERTICAL
        di.pad(20, 18); di.margins(top = 12)
        di.addView(ctx.text("${Store.cls!!.str("nickname").ifEmpty { Store.cls!!.str("name") }} · ${periodName}成长值", 12.5f, C.sub, SEMI))
        di.addView(ctx.text(cls.optInt("points").toString(), 34f, C.heroText, HEAVY))
        // A null hw_rate becomes -1, which hides the rate text. A real 0 is still shown.
        val hwRate = if (cls.isNull("hw_rate")) -1 else cls.optInt("hw_rate")
        val sub = StringBuilder()
        if (hwRate >= 0) sub.append("作业完成率 $hwRate% · ")
        sub.append("${cls.optInt("active")}/${cls.optInt("members")} 人活跃")
        di.addView(ctx.text(sub.toString(), 13f, C.sub))
        b.addView(di)

        if (rows.isEmpty()) {
            b.addView(ctx.empty("🏆", "${periodName}还没有人上榜", "完成一项作业、打个卡，就能攒成长值"))
            return
        }

        // —— 领奖台（前三）——
        val podium = ctx.row()
        podium.gravity = Gravity.BOTTOM
        podium.margins(top = 16)
        // Each pair is (row index, place). Place picks the medal, the avatar size (56 for first,
        // 46 otherwise) and the base height (54, 38 or 26).
        for ((idx, place) in listOf(1 to 2, 0 to 1, 2 to 3)) { // 视觉顺序：2 名 1 名 3 名
            val r = rows.getOrNull(idx)
            val col = ctx.col(); col.gravity = Gravity.CENTER_HORIZONTAL
            // With fewer than three rows the empty slots get a placeholder, but their base is
            // still drawn so the podium keeps its shape.
            if (r == null) {
                col.addView(ctx.text("虚位以待", 12f, C.mutedText))
            } else {
                // 匿名只对同学生效：老师看到实名，自己那一行也不匿名。
                val anon = r.optBoolean("anon") && d.optBoolean("teacher").not() && r.optBoolean("me").not()
                col.addView(ctx.text(listOf("🥇", "🥈", "🥉")[place - 1], 26f))
                val av = CK.avatar(ctx, r.str("name"), if (place == 1) 56 else 46, anon = anon)
                col.addView(av, LinearLayout.LayoutParams(dp(if (place == 1) 56 else 46), dp(if (place == 1) 56 else 46)))
                col.addView(ctx.text((if (anon) "匿名同学" else r.str("name")) + if (r.optBoolean("me")) "（我）" else "", 13f, C.text, BOLD, 1).apply { gravity = Gravity.CENTER; margins(top = 4) })
                col.addView(ctx.text(r.optInt("points").toString(), 15f, C.accent, HEAVY))
            }
            // 领奖台基座（名次越高越高）
            col.addView(View(ctx).apply { bg(C.alpha(C.accent, if (place == 1) 0.25f else 0.13f), 10) },
                LinearLayout.LayoutParams(-1, dp(if (place == 1) 54 else if (place == 2) 38 else 26)).apply { topMargin = dp(6) })
            // Equal weights give the three columns the same width. Bottom gravity lines up the
            // bases.
            podium.addView(col, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })
        }
        b.addView(podium)

        // —— 第 4 名起列表 ——
        if (rows.size > 3) {
            // The first row is taken as the leader. The floor of 1 avoids division by zero when
            // the leader has no points.
            val maxPts = maxOf(1, rows[0].optInt("points"))
            val box = ctx.card(4, 18)
            box.margins(top = 14)
            // i restarts at 0 for fourth place, so separators go between rows and never above the
            // first one.
            rows.drop(3).forEachIndexed { i, r ->
                if (i > 0) box.addView(ctx.hline())
                val anon = r.optBoolean("anon") && d.optBoolean("teacher").not() && r.optBoolean("me").not()
                val row = ctx.row()
                row.pad(14, 10)
                if (r.optBoolean("me")) row.bg(C.selected, 14)
                // The number comes from the row's rank field, not from its position in the list.
                row.addView(ctx.text(r.optInt("rank").toString(), 15f, C.sub, BOLD).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(28), -2))
                row.addView(CK.avatar(ctx, r.str("name"), 34, anon = anon), LinearLayout.LayoutParams(dp(34), dp(34)))
                val mid = ctx.col(); mid.pad(10, 0)
                mid.addView(ctx.text((if (anon) "匿名同学" else r.str("name")) + if (r.optBoolean("me")) "（我）" else "", 14.5f, C.text, SEMI, 1))
                mid.addView(ctx.text(stat(r), 11.5f, C.sub, maxLines = 1))
                // 进度条宽度按占榜首比例
                val barTrack = FrameLayout(ctx).apply { bg(C.mutedBg, 3) }
                val barFill = View(ctx).apply { bg(C.accent, 3) }
                barTrack.addView(barFill, FrameLayout.LayoutParams(0, -1))
                mid.addView(barTrack, LinearLayout.LayoutParams(-1, dp(5)).apply { topMargin = dp(4) })
                // The track width is only known after layout. For a 300px track, 40 points and a
                // leader with 80, the bar is 300 * 40 / 80 = 150px. Multiplying before dividing
                // keeps integer precision, and the dp(4) floor keeps zero-point bars visible.
                barTrack.post { // 容器宽度出来以后填充比例
                    barFill.layoutParams.also {
                        it.width = maxOf(dp(4), barTrack.width * r.optInt("points") / maxPts)
                        barFill.layoutParams = it; barTrack.requestLayout()
                    }
                }
                row.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
                row.addView(ctx.text(r.optInt("points").toString(), 15f, C.text, HEAVY))
                box.addView(row)
            }
            b.addView(box)
        }

        // —— 我的状态 + 隐私开关 ——
        if (d.optBoolean("member")) {
            // The own row is found only if the server included it in rows. Otherwise the text
            // below falls back to a prompt.
            val me_ = rows.firstOrNull { it.optBoolean("me") }
            val meBox = ctx.card(16, 18)
            meBox.margins(top = 14)
            // Opting out overrides the rank text even when an own row exists.
            val optedOut = d.str("my_mode") == "off"
            meBox.addView(ctx.text(
                if (optedOut) "你没有参加排行，成长值照样会记着"
                else me_?.let { "我：第 ${it.optInt("rank")} 名 · ${it.optInt("points")} 成长值" }
                    ?: "你${periodName}还没有攒成长值，完成一项作业试试？",
                15f, C.text, BOLD))
            if (me_ != null) meBox.addView(ctx.text(stat(me_), 12.5f, C.sub).apply { margins(top = 2) })

            meBox.add(ctx.text("在排行榜上怎么显示我", 12.5f, C.sub), 12)

            // This order must match the segment labels and the toast texts. An empty or unknown
            // my_mode falls back to index 0, the show mode.
            val modes = listOf("show", "anon", "off")
            meBox.add(Seg(ctx, listOf("实名", "匿名", "不参加"),
                modes.indexOf(d.str("my_mode").ifEmpty { "show" }).coerceAtLeast(0)) { i ->
                Bg.load({ Api.rpc("rank_set_pref", jsonOf("cid" to Store.cls!!.str("id"), "m" to modes[i])) }) { _, err ->
                    if (err != null) Dialogs.alert(ctx, "设置失败", err.message ?: "")
                    else { a.toast(listOf("已改成实名上榜", "已改成匿名，同学看到的是「匿名同学」", "已退出排行，成长值照样会记着")[i]); load() }
                }
            }, 6)
            b.addView(meBox)
        }

        b.add(ctx.text("成长值：完成作业 +10，完成其它事项 +5，打卡 +3，专注一个番茄 +2。老师不参加排名。", 12.5f, C.sub).apply {
            setLineSpacing(0f, 1.3f)
        }, 12)
    }
}
