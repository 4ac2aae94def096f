/*
 * Shows and manages the user's email notifications. On first show it fetches "mail_my" through
 * Bg.load, keeps the reply in mailInfo and calls render, which rebuilds the page body. render
 * chooses a state from Store features and mailInfo: feature off, loading or error, sending not
 * configured, bound (test, unbind, preferences and recent mail) or unbound (address, code and
 * confirm). Button actions go through run, which allows one request at a time through busy, puts
 * the outcome in msg and takes any JSONObject reply as the new mailInfo.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 邮箱通知。管理员没开总开关时整页只写一行说明。 */
class MailPage(a: Main) : Page(a) {

    override val autoRender = false

    /**
     * Null means nothing has loaded yet, so onShow fetches only then and a revisit keeps the old
     * data.
     */
    private var mailInfo: JSONObject? = null
    private var err = ""
    private var msg = ""
    /**
     * Holds the key of the running action ("test", "unbind", "send" or "confirm"), or is empty
     * when idle; buttons compare against it to show progress text.
     */
    private var busy = ""
    /**
     * addr and code keep typed input across renders, because each render creates new input boxes.
     */
    private var addr = ""
    private var code = ""
    private lateinit var body: LinearLayout

    // 发验证码冷却跨页面记
    companion object { var cooldown = 0L }

    /**
     * Each entry holds the preference key, emoji, title and subtitle, read by index as n[0] to
     * n[3].
     */
    private val KINDS = listOf(
        listOf("new_items", "📣", "班级发布新事项", "班委、老师发布作业和通知时"),
        listOf("due", "⏰", "作业截止前一晚提醒", "每天晚上 7 点后，明天要交还没勾完成的作业"),
        listOf("wall", "📌", "班级墙通知", "老师、班委在班级墙发的通知"),
        listOf("report", "🚩", "有人举报", "班级墙有新举报时（老师）"),
        listOf("course", "📚", "明天的课", "每天晚上 7 点后，把明天的课发给你"),
    )

    override fun build() = scaffold("邮箱通知") { body = it }

    override fun onShow() { if (mailInfo == null) load() }

    private fun load() {
        Bg.load({ Api.rpcObj("mail_my") }) { v, e ->
            if (v == null) err = e?.message ?: "加载失败" else { mailInfo = v; err = "" }
            render()
        }
    }

    private fun run(key: String, work: () -> Any?, ok: String) {
        // Ignores a second action while one is still running.
        if (busy.isNotEmpty()) return
        busy = key; msg = ""; render()
        Bg.load(work) { v, e ->
            busy = ""
            // The "没成功" prefix is what render checks to style the message red.
            msg = if (e != null) "没成功：" + e.message else ok
            // Only a JSONObject reply replaces mailInfo; a failed call keeps the previous data.
            if (e == null && v is JSONObject) mailInfo = v
            render()
        }
    }

