/*
 * Shows who in a class has opened an item and lets the user switch between three tabs. The member
 * list comes from the "item_viewers" RPC, run through Bg.load. The result is kept in `all`, and
 * render rebuilds the body from it. Changing tab only re-renders, while pull-to-refresh reloads.
 * On the unread tab, the names can be copied as @-mentions.
 */
package com.brivovex.classcalendar.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

class ViewersPage(host: Main, private val itemId: String, private val title: String, private val cidArg: String = "") : Page(host) {
    /**
     * `all` stays null until a load succeeds. A later failure keeps the old list, so `err` only
     * shows when nothing has ever loaded.
     */
    private var all: List<JSONObject>? = null; private var err = ""; private var tab = 0
    private lateinit var body: LinearLayout

    override fun build(): View = scaffold("已读名单", onRefresh = { done -> load { done() } }) { body = it }
    /**
     * Loads only the first time the page is shown; after that, reloading happens through
     * pull-to-refresh.
     */
    override fun onShow() { if (all == null) load() }

    private fun load(done: (() -> Unit)? = null) {
        // Uses the class id passed in, otherwise the current Store class. With neither, it just
        // ends the refresh, and the page keeps showing "加载中…".
        val cid = cidArg.ifEmpty { Store.cls?.let { str(it, "id") } ?: "" }; if (cid.isEmpty()) { done?.invoke(); return }
        // A response that is not a JSONArray is treated as an empty list. The refresh indicator is
        // stopped before the result is applied.
        Bg.load({ (Api.rpc("item_viewers", jsonOf("cid" to cid, "iid" to itemId.toLong())) as? JSONArray)?.let { objs(it) } ?: emptyList() }) { r, e -> done?.invoke()
            if (r == null) err = e?.message ?: "加载失败" else all = r; render() }
    }

    override fun render() { view; body.keepScroll()
        body.addView(ctx.text(title, 17f, C.text, BOLD, 2))
        val viewers = all ?: run { body.add(ctx.text(err.ifEmpty { "加载中…" }, 14f, if (err.isNotEmpty()) C.red else C.sub), 14); return }
        // Done takes priority over seen_at, so each member falls into exactly one of the three
        // lists.
        val unseen = viewers.filter { str(it, "seen_at").isEmpty() && !it.optBoolean("done") }
        val seen = viewers.filter { str(it, "seen_at").isNotEmpty() && !it.optBoolean("done") }
        val done = viewers.filter { it.optBoolean("done") }
        // The "seen" count includes done members: 10 members with 3 unseen show "7 人看过".
        body.add(ctx.text("共 ${viewers.size} 人 · ${viewers.size - unseen.size} 人看过", 13f, C.sub), 4)
        body.add(Seg(ctx, listOf("没看 ${unseen.size}", "看过 ${seen.size}", "完成 ${done.size}"), tab) { tab = it; render() }, 12)
        val list = listOf(unseen, seen, done)[tab]
        if (list.isEmpty()) { body.addView(ctx.empty("🎉", if (tab == 0) "全都看过了" else "暂时没有")); return }
        val wrap = ctx.card(4, 18); wrap.margins(top = 12); list.forEachIndexed { i, m ->
            if (i > 0) wrap.addView(ctx.hline()); val name = str(m, "name").ifEmpty { str(m, "account") }
            val role = str(m, "role") == "monitor"; val row = ctx.row(); row.pad(14, 10)
            // 头像
            row.addView(CK.avatar(ctx, name, 34), LinearLayout.LayoutParams(dp(34), dp(34)))
            
            val nameView = ctx.text(name + if (role) "（班委）" else "", 15f, C.text); nameView.pad(12, 0)
            row.addView(nameView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The relative time is shown only when seen_at is set, which done members may lack.
            if (str(m, "seen_at").isNotEmpty()) row.addView(ctx.text(CK.ago(str(m, "seen_at")), 12f, C.sub)); wrap.addView(row) }
        body.addView(wrap); if (tab == 0) body.add(ctx.button("复制名单，去群里 @ 提醒") { CK.copy(ctx, unseen.joinToString(" ") { "@" + str(it, "name").ifEmpty { str(it, "account") } }, "已复制，去群里粘贴提醒") }, 14) }
}
