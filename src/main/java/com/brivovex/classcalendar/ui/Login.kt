package com.brivovex.classcalendar.ui

import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.jsonOf

/** 登录层：账号密码登录、注册（身份、真实姓名、账号、至少 8 位密码）；临时密码要先改掉才能进。 */
internal class Login(private val a: Main, private val done: () -> Unit) {
    private val form = a.col()
    private val msg = a.text("", 13.5f, C.red)
    private var busy = false
    private var role = 0
    val view: View = build()

    private fun pw(hint: String) = a.input(hint, type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

    private fun build(): View {
        val c = a.col().apply { pad(26, 64, 26, 40) }
        c.addView(a.text("捞捞课程表", 28f, C.text, HEAVY))
        c.add(a.text("课表、作业和班级通知，一个 App 看全", 14f, C.sub), 6)
        c.add(Seg(a, listOf("登录", "注册"), 0) { fill(it == 1) }, 28)
        c.add(form, 8)
        c.add(msg, 10)
        c.add(a.text("登录一直超时的时候点「开始检测」　网络检测 ›", 13f, C.accent).apply {
            gravity = Gravity.CENTER; pad(8, 12); tap { a.push(NetCheckPage(a)) }
        }, 18)
        fill(false)
        return ScrollView(a).apply { setBackgroundColor(C.bg); isClickable = true; addView(c) }
    }

    private fun say(s: String) { busy = false; msg.text = s }

    private fun fill(register: Boolean) {
        form.removeAllViews(); msg.text = ""
        if (!register) {
            val acc = a.input("账号"); val pass = pw("密码")
            form.add(acc, 12); form.add(pass, 12)
            form.add(a.button("登录") { signIn(acc, pass) }, 18)
            return
        }
        form.add(Seg(a, listOf("学生", "老师", "职场"), role) { role = it }, 12)
        val name = a.input("真实姓名"); val acc = a.input("账号"); val pass = pw("密码（至少 8 位）")
        for (e in listOf(name, acc, pass)) form.add(e, 12)
        form.add(a.button("注册并登录") {
            val bad = when {
                name.text.isBlank() -> "请填写真实姓名"
                acc.text.isBlank() -> "请填写账号"
                pass.text.length < 8 -> "密码至少 8 位"
                else -> ""
            }
            if (bad.isNotEmpty()) return@button say(bad)
            if (busy) return@button
            busy = true
            Bg.load({
                Api.signUp(acc.text.toString(), pass.text.toString(), name.text.toString(),
                    if (role == 1) "teacher" else "student", if (role == 2) "work" else "school")
            }) { _, e -> if (e != null) say(e.message ?: "注册失败") else done() }
        }, 18)
    }

    private fun signIn(acc: EditText, pass: EditText) {
        if (acc.text.isBlank() || pass.text.isEmpty()) return say("请输入账号和密码")
        if (busy) return
        busy = true
        val old = pass.text.toString()
        Bg.load({ Api.signIn(acc.text.toString(), old) }) { user, e ->
            when {
                e != null -> say(e.message ?: "登录失败")
                user?.optBoolean("must_change") == true -> { busy = false; changePw(old) }
                else -> done()
            }
        }
    }

    /** 老师重置过的临时密码：先改成自己的新密码 */
    private fun changePw(old: String) {
        form.removeAllViews()
        form.add(a.text("这是临时密码，请先设一个新密码", 15f, C.text, SEMI), 12)
        val np = pw("新密码（至少 8 位）"); val again = pw("再输一次新密码")
        form.add(np, 12); form.add(again, 12)
        form.add(a.button("改好并进入") {
            val bad = when {
                np.text.length < 8 -> "新密码至少 8 位"
                np.text.toString() != again.text.toString() -> "两次输入的新密码不一样"
                else -> ""
            }
            if (bad.isNotEmpty()) return@button say(bad)
            if (busy) return@button
            busy = true
            Bg.load({ Api.rpc("pw_change", jsonOf("oldpw" to old, "newpw" to np.text.toString())) }) { _, e ->
                if (e != null) say("没改成：${e.message ?: ""}") else done()
            }
        }, 18)
    }
}
