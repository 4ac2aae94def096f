/*
 * A chat-style question page that answers with the local Island engine. build() lays out a header
 * with a clear action, a scrolling body and an input bar, then starts a background load of the
 * user's weekly rank. send() appends the question and its answer to a shared message list, trims
 * that list and calls render(). render() rebuilds the whole body from that list each time: a
 * greeting card with ranked rows, starter questions while the history is empty, and then every
 * message.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Island
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str

// ==================== 智能问答页 ====================
// 由本地 Island 引擎作答；答不出时用 Island.fallback()。
class AskPage(a: Main) : Page(a) {
    /**
     * The body is redrawn only by the explicit render() calls made from the clear action and from
     * send().
     */
    override val autoRender = false

    /**
     * me is true for the user's own question; ans is set only on replies, so user bubbles carry
     * plain text alone.
     */
    private class Msg(val me: Boolean, val text: String, val ans: Island.Answer? = null)

    /**
     * This is the only conversation state, and it lives only in this page object; render() reads
     * it in full on every redraw.
     */
    private val msgs = mutableListOf<Msg>()
    private lateinit var scroll: ScrollView
    private lateinit var body: LinearLayout
    private lateinit var input: EditText

    /**
     * These starter questions are shown only while msgs is empty, and tapping one sends it
     * straight away.
     */
    private val CHIPS = listOf(
        "这周有哪些作业还没交？", "明天要干什么？", "最近哪件事最急？", "下节课在哪", "我今天打卡了吗"
    )

    override fun build(): View {
        val root = col(ctx).apply { setBackgroundColor(C.bg) }
        val clear = text(ctx, "清空", 14f, C.sub).apply {
            pad(12, 8); tap { msgs.clear(); render() }
        }
        root.addView(header("问问捞捞", clear))

        scroll = ScrollView(ctx).apply { isFillViewport = true }
        body = col(ctx).apply { pad(16, 4, 16, 20) }
        scroll.addView(body)
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // 输入栏：输入框 + 发送按钮
        val bar = row(ctx).apply { pad(12, 8); setBackgroundColor(C.card) }
        input = input(ctx, "问点什么，比如：明天有什么课").apply {
            imeOptions = EditorInfo.IME_ACTION_SEND
            // Any editor action sends the current text, and returning true consumes the event.
            setOnEditorActionListener { _, _, _ -> send(text.toString()); true }
        }
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val sendBtn = text(ctx, "发送", 15f, Color.WHITE, BOLD).apply {
            gravity = Gravity.CENTER; pad(16, 0); press(C.accent, 12)
            tap { send(input.text.toString()) }
        }
        bar.addView(sendBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)).apply { leftMargin = dp(8) })
        root.addView(bar)

        // 后台加载本人的周排行
        Bg.run { loadRank() }
        return root
    }

    // 教师或未开启排行功能时跳过；请求失败时静默忽略
    private fun loadRank() {
        val cls = Store.cls ?: return
        if (cls.optBoolean("is_teacher") || !Store.feat("rank")) return
        try {
            val d = Api.rpcObj("growth_board", jsonOf("cid" to cls.str("id"), "period" to "week"))
            // If the response has no rows array, or objs yields null, the method returns without
            // changing rankMe.
            val rows = objs(d.optJSONArray("rows") ?: return) ?: return
            val me = rows.find { it.optBoolean("me") }
            // The pair is stored as points first and rank second; if no row is flagged me, any
            // earlier value is kept.
            if (me != null) Island.rankMe = me.optInt("points") to me.optInt("rank")
        } catch (_: Exception) {}
    }

    private fun send(q: String) {
        // A blank or whitespace-only question is dropped before the input is cleared, so nothing
        // is added to msgs.
        val t = q.trim(); if (t.isEmpty()) return
        input.setText("")
        msgs.add(Msg(true, t))
        // A null answer falls back to Island.fallback(), and any exception becomes an answer whose
        // text begins with the error prefix.
        val ans = try { Island.answer(t, Island.ctx()) ?: Island.fallback() } catch (e: Exception) {
            Island.Answer("出错了：" + e.message)
        }
        msgs.add(Msg(false, ans.text, ans))
        // Each send adds two entries, so at 24 entries the next send reaches 26 and the two oldest
        // are removed, which keeps at most 12 exchanges.
        while (msgs.size > 24) msgs.removeAt(0)
        render()
        // Posting the scroll lets it run after the new views are laid out, so it reaches the real
        // bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    // 一条资讯/建议行（统一复用）
    private fun rowView(r: Island.Row): View {
        val row = row(ctx).apply {
            pad(12, 9); bg(C.card, 12, C.line)
            margins(v = 6)
        }
        // Known levels map to a label and colour; any other level gives an empty label, so no chip
        // is added further down.
        val (l, c) = when (r.level) {
            "urgent" -> "很急" to C.red; "late" -> "过期" to C.red
            "now" -> "进行中" to C.green; "soon" -> "快到了" to C.accent
            else -> "" to C.sub
        }
        val body = col(ctx)
        body.addView(text(ctx, (if (r.exam) "📝 " else "") + r.title, 14.5f, C.text, SEMI, maxLines = 1))
        body.addView(text(ctx, r.type + " · " + r.whenText + (if (r.location.isNotEmpty()) " · ${r.location}" else "")
            + " · ${r.reason}", 12f, C.sub, maxLines = 1))
        row.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (l.isNotEmpty()) row.addView(chip(ctx, l, c, C.alpha(c, .12f)))
        // Rows whose kind is course open the course page; every other row opens the item page for
        // its key.
        row.tap { if (r.kind == "course") a.push(CoursePage(a)) else a.push(ItemPage(a, r.key)) }
        return row
    }

    override fun render() {
        view // 确保已建
        body.removeAllViews()
        val islandCtx = Island.ctx()
        // 开场：问候 + 排序后的资讯卡（带头像）
        val hero = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; pad(18, 16) }
        val heroRow = row(ctx)
        heroRow.addView(ImageView(ctx).apply { setImageResource(R.drawable.mascot) },
            LinearLayout.LayoutParams(dp(48), dp(48)))
        heroRow.addView(text(ctx, Island.greet(islandCtx), 14.5f, C.heroText).apply {
            pad(10, 0); setLineSpacing(0f, 1.3f)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        hero.addView(heroRow)
        // The ranked list is recomputed on each render, showing 5 rows on an empty chat and 3 once
        // messages exist, which leaves room for the conversation.
        Island.rank(islandCtx.items, islandCtx.courses, islandCtx.now).take(if (msgs.isEmpty()) 5 else 3).forEach {
            hero.addView(rowView(it))
        }
        body.addView(hero)

        if (msgs.isEmpty()) {
            body.add(text(ctx, "试试问：", 13f, C.sub), top = 14)
            col(ctx).also { ch ->
                for (q in CHIPS) ch.addView(text(ctx, q, 14f, C.accent, SEMI).apply {
                    pad(14, 9); bg(C.selected, 16); margins(v = 8); tap { send(q) }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }.also { body.addView(it) }
        }

        for (m in msgs) {
            if (m.me) {
                body.addView(text(ctx, m.text, 15f, Color.WHITE).apply {
                    pad(14, 10); bg(C.accent, 16)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.END; topMargin = dp(14); leftMargin = dp(40)
                })
            } else {
                val card = col(ctx).apply { pad(14, 12); bg(C.card, 16, C.line) }
                if (m.text.isNotEmpty()) card.addView(text(ctx, m.text, 15f, C.text).apply { setLineSpacing(0f, 1.3f) })
                // Only replies have an Answer; its list rows, the count of remaining items, extra
                // lines and follow-up chips are added to the card in that order.
                m.ans?.let { x ->
                    x.list.forEach { card.addView(rowView(it)) }
                    if (x.more > 0) card.add(text(ctx, "还有 ${x.more} 件", 12.5f, C.sub), top = 6)
                    x.lines.forEach { card.add(text(ctx, it, 14f, C.text), top = 4) }
                    if (x.chips.isNotEmpty()) {
                        val cc = col(ctx)
                        for (q in x.chips) cc.addView(text(ctx, q, 13.5f, C.accent, SEMI).apply {
                            pad(12, 7); bg(C.selected, 14); margins(v = 6); tap { send(q) }
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        card.addView(cc)
                    }
                    // 建议动作：点了跳到对应主功能
                    val act = when (x.action) {
                        "growth" -> "🔥 去打卡" to { a.selectTab(2); a.onBackPressed() }
                        "farm" -> "🐣 去喂云宠" to { a.push(FarmPage(a)) }
                        "pomo" -> "🍅 开始专注" to { a.push(PlanPage(a)) }
                        "rank" -> "🏆 看排行榜" to { a.push(RankPage(a)) }
                        "courses" -> "📷 导入课程表" to { a.push(CourseImportPage(a)) }
                        else -> null
                    }
                    act?.let { (lbl, go) -> card.add(soft(ctx, lbl) { go() }, top = 10) }
                }
                body.add(card, top = 10)
            }
        }
    }
}
