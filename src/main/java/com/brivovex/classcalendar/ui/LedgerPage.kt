/*
 * Shows one month of bills from Tools.book() as a month switcher, a summary card, a per-category
 * spending chart and a list of entries grouped by day. render() appends all of these to body,
 * which build() sets. render() runs again after the month changes and after edit() saves or
 * deletes a bill. edit() opens a form sheet that creates a bill when given null and otherwise
 * updates or deletes the one passed in. Any bill whose type is not "in" counts as spending.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.Tools
import com.brivovex.classcalendar.core.str
import java.time.LocalDate
import org.json.JSONObject

/** 校园记账：按月占比条 + 明细流 */
class LedgerPage(a: Main) : Page(a) {
    /**
     * Kept on day 1 so that adding or removing months never needs day clamping; only its year and
     * month are read.
     */
    private var month: LocalDate = T.today().withDayOfMonth(1)
    private lateinit var body: LinearLayout

    override fun build() =
        scaffold("校园记账本", ctx.text("＋ 记一笔", 14f, C.accent, BOLD).apply {
            pad(12, 8); press(C.selected, 12)
            tap { edit(null) }
        }) { b -> body = b }

    /**
     * Whole amounts print without decimals and others with two, so 12.0 shows "12" and 12.5 shows
     * "12.50".
     */
    private fun money(v: Double) = if (v == kotlin.math.floor(v)) "%.0f".format(v) else "%.2f".format(v)

