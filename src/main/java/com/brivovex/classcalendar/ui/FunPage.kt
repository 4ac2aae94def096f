/*
 * Builds the fun-and-efficiency settings page. The cheer-style segment and the five feature
 * toggles read a JSON object that lays the saved "fun_opts_v1" keys over built-in defaults. They
 * write back through set, which updates the stored object and emits "data" on Bus. The assistant
 * switches go through Lao instead, and flipping the master switch calls render again so its
 * sub-toggles appear or disappear.
 */
package com.brivovex.classcalendar.ui

import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONObject
import kotlin.math.max

// 趣味与效率页：完成时的鼓励方式、各功能开关和捞捞助手的设置。
class FunPage(a: Main) : Page(a) {
	private lateinit var body: LinearLayout

	override fun build(): View = scaffold("趣味与效率") { body = it }

	// 默认值叠上已保存的设置
	private fun opts(): JSONObject {
		// Defaults for every key the page shows. A saved key replaces its default, and saved keys
		// outside this list are carried along unchanged.
		val d = jsonOf("cheer" to "mascot", "confetti" to true, "rings" to true, "habits" to true, "plan" to true, "farm" to true, "hideDone" to false)
		val saved = Kv.obj("fun_opts_v1")
		// Copying saved keys over the defaults means a missing key falls back to its default
		// without that default ever being stored.
		saved.keys().forEach { d.put(it, saved.get(it)) }
		return d
	}

	/**
	 * Starts from the stored object rather than opts(), so only values the user actually changed
	 * are persisted. The "data" event then tells listeners to reload.
	 */
	private fun set(k: String, v: Any?) { Kv.set("fun_opts_v1", Kv.obj("fun_opts_v1").also { it.put(k, v) }); Bus.emit("data") }

	override fun render() {
		// 确保页面已经建好
		view
		body.keepScroll()
		val o = opts()
		body.addView(ctx.text("需要哪个开哪个，设置会同步到网页和小程序。", 13.5f, C.sub).apply { pad(4, 0, 4, 10) })

		val card = ctx.card(10, 18)
		card.addView(ctx.text("完成时的鼓励", 15f, C.text, SEMI).apply { pad(6, 6) })
		card.addView(Seg(ctx, listOf("捞捞跳出来", "只提示文字", "关掉"),
			max(0, listOf("mascot", "text", "off").indexOf(o.str("cheer").let { if (it == "sticker") "mascot" else it })),
			{ i -> set("cheer", listOf("mascot", "text", "off")[i]); if (i == 0) Cheer.show(a, "item") }).apply { margins(6, 0, 6, 8) })

		listOf(Triple("confetti", "✨ 撒花动画", "完成作业、打卡时撒一把彩纸"),
			Triple("rings", "⭕ 首页显示本周进度环", ""),
			Triple("habits", "🔥 习惯打卡", ""),
			Triple("plan", "🎯 规划（时间管理法、番茄钟）", ""),
			Triple("farm", "🐣 云宠农场", "完成任务攒养料喂云宠")).forEach { (k, label, sub) ->
			card.addView(ctx.hline())
			card.addView(Toggle(ctx, label, sub, o.optBoolean(k, true)) { v -> set(k, v) }.apply { pad(6, 6) })
		}
		body.addView(card)

		// 捞捞助手总开关：打开后才显示它的细项
		val assistant = ctx.card(10, 18).apply { margins(t = 12) }
		assistant.addView(Toggle(ctx, "🤖 捞捞助手", "标签页左下角的捞捞：显示最急的一件事，按住可以拖到别处", Lao.on()) {
			Lao.setOn(it)
			// Rebuilding the page makes the if (Lao.on()) block below match the new switch state.
			render()
		}.apply { pad(6, 6) })
		if (Lao.on()) {
			assistant.addView(ctx.hline())
			assistant.addView(Toggle(ctx, "📺 举着小屏幕", "关掉就只留捞捞", Lao.opt("screen")) { v -> Lao.setOpt("screen", v) }.apply { pad(6, 6) })
			assistant.addView(ctx.hline())
			assistant.addView(Toggle(ctx, "💬 到点冒泡泡提醒", "作业快截止、过期时说一声（一件事一天只说一次）", Lao.opt("remind")) { v -> Lao.setOpt("remind", v) }.apply { pad(6, 6) })
			assistant.addView(ctx.hline())
			assistant.addView(Toggle(ctx, "👋 打开时打招呼", "", Lao.opt("greet")) { v -> Lao.setOpt("greet", v) }.apply { pad(6, 6) })
		}
		body.addView(assistant)
	}
}
