/*
 * Shows the class member list fetched by RPC for the current class, grouped into teacher, monitor
 * and student sections and searchable by name plus bio. load fills list, full and err, and render
 * then rebuilds the body with a search box and an empty listBox. fill repopulates only listBox.
 * Typing updates q and reschedules fill 250 ms later, dropping any pending run, so the search
 * field keeps its focus.
 */
package com.brivovex.classcalendar.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.LinearLayout

import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str

import org.json.JSONObject

// 班级成员列表：按老师/班委/同学分组，可按名字或签名搜索
class PeoplePage(a: Main) : Page(a) {

    override val autoRender = false
    private var list: List<JSONObject>? = null
    private var full = true
    private var q = ""                         // 搜索：姓名或签名
    private lateinit var body: LinearLayout
    private var listBox: LinearLayout? = null   // 只重绘列表区，搜索框不动
    private var err = ""
    private val fillTask = Runnable { fill() }    // 搜索防抖

    override fun build() = scaffold("班级成员",
        onRefresh = { done -> load { done() } },
        body = { body = it }
    )

    /**
     * Loads only the first time the page is shown; later shows reuse the cached list until a
     * pull-to-refresh.
     */
    override fun onShow() { if (list == null) load() }

    private fun load(done: (() -> Unit)? = null) {
        // With no current class, nothing is requested, but render still runs and done releases the
        // refresh spinner.
        val cls = Store.cls ?: return render().also { done?.invoke() }
        Bg.load({ Api.rpcObj("class_people", jsonOf("cid" to cls.str("id"))) }) { obj, e ->
            done?.invoke()
            if (obj == null) { err = "加载失败：${e?.message.orEmpty()}"; render(); return@load }
            list = obj.optJSONArray("people")?.objs().orEmpty()
            // full defaults to true when the response omits it, which hides the limited-view
            // notice.
            full = obj.optBoolean("full", true)
            err = ""; render()
        }
    }

    override fun render() {
        // Reading view forces build(), so body is assigned before it is used.
        view
        body.keepScroll()
        if (CK.gate(this, body)) return
        // 搜索框一次性建，字变了只重填下面列表
        body.addView(ctx.input("搜名字或签名", q).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    q = s.toString()
                    Bg.main.removeCallbacks(fillTask)
                    Bg.main.postDelayed(fillTask, 250)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        })
        listBox = ctx.col().also { body.addView(it) }
        fill()
    }

    private fun fill() {
        val box = listBox ?: return
        box.removeAllViews()
        if (err.isNotEmpty()) box.add(ctx.text(err, 13f, C.red), 10)
        // A null list means the data has not loaded yet, so a loading hint is shown and fill
        // stops; any error line stays above it.
        var shown = list ?: run { box.add(ctx.text("加载中…", 14f, C.sub).apply { gravity = Gravity.CENTER; pad(0, 30) }, 10); return }
        // 搜索过滤（名字+签名，子串匹配）
        if (q.isNotBlank()) shown = shown.filter { (it.str("name") + it.str("bio")).contains(q.trim()) }
        if (shown.isEmpty()) {
            box.addView(ctx.empty("🔍", if (q.isNotBlank()) "没有找到「$q」" else "班里还没有人"))
            return
        }
        val uid = Api.uid
        // Members whose role is none of these three appear in no group.
        for ((title, role) in listOf("老师" to "teacher", "班委" to "monitor", "同学" to "student")) {
            val g = shown.filter { it.str("role") == role }
            if (g.isEmpty()) continue
            box.addView(ctx.section(title, "${g.size} 人"))
            val c = ctx.card(4, 18)
            g.forEachIndexed { i, m ->
                if (i > 0) c.addView(ctx.hline())
                val r = ctx.row().apply { pad(14, 10); press(0, 14); tap { a.push(UserPage(a, m.str("id"))) } }
                r.addView(CK.avatar(ctx, m.str("name"), 40, m.str("gender")), LinearLayout.LayoutParams(dp(40), dp(40)))
                r.addView(ctx.col().apply {
                    pad(12, 0)
                    addView(ctx.text(m.str("name") + (if (m.str("id") == uid) "（我）" else "") +
                        (when (m.str("gender")) { "m" -> " ♂"; "f" -> " ♀"; else -> "" }), 15f, C.text, SEMI, 1))
                    if (m.str("bio").isNotEmpty()) addView(ctx.text(m.str("bio"), 12.5f, C.sub, maxLines = 1))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                r.addView(ctx.text("›", 18f, C.mutedText))
                c.addView(r)
            }
            box.addView(c)
        }
        // When full is false, explains why the list is limited to teachers, monitors and yourself.
        if (!full) box.add(ctx.text("你只能看到老师、班委和自己。老师给你开了「看成员名单」权限后能看到全班。", 12.5f, C.sub), 12)
    }
}
