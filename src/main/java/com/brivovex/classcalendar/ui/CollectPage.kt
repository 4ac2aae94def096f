/*
 * Shows a switch and filters for collecting chat-app notifications, and lists the collected hits
 * waiting for confirmation. Each redraw goes through render, which calls draw to clear the body
 * and rebuild everything from fresh Collect reads: the on switch, permission state, app and group
 * filters, and the inbox. render runs when the page is shown, when the app resumes, after the
 * switches or group filter change, and whenever Bus delivers "collect" while the page is visible.
 * Each inbox hit becomes a card built by card, with the text highlighted by mark and a preview of
 * the parsed row; its buttons call Collect.remove, Collect.keep or open MemoPage.
 */
package com.brivovex.classcalendar.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Collect
import com.brivovex.classcalendar.core.Memo
import com.brivovex.classcalendar.core.T

// 群消息自动收集：从微信、QQ 的通知里认出作业、通知等消息，放进待确认清单，
// 点「记下」才变成事项。
class CollectPage(a: Main) : Page(a) {
    /**
     * Assigned only inside build, so render checks isInitialized and does nothing if it is called
     * before the page is built.
     */
    private lateinit var body: LinearLayout

    override fun build() = scaffold("群消息自动收集") { b ->
        body = b
        draw()
    }

    override fun render() {
        if (::body.isInitialized) draw()
    }

    override fun onShow() {
        // Only "collect" events cause a redraw, and it is posted to Bg.main rather than run
        // inline. The listener is registered under this page and removed in onHide, so a hidden
        // page stops redrawing.
        Bus.on(this) { what -> if (what == "collect") Bg.main.post { render() } }
        render()
    }

    override fun onHide() = Bus.off(this)

    /**
     * Coming back from system settings re-reads the grant, so the hint and the grant button update
     * once permission is given.
     */
    override fun onAppResume() = render()