    override fun render() {
        view // 先确保页面已经建好
        body.keepScroll()
        if (!Store.feat("mail")) {
            body.addView(empty(ctx, "⏸", "邮箱通知暂时关闭了", Store.feats.optJSONObject("mail")?.let { str(it, "note") } ?: ""))
            return
        }
        val m = mailInfo
        if (m == null) { body.add(ctx.text(err.ifEmpty { "加载中…" }, 14f, if (err.isNotEmpty()) C.red else C.sub), 10); return }

        body.addView(ctx.text("重要的事发到邮箱，不怕漏看群消息；绑定后忘记密码也能自己用邮箱找回。", 13.5f, C.sub).apply {
            pad(4, 0, 4, 10)
        })

        if (!m.optBoolean("configured")) {
            body.addView(empty(ctx, "📭", "管理员还没开通邮件发送", "开通后就能绑定邮箱"))
            return
        }
        if (msg.isNotEmpty()) body.add(ctx.text(msg, 13.5f, if (msg.startsWith("没成功")) C.red else C.accent).apply {
            bg(if (msg.startsWith("没成功")) C.dangerBg else C.selected, 10); pad(12, 8)
        }, 4)

        if (str(m, "email").isNotEmpty()) {
            // 已绑定
            val b = card(ctx, 18, 20).apply { margins(t = 10) }
            b.addView(ctx.text("📧 " + str(m, "email"), 17f, C.text, BOLD))
            b.add(ctx.text("✓ 已绑定", 13f, C.green, SEMI), 4)
            val row = ctx.row().apply { margins(t = 12) }
            row.addView(ctx.soft(if (busy == "test") "发送中…" else "发一封测试邮件") {
                run("test", { Api.rpcObj("mail_test") }, "测试邮件已交给发信服务，一两分钟内到")
            }, LinearLayout.LayoutParams(0, dp(40), 1f))
            row.addView(ctx.soft("解绑 / 换邮箱", C.dangerBg, C.red) {
                Dialogs.confirm(ctx, "解绑邮箱？", "解绑后不会再收到邮件，也不能用邮箱找回密码；可以重新绑定别的邮箱。", "解绑", danger = true) {
                    run("unbind", { Api.rpcObj("mail_unbind") }, "已解绑，可以绑定新的邮箱")
                }
            }, LinearLayout.LayoutParams(0, dp(40), 1f).apply { leftMargin = dp(10) })
            b.addView(row)
            body.addView(b)

            // 通知偏好
            body.addView(ctx.section("收哪些邮件"))
            val prefs = m.optJSONObject("prefs") ?: JSONObject()
            val pcard = card(ctx, 10, 18)
            // The report kind shows only for teachers, and course only when the courses feature is
            // on.
            val kinds = KINDS.filter { n ->
                !(n[0] == "report" && !m.optBoolean("is_teacher")) &&
                !(n[0] == "course" && !Store.feat("courses"))
            }
            kinds.forEachIndexed { i, n ->
                if (i > 0) pcard.addView(hline(ctx))
                // course is off unless saved as true; other kinds are on unless saved as false.
                // With prefs {}, opt("due") is null, null != false gives true, and course gives
                // false.
                val withDefault = if (n[0] == "course") prefs.optBoolean(n[0]) else prefs.opt(n[0]) != false
                pcard.addView(Toggle(ctx, "${n[1]} ${n[2]}", n[3], withDefault) { on ->
                    Bg.load({ Api.rpcObj("mail_set_prefs", jsonOf("p" to jsonOf(n[0] to on))) }) { nm, ne ->
                        if (nm == null) { toast(a, "保存失败：" + (ne?.message ?: "")); render() } else { mailInfo = nm; toast(a, "已保存") }
                    }
                }.apply { pad(6, 6) })
            }
            body.addView(pcard)

            // 最近
            val recent = (m.optJSONArray("recent")?.objs() ?: emptyList())
            if (recent.isNotEmpty()) {
                body.addView(ctx.section("最近发出的邮件"))
                val rc = card(ctx, 4, 18)
                recent.forEachIndexed { i, r ->
                    if (i > 0) rc.addView(hline(ctx))
                    val st = str(r, "status")
                    // Any status other than "sent" or "failed" shows as still sending; a failure
                    // adds its error text in brackets when there is one.
                    val tone = if (st == "sent") "✓ 已发出" else if (st == "failed") "✗ 没发出去" + (if (str(r, "error").isNotEmpty()) "（${str(r, "error")}）" else "") else "发送中…"
                    val cell = ctx.col().apply { pad(14, 10) }
                    cell.addView(ctx.text(str(r, "subject"), 14f, C.text, maxLines = 1))
                    cell.addView(ctx.text("${CK.ago(str(r, "at"))} · $tone", 12f, if (str(r, "status") == "failed") C.red else C.sub))
                    rc.addView(cell)
                }
                body.addView(rc)
            }
            return
        }

        // 未绑定：填邮箱 → 发验证码 → 填码
        val step2 = card(ctx, 18, 20).apply { margins(t = 10) }
        step2.addView(ctx.text("绑定邮箱", 17f, C.text, BOLD))
        val emailBox = ctx.input("比如 123456@qq.com", addr.ifEmpty { str(m, "pending") }, type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        step2.add(emailBox, 12)
        // Whole seconds left, truncated: 45,500 ms ahead gives 45. The value is computed only
        // during render.
        val wait = maxOf(0L, (cooldown - System.currentTimeMillis()) / 1000)
        step2.add(ctx.button(if (busy == "send") "发送中…" else if (wait > 0) "$wait 秒后可以重发" else "发验证码",
            if (wait > 0) C.mutedBg else C.accent,
            if (wait > 0) C.sub else Color.WHITE) {
            if (wait > 0) return@button
            addr = emailBox.text.toString().trim()
            // Requires a single @, no whitespace, and a final dot followed by at least two
            // letters.
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$", RegexOption.IGNORE_CASE).matches(addr)) { msg = "没成功：邮箱格式不对，比如 123456@qq.com"; render(); return@button }
            run("send", {
                // The cooldown is set only if this call returns without throwing; the refresh
                // after it picks up the new pending address.
                Api.rpc("mail_bind_start", jsonOf("addr" to addr))
                cooldown = System.currentTimeMillis() + 60000
                Api.rpcObj("mail_my")   // 顺手刷新最新数据
            }, "验证码已发送，去邮箱看看")
        }, 10)

        // The code box appears once the server reports a pending address or the user has entered
        // one here.
        if (str(m, "pending").isNotEmpty() || addr.isNotEmpty()) {
            val codeBox = ctx.input("6 位验证码", code, type = InputType.TYPE_CLASS_NUMBER)
            codeBox.filters = arrayOf(InputFilter.LengthFilter(6))
            step2.add(codeBox, 14)
            step2.add(ctx.button(if (busy == "confirm") "验证中…" else "确认绑定") {
                code = codeBox.text.toString().trim()
                if (!Regex("^\\d{6}$").matches(code)) { msg = "没成功：验证码是 6 位数字"; render(); return@button }
                run("confirm", {
                    val r = Api.rpcObj("mail_bind_confirm", jsonOf("c" to code))
                    // A reply with ok set to false becomes an ApiError, so run reports failure; a
                    // reply without ok counts as success.
                    if (r.has("ok") && !r.optBoolean("ok")) throw ApiError(0, str(r, "why").ifEmpty { "验证码不对" })
                    // Clears the saved input only after the bind succeeds, so a failed attempt
                    // keeps it for a retry.
                    code = ""; addr = ""
                    r
                }, "绑定成功 🎉 以后重要的事会发到这里")
            }, 10)
        }
        body.addView(step2)
    }
}
