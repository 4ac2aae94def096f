/*
 * Shows the user's classes, or teams when Store.work() is true, and lets them join one by a
 * six-character code, withdraw pending applications, act on a joined class from a sheet, and
 * create a new class. build() makes the scaffold and keeps its content container in body. render()
 * rebuilds that container from the current Store lists. Each action runs its network call through
 * Bg.load, toasts the result on the callback and calls render() again, so the page reflects the
 * refreshed Store.
 */
package com.brivovex.classcalendar.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

// 班级列表/加入/创建
class ClassPage(a: Main) : Page(a) {
    override val autoRender = false
    /**
     * Shared by join and create: set before Bg.load and cleared first thing in the callback on
     * success or failure. While either request is running, both ignore further taps.
     */
    private var busy = false
    /**
     * Assigned only inside the scaffold lambda in build, so render must not run before build.
     */
    private lateinit var body: LinearLayout

    /**
     * Every visible title and hint goes through this, so the page says "team" instead of "class"
     * wherever Store.work() is true.
     */
    private fun label() = if (Store.work()) "团队" else "班级"

    override fun build(): View = scaffold("我的${label()}",
        onRefresh = { done -> a.refreshSoon(true) { done(); render() } }) { b ->
        body = b
    }

    override fun render() {
        // Reads view before body is used, because body is only assigned while the view is being
        // built.
        view
        val b = body
        b.keepScroll()

        // 加入
        val join = ctx.card(18, 20)
        join.addView(ctx.text("加入${label()}", 17f, C.text, BOLD))
        join.addView(ctx.text("问老师或班委要 6 位${label()}码，申请后等老师批准", 13f, C.sub).also { it.margins(top = 4) })
        val codeRow = ctx.row().also { it.margins(top = 12) }
        val codeField = ctx.input("比如 A3K9QZ")
        codeField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        // The filters keep input to six upper-case characters, but join() still normalises and
        // validates whatever text it receives.
        codeField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6), InputFilter.AllCaps())
        codeField.textSize = 18f; codeField.letterSpacing = 0.2f
        codeRow.addView(codeField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val joinBtn = ctx.text("加入", 15f, Color.WHITE, BOLD).apply {
            gravity = Gravity.CENTER; press(C.accent, 12); pad(18, 0)
        }
        joinBtn.tap { join(codeField.text.toString()) }
        codeRow.addView(joinBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)).apply { leftMargin = dp(10) })
        join.addView(codeRow)
        b.addView(join)

        // 待审批
        if (Store.pending.isNotEmpty()) {
            b.addView(ctx.section("等待批准"))
            val c = ctx.card(4, 18)
            for (m in Store.pending) {
                c.addView(ctx.cell("⏳", m.str("name"), "已申请，等老师批准", "撤回") { leave(m, true) })
            }
            b.addView(c)
        }
        // 已加入
        b.addView(ctx.section("已加入", if (Store.classes.isEmpty()) "" else "点一下切换到这个${label()}"))
        if (Store.classes.isEmpty()) {
            b.addView(ctx.empty("🏫", "还没有${label()}", "输入${label()}码加入，或者老师在下面创建一个"))
        } else {
            val c = ctx.card(4, 18)
            Store.classes.forEachIndexed { i, klass ->
                if (i > 0) c.addView(ctx.hline())
                // When there is no current class, the right side is null, so no row is marked as
                // current.
                val now = klass.str("id") == Store.cls?.str("id")
                // Teacher gives the manager label, otherwise the monitor role gives the committee
                // label, otherwise member. Teachers of a class that has a code also get the code
                // appended, e.g. "管理者 · 班级码 A3K9QZ".
                val role = (if (klass.optBoolean("is_teacher")) "管理者"
                           else if (klass.str("member_role") == "monitor") "班委" else "成员") +
                                (if (klass.optBoolean("is_teacher") && klass.str("code").isNotEmpty()) " · ${label()}码 ${klass.str("code")}" else "")
                c.addView(ctx.cell(if (now) "✅" else "🏫", klass.str("name"), role, if (now) "当前" else "›") { more(klass) })
            }
            b.addView(c)

            // True if any joined class allows it, not only the current one. Monitors count only
            // with at least one of the three permission flags.
            val canManage = Store.classes.any {
                it.optBoolean("is_teacher") || (it.str("member_role") == "monitor" &&
                    (it.optBoolean("can_edit") || it.optBoolean("can_ingest") || it.optBoolean("can_view_members")))
            }
            b.addView(ctx.section("班级工具",
                if (canManage) "老师、班委能发起签到、看全班情况" else ""))
            val cut = ctx.card(4, 18)
            cut.addView(ctx.cell("📋", "签到", if (canManage) "发起位置 / 动态码签到，投屏，看谁没签" else "参加老师 / 班委发起的签到", "›") { a.push(CheckinPage(a)) })
            if (canManage) {
                cut.addView(ctx.hline())
                cut.addView(ctx.cell("📊", "班级情况", "谁作业没做完、谁好久没打开、事项谁看了", "›") { a.push(OverviewPage(a)) })
            }
            b.addView(cut)
        }

        // 创建（老师、管理员）
        if (Store.me?.str("role") == "teacher" || Store.me?.str("role") == "admin" ||
            Store.classes.any { it.optBoolean("is_teacher") }) {
            b.addView(ctx.section("创建${label()}", "老师、负责人用"))
            val f = ctx.card(18, 20)
            val name = ctx.input("${label()}名称，比如 计科2501")
            f.addView(name)
            f.add(ctx.button("创建") { create(name.text.toString()) }, 12)
            f.add(ctx.text("创建后点上面的班级 →「管理这个班级」可以审批同学、任命班委（分组请在网页上操作）",
                12.5f, C.sub), 10)
            b.addView(f)
        }
    }

    private fun join(rawCode: String) {
        val code = rawCode.trim().uppercase()
        // For example, " a3k9qz " becomes "A3K9QZ" and passes. "A3K9Q" fails with a toast, and no
        // request is sent.
        if (!Regex("^[A-Z0-9]{6}$").matches(code)) { a.toast("班级码是 6 位字母或数字"); return }
        // The busy check comes after validation, so bad input still gets a toast while a request
        // is running.
        if (busy) return; busy = true
        Bg.load({ Store.join(code) }) { m, err ->
            busy = false
            if (err != null) { a.toast(err.message ?: "加入失败"); return@load }
            else {
                val nm = m?.str("class_name") ?: ""
                // An "approved" status means the user was already a member. Any other status is
                // treated as a submitted application, and render() then shows it under pending.
                if (m?.str("status") == "approved") a.toast("你已经在「${nm}」里了")
                else Dialogs.alert(ctx, "申请已提交 ✉️",
                    "已申请加入「${nm}」，等老师批准后首页就能看到班级的作业和通知。\n\n批准前可以先用「记一件事」记自己的待办。")
                render()
            }
        }
    }

    private fun more(c: JSONObject) {
        val items = mutableListOf<String>()
        // The list varies by class and role, so the handler below matches on text prefixes rather
        // than positions.
        if (c.str("id") != Store.cls?.str("id")) items.add("切换到这个${label()}")
        if (c.optBoolean("is_teacher")) items.add("管理这个${label()}（审批、班委、功能开关）")
        if (c.optBoolean("is_teacher") && c.str("code").isNotEmpty()) {
            items.add("复制${label()}码 ${c.str("code")}"); items.add("复制邀请语（发到群里）")
        }
        items.add("成员名单"); if (!c.optBoolean("is_teacher")) items.add("退出${label()}")
        // 只有最后一项是「退出」时才标成危险操作
        val destructive = setOf(items.size - 1).filter { items.last().startsWith("退出") }.toSet()
        Dialogs.sheet(ctx, c.str("name"), items, destructive) { i ->
            when {
                items[i].startsWith("管理") -> a.push(ClassManagePage(a, c.str("id")))
                items[i].startsWith("切换") -> Bg.load({ Store.switchClass(c.str("id")) }) { _, e ->
                    if (e != null) a.toast(e.message ?: "")
                    else { a.toast("已切换到「${c.str("name")}」"); close() }
                }
                // Must come before the next branch, because both items start with the same copy
                // prefix.
                items[i].startsWith("复制邀请") -> copy("请用「捞捞课程表」加入「${c.str("name")}」：下载安卓 App 或打开微信小程序 / 网页版注册（选“学生”，填真实姓名），在「我的 → 班级」输入班级码 ${c.str("code")} 申请加入。", "邀请语已复制，发到班群就行")
                // Reached only by the remaining copy item, the one that copies the bare code.
                items.any { items[i].startsWith("复制") } -> copy(c.str("code"), "班级码 ${c.str("code")} 已复制")
                items[i] == "成员名单" -> Bg.load({
                    Api.rpcArr("class_roster", jsonOf("cid" to c.str("id")))
                }) { arr, err ->
                    if (arr == null) { a.toast(err?.message ?: "看不了成员名单"); return@load }
                    // Entries that are not objects are dropped. Monitors get a suffix, and the
                    // title shows the resulting count.
                    val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                        .map { it.str("name") + (if (it.str("member_role") == "monitor") "（班委）" else "") }
                    Dialogs.alert(ctx, "${list.size} 人", list.joinToString("、"))
                }
                items[i].startsWith("退出") -> leave(c, false)
            }
        }
    }

    private fun copy(s: String, msg: String) {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("brivovex", s))
        a.toast(msg)
    }

    private fun leave(c: JSONObject, pending: Boolean) {
        Dialogs.confirm(ctx, if (pending) "撤回申请？" else "退出「${c.str("name")}」？",
            if (pending) "" else "退出后就看不到这个${label()}的事项了。",
            if (pending) "撤回" else "退出", true) {
            Bg.load({
                // Removes the current user's membership row for this class. The same request
                // serves withdrawing a pending application and leaving a joined class.
                Api.rest("class_members?class_id=eq.${c.str("id")}&user_id=eq.${Api.uid}", "DELETE")
                // Refreshing inside the background block means render() in the callback sees the
                // updated lists.
                Store.refresh()
            }) { _, e -> if (e != null) a.toast("没成功：${e.message}") else { a.toast(if (pending) "已撤回申请" else "已退出"); render() } }
        }
    }

    private fun create(name: String) {
        val n = name.trim(); if (n.isEmpty()) { a.toast("先写一下名称，比如 计科2501"); return }
        if (busy) return; busy = true
        Bg.load({
            val c = Api.rpcObj("create_class", jsonOf("cname" to n))
            Store.refresh()
            // The new class becomes current only if the response carried an id.
            if (c.str("id").isNotEmpty()) Store.switchClass(c.str("id"))
            c
        }) { c, e ->
            busy = false
            // A null result without an error is also treated as failure.
            if (e != null || c == null) a.toast("创建失败：${e?.message ?: ""}")
            else {
                // Falls back to the typed name if the response has no name.
                Dialogs.alert(ctx, "「${c.str("name").ifEmpty { n }}」创建好了 🎉",
                    "班级码是 ${c.str("code")}。\n\n把班级码发给同学，他们申请后，在「我的 → 管理这个班级」里批准就行。")
                render()
            }
        }
    }
}
