package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 班级情况（老师、班委）：谁作业没做完、谁好久没打开、事项谁看了。 */
class OverviewPage(a: Main) : Page(a) {
    /**
     * Assigned by the scaffold callback in build(); render() writes into it.
     */
    private lateinit var body: LinearLayout
    /**
     * Null until the first load succeeds. A later failed load keeps the old value.
     */
    private var d: Data? = null
    /**
     * Message from a load that failed as a whole; it is shown only while d is still null.
     */
    private var err = ""
    /**
     * Selected segment: 0 is homework, 1 is quiet members, and any other value is the items tab.
     */
    private var tab = 0

    /** One load; a part the server refused is null (or left out), with its message in errs. */
    private class Data(val roster: List<JSONObject>?, val board: JSONObject?, val sent: List<JSONObject>?,
                       val items: List<Pair<JSONObject, List<JSONObject>>>, val errs: List<String>)

    /**
     * Pull-to-refresh passes its done callback into load(), so the spinner stops when the request
     * settles.
     */
    override fun build(): View = scaffold("班级情况", onRefresh = { done -> load(done) }) { body = it }

    /**
     * Only the first showing fetches; later showings reuse d until a refresh.
     */
    override fun onShow() { if (d == null) load() }

    private fun load(done: (() -> Unit)? = null) {
        // With no class selected nothing is fetched, but done is still called so a refresh does
        // not hang.
        val cid = Store.cls?.str("id") ?: run { done?.invoke(); render(); return }
        // A larger id is treated as newer; items with no id sort last as 0.
        val byId = Store.items.sortedByDescending { it.optLong("id") }
        // The latest five homework items and the latest five items of any kind, newest first.
        val pick = (byId.filter { it.str("msg_type") == "作业" }.take(5) + byId.take(5))
            .distinctBy { it.optLong("id") }.sortedByDescending { it.optLong("id") }
        Bg.load({
            val errs = mutableListOf<String>()
            // Turns any exception into null plus a message, so one refused call does not lose the
            // others. A failed viewer call drops that item through mapNotNull.
            fun <T> get(f: () -> T): T? = try { f() } catch (e: Exception) { errs += e.message ?: "加载失败"; null }
            // Kotlin evaluates arguments in order, so errs.distinct() runs last and sees every
            // failure from the calls before it.
            Data(get { Api.rpcArr("class_roster", jsonOf("cid" to cid)).objs() },
                get { Api.rpcObj("growth_board", jsonOf("cid" to cid, "period" to "week")) },
                get { Api.rpcArr("sent_items", jsonOf("days" to 30, "did" to null)).objs() },
                pick.mapNotNull { x -> get { x to Api.rpcArr("item_viewers", jsonOf("cid" to cid, "iid" to x.optLong("id"))).objs() } },
                errs.distinct())
        }) { r, e ->
            done?.invoke()
            // On failure d is left as it was, so previously loaded data stays on screen.
            if (r == null) err = e?.message ?: "加载失败" else { d = r; err = "" }
            render()
        }
    }

