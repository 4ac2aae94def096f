/*
 * Builds an oracle screen with three tabs: an answer book, card readings and a history list, all
 * drawn from the Oracle object. Each user choice is stored in a field, and the handler then calls
 * render() again, which rebuilds body from the start using that state. render() loads Oracle data
 * first and stops with an error view if loading throws, so the tab code runs only after a
 * successful load. cardView turns one Oracle.Card into a framed card face, followed by its
 * keywords, core text and optional advice.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Oracle
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

class OraclePage(a: Main) : Page(a) {
    /**
     * Every handler on this page calls render() itself after it changes state.
     */
    override val autoRender = false
    private lateinit var body: LinearLayout
    /**
     * The index follows the Seg labels: 0 is the answer book, 1 is the card guidance, and any
     * other value shows history.
     */
    private var tab = 0
    /**
     * Holds the last spread that was drawn. It stays null until the spread button succeeds, and
     * nothing here resets it, so it survives tab switches.
     */
    private var reading: List<Oracle.Card>? = null
    /**
     * Indexes into Oracle.spreads() and Oracle.domains(). The chooser labels use getOrNull, so an
     * index outside the list shows an empty name instead of throwing.
     */
    private var spread = 0
    private var domain = 0
    /**
     * The last answer object, read through its keys p (page), a (answer text) and q (question).
     */
    private var result: JSONObject? = null
    /**
     * The typed question is kept so that each rerender refills the input with the same text.
     */
    private var question = ""

    override fun build(): View = scaffold("神谕阁") { body = it }

    override fun render() {
        // make sure the page's view exists before filling it
        view
        keepScroll(body)
        // If loading throws, an error is shown and the method returns before any tab or footer
        // reads Oracle data.
        try {
            Oracle.load(ctx)
        } catch (e: Exception) {
            err(body, e); return
        }
        toolHead(body, "为日常思考，留一点灵感", "翻开答案之书，或者从一组卡牌里，看看问题的另一面。")
        // Selecting a segment stores the index and rebuilds the whole page, including this
        // control.
        body.add(
            Seg(ctx, listOf("答案之书", "卡牌指引", "历史"), tab) { tab = it; render() },
            12
        )
        when (tab) {
            0 -> {
                val card = ctx.card(16, 18)
                card.margins(top = 12)
                val input = ctx.input("把想问的问题放在这里（选填）", question, true)
                input.minLines = 2
                card.addView(input)
                ctx.row().let { r ->
                    r.margins(top = 12)
                    r.addView(
                        ctx.button("翻开一页") {
                            // The question is copied before answering so the rebuilt input still
                            // shows it.
                            question = input.text.toString()
                            result = Oracle.answer(question)
                            Dialogs.hideKeyboard(input)
                            render()
                        },
                        LinearLayout.LayoutParams(0, dp(46), 1f)
                    )
                    r.addView(ctx.button("指定页码", C.selected, C.accent) {
                        question = input.text.toString()
                        // Text that is not a number becomes -1 before it reaches Oracle.answer;
                        // for example, "abc" gives -1. Any exception shows its message as a toast,
                        // and result keeps its earlier value.
                        Dialogs.prompt(ctx, "想翻到哪一页？", "", "1 到 ${Oracle.answerCount}") { raw ->
                            try {
                                result = Oracle.answer(question, raw.toIntOrNull() ?: -1)
                                render()
                            } catch (e: Exception) {
                                toast(a, e.message ?: "")
                            }
                        }
                    }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(10) })
                    card.addView(r)
                }
                body.addView(card)
                // A local copy of the mutable property, so the null check below also covers its
                // later uses.
                val r0 = result
                if (r0 != null) {
                    val box = ctx.col()
                    box.gravity = Gravity.CENTER_HORIZONTAL
                    box.pad(20, 22)
                    box.background = GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(C.c("#2a2350"), C.c("#4b3a8c"))
                    ).apply { cornerRadius = box.dp(20).toFloat() }
                    box.margins(top = 14)
                    box.addView(ctx.text("✦", 26f, C.c("#ffd27a")).apply { gravity = Gravity.CENTER })
                    // For example, p = 3 is shown as page 3 out of Oracle.answerCount.
                    box.addView(
                        ctx.text("第 ${r0.optInt("p")} 页 / ${Oracle.answerCount} 页", 12f, C.c("#c9c3f0")).apply { gravity = Gravity.CENTER }
                    )
                    box.addView(
                        ctx.text(r0.str("a"), 22f, Color.WHITE, HEAVY).apply {
                            gravity = Gravity.CENTER
                            margins(top = 10)
                        }
                    )
                    // The question line is added only when the stored question is not blank.
                    if (r0.str("q").isNotEmpty()) {
                        box.addView(
                            ctx.text("你刚刚问：" + r0.str("q"), 12.5f, C.c("#c9c3f0")).apply {
                                gravity = Gravity.CENTER
                                margins(top = 10)
                            }
                        )
                    }
                    body.addView(box)
                } else {
                    body.add(
                        ctx.text("在心里想一想问题。准备好时，翻开属于你的这一页。", 13.5f, C.sub).apply {
                            gravity = Gravity.CENTER
                            pad(0, 20)
                        },
                        6
                    )
                }
            }
            1 -> {
                body.addView(ctx.section("今日指引", "同一天保持一致"))
                body.addView(cardView(Oracle.daily()))
                body.addView(ctx.section("梳理一个具体问题"))
                // Spreads are JSON objects with name, desc and id. Domains are pairs whose first
                // part is the key passed to Oracle.spread and whose second part is the label.
                val spreads = Oracle.spreads()
                val domains = Oracle.domains()
                val chooser = ctx.row()
                chooser.addView(
                    ctx.text("🃏 " + (spreads.getOrNull(spread)?.str("name") ?: "") + " ⌄", 14f, C.text, SEMI).apply {
                        pad(12, 10)
                        bg(C.card, 12, C.line)
                        tap {
                            // The sheet passes back the tapped index, which becomes the new spread
                            // index.
                            Dialogs.sheet(ctx, "选牌阵", spreads.map { it.str("name") + " · " + it.str("desc") }) { spread = it; render() }
                        }
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                chooser.addView(
                    ctx.text("🧭 " + (domains.getOrNull(domain)?.second ?: "") + " ⌄", 14f, C.text, SEMI).apply {
                        pad(12, 10)
                        bg(C.card, 12, C.line)
                        tap {
                            Dialogs.sheet(ctx, "问的是哪方面", domains.map { it.second }) { domain = it; render() }
                        }
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) }
                )
                body.addView(chooser)
                body.add(
                    ctx.button("翻开这个牌阵") {
                        try {
                            // An index that falls outside either list throws here and is caught
                            // below like any Oracle error, which leaves the earlier reading in
                            // place.
                            reading = Oracle.spread(spreads[spread].str("id"), domains[domain].first)
                            render()
                        } catch (e: Exception) {
                            toast(a, e.message ?: "")
                        }
                    }, 12
                )
                // Cards are numbered from 1 and each is labelled with its position in the spread.
                reading?.forEachIndexed { i, c ->
                    body.add(ctx.text("${i + 1} · ${c.position}", 13f, C.accent, SEMI), 14)
                    body.add(cardView(c), 6)
                }
            }
            else -> {
                // Each history entry supplies the keys title, type, i, label, t and body.
                val list = Oracle.history()
                body.addView(
                    ctx.section("${list.size} 条思考记录", "").apply {
                        // A zero-width spacer with weight 1 pushes the clear action to the end of
                        // the header row. It is added only when there is history.
                        if (list.isNotEmpty()) addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
                        if (list.isNotEmpty()) addView(
                            ctx.text("清空", 13f, C.red).apply {
                                // Clearing runs only after confirmation. The dialog text says
                                // today's guidance is kept.
                                tap { Dialogs.confirm(ctx, "清空历史记录？", "今日指引保留。", "清空", true) { Oracle.clear(); render() } }
                            }
                        )
                    }
                )
                if (list.isEmpty()) body.addView(ctx.empty("✦", "这里会留下你翻过的答案和牌阵"))
                // At most 60 entries are drawn, while the header still counts every entry.
                list.take(60).forEach { r ->
                    val ca = ctx.card(14, 16).apply { margins(top = 8) }
                    ctx.row().let { h ->
                        h.addView(
                            ctx.text(r.str("title"), 14.5f, C.text, SEMI, 1),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        )
                        // An entry is deleted by its type and index i, and the page is then
                        // rebuilt.
                        h.addView(ctx.text("删除", 12.5f, C.mutedText).apply { tap { Oracle.remove(r.str("type"), r.optInt("i")); render() } })
                        ca.addView(h)
                    }
                    // The label is followed by a relative time made from the stored timestamp t.
                    ca.addView(ctx.text(r.str("label") + " · " + T.ago(r.optLong("t")), 12f, C.sub))
                    ca.add(ctx.text(r.str("body"), 13.5f, C.text), 6)
                    body.addView(ca)
                }
            }
        }
        // This footer follows whichever tab was built. It is skipped only when loading fails.
        body.add(ctx.text("把答案当作思考的起点，把决定留给自己。记录只保存在这台手机上。", 12f, C.mutedText).apply { gravity = Gravity.CENTER }, 16)
    }

    /**
     * Draws the card face as a fixed-width gradient panel above its keywords, core meaning and
     * advice. daily() and the spread readings both use this method.
     */
    private fun cardView(c: Oracle.Card): View {
        val ca = ctx.card(16, 18)
        val face = ctx.col()
        face.gravity = Gravity.CENTER_HORIZONTAL
        face.pad(14, 16)
        face.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(C.c("#2a2350"), C.c("#6b4fb8"))
        ).apply { cornerRadius = face.dp(14).toFloat() }
        if (c.reversed) face.rotation = 0f
        face.addView(ctx.text(c.roman, 13f, C.c("#ffd27a"), BOLD))
        // Reversed cards are marked with a text tag next to the star.
        face.addView(ctx.text(if (c.reversed) "✧ 逆位" else "✧", 18f, C.c("#ffd27a")))
        face.addView(ctx.text(c.name, 20f, Color.WHITE, HEAVY))
        face.addView(ctx.text(c.en, 10.5f, C.c("#c9c3f0")))
        // The face is 160dp wide and centered inside the card.
        ca.addView(
            face,
            LinearLayout.LayoutParams(dp(160), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL }
        )
        ca.add(ctx.text(c.keywords.joinToString(" · "), 12.5f, C.accent, SEMI).apply { gravity = Gravity.CENTER }, 10)
        ca.add(ctx.text(c.core, 14f, C.text).apply { setLineSpacing(0f, 1.35f) }, 8)
        // The advice box appears only when the card has advice text.
        if (c.advice.isNotEmpty()) {
            ca.add(
                ctx.text("💡 " + c.advice, 13f, C.sub).apply { bg(C.mutedBg, 10); pad(12, 8) },
                8
            )
        }
        return ca
    }
}
