/*
 * Lists stored memos as tappable rows, filtered by a search query and sorted pinned first, then
 * newest by creation time. The search field's watcher rewrites q and re-renders, and onShow
 * re-renders too, so memos changed in NotePage show up on return. Each render rebuilds listBox
 * from scratch, showing either an empty-state message or one card whose rows hold title, summary
 * and a meta line.
 */
package com.brivovex.classcalendar.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.str
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

class NoteListPage(a: Main) : Page(a) {
    /**
     * Kept trimmed and lowercased; empty means every memo is shown.
     */
    var q = ""
    private lateinit var listBox: LinearLayout

    override val autoRender get() = false

    override fun build(): View {
        val add = ctx.text("＋ 新备忘", 15f, C.accent, BOLD)
        add.pad(12, 8)
        add.press(0, 10)
        add.tap { a.push(NotePage(a, null)) }
        return scaffold("备忘录", add) { b ->
            val search = ctx.input("搜索备忘录", "")
            search.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Locale.ROOT keeps this lowercasing consistent with the lowercasing render
                    // applies to memo text.
                    q = s?.toString()?.trim()?.lowercase(Locale.ROOT) ?: ""
                    render()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            b.addView(search)
            listBox = ctx.col()
            b.add(listBox, 12)
        }
    }

    override fun onShow() { render() }

    override fun render() {
        // 确保页面已建好，listBox 才可用
        view
        listBox.removeAllViews()
        // A memo matches when its subject, note and checklist item texts, joined by newlines so
        // adjacent fields do not run together and then lowercased, contain q.
        val memos = NoteStore.memos().filter {
            q.isEmpty() ||
                    (str(it, "subject") + "\n" + str(it, "note") + "\n" + MemoCore.listOf(it).joinToString("\n") { it.t })
                        .lowercase(Locale.ROOT).contains(q)
        }.sortedWith(compareByDescending<JSONObject> { it.optBoolean("pin") }.thenByDescending { NoteStore.madeAt(it) })

        if (memos.isEmpty()) {
            // The hint to create a memo is shown only when no search is active.
            listBox.addView(empty(ctx, "📒", if (q.isNotEmpty()) "没有找到" else "还没有备忘",
                if (q.isEmpty()) "点右上角「＋ 新备忘」写一条：格式、清单、图片、手写都可以" else ""))
            return
        }

        val card = ctx.card(4, 18)
        memos.forEachIndexed { i, memo ->
            if (i > 0) card.addView(ctx.hline())
            val items = MemoCore.listOf(memo)
            // 摘要取备注里第一行非标题的内容；没有就退回到待办前两条。
            val summary = str(memo, "note").split("\n").map { it.trim() }
                .firstOrNull { it.isNotEmpty() && it != str(memo, "subject") }
                ?: if (items.isNotEmpty()) items.take(2).joinToString("  ") { "${if (it.d) "✓" else "○"} ${it.t}" } else ""
            val t0 = str(memo, "event_time")
            // Characters 5–6 and 8–9 are read as month and day, so a value shaped like YYYY-03-05
            // gives 3月5日; shorter values fall back to the creation time.
            val whenLabel = if (t0.length >= 10) "${t0.substring(5, 7).toInt()}月${t0.substring(8, 10).toInt()}日"
                            else whenOf(NoteStore.madeAt(memo))
            val meta = listOfNotNull(
                whenLabel,
                items.takeIf { it.isNotEmpty() }?.let { "☑ ${MemoCore.statText(it)}" },
                NoteStore.imgCount(memo).takeIf { it > 0 }?.let { "🖼 $it" },
                str(memo, "kind").ifEmpty { null },
                if (memo.optBoolean("done")) "已完成" else null
            ).filter { it.isNotEmpty() }

            val row = ctx.col()
            row.pad(14, 12)
            row.press(0, 12)
            row.tap { a.push(NotePage(a, str(memo, "id"))) }
            row.addView(ctx.text((if (memo.optBoolean("pin")) "📌 " else "") + str(memo, "subject").ifEmpty { "无标题备忘" }, 15.5f, C.text, SEMI, 1))
            if (summary.isNotEmpty()) {
                row.addView(ctx.text(summary.take(80), 13f, C.sub, maxLines = 1).apply { margins(top = 2) })
            }
            row.addView(ctx.text(meta.joinToString(" · "), 12f, C.mutedText, maxLines = 1).apply { margins(top = 3) })
            card.addView(row)
        }
        listBox.addView(card)
    }

    companion object {
        /**
         * Formats epoch milliseconds in Asia/Shanghai time: today gives HH:mm, yesterday gives 昨天,
         * and any other day gives month and day, with a year prefix only outside the current year;
         * t of zero or less returns an empty string.
         */
        fun whenOf(t: Long): String {
            if (t <= 0) return ""
            val zone = ZoneId.of("Asia/Shanghai")
            val d = Instant.ofEpochMilli(t).atZone(zone).toLocalDateTime()
            val today = LocalDate.now(zone)
            return when {
                d.toLocalDate() == today -> "%02d:%02d".format(d.hour, d.minute)
                d.toLocalDate() == today.minusDays(1) -> "昨天"
                else -> (if (d.year != today.year) "${d.year}/" else "") + "${d.monthValue}月${d.dayOfMonth}日"
            }
        }
    }
}