    override fun render() {
        view // ensure built
        keepScroll(body)
        // The year and month are zero-padded to four and two digits, so a month's bills can be
        // picked by matching this key as a prefix of each bill's Tools.dayOf string.
        val key = "%04d-%02d".format(month.year, month.monthValue)
        // Newest day first, then later time first within a day; the per-day grouping further down
        // inherits this order.
        val rows = Tools.book().filter { Tools.dayOf(it).startsWith(key) }.sortedWith(
            compareByDescending<JSONObject> { Tools.dayOf(it) }.thenByDescending { it.str("time") })
        // An empty or unknown type counts as spending, and a missing money field counts as 0.0.
        val spent = rows.filter { it.str("type") != "in" }.sumOf { it.optDouble("money", 0.0) }
        val income = rows.filter { it.str("type") == "in" }.sumOf { it.optDouble("money", 0.0) }

        // 月份切换
        body.addView(row(ctx).apply {
            addView(ctx.text("‹", 22f, C.text).apply { gravity = Gravity.CENTER; press(C.card, 12, C.line); tap { month = month.minusMonths(1); render() } }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(ctx.text("${month.year}年${month.monthValue}月", 17f, C.text, BOLD).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.text("›", 22f, C.text).apply { gravity = Gravity.CENTER; press(C.card, 12, C.line); tap { month = month.plusMonths(1); render() } }, LinearLayout.LayoutParams(dp(40), dp(40)))
        })

        // Hero
        val hero = HeroBox(ctx).apply {
            orientation = LinearLayout.VERTICAL; pad(20, 18); margins(top = 12)
            addView(ctx.text("本月支出", 12.5f, C.sub, SEMI))
            addView(ctx.text("¥ ${money(spent)}", 32f, C.heroText, HEAVY).apply { margins(top = 2) })
            addView(row(ctx).apply { margins(top = 8)
                addView(ctx.text("收入 ¥${money(income)}", 13.5f, C.green, SEMI), LinearLayout.LayoutParams(0, -2, 1f))
                // The balance turns red only when income is below spending.
                addView(ctx.text("结余 ¥${money(income - spent)}", 13.5f, if (income - spent < 0) C.red else C.sub, SEMI))
            })
        }
        body.addView(hero)

        // An empty month shows only the switcher, the summary card and this placeholder, then
        // stops.
        if (rows.isEmpty()) {
            body.addView(empty(ctx, "💳", "这个月还没记账", "点右上角「记一笔」，吃饭、买书、车费都可以记")); return
        }

        //月度占比
        val cats = rows.filter { it.str("type") != "in" }.groupBy { it.str("category").ifEmpty { "其他" } }
            .mapValues { e -> e.value.sumOf { it.optDouble("money", 0.0) } }.toList().sortedByDescending { it.second }
        // The categories come sorted by total in descending order, so the first pair holds the
        // largest total.
        if (cats.isNotEmpty()) {
            body.addView(ctx.section("花在哪了"))
            val card = card(ctx, 16, 18)
            // Bar widths are scaled against the largest category, which fills the track. For
            // example, 50 against a largest total of 200 fills a quarter.
            val maxV = cats.first().second
            cats.forEachIndexed { i, (c, v) ->
                card.addView(row(ctx).apply { margins(top = if (i == 0) 0 else 10)
                    addView(ctx.text(c, 13.5f, C.text), LinearLayout.LayoutParams(dp(56), -2))
                    val frame = FrameLayout(ctx).apply { bg(C.mutedBg, 5) }
                    val fill = View(ctx).apply { bg(C.accent, 5) }
                    frame.addView(fill, FrameLayout.LayoutParams(0, -1))
                    addView(frame, LinearLayout.LayoutParams(0, dp(10), 1f))
                    // The frame has no width until layout, so the fill width is set in a posted
                    // callback. The dp(4) minimum keeps very small shares visible.
                    frame.post {
                        fill.layoutParams = fill.layoutParams.apply { width = maxOf(dp(4), (frame.width * (v / maxV)).toInt()) }
                        frame.requestLayout()
                    }
                    // Share of the whole month's spending, left blank when spent is 0 to avoid
                    // dividing by zero; e.g. v 75 of spent 300 shows "25%".
                    addView(ctx.text("¥${money(v)}  ${if (spent > 0) "${Math.round(v * 100 / spent)}%" else ""}", 12.5f, C.sub).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(dp(96), -2))
                })
            }
            body.addView(card)
        }

        // 明细（按日分组）
        body.addView(ctx.section("明细", "${rows.size} 笔"))
        // groupBy keeps first-seen order, so days appear newest first.
        rows.groupBy { Tools.dayOf(it) }.forEach { (d, dr) ->
            val dOut = dr.filter { it.str("type") != "in" }.sumOf { it.optDouble("money", 0.0) }
            body.addView(row(ctx).apply { pad(4, 10, 4, 6)
                addView(ctx.text(T.dayName(d), 13f, C.sub, SEMI), LinearLayout.LayoutParams(0, -2, 1f))
                if (dOut > 0) addView(ctx.text("支出 ¥${money(dOut)}", 12.5f, C.sub))
            })
            val card = card(ctx, 4, 16)
            dr.forEachIndexed { i, x ->
                if (i > 0) card.addView(hline(ctx))
                // Tapping an entry opens the edit form for that bill.
                card.addView(row(ctx).apply { pad(14, 11); press(0, 14); tap { edit(x) }
                    val isIn = x.str("type") == "in"
                    // The badge shows the category's first character, or "其" when the category is
                    // empty.
                    addView(ctx.text(x.str("category").take(1).ifEmpty { "其" }, 14f, Color.WHITE, BOLD).apply {
                        gravity = Gravity.CENTER; bg(if (isIn) C.green else C.mix(C.accent, C.gray, 0.3f), 10)
                    }, LinearLayout.LayoutParams(dp(34), dp(34)))
                    addView(col(ctx).apply { pad(10, 0)
                        addView(ctx.text(x.str("category").ifEmpty { "其他" }, 14.5f, C.text, SEMI))
                        if (x.str("remark").isNotBlank()) addView(ctx.text(x.str("remark"), 12.5f, C.sub, lines = 1))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(ctx.text("${if (isIn) "+" else "-"}${money(x.optDouble("money", 0.0))}", 16f, if (isIn) C.green else C.text, BOLD))
                })
            }
            body.addView(card)
        }
    }

    /**
     * With null, the form starts as spending in "餐饮" dated today; otherwise it starts from the
     * bill's own fields.
     */
    private fun edit(x: JSONObject?) {
        // Any stored type other than "in" is edited as "out".
        var type = if (x?.str("type") == "in") "in" else "out"
        var cat = x?.str("category")?.ifEmpty { null } ?: "餐饮"
        var day = x?.let { Tools.dayOf(it) }?.ifEmpty { null } ?: T.todayKey()
        // Both fields are set inside the form-builder lambda and read later by the save lambda, so
        // they cannot be initialized here.
        lateinit var amt: EditText; lateinit var rem: EditText
        a.formSheet(if (x == null) "记一笔" else "修改这笔", { c ->
            c.add(Seg(ctx, listOf("支出", "收入"), if (type == "in") 1 else 0) { type = if (it == 1) "in" else "out" }, 14)
            amt = ctx.input("金额（元）", x?.let { money(it.optDouble("money", 0.0)) } ?: "", type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).apply { textSize = 22f }
            c.add(amt, 10)
            val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
            val catRow = row(ctx)
            val tvs = ArrayList<TextView>()
            // Highlights the chip whose text equals sel; a stored category missing from Tools.CATS
            // leaves every chip unhighlighted.
            fun paint(sel: String) { tvs.forEach { t ->
                val on = t.text == sel
                t.setTextColor(if (on) Color.WHITE else C.text); t.bg(if (on) C.accent else C.mutedBg, 16)
            } }
            Tools.CATS.forEach { cc ->
                tvs.add(ctx.text(cc, 14f, C.text, SEMI).apply { pad(14, 7); tap { cat = cc; paint(cat) } })
                catRow.addView(tvs.last(), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
            }
            paint(cat); scroll.addView(catRow); c.add(scroll, 12)
            c.add(a.pickRow("日期", T.dayName(day)) { t -> Dialogs.pickDate(ctx, day) { v -> day = v; t.text = T.dayName(v) } }, 12)
            rem = ctx.input("备注（可不填）", x?.str("remark") ?: "")
            c.add(rem, 10)
            // Only a new bill gets focus and the keyboard on the amount field.
            if (x == null) { amt.requestFocus(); Dialogs.showKeyboard(amt) }
        }, if (x != null) ({
            Dialogs.confirm(ctx, "删除这笔记录？", "", "删除", true) { Tools.delBill(x.opt("id").toString()); render() }
        }) else null) {
            // Empty or non-numeric input throws here, so saveBill is not reached and nothing is
            // saved.
            val v = amt.text.toString().trim().toDoubleOrNull() ?: throw IllegalArgumentException("请输入金额")
            // A null id is passed for a new bill; an existing bill passes its own id.
            Tools.saveBill(x?.opt("id")?.toString(), type, v, cat, rem.text.toString(), day)
            render()
        }
    }
}
