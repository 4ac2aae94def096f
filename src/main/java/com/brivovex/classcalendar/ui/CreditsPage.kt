/*
 * Lists credited people fetched through the credit_list RPC and, for users whose stored role is
 * admin, lets them add or edit entries. load runs the call on Bg, stores the rows or the error
 * text, then calls render, which rebuilds body from that state. Admin edits chain two prompts,
 * save through credit_save and reload on success.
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

/**
 * 感谢名单：所有人只读，管理员可添加和修改。
 */
class CreditsPage(a: Main) : Page(a) {

    /**
     * Stays null until a load succeeds, so onShow fetches again on a later show after a failure.
     */
    private var rows: List<JSONObject>? = null
    private var err = ""
    private lateinit var body: LinearLayout

    override fun build(): View = scaffold("感谢名单") { body = it }
    override fun onShow() { if (rows == null) load() }

    private fun load() {
        Bg.load({ (Api.rpc("credit_list") as? JSONArray)?.objs() ?: emptyList() }) { r, e ->
            if (r == null) err = e?.message ?: "" else rows = r
            render()
        }
    }

    private val admin: Boolean get() = Store.me?.str("role") == "admin"

    override fun render() {
        view; body.keepScroll()
        body.addView(ctx.text("捞捞课程表是同学们一起做出来的。谢谢每一位帮过忙的人 💛", 13.5f, C.sub).apply { pad(4, 0, 4, 10) })
        // Until rows exist, only the loading or error line is shown and no card is built.
        val list = rows ?: run { body.add(ctx.text(if (err.isEmpty()) "加载中…" else err, 14f, C.sub), 10); return }
        val card = ctx.card(4, 18)
        list.forEachIndexed { i, c ->
            if (i > 0) card.addView(ctx.hline())
            val row = ctx.row().apply { pad(14, 12)
                if (admin) { press(0, 14); tap { edit(c) } }
            }
            row.addView(CK.avatar(ctx, c.str("name"), 38), LinearLayout.LayoutParams(dp(38), dp(38)))
            val tx = ctx.col().apply { pad(12, 0) }
            tx.addView(ctx.text(c.str("name"), 15f, C.text, BOLD))
            if (c.str("contribution").isNotEmpty()) tx.addView(ctx.text(c.str("contribution"), 13f, C.sub))
            row.addView(tx, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(row)
        }
        body.addView(card)
        if (admin) body.add(ctx.button("＋ 添加") { edit(null) }, 14)
    }

    private fun edit(x: JSONObject?) {
        Dialogs.prompt(ctx, if (x == null) "名字" else "改名字", x?.str("name") ?: "", "名字") { n ->
            if (n.isBlank()) return@prompt
            Dialogs.prompt(ctx, "做了什么", x?.str("contribution") ?: "", "比如：画了云宠形象") { w ->
                Bg.load({ Api.rpc("credit_save", jsonOf("cid" to x?.opt("id"), "cname" to n, "contrib" to w, "csort" to x?.opt("sort"))) }) { _, e ->
                    if (e != null) a.toast("保存失败：${e.message}") else { a.toast("已保存"); load() }
                }
            }
        }
    }
}
