/*
 * Shows one item in detail and offers actions on it. srcSpan colours the tagged segments of a
 * SrcCheck result for the original-text box. ItemPage.render looks the item up by key on every
 * call, so each action that changes it through Items calls render again to show the new state.
 * seen and showOrig are the only state kept across calls.
 */
package com.brivovex.classcalendar.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.provider.CalendarContract
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.SrcCheck
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONArray

// 原文核验：按片段拼接原文，带标签的片段按标签着色并加粗
fun srcSpan(sc: SrcCheck.Result): CharSequence {
    val sb = SpannableStringBuilder()
    for (s in sc.segs) {
        // start is taken before appending, so the three spans cover exactly this segment's text;
        // an empty tag leaves the segment unstyled.
        val start = sb.length
        sb.append(s.t)
        if (s.c.isEmpty()) continue
        // Any non-empty tag other than t and l gets the third colour pair.
        val (fg, bg) = when (s.c) {
            "t" -> "#3e63dd" to "#1A3e63dd"   // 蓝
            "l" -> "#2b8a3e" to "#1A2f9e44"   // 绿
            else -> "#e2551f" to "#1Aff6a3d" // 橙
        }
        sb.setSpan(ForegroundColorSpan(Color.parseColor(fg)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(BackgroundColorSpan(Color.parseColor(bg)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return sb
}

/**
 * Holds the item key rather than the item, so a deleted or changed item is noticed on the next
 * render.
 */
class ItemPage(a: Main, private val key: String) : Page(a) {
    private lateinit var body: LinearLayout
    /**
     * Set on the first render of a class item so item_seen is posted once per page instance.
     */
    private var seen = false
    private var showOrig = false

    override fun build(): View = scaffold("事项详情") { body = it }

    override fun render() {
        // 确保界面已创建
        view
        keepScroll(body)
        val item = Items.find(key) ?: run {
            body.addView(empty(ctx, "🔍", "这条事项不在了", "可能已经被删除，或者换了班级"))
            return
        }
        // seen is set before the background call and failures are swallowed, so a failed report is
        // not retried on later renders.
        if (!seen && !item.mine && Store.cls != null) {
            seen = true
            Bg.run {
                try { Api.rpc("item_seen", jsonOf("cid" to str(Store.cls!!, "id"),
                    "ids" to JSONArray().put(item.id.toLong()))) } catch (e: Exception) {}
            }
        }
        // 主卡
        val card = card(ctx, 20, 22)
        // 顶部标签行：类型 + 来源
        val tagRow = row(ctx)
        // Personal non-homework items get the 我的 prefix, with the type name added only when the
        // type is in Items.MINE_KINDS; homework gets the danger background.
        tagRow.addView(chip(ctx,
            if (item.mine && !item.hw && item.type in Items.MINE_KINDS) "我的" + typeName(item.type)
            else if (item.mine && !item.hw) "我的"
            else typeName(item.type),
            C.type(item.type), if (item.hw) C.dangerBg else C.mutedBg, 12.5f)
            .apply { pad(8, 2) })
        tagRow.addView(ctx.text(if (item.mine) (if (item.local) "🔒 只存在这台手机" else "仅自己可见")
            else (Store.cls?.let { str(it, "name") } ?: "班级"), 12.5f, C.sub)
            .apply { pad(8, 0) })
        card.addView(tagRow)
        // The pin mark is shown only while the item is not done.
        card.add(ctx.text((if (item.pin && !item.done) "📌 " else "") + item.title, 21f,
            C.text, HEAVY).apply { setTextIsSelectable(true) }, 10)
        if (item.needConfirm) card.add(ctx.text("⚠ 信息不完整，建议去群里核实", 13f, C.red)
            .apply { bg(C.dangerBg, 8); pad(10, 6) }, 10)

        // 时间块
        if (item.dated) {
            // The !! assumes a dated item always has a day T.date can parse.
            val d = T.date(item.day)!!
            renderLine(card, "🗓", T.md(d) + " " + T.wk(d) +
                (if (item.time.isNotEmpty()) " ${item.time}" + (if (item.hw) " 截止" else "") else " 全天") +
                "（" + T.dayName(item.day) + "）")
            // 相对时间
            if (item.hw && !item.done) {
                // Items.due gives the text and an urgency level; level 2 or higher is shown in
                // red.
                val (txt, lv) = Items.due(item)
                renderLine(card, "⏳", txt, if (lv >= 2) C.red else C.accent)
            }
        } else renderLine(card, "🗓", "时间待定", C.sub)

        // 地点、准备、摘要
        renderLine(card, "📍", item.location)
        // renderLine drops blank values, so an empty string here hides the line.
        renderLine(card, "🎒", if (item.prepare.isNotBlank()) "要准备：${item.prepare}" else "")
        renderLine(card, "📄", if (item.summary.isNotBlank() && item.summary != item.title) item.summary else "")

        // 清单
        if (item.list.isNotEmpty()) {
            card.add(ctx.text("清单 ${MemoCore.statText(item.list)}", 13f, C.sub, SEMI), 14)
            item.list.forEachIndexed { i, li ->
                val r = row(ctx).apply {
                    gravity = Gravity.TOP; pad(2, 8, 2, 8); press(0, 8)
                    tap {
                        // A non-empty result that is not all checked re-renders and returns; an
                        // all-checked result adds a toast unless the item is already done; every
                        // path renders exactly once.
                        val after = Items.toggleListItem(item.id, i)   // 直接改，没有确认
                        if (after.isNotEmpty()) {
                            if (after.all { it.d }) { if (!item.done) toast(a, "清单都勾完了 🎉") }
                            else { render(); return@tap }
                        }
                        render()
                    }
                }
                // The checkbox toggles the same entry as tapping the row, with the same toast
                // rule.
                val cb = check(a, li.d) {
                    val after = Items.toggleListItem(item.id, i)
                    if (after.isNotEmpty() && after.all { it.d } && !item.done) toast(a, "清单都勾完了 🎉")
                    render()
                }
                r.addView(cb, LinearLayout.LayoutParams(r.dp(22), r.dp(22)).apply { rightMargin = r.dp(12) })
                r.addView(ctx.text(li.t, 15f, if (li.d) C.mutedText else C.text)
                    .apply { if (li.d) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG },
                    LinearLayout.LayoutParams(0, -2, 1f))
                card.add(r, 0)
            }
        }
        // 重复
        if (item.rep.isNotEmpty())
            renderLine(card, "🔁", MemoCore.repName(item.rep) + "重复" +
                (if (item.reps > 0) " · 已完成 ${item.reps} 次" else "") + "（勾完成会排到下一次）",
                C.sub)
        // 备注
        if (item.note.isNotBlank()) {
            card.add(ctx.text("📝 " + item.note, 14.5f, C.text).apply {
                bg(C.noteBg, 10); pad(12, 9); setTextIsSelectable(true)
            }, 12)
        }
        body.addView(card)

        // 主按钮：完成
        body.add(ctx.button(if (item.done) "已完成 · 点这里取消" else "✓ 完成",
            if (item.done) C.mutedBg else C.accent,
            if (item.done) C.sub else Color.WHITE) {
            // item is the snapshot from this render; render fetches it again to show the toggled
            // state.
            buzz(it); toggle(a, item); render()
        }, 14)

        // 行动卡
        val acts = card(ctx, 4, 18)
        acts.margins(t = 14)
        if (item.mine) {
            acts.addView(ctx.cell("✏️", "编辑") {
                a.push(EditPage(a, item.key))
            })
            // The raw personal record feeds the image count and rich-text check for the note
            // cell's subtitle.
            val rec = Items.mineRecord(item.id)
            val imgN = NoteStore.imgCount(rec)
            acts.addView(ctx.cell("📒", "全屏备忘录",
                if (imgN > 0) "有 $imgN 张图片 / 手写" else if (NoteStore.hasRich(rec)) "有格式，在这里看" else "加格式、清单、图片、手写") {
                a.push(NotePage(a, item.id))
            })
            acts.addView(ctx.cell("📌", if (item.pin) "取消置顶" else "置顶", "一直显示在首页最上面") {
                // togglePin returns the new pinned state, which picks the toast.
                toast(a, if (Items.togglePin(item.id)) "已置顶" else "已取消置顶"); render()
            })
            acts.addView(ctx.cell("🗑", "删除") {
                Dialogs.confirm(ctx, "删除「${item.title}」？", "", "删除", true, fn = {
                    Items.deleteMine(item.id); toast(a, "已删除"); close()
                })
            })
        } else {
            acts.addView(ctx.cell("📝", if (item.note.isBlank()) "加备注" else "改备注", "只有自己看得到") {
                Dialogs.prompt(ctx, "备注", item.note, "比如：做到第几题了", true) { v ->
                    Items.setMark(item.key, jsonOf("note" to v))
                }
            })
            acts.addView(ctx.cell("🙈", if (item.hidden) "取消隐藏" else "隐藏", "只是自己看不到，不影响别人") {
                Items.setMark(item.key, jsonOf("hidden" to !item.hidden))
                // item.hidden still holds the value from before the change, so the page closes
                // only when the item has just been hidden.
                toast(a, if (item.hidden) "已恢复显示" else "已隐藏"); if (!item.hidden) close()
            })
            // With can_edit the class item itself is edited; otherwise a personal copy is made
            // from its key.
            if (Store.can("can_edit"))
                acts.addView(ctx.cell("✏️", "修改（全班都会看到）") { a.push(EditPage(a, item.key, classMode = true)) })
            else acts.addView(ctx.cell("✏️", "改成我自己的版本", "原来那条隐藏，换成一条只有你能看到的") {
                a.push(EditPage(a, null, copyOf = item.key))
            })
            if (Store.can("can_delete"))
                acts.addView(ctx.cell("🗑", "删除（全班）") {
                    // The class delete runs through Bg.load; on an error its message is shown and
                    // the page stays open.
                    Dialogs.confirm(ctx, "删除「${item.title}」？", "全班都会看不到这条事项。", "删除", true, fn = {
                        Bg.load({ Items.deleteClassItem(item.id) }) { _, e ->
                            if (e != null) toast(a, e.message ?: "删除失败") else { toast(a, "已删除"); close() }
                        }
                    })
                })
        }
        // 附件
        if (!item.course && (item.mine || Store.cls != null))
            // Course items get no attachments, and class items need a current class.
            acts.addView(ctx.cell("📎", "附件",
                if (item.mine) "图片、文件，只有自己能看到" else "老师、班委发的图片和文件") { a.push(FilesPage(a, item.key)) })
        // 谁看过：自己的事项不展示；老师、班长或发布者可见
        if (!item.mine && !item.course && (Store.isTeacher() || Store.cls?.let { str(it, "member_role") } == "monitor"
                    || Store.items.any { it.opt("id").toString() == item.id && str(it, "created_by") == Api.uid }))
            // The creator check scans Store.items for a record whose id, compared as a string,
            // matches and whose created_by equals Api.uid.
            acts.addView(ctx.cell("👀", "已读名单", "谁看过、谁还没看、谁完成了") {
                a.push(ViewersPage(a, item.id, item.title))
            })
        // 导出手机日历
        if (item.dated) acts.addView(ctx.cell("📅", "加到手机日历", "到时候手机日历也会提醒") { toCalendar(item) })
        acts.addView(ctx.cell("↗", "分享给同学") {
            // Builds plain text from type and title plus only the time, location and summary lines
            // that have content, then lets the user pick a share target.
            val t = "【${typeName(item.type)}】${item.title}" +
                (if (item.dated) "\n时间：${T.md(item.day)} ${T.wk(item.day)} ${item.time}" else "") +
                (if (item.location.isNotBlank()) "\n地点：${item.location}" else "") +
                (if (item.summary.isNotBlank() && item.summary != item.title) "\n${item.summary}" else "") +
                "\n—— 来自捞捞课程表"
            a.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, t), "分享到"))
        })
        body.addView(acts)

        // 原文高亮（老师/群消息原话，可核对）
        val src = SrcCheck.check("", item.original, item.location,
            if (item.dated) item.day + (if (item.time.isNotEmpty()) " ${item.time}" else "") else "")
        // The hint passed to SrcCheck is the day plus time when dated, else empty; a null result
        // means nothing to check, so no section is added.
        if (src != null) {
            // Over 160 characters the text is cut to four lines until the header is tapped, which
            // flips showOrig and re-renders.
            val long = item.original.length > 160
            val head = ctx.section("原文", if (long && !showOrig) "老师 / 群里的原话，点这里看全部" else "核对一下：时间、地点、要求都标了颜色")
            if (long) head.tap { showOrig = !showOrig; render() }
            body.addView(head)
            val box = col(ctx).apply { bg(C.card, 14, C.line); pad(14, 12) }
            box.addView(ctx.text("", 14.5f, C.text).apply {
                this.text = srcSpan(src); setLineSpacing(0f, 1.3f); setTextIsSelectable(true)
                if (long && !showOrig) { maxLines = 4; ellipsize = TextUtils.TruncateAt.END }
            })
            if (src.notes.isNotEmpty())
                box.add(ctx.text("⚠ ${src.note}", 12.5f, 0xffb26a00.toInt())
                    .apply { bg(0x1ff5a524, 10); pad(10, 6) }, 10)
            body.addView(box)
        }
    }

    /**
     * Blank values add nothing, so callers can pass empty strings for absent fields.
     */
    private fun renderLine(card: LinearLayout, ic: String, v: String, color: Int = C.text) {
        if (v.isBlank()) return
        val r = row(ctx).apply { gravity = Gravity.TOP }
        r.addView(ctx.text(ic, 15f), LinearLayout.LayoutParams(r.dp(26), -2))
        r.addView(ctx.text(v, 15f, color), LinearLayout.LayoutParams(0, -2, 1f))
        card.add(r, 10)
    }

    /**
     * Opens the system calendar's insert screen prefilled with title, location, and summary plus
     * preparation joined by a newline.
     */
    private fun toCalendar(item: Item) {
        val i = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, item.title)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, item.location)
            .putExtra(CalendarContract.Events.DESCRIPTION,
                listOf(item.summary, if (item.prepare.isNotBlank()) "要准备：${item.prepare}" else "")
                    .filter { it.isNotBlank() }.joinToString("\n"))
        val mins = T.min(item.time)
        // Without a parsable time the event is all-day from the day's minute-0 epoch; with one,
        // the end adds 15 to the start value for homework and 60 for anything else.
        if (mins == null) i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, T.epoch(item.day, 0))
        else i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, T.epoch(item.day, mins))
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, T.epoch(item.day, mins + (if (item.hw) 15 else 60)))
        // startActivity throws when no app handles the insert, and that becomes a toast.
        try { a.startActivity(i) } catch (e: Exception) { toast(a, "没找到手机日历") }
    }
}
