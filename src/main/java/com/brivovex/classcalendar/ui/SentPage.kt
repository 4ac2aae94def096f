/*
 * Shows the items sent by the user, or by one of the user's departments, over a 7, 30 or 90 day
 * window. Each item gets view and homework-completion progress bars, and a summary card sits on
 * top. onShow first fetches the departments and picks the starting scope from didArg, then calls
 * load. load fetches the items and calls render, which rebuilds the whole body from the shared
 * fields scope, di, list, err and open. Segment taps change scope or di and reload; card taps
 * either open a viewer list or expand the card's per-class breakdown.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Checkin
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

/** 发布记录：逐条 views/aud/done + 容器级汇总 + 院系范围切换 */
class SentPage(a: Main, private val didArg: String = "") : Page(a) {
    /**
     * Rendering is triggered explicitly, from load's callback and from the tap handlers below.
     */
    override val autoRender = false
    private lateinit var body: LinearLayout
    /**
     * null means nothing has loaded yet. render then shows a loading line, and onShow refetches.
     */
    private var list: List<JSONObject>? = null
    private var scope = 0            // 0=我发的，>0=院系范围（index-1）
    private var err = ""
    private var depts = emptyList<JSONObject>()
    /**
     * di indexes DAYS, so the default of 1 selects 30 days.
     */
    private val DAYS = listOf(7, 30, 90); private var di = 1
    /**
     * Holds the keys of cards whose class list is expanded. It is kept across re-renders and
     * reloads.
     */
    private val open = HashSet<String>()

    override fun build(): View = scaffold("发布记录", null, { load { it() } }) { body = it }

    override fun onShow() {
        // Once items have loaded, returning to the page keeps them instead of fetching again.
        if (list != null) return
        Bg.load(
            { (Api.rpc("dept_mine") as? JSONArray)?.objs() ?: emptyList() }
        ) { xs, _ ->
            depts = xs ?: emptyList()
            // indexOfFirst gives -1 when no department id equals didArg, and adding 1 turns that
            // into scope 0 (own items). A match at index 2 gives scope 3. If the department fetch
            // fails, depts is empty and scope stays 0.
            scope = (depts.indexOfFirst { it.str("id") == didArg } + 1).coerceAtLeast(0)
            load()
        }
    }

    private fun load(done: (() -> Unit)? = null) {
        // scope is 1-based into depts. A null did asks for the user's own items.
        val did = if (scope > 0) depts[scope - 1].str("id") else null
        Bg.load(
            { (Api.rpc("sent_items", jsonOf("days" to DAYS[di], "did" to did)) as? JSONArray)?.objs() ?: emptyList() }
        ) { xs, e ->
            done?.invoke()
            if (xs == null) {
                var m = e?.message ?: "加载失败"
                // Errors mentioning the missing sent_items function are swapped for a hint naming
                // the SQL script to run.
                if ("sent_items|PGRST202|Could not find".toRegex().containsMatchIn(m))
                    m = "数据库还没执行 7.3 的 SQL（7.3-dept-audience.sql）"
                err = m
            } else { list = xs; err = "" }
            render()
        }
    }

    /**
     * Integer percentage, truncated: 2 of 3 gives 66. A zero denominator gives 0 instead of
     * dividing.
     */
    private fun pct(a: Int, b: Int) = if (b > 0) a * 100 / b else 0

