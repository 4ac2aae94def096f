/*
 * Builds the account and security screen: an account card with a change-password entry, then the
 * devices signed in to this account, each with a kick button, plus an option to sign out every
 * other device. load() fetches the list with the device_list RPC, stores either the list or an
 * error text, and then calls render(), which rebuilds body from that state. kick and kickAll call
 * device_revoke, offer a password change through after(), and reload the list. One shared busy
 * flag keeps a second revoke or password request from starting while one is still running.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

// 账号与安全：账号信息、修改密码、登录过的设备。
class SecurityPage(a: Main) : Page(a) {

    /**
     * Rendering here happens from load's callback rather than on its own, so nothing shows the
     * device list until a fetch finishes.
     */
    override val autoRender = false

    private lateinit var body: LinearLayout
    /**
     * Null means the list has not been fetched yet; onShow fetches only while it is null, so later
     * visits reuse the cached list.
     */
    private var devs: List<JSONObject>? = null
    /**
     * When this is non-empty, render shows it in place of the device list.
     */
    private var devErr = ""
    /**
     * Shared by kick, kickAll and changePw, so only one of their requests can run at a time.
     */
    private var busy = false

    override fun build(): View = scaffold("账号与安全") { body = it }

    override fun onShow() { if (devs == null) load() }

    private fun load() {
        // Any result that is not a JSONArray becomes an empty list rather than an error.
        Bg.load({
            (Api.rpc("device_list", jsonOf("p_device" to Store.deviceId()))
                as? JSONArray)?.objs() ?: emptyList()
        }) { r, t ->
            devs = r ?: emptyList()
            // A message containing device_list, function or 404 in any case, such as "404 Not
            // Found", is read as the backend feature being missing; any other message is shown as
            // is.
            devErr = if (t == null) ""
                else if ((t.message ?: "").contains(Regex("device_list|function|404", RegexOption.IGNORE_CASE)))
                    "后台还没开通设备管理" else (t.message ?: "加载失败")
            render()
        }
    }

    /**
     * Tries an offset timestamp first, then a UTC instant; text neither parser accepts is cut to
     * 16 characters with T replaced by a space.
     */
    private fun seen(iso: String): String = try {
        T.ago(OffsetDateTime.parse(iso).toInstant().toEpochMilli())
    } catch (_: Exception) {
        try { T.ago(Instant.parse(iso).toEpochMilli()) }
        catch (_: Exception) { iso.take(16).replace("T", " ") }
    }

    override fun render() {
        // 确保页面已经建好
        view
        keepScroll(body)

        // 账号信息
        val acct = ctx.card(4, 18)
        acct.addView(ctx.cell("👤", "账号", "${Store.me?.str("account") ?: ""} · ${Store.name()}", "") {})
        acct.addView(ctx.hline())
        acct.addView(ctx.cell("🔑", "修改密码", "至少 8 位；改了以后别的设备不会被退出") { changePw() })
        body.addView(acct)

        // 设备列表
        body.addView(ctx.section("登录过的设备", "不认识的设备可以踢出"))
        val box = ctx.card(4, 18)
        val list = devs
        // The error check must come before isEmpty, because a failed load also leaves an empty
        // list.
        when {
            list == null -> box.addView(ctx.text("加载中…", 14f, C.sub).apply { pad(16, 14) })
            devErr.isNotEmpty() -> box.addView(ctx.text(devErr, 14f, C.sub).apply { pad(16, 14) })
            list.isEmpty() -> box.addView(ctx.text("只有这台手机", 14f, C.sub).apply { pad(16, 14) })
            else -> {
                val mine = Store.deviceId()
                list.forEachIndexed { i, d ->
                    if (i > 0) box.addView(ctx.hline())
                    // Any one of three signals marks this phone. The current row gets no kick
                    // button.
                    val isMe = d.optBoolean("current") || d.str("device") == mine || d.str("id") == mine
                    val r = ctx.row(); r.pad(14, 12)
                    r.addView(ctx.text(when (d.str("platform")) {
                        "web" -> "💻"; "wechat" -> "💬"; else -> "📱"
                    }, 20f))
                    val mid = ctx.col().apply { pad(10, 0) }
                    mid.addView(ctx.text("${d.str("name").ifEmpty { "未知设备" }}${if (isMe) " · 本机" else ""}", 14.5f, C.text, SEMI, 2))
                    mid.addView(ctx.text("最近使用 ${seen(d.str("last_seen"))}", 12.5f, C.sub).apply { margins(t = 2) })
                    r.addView(mid, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    if (!isMe) {
                        r.addView(ctx.text("踢出", 13.5f, C.red, SEMI).apply {
                            pad(12, 6); press(C.dangerBg, 10); tap { kick(d) }
                        })
                    }
                    box.addView(r)
                }
                // A single entry can only be this phone, so the sign-out-all row appears only when
                // there are at least two entries.
                if (list.size > 1) {
                    box.addView(ctx.hline())
                    box.addView(ctx.cell("🚪", "退出其他所有设备", "", "") { kickAll() })
                }
            }
        }
        body.addView(box)
        body.add(ctx.text("被踢出的设备下一次联网就会退出登录，需要重新输入密码。如果看到不认识的设备，踢出后请马上改密码。", 12.5f, C.sub).apply {
            setLineSpacing(0f, 1.3f); pad(4, 0)
        }, 10)
    }

    private fun kick(d: JSONObject) {
        if (busy) return
        Dialogs.confirm(ctx, "踢出「${d.str("name")}」？", "对方需要重新输入密码才能再登录。", "踢出", true) {
            busy = true
            // The row's id is sent as a string, and p_all is false, so only that one device is
            // revoked.
            Bg.load({ Api.rpc("device_revoke", jsonOf("p_id" to d.opt("id").toString(), "p_all" to false, "p_device" to Store.deviceId())) }) { _, t ->
                busy = false
                if (t != null) Dialogs.alert(ctx, "没踢出", t.message ?: "") else after("「${d.str("name")}」已退出登录。")
                // Reloads whether or not the revoke succeeded.
                load()
            }
        }
    }

    private fun kickAll() {
        if (busy) return
        Dialogs.confirm(ctx, "退出其他所有设备？", "除了这台手机，其它地方的登录全部作废。", "全部踢出", true) {
            busy = true
            // A null id with p_all true revokes every device except the one sent in p_device. The
            // count comes from field n and defaults to 0.
            Bg.load({ Api.rpc("device_revoke", jsonOf("p_id" to null, "p_all" to true, "p_device" to Store.deviceId())) }) { r, t ->
                busy = false
                if (t != null) Dialogs.alert(ctx, "没踢出", t.message ?: "")
                else after("已让其它 ${(r as? JSONObject)?.optInt("n") ?: 0} 处登录全部退出。")
                load()
            }
        }
    }

    /** 踢完之后问一句要不要改密码。 */
    private fun after(msg: String) {
        Dialogs.confirm(ctx, "好了", "$msg\n\n如果那不是你的设备，说明密码可能被别人知道了，建议现在就改密码。",
            "去改密码", cancel = "不用") { changePw() }
    }

    /** 改密码。 */
    private fun changePw() {
        val v = ctx.col().apply { pad(22, 22, 22, 14) }
        // Declared before the buttons because their tap handlers close over it. It is only
        // assigned by Dialogs.show at the end of this method.
        lateinit var d: Dialog
        v.addView(ctx.text("修改密码", 18f, C.text, BOLD))
        val oldPw = ctx.input("原密码", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val newPw = ctx.input("新密码（至少 8 位）", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val ok = ctx.input("再输一次新密码", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        for (e in listOf(oldPw, newPw, ok)) v.add(e, 12)
        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        v.add(err, 8)
        val row = ctx.row(); row.gravity = Gravity.END
        row.margins(t = 12)
        row.addView(ctx.text("取消", 15f, C.sub, SEMI).apply { pad(16, 10); press(0, 10); tap { d.dismiss() } })
        row.addView(ctx.text("保存", 15f, C.accent, BOLD).apply { pad(16, 10); press(0, 10); tap {
            // Only the first failing check is shown. For example, a 7-character new password
            // reports the length error even when the two new entries also differ.
            val bad = when {
                oldPw.text.isEmpty() -> "请输入原密码"
                newPw.text.length < 8 -> "新密码至少 8 位"
                newPw.text.toString() != ok.text.toString() -> "两次输入的新密码不一样"
                else -> ""
            }
            if (bad.isNotEmpty()) { err.text = bad; err.visibility = View.VISIBLE }
            else {
                // Validation runs before the busy check, so bad input still gets its message while
                // another request is running.
                if (busy) return@tap; busy = true
                err.visibility = View.GONE
                Bg.load({ Api.rpc("pw_change", jsonOf("oldpw" to oldPw.text.toString(), "newpw" to newPw.text.toString())) }) { _, t ->
                    busy = false
                    // On failure the dialog stays open with the inputs kept, so the user can
                    // retry.
                    if (t != null) { err.text = "没改成：${t.message ?: ""}"; err.visibility = View.VISIBLE }
                    else { Dialogs.hideKeyboard(v); d.dismiss(); a.toast("密码已修改") }
                }
            }
        } })
        v.addView(row)
        d = Dialogs.show(ctx, v)
        oldPw.requestFocus(); Dialogs.showKeyboard(oldPw)
    }
}