    private fun draw() {
        val b = body
        keepScroll(b)
        b.removeAllViews()
        // on is the user's own switch and gOk is the system notification-access grant; draw needs
        // both to be true before the app and group rows appear.
        val on = Collect.on(ctx)
        val gOk = Collect.granted(ctx)

        val main = ctx.card(16)
        main.addView(ctx.text(
            "不用复制粘贴：微信、QQ 群里来了像作业、截止、考试、开会、签到的消息，"
                + "噗噗自动收进下面的清单，你点「记下」才会变成事项。", 14f, C.text).apply {
            setLineSpacing(0f, 1.35f)
        })
        main.addView(ctx.text(
            "🔒 只在这台手机上识别：消息不上传、不进账号同步，别的 App 的通知一律不看。随时可以关。",
            12.5f, C.sub).apply {
            setLineSpacing(0f, 1.3f)
            margins(t = 8)
        })

        // The hint is non-empty only when collection is on but not yet granted; when it is off or
        // fully set up, the hint is empty.
        val hint = when {
            !on -> ""
            !gOk -> "还差一步：去系统设置里给「噗噗 · 群消息收集」打开通知使用权"
            else -> ""
        }
        main.addView(Toggle(ctx, "打开自动收集", hint, on) { v ->
            Collect.set(ctx, "on", v)
            // 刚打开且还没授权时，直接跳到系统的授权页
            if (v && !Collect.granted(ctx)) openGrant()
            // Redrawing after the setting is saved makes the grant button and the filter rows
            // appear or disappear straight away.
            render()
        }.apply { margins(t = 6) })
        if (on && !gOk) {
            main.addView(ctx.button("去打开通知使用权") { openGrant() }.apply { margins(t = 4) })
        }
        if (on && gOk) {
            main.addView(ctx.hline())
            main.addView(Toggle(ctx, "微信", "", Collect.wxOn(ctx)) { v -> Collect.set(ctx, "wx", v) })
            main.addView(Toggle(ctx, "QQ / TIM", "", Collect.qqOn(ctx)) { v -> Collect.set(ctx, "qq", v) })
            // An empty string means no group filter. The prompt trims its input, so entering only
            // spaces also clears the filter.
            val gs = Collect.groups(ctx)
            main.addView(ctx.row().apply {
                pad(0, 12)
                press(0, 8)
                addView(ctx.col().apply {
                    addView(ctx.text("只看这些群", 15f, C.text, SEMI))
                    addView(ctx.text(
                        if (gs.isEmpty()) "不限：所有群和私聊都看（只收像通知的）"
                        else "群名里带：$gs", 12.5f, C.sub).apply {
                        margins(t = 2)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ctx.text("改 ›", 13f, C.accent, SEMI))
                tap {
                    Dialogs.prompt(ctx, "只看名字里带这些字的群", gs,
                        "比如：2605 班 学院（空格隔开，留空 = 不限）") { s ->
                        Collect.set(ctx, "groups", s.trim())
                        render()
                    }
                }
            })
        }
        b.addView(main)

        // Read once per draw, so the count in the heading, the cards and the bulk import all use
        // the same snapshot.
        val inbox = Collect.inbox()
        b.addView(ctx.section("待确认 ${inbox.size} 条",
            if (inbox.isNotEmpty()) "核对一下，点「记下」才保存" else ""))
        if (inbox.isEmpty()) {
            b.add(ctx.empty("📭",
                if (on && gOk) "暂时没有新发现" else "打开后，群里的作业和通知会出现在这里",
                if (on && gOk) "群里有新的作业、通知时会提醒你" else "微信、QQ 要允许弹通知才收得到"), 4)
            // Returning early also leaves out the clear and import row when there is nothing to
            // act on.
            return
        }
        for (h in inbox) b.add(card(h), 10)
        b.addView(ctx.row().apply {
            margins(t = 14)
            addView(ctx.soft("全部清空") { Collect.clear() })
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            // 整批带进写字页，每条一行
            addView(ctx.soft("一起导入（可逐条改）", C.accent, Color.WHITE) {
                // Newlines inside each hit become spaces so that every hit takes exactly one line;
                // for example, hits "a\nb" and "c" import as "a b\nc". This path does not remove
                // anything from the inbox.
                a.push(MemoPage(a, inbox.joinToString("\n") { it.text.replace("\n", " ") }))
            })
        })
    }

    private fun card(h: Collect.Hit): View = ctx.card(14).apply {
        addView(ctx.row().apply {
            addView(ctx.chip(h.app,
                if (h.app == "微信") C.green else C.accent,
                C.mutedBg))
            addView(ctx.text(" ${h.group}${if (h.sender.isNotEmpty()) " · ${h.sender}" else ""}",
                12.5f, C.sub, maxLines = 1),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ctx.text(ago(h.at), 12f, C.sub))
        })
        addView(ctx.text(mark(h.text), 14.5f, C.text).apply {
            setLineSpacing(0f, 1.35f)
            margins(t = 8)
            setTextIsSelectable(true)
        })
        // The parsed row is passed unchanged to Collect.keep, so what gets saved matches the
        // preview shown on this card.
        val row = Collect.toRow(h.text)
        addView(ctx.col().apply {
            bg(C.selected, 12)
            pad(12, 10)
            margins(t = 10)
            addView(ctx.text("噗噗认出", 11.5f, C.accent, SEMI))
            addView(ctx.text(row.subject, 15f, C.text, SEMI, 2).apply { margins(t = 2) })
            // Parts that are empty are dropped. For example, with a day, time "8:00", no place and
            // homework set, the line reads "<weekday> <month-day> 8:00 截止 · 作业".
            val bits = listOf(
                if (row.day.isNotEmpty()) "${T.dayName(row.day)} ${T.md(row.day)}" +
                    (if (row.time.isNotEmpty()) " ${row.time}" else "") +
                    (if (row.homework) " 截止" else "")
                else "没写日期（放进待办）",
                row.place, if (row.homework) "作业" else "")
                .filter { it.isNotEmpty() }.joinToString(" · ")
            addView(ctx.text(bits, 12.5f, C.sub).apply { margins(t = 3) })
        })
        addView(ctx.row().apply {
            margins(t = 10)
            addView(ctx.soft("忽略", C.mutedBg, C.sub) {
                Collect.remove(h.id)
            })
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            addView(ctx.soft("改一改") {
                // 从清单里拿掉，带着原文去写字页改
                Collect.remove(h.id)
                a.push(MemoPage(a, h.text))
            })
            addView(ctx.soft("✓ 记下", C.accent, Color.WHITE) {
                Collect.keep(h, row)
                a.toast("记下了 ✓")
            }.apply { margins(8) })
        })
    }

    // 把认出的日期、时间、地点和关键词高亮出来
    private fun mark(t: String): CharSequence {
        val s = SpannableString(t)
        // indexOf returns -1 when there is no match, and paint skips a negative start, an end past
        // the text or an empty range. A bg of 0 means no background span is added.
        fun paint(a: Int, b: Int, fg: Int, bg: Int, b2: Boolean) {
            if (a < 0 || b > t.length || a >= b) return
            s.setSpan(ForegroundColorSpan(fg), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (bg != 0) s.setSpan(BackgroundColorSpan(bg), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (b2) s.setSpan(StyleSpan(Typeface.BOLD), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        Memo.findDate(t, T.today())?.let { d ->
            val i = t.indexOf(d.re)
            paint(i, i + d.re.length, C.accent, C.selected, true)
        }
        Memo.findTime(t)?.let { d ->
            val i = t.indexOf(d.re)
            paint(i, i + d.re.length, C.accent, C.selected, true)
        }
        // 地点：「A201」「3305教室」这种编号，或「某某楼」这种带字的
        val re = Regex("[A-Za-z]?\\d{3,4}(?:教室|室)?|[\u4e00-\u9fa5]{1,6}(?:楼|馆|教室|报告厅|操场)[A-Za-z]?\\d{0,4}")
        // At most four place matches and eight keyword matches are coloured, which keeps long
        // messages from being painted all over.
        for (m in re.findAll(t).take(4))
            paint(m.range.first, m.range.last + 1, C.green, 0, true)
        // 关键词
        for (m in Collect.getKEY().findAll(t).take(8)) paint(m.range.first, m.range.last + 1, C.red, 0, true)
        return s
    }

    private fun ago(at: Long): String {
        // Integer division truncates, so 90 minutes shows as 1 hour and 3000 minutes as 2 days. A
        // timestamp in the future gives a negative value and shows as "just now".
        val m = (System.currentTimeMillis() - at) / 60000
        return when {
            m < 1 -> "刚刚"
            m < 60 -> "$m 分钟前"
            m < 1440 -> "${m / 60} 小时前"
            else -> "${m / 1440} 天前"
        }
    }

    private fun openGrant() {
        // If starting the settings screen throws, the catch shows a toast that tells the user
        // where to find the setting by hand.
        try {
            a.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (e: Exception) {
            a.toast("在系统设置里搜「通知使用权」，打开「噗噗课程表」")
        }
    }
}