    private fun bar(label: String, v: Int, n: Int, color: Int): View = ctx.row().apply {
        margins(0, 6)
        addView(ctx.text(label, 12.5f, C.sub), LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.WRAP_CONTENT))
        val bar = FrameLayout(ctx); bar.bg(C.mutedBg, 4)
        val f = View(ctx); f.bg(color, 4)
        bar.addView(f, FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        // The fill width is set after layout, because the bar's width is still 0 while the row is
        // being built. With a 200px bar, 3 of 4 gives 75%, or 150px. 1 of 300 truncates to 0%, but
        // the dp(4) minimum keeps any nonzero count visible.
        bar.post {
            val lp = f.layoutParams
            lp.width = (bar.width * pct(v, n) / 100).coerceAtLeast(if (v > 0) dp(4) else 0)
            f.layoutParams = lp; bar.requestLayout()
        }
        addView(bar, LinearLayout.LayoutParams(0, dp(7), 1f))
        addView(ctx.text("$v/$n", 12.5f, C.sub).also { it.gravity = Gravity.END },
            LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun render() {
        view; body.keepScroll()
        if (depts.isNotEmpty())
            body.add(Seg(ctx, listOf("我发的") + depts.map { "🏛 ${it.str("name")}" }, scope) {
                // Clearing list shows the loading line at once. A day-window change below keeps
                // the old items until new ones arrive.
                scope = it; list = null; render(); load()
            }, 4)

        body.add(Seg(ctx, listOf("最近 7 天", "最近 30 天", "最近 90 天"), di) {
            di = it; load()
        }, 8)

        // An error takes priority over any previously loaded list.
        if (err.isNotEmpty()) { body.add(ctx.text(err, 14f, C.red), 14); return }
        val xs = list ?: run { body.add(ctx.text("加载中…", 14f, C.sub), 14); return }
        if (xs.isEmpty()) {
            body.add(ctx.empty("📮", "还没发过班级事项", "最近 ${DAYS[di]} 天${if (scope > 0) "这个院系没有发布" else "你没有发布"}"), 12); return
        }
        // The view rate divides total views by total audience across all items. Completion uses
        // only homework items and shows a dash when there are none.
        val totalAud = xs.sumOf { it.optInt("aud") }
        val totalViews = xs.sumOf { it.optInt("views") }
        val hws = xs.filter { it.str("type") == "作业" }
        val hwAud = hws.sumOf { it.optInt("aud") }; val hwDone = hws.sumOf { it.optInt("done") }
        body.addView(ctx.card(14, 18).apply {
            orientation = LinearLayout.HORIZONTAL
            margins(0, 12)
            fun kpi(big: String, small: String) = ctx.col().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ctx.text(big, 22f, C.text, HEAVY)); addView(ctx.text(small, 12f, C.sub))
            }
            addView(kpi("${xs.size}", "条事项"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(kpi("${pct(totalViews, totalAud)}%", "看过"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(kpi(if (hws.isEmpty()) "–" else "${pct(hwDone, hwAud)}%", "作业完成率"),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        xs.forEach { item ->
            val key = item.str("key"); val cls = item.optJSONArray("classes")?.objs() ?: emptyList()
            val hw = item.str("type") == "作业"
            val card = ctx.card(14, 18)
            card.margins(0, 10)
            val head = ctx.row()
            val type = C.type(item.str("type"))
            head.addView(ctx.chip(item.str("type").ifEmpty { "通知" }, type,
                C.alpha(type, 0.14f), 12f).also { c -> c.pad(7, 1) })
            head.addView(ctx.text(item.str("subject").ifEmpty { item.str("summary") }.ifEmpty { "事项" }, 15.5f, C.text, BOLD, 1)
                .also { t -> t.pad(8, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            // The label mirrors what a tap does: expand or collapse for several classes, or open
            // the list for one.
            head.addView(ctx.text(
                if (cls.size > 1) (if (key in open) "收起" else "${cls.size} 个班 ›") else "名单 ›",
                13f, C.accent, SEMI))
            card.addView(head)
            val at = item.str("time")
            // Expects a time shaped like YYYY-MM-DD HH:MM. The month and day are parsed to drop
            // leading zeros, so 03 and 05 become 3月5日, and the clock part is added only when the
            // string has at least 16 characters.
            val nice = if (at.length >= 10) "${at.substring(5, 7).toInt()}月${at.substring(8, 10).toInt()}日" +
                    (if (at.length >= 16) " " + at.substring(11, 16) else "") else "时间待定"
            // The sender is named only in department scope. A single class's name is shown inline,
            // since that card has no breakdown.
            card.add(ctx.text("$nice · ${Checkin.hm(item.str("at"))} 发布" +
                    (if (scope > 0 && item.str("by").isNotEmpty()) " · ${item.str("by")}" else "") +
                    (if (cls.size == 1) " · ${cls[0].str("cname")}" else ""), 12.5f, C.sub), 3)
            if (item.str("scope").isNotEmpty())
                card.add(ctx.text("🎯 ${item.str("scope")}", 12.5f, C.accent), 2)

            card.addView(bar("看过", item.optInt("views"), item.optInt("aud"), C.accent))
            if (hw) card.addView(bar("完成", item.optInt("done"), item.optInt("aud"), C.green))

            if (key in open) { card.add(ctx.hline(), 8)
                cls.forEach { c ->
                    val v = c.optInt("views"); val aud = c.optInt("aud")
                    val done = if (hw) " · 完成 ${c.optInt("done")}" else ""
                    card.addView(ctx.cell("", c.str("cname"), "看过 $v/$aud$done", "名单 ›") {
                        // Each class row opens its own viewer list, keyed by that class record's
                        // id.
                        a.push(ViewersPage(a, c.opt("id").toString(), item.str("subject"), c.str("cid")))
                    })
                }
            }
            // In the tap handler, open.add returns false when the key is already present, so the
            // key is removed instead. render then rebuilds the cards without refetching.
            card.press(C.card, 18, C.line)
            // 只有一个班时直接进名单，否则展开/收起班级列表
            card.tap { if (cls.size == 1) a.push(ViewersPage(a, cls[0].opt("id").toString(),
                item.str("subject"), cls[0].str("cid")))
                else { if (!open.add(key)) open.remove(key); render() } }
            body.addView(card)
        }
        // A footnote defining what counts as viewed.
        body.add(ctx.text("「看过」= 打开过作业页或点开过这条；勾了完成也算看过。只统计这条真正发给了的人。",
            12f, C.sub), 12)
    }
}