    override fun render() {
        view; body.keepScroll()
        if (CK.gate(this, body)) return
        // The role check comes before any data, so students never see the tabs.
        if (CK.myRole() == "student") { body.addView(ctx.empty("🔒", "只有老师和班委能看班级情况")); return }
        // Before the first data arrives, this shows the error when there is one and a loading line
        // otherwise.
        val d = d ?: run { body.add(ctx.text(err.ifEmpty { "加载中…" }, 14f, if (err.isNotEmpty()) C.red else C.sub), 14); return }
        // A missing board or class object becomes an empty object, so the optInt reads below give
        // 0.
        val cls = d.board?.optJSONObject("class") ?: JSONObject()
        val sent = d.sent.orEmpty()
        // Total audience across my sent items; 0 means nothing was measurable.
        val aud = sent.sumOf { it.optInt("aud") }
        body.addView(HeroBox(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; pad(8, 18)
            fun kpi(big: String, small: String) = addView(ctx.col().apply {
                listOf(ctx.text(big, 22f, C.heroText, HEAVY), ctx.text(small, 12f, C.sub)).forEach { it.gravity = Gravity.CENTER; addView(it) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // A dash where there is nothing to measure (no homework this week, nothing sent).
            kpi(if (cls.isNull("hw_rate")) "–" else "${cls.optInt("hw_rate")}%", "本周作业完成")
            // Shown as active over members, for example 12/40, only when the board loaded.
            kpi(if (d.board == null) "–" else "${cls.optInt("active")}/${cls.optInt("members")}", "本周活跃")
            // Integer percent of views over audience: 30 views over 45 gives 3000 / 45 = 66%.
            kpi(if (aud == 0) "–" else "${sent.sumOf { it.optInt("views") } * 100 / aud}%", "我发的看过")
        })
        // Picking a segment stores it and rebuilds the whole body.
        body.add(Seg(ctx, listOf("作业没做完", "好久没打开", "事项谁看了"), tab) { tab = it; render() }, 12)
        when (tab) {
            0 -> homework(d)
            1 -> quiet(d)
            else -> {
                body.addView(ctx.section("班里最近的事项"))
                if (d.items.isEmpty()) body.addView(ctx.empty("📭", "班里还没有事项")) else list(d.items)
                body.add(ctx.card(4, 18).apply {
                    // The count phrase appears only when the sent list loaded; otherwise only the
                    // tail text shows.
                    addView(ctx.cell("📮", "发布记录", (if (d.sent != null) "最近 30 天我发了 ${sent.size} 条 · " else "") +
                        "每条多少人看过、做完", "›") { a.push(SentPage(a)) })
                }, 14)
            }
        }
        // Partial failures are listed under whichever tab is open.
        if (d.errs.isNotEmpty()) body.add(ctx.text(d.errs.joinToString("\n"), 12.5f, C.red), 12)
    }

    /**
     * Falls back to the account when the name is empty.
     */
    private fun name(m: JSONObject) = m.str("name").ifEmpty { m.str("account") }

    /** Approved members from the roster; null when the roster could not be read. */
    private fun members(d: Data) = d.roster?.filter { it.str("status").let { s -> s.isEmpty() || s == "approved" } }

    /**
     * Works only on the loaded items, which are at most ten.
     */
    private fun homework(d: Data) {
        val hws = d.items.filter { it.first.str("msg_type") == "作业" }
        if (hws.isEmpty()) { body.add(ctx.empty("📝", "最近没有作业"), 12); return }
        // Only roster members count (the audience may hold teachers); without a roster, everyone.
        val accounts = members(d)?.map { it.str("account") }?.toSet()
        // LinkedHashMap keeps first-seen order, and the stable sort below keeps that order among
        // people with equal counts.
        val left = LinkedHashMap<String, MutableList<String>>()
        hws.forEach { (x, vs) ->
            vs.filter { !it.optBoolean("done") && (accounts == null || it.str("account") in accounts) }
                .forEach { left.getOrPut(name(it)) { mutableListOf() } += x.str("subject").ifEmpty { x.str("summary") } }
        }
        // Most unfinished first. A note reads like "2 项：数学、物理".
        people("谁还没做完", "最近 ${hws.size} 项作业", "最近的作业都做完了",
            left.entries.sortedByDescending { it.value.size }.map { it.key to "${it.value.size} 项：${it.value.joinToString("、")}" })
        body.addView(ctx.section("最近的作业"))
        list(hws)
    }

    /**
     * Without a readable roster this tab only explains the permission it needs.
     */
    private fun quiet(d: Data) {
        val ms = members(d) ?: run { body.add(ctx.text("看不了成员名单（要有「查看成员」权限）", 14f, C.sub), 14); return }
        // Names with growth this week. Rows shown as 匿名同学 match nobody, so those fall back to seen times.
        val active = d.board?.optJSONArray("rows")?.objs().orEmpty().map { it.str("name") }.toSet()
        // Account mapped to its seen_at string with the greatest CK.ms value across all loaded
        // items.
        val seen = HashMap<String, String>()
        d.items.forEach { (_, vs) -> vs.forEach { v ->
            if (CK.ms(v.str("seen_at")) > CK.ms(seen[v.str("account")] ?: "")) seen[v.str("account")] = v.str("seen_at")
        } }
        // 7 × 86,400,000 ms = 604,800,000 ms before now.
        val week = System.currentTimeMillis() - 7 * 86_400_000L
        // A member counts as quiet when no growth row has their name and their best seen value is
        // below the cutoff. Members never seen are looked up with an empty string.
        val qs = ms.filter { it.str("name") !in active && CK.ms(seen[it.str("account")] ?: "") < week }
            .sortedBy { CK.ms(seen[it.str("account")] ?: "") }
        // The note is the last-seen time when there is one; otherwise it says none of the loaded
        // items were seen.
        people("好久没打开", "${qs.size} 人", "这周大家都来过",
            qs.map { m -> name(m) to (seen[m.str("account")]?.let { "最后看事项：${CK.ago(it)}" } ?: "最近 ${d.items.size} 条事项都没看") })
        body.add(ctx.text("按本周没有成长记录、最近 ${d.items.size} 条事项 7 天内也没看过来算。", 12f, C.sub), 12)
    }

    /** A titled list of people (avatar, name, a note) and a button that copies them as @-mentions. */
    private fun people(title: String, sub: String, none: String, ps: List<Pair<String, String>>) {
        body.addView(ctx.section(title, sub))
        // An empty list shows the celebration line and no copy button.
        if (ps.isEmpty()) { body.addView(ctx.empty("🎉", none)); return }
        val box = ctx.card(4, 18)
        // Dividers go between rows, never above the first.
        ps.forEachIndexed { i, (n, note) ->
            if (i > 0) box.addView(ctx.hline())
            box.addView(ctx.row().apply {
                pad(14, 10)
                addView(CK.avatar(ctx, n, 34), LinearLayout.LayoutParams(dp(34), dp(34)))
                addView(ctx.col().apply {
                    pad(12, 0); addView(ctx.text(n, 15f, C.text, SEMI, 1)); addView(ctx.text(note, 12.5f, C.sub, maxLines = 2))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }
        body.addView(box)
        body.add(ctx.button("复制名单，去群里 @ 提醒") {
            // Names are copied as "@张三 @李四", separated by spaces.
            CK.copy(ctx, ps.joinToString(" ") { "@" + it.first }, "已复制 ${ps.size} 人，去群里粘贴")
        }, 12)
    }

    /** Items with how many have seen (and, for homework, done) them; a tap opens the viewers. */
    private fun list(xs: List<Pair<JSONObject, List<JSONObject>>>) {
        // Falls back to an empty class id for ViewersPage when no class is set.
        val cid = Store.cls?.str("id") ?: ""
        val box = ctx.card(4, 18)
        xs.forEachIndexed { i, (x, vs) ->
            if (i > 0) box.addView(ctx.hline())
            // Title falls back from subject to summary to "事项".
            val t = x.str("subject").ifEmpty { x.str("summary") }.ifEmpty { "事项" }
            val hw = x.str("msg_type") == "作业"
            // Seen as in ViewersPage: a seen time, or done.
            val seen = vs.count { it.str("seen_at").isNotEmpty() || it.optBoolean("done") }
            // For example "看过 18/40 · 完成 12/40"; the done part shows only for homework.
            box.addView(ctx.cell(if (hw) "📝" else "📌", t, "看过 $seen/${vs.size}" +
                (if (hw) " · 完成 ${vs.count { it.optBoolean("done") }}/${vs.size}" else ""), "名单 ›") {
                // The id is passed as a string taken from the raw JSON value.
                a.push(ViewersPage(a, x.opt("id").toString(), t, cid))
            })
        }
        body.addView(box)
    }
}
