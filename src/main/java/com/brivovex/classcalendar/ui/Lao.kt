/*
 * Draws a floating mascot over the host layout: a vertical box holds an optional speech bubble on
 * top of a dock row, and the row pairs the mascot frame with either a status card or a narrow
 * folded tab. attach() mounts the box, starts the bobbing animation and a 60-second repaint loop.
 * paint() fills the card from the first non-past row of Island.rank and may say one line. The
 * touch listener on the mascot either toggles a question panel or drags the box and snaps it to a
 * side. The panel, its veil, the bubble and the current answer are shared fields, and each path
 * clears or rebuilds them. Side, height and on/off state are kept in Kv under POS, display options
 * under LS, and spoken-line records under SAID.
 */
package com.brivovex.classcalendar.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Flow
import com.brivovex.classcalendar.core.Island
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.T

/**
 * 悬浮看板娘：挂在 Main 的 host FrameLayout 里，宝箱 + 小屏显示「现在该干什么」
 * （数据来自 Island.rank），点开轻量问答面板；偶尔主动说一句。
 * 位置与开关存在 "lao_pos_android_v1"，显示选项存在 "island_v1"。
 */
class Lao(private val main: Main, private val host: FrameLayout) {
    private val density = main.resources.displayMetrics.density
    /**
     * Base mascot size in dp; its frame in the dock gets 4dp extra width and 6dp extra height.
     */
    private val BOT = 62                       // 宝箱基准尺寸
    private fun dp(v: Int) = (v * density).toInt()

    // 竖排：气泡在上，dock 在下
    private val box = LinearLayout(main).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false; clipToPadding = false
        setPadding(0, dp(8), 0, dp(4))
    }
    /**
     * Holds botBox plus at most one of screenCard or tab, ordered by side in layoutDock.
     */
    private val dock = LinearLayout(main).apply {   // 小屏 + 宝箱的水平行
        orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.BOTTOM
        clipChildren = false; clipToPadding = false
    }
    /**
     * Stacks shadow, mascot image and wear badge, and carries the drag and tap touch listener.
     */
    private val botBox = FrameLayout(main).apply { clipChildren = false }
    private val shadow = View(main)            // 宝箱脚边的圆形阴影
    private val bot = ImageView(main).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    // 穿戴角标：显示当前穿戴的 emoji，跟着宝箱浮动
    private val wearTv = main.text("", 22f).apply {
        // The -14dp offset is reapplied on every bob frame, so the badge keeps the same lift above
        // the moving image.
        gravity = android.view.Gravity.CENTER; translationY = -dp(14).toFloat(); elevation = dp(2).toFloat()
    }
    private val screenCard = LinearLayout(main).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
    private val scrIc = main.text("", 16f); private val scrT = main.text("", 13f, -1, BOLD, 1)
    private val scrS = main.text("", 11f, -1, null, 1); private val fold = main.text("‹", 16f, C.alpha(Color.WHITE, 0.55f))
    private val tab = main.text("›", 14f, C.alpha(Color.WHITE, 0.7f)).apply { gravity = android.view.Gravity.CENTER }
    /**
     * Non-null only after attach(); stop() cancels it, and drag pauses and resumes it.
     */
    private var bobAnimator: ObjectAnimator? = null
    private var onTap: (() -> Unit)? = null
    /**
     * right mirrors the stored side and is refreshed by each place() call; dragging makes paint()
     * skip and layoutDock() show the mascot alone.
     */
    private var right = false; private var dragging = false
    /**
     * win is the panel's ScrollView, and non-null means the panel is open; answer is shown in the
     * panel in place of the sample chips.
     */
    private var win: View? = null; private var answer: Island.Answer? = null
    private var bubble: View? = null; private var veil: View? = null

    init {
        // 脚边阴影：圆形径向渐变
        val shade = GradientDrawable()
        shade.setShape(GradientDrawable.OVAL)
        shade.setGradientType(GradientDrawable.RADIAL_GRADIENT)
        shade.setGradientRadius(dp(24).toFloat())
        // Radial gradient from translucent black at the centre to fully transparent, darker in
        // dark mode.
        shade.setColors(intArrayOf(C.alpha(Color.BLACK, if (C.dark) 0.5f else 0.28f), 0))
        shadow.background = shade
        // A 48x12dp oval pinned to the bottom centre, under the mascot image.
        botBox.addView(shadow, FrameLayout.LayoutParams(dp(48), dp(12)).apply {
            gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
        })
        botBox.addView(bot, FrameLayout.LayoutParams(dp(BOT), dp(BOT)).apply {
            gravity = android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
        })
        botBox.addView(wearTv, FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
        })
        // Registers the touch listener once, for the lifetime of this object.
        drag()

        // 小屏：半透明圆角底，深色模式加细边
        screenCard.background = round(if (C.dark) 0xF522343E.toInt() else 0xF5172C36.toInt(),
            dp(16), if (C.dark) C.alpha(Color.WHITE, 0.08f) else 0,
            if (C.dark) 1 else 0)
        lift(screenCard, 10, 0xFF172C36.toInt())
        val tx = LinearLayout(main).apply { orientation = LinearLayout.VERTICAL }
        tx.addView(scrT); tx.addView(scrS)
        screenCard.addView(scrIc)
        // Weight 1 lets the text column take the width left between the icon and the fold arrow.
        screenCard.addView(tx, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8); rightMargin = dp(4) })
        screenCard.addView(fold)
        screenCard.isClickable = true
        // invoke() returns Unit, which is non-null, so toggle() runs only when onTap is null, as
        // in sleepy hours with nothing ranked.
        screenCard.setOnClickListener { buzz(it); onTap?.invoke() ?: toggle() }
        fold.setPadding(dp(6), dp(2), dp(4), dp(2))
        fold.setOnClickListener { fold() }
        tab.background = round(if (C.dark) 0xFF22343E.toInt() else 0xFF172C36.toInt(), dp(10))
        lift(tab, 6, 0xFF172C36.toInt())
        tab.setOnClickListener { fold() }

        // Only the dock is added now; say() later inserts a bubble at index 0, above it.
        box.addView(dock, LinearLayout.LayoutParams(-2, -2))
    }

    /**
     * Safe to call again: it first drops any bubble, panel, veil and pending hide, and detaches
     * the box before re-adding it.
     */
    fun attach() {
        Bg.main.removeCallbacks(hideBub)
        bubble?.let { box.removeView(it) }; win?.let { host.removeView(it) }; veil?.let { host.removeView(it) }
        win = null; veil = null; bubble = null
        (box.parent as? ViewGroup)?.removeView(box)
        // When switched off, nothing is mounted and the animator and tick stop.
        if (!on()) { stop(); return }
        // paint(true) right after mounting lets the mascot greet or remind on attach.
        host.addView(box, place()); paint(true)
        // 上下浮动
        bobAnimator?.cancel()
        // Bobs 4dp up and back over 1.8s in each direction, repeating without end.
        bobAnimator = ObjectAnimator.ofFloat(bot, "translationY", 0f, -dp(4).toFloat()).apply {
            duration = 1800; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { wearTv.translationY = bot.translationY - dp(14) }   // 角标跟着浮动
            start()
        }
        loop()
    }
    fun stop() { bobAnimator?.cancel(); Bg.main.removeCallbacks(tick) }
    /**
     * Removing before posting keeps at most one pending tick; once the box is detached the chain
     * stops itself.
     */
    private fun loop() { Bg.main.removeCallbacks(tick); if (box.parent != null) Bg.main.postDelayed(tick, 60000) }
    private val tick: Runnable = Runnable { paint(true); loop() }
    /**
     * Example at density 2 with host height 1600 and underBar 120: maxY = 1600-120-440 = 1040, so
     * a stored y of 1200 becomes 1040. On the left with default y 28, bottomMargin = 148; on the
     * right y is raised to at least 184, giving 304.
     */
    private fun place(): FrameLayout.LayoutParams {
        val p = pos(); right = p.optString("side") == "r"
        // 整体停在底部导航上方
        val maxY = Math.max(0, host.height - main.underBar - dp(220))
        // The clamp applies only once the host has been measured; before that any stored y passes.
        val y = p.optInt("y", dp(14)).coerceAtMost(if (host.height > 0) maxY else Int.MAX_VALUE)
        val x = if (right) Math.max(y, dp(92)) else y
        return FrameLayout.LayoutParams(-2, -2).apply {
            gravity = (if (right) android.view.Gravity.END else android.view.Gravity.START) or android.view.Gravity.BOTTOM
            leftMargin = dp(8); rightMargin = dp(8)
            bottomMargin = x + main.underBar
        }
    }

    /** 刷新小屏内容；talk 为真时可能主动说一句 */
    fun paint(talk: Boolean = false) {
        // Turning the mascot off takes effect here: the box is removed and the animation and tick
        // stop.
        if (!on()) { if (box.parent != null) { (box.parent as ViewGroup).removeView(box); stop() }; return }
        // Skipped while detached or mid-drag, so a repaint cannot reshuffle the dock under the
        // finger.
        if (box.parent == null || dragging) return
        // If the context fails, the old card content stays; a failed rank only empties the list,
        // so the idle text shows.
        val d = try { Island.ctx() } catch (e: Exception) { return }
        val rs = try {
            Island.rank(d.items, d.courses, d.now).filter { it.level != "past" }
        } catch (e: Exception) { emptyList() }
        // 23 点到 5 点换睡觉的图
        val sleepy = d.now.hour.let { it >= 23 || it < 5 }
        bot.setImageResource(if (sleepy) R.drawable.mascot_sleep else R.drawable.mascot)
        // A failure or empty emoji hides the badge.
        wearTv.text = try { Flow.wearEmoji() } catch (e: Exception) { "" }   // 跟随穿戴
        wearTv.visibility = if (wearTv.text.isEmpty()) View.GONE else View.VISIBLE
        // Only the top remaining row drives the card; the panel lists up to four.
        val row = rs.firstOrNull()
        val lv: String
        if (row != null) {
            // Checks run in order, so a course never gets the exam icon, and an exam beats the
            // homework type.
            scrIc.text = when {
                row.kind == "course" -> "📚"
                row.exam -> "📝"
                row.type == "作业" -> "✏️"
                else -> "📌"
            }
            scrT.text = row.title; scrS.text = row.reason; lv = row.level
            onTap = { open(row) }
        } else {
            scrIc.text = if (sleepy) "🌙" else "☕"
            scrT.text = if (sleepy) "夜深了，早点睡" else "手头没有要赶的事"
            scrS.text = if (sleepy) "睡饱了脑子才转得快" else "来一个番茄专注一下？"
            // In sleepy hours with nothing to do, the tap falls through to toggle() because onTap
            // is null.
            onTap = if (sleepy) null else ({ main.push(PlanPage(main)) })
            lv = "calm"
        }
        // late and now share one red, urgent is amber, calm is green, and any other level is blue.
        scrS.setTextColor(when (lv) { "late" -> 0xFFFF9B8A.toInt(); "now" -> 0xFFFF9B8A.toInt(); "urgent" -> 0xFFFFC46B.toInt(); "calm" -> 0xFFA8E6C6.toInt(); else -> 0xFF9FD0FF.toInt() })
        scrS.visibility = if (scrS.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Rearranges the dock only if the card or side changed.
        layoutDock()

        // ——— 主动开口：各项都可单独关 ———
        if (talk && win == null) {
            var msg = ""
            // 1. 问候：每个进程一次
            if (!greeted && opt("greet")) {
                greeted = true
                msg = try { Island.greet(d) } catch (e: Exception) { "" }
            }
            // 2. 快到点了主动提醒：每件事每个紧迫段每天只喊一次（本地持久记录去重）
            else if (opt("remind") && row != null && row.kind == "item"
                && row.level in setOf("late", "now", "urgent")
                && once("r:${row.key}:${row.level}")) {
                // The once key holds the level, so one item can speak again as it moves from
                // urgent to now to late, but only once per level per day.
                msg = if (row.level == "late") {
                    "「${row.title}」已经过期了，先补上吧！"
                } else if (row.level == "now") {
                    "「${row.title}」已经开始了${if (row.location.isNotEmpty()) "，在 ${row.location}" else ""}，快去吧！"
                } else {
                    "「${row.title}」${row.reason.ifEmpty { "快到了" }}，${
                        if (row.type == "作业") "别忘了哦" else if (row.location.isNotEmpty()) "在 ${row.location}" else "提前准备一下"
                    }"
                }
            }
            // 3. 教练建议：同一建议每 3 小时档只说一次
            if (msg.isEmpty() && Coach.on() && Coach.opt("lao")) {
                val sug = try { Coach.now() } catch (e: Exception) { null }
                if (sug != null && sug.mode in setOf("go", "rest", "sleep")) {
                    // With no top item, the mode itself is the dedup key.
                    val tk = sug.top?.key ?: sug.mode
                    if (once("coach:$tk:${d.now.hour / 3}")) msg = sug.say
                }
            }
            if (msg.isNotEmpty()) say(msg)
        }
    }

    /** 按开关与贴边方向排列宝箱和小屏（或收起后的竖条）；拖动时只留宝箱 */
    private fun layoutDock() {
        // The screen option defaults to true, so the card shows until folded.
        val wantScreen = opt("screen")
        val card = if (dragging) null else if (wantScreen) screenCard else tab
        // botBox is added once and is never removed by the reordering below.
        if (botBox.parent == null) dock.addView(botBox, LinearLayout.LayoutParams(dp(BOT + 4), dp(BOT + 6)))
        // 仅当内容变了才动 dock；贴右 [小屏, 宝箱]，贴左 [宝箱, 小屏]
        val order = if (card == null) listOf(botBox) else if (right) listOf(card, botBox) else listOf(botBox, card)
        // When the current children already match the wanted order, nothing is touched, which
        // keeps the per-minute repaint from replaying the entrance.
        if ((0 until dock.childCount).map { dock.getChildAt(it) } == order) return
        // True only when the card is about to be added fresh, so a side change or repaint does not
        // animate it again.
        val justWent = card === screenCard && screenCard.parent == null   // 刚展开才入场（重排不动画）
        (0 until dock.childCount).map { dock.getChildAt(it) }.forEach { if (it !== botBox) dock.removeView(it) }
        card?.let {
            // 负边距让小屏/竖条略微压在宝箱下面
            val lp = if (it === screenCard) LinearLayout.LayoutParams(-2, -2).apply {
                bottomMargin = dp(12); if (right) rightMargin = -dp(10) else leftMargin = -dp(10)
            } else LinearLayout.LayoutParams(dp(20), dp(30)).apply {
                bottomMargin = dp(20); if (right) rightMargin = -dp(6) else leftMargin = -dp(6)
            }
            if (it === screenCard) {
                screenCard.minimumWidth = dp(150)
                screenCard.setPadding(if (right) dp(12) else dp(18), dp(8),
                    if (right) dp(18) else dp(8), dp(8))
                fold.text = if (right) "›" else "‹"
            }
            if (it === tab) tab.text = if (right) "‹" else "›"
            // Index 0 puts the card before the mascot when docked right; index 1 puts it after
            // when docked left.
            dock.addView(it, if (right) 0 else 1, lp)
        }
        scrT.maxWidth = dp(190); scrS.maxWidth = dp(190)
        // 宝箱浮在小屏之上
        botBox.translationZ = dp(12).toFloat()
        // The card starts 8dp lower and transparent, then rises with a slight overshoot over
        // 300ms.
        if (justWent) { screenCard.alpha = 0f; screenCard.translationY = dp(8).toFloat()
            screenCard.animate().alpha(1f).translationY(0f).setDuration(300).setInterpolator(OvershootInterpolator(1.4f)).start() }
    }
    /** 收起/展开小屏 */
    private fun fold() {
        // Flips the stored screen option; the bubble is dropped because its place depended on the
        // old layout.
        setOpt("screen", !opt("screen"))
        bubble?.let { box.removeView(it) }; bubble = null; layoutDock()
    }

    /** 持久去重：同一键当天只返回一次 true；顺手清掉 3 天前的记录 */
    private fun once(k: String): Boolean {
        // Returns false if k was already recorded today; otherwise it records today and returns
        // true.
        val o = Kv.obj(SAID); val today = T.todayKey()
        if (o.optString(k) == today) return false
        // Entries whose stored day sorts below three days back are dropped on each new record, so
        // the map stays small.
        val cut = T.addDays(today, -3); o.keys().asSequence().toList().forEach { if (o.optString(it) < cut) o.remove(it) }
        o.put(k, today); Kv.setQuiet(SAID, o); return true
    }
    /**
     * Fired 7s after say(); hides whatever bubble is current at that moment.
     */
    private val hideBub: Runnable = Runnable { bubble?.let { dismissBub(it) } }
    private fun dismissBub(b: View) {
        // The field is cleared only if it still points at b, so a newer bubble is not forgotten.
        if (bubble === b) bubble = null
        // Turns off clicks during the 180ms fade so a second tap cannot toggle the panel again.
        b.isClickable = false
        b.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(180).withEndAction { (b.parent as? ViewGroup)?.removeView(b) }.start()
    }

    /** 说一句（气泡挂在宝箱上方），7s 后自动消失；点气泡关掉并切换面板，×按钮留 36dp 点击区 */
    fun say(msg: String) {
        // A previous bubble is removed at once, without fading, so only one is ever shown.
        bubble?.let { box.removeView(it) }
        val b = FrameLayout(main).apply frame@{
            // 30dp of right padding leaves room for the 36dp close target at the top-right corner.
            val t = main.text(msg, 13f, C.text).apply { setLineSpacing(0f, 1.35f); setPadding(dp(13), dp(10), dp(30), dp(10)) }
            val card = GradientDrawable().apply {
                setColor(C.card); setStroke(1, C.line)
                // 朝宝箱一侧的下角收小
                cornerRadii = (if (this@Lao.right) floatArrayOf(14f, 14f, 14f, 14f, 4f, 4f, 14f, 14f)
                    else floatArrayOf(14f, 14f, 14f, 14f, 14f, 14f, 4f, 4f))
                    .map { it * density }.toFloatArray()
            }
            background = card
            lift(this, 8, C.text)
            addView(t, FrameLayout.LayoutParams(-2, -2))
            addView(main.text("×", 18f, C.sub).apply {
                gravity = android.view.Gravity.CENTER
                // Cancels the timer before dismissing, so the later hide does not hit a newer
                // bubble.
                setOnClickListener { buzz(it); Bg.main.removeCallbacks(hideBub); dismissBub(this@frame) }
            }, FrameLayout.LayoutParams(dp(36), dp(36)).apply { gravity = android.view.Gravity.END or android.view.Gravity.TOP })
            // Tapping the bubble body dismisses it and also opens or closes the panel.
            setOnClickListener { Bg.main.removeCallbacks(hideBub); dismissBub(this); toggle() }
            // Caps text at 270dp, or less on narrow hosts, leaving 40dp of margin.
            t.maxWidth = Math.min(dp(270), host.width - dp(40))
        }
        // 气泡挂 box 顶端
        box.addView(b, 0, LinearLayout.LayoutParams(-2, -2).apply {
            bottomMargin = dp(6); gravity = if (right) android.view.Gravity.END else android.view.Gravity.START
            leftMargin = dp(6); rightMargin = dp(6)
        })
        box.gravity = if (!right) android.view.Gravity.START else android.view.Gravity.END
        bubble = b
        // The pop-in pivots from the side nearest the mascot.
        b.alpha = 0f; b.scaleX = 0.9f; b.scaleY = 0.9f; b.pivotX = if (right) dp(260).toFloat() else 0f; b.pivotY = dp(40).toFloat()
        b.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(OvershootInterpolator(1.5f)).start()
        // Wiggles the mascot 6, -4, 3 degrees and back over 700ms while it speaks.
        ObjectAnimator.ofFloat(bot, "rotation", 0f, 6f, -4f, 3f, 0f).apply { duration = 700; start() }
        Bg.main.removeCallbacks(hideBub); Bg.main.postDelayed(hideBub, 7000)
    }

    /** 宝箱拖动：轻点切换面板，拖拽松手贴到较近一侧并带回弹，持久化左右 + 高度。 */
    private fun drag() {
        // Locals captured by the listener persist across events; dx and dy hold the raw touch
        // origin.
        var dx = 0f; var dy = 0f; var moved = false
        botBox.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                // Shrinks the mascot slightly as press feedback; UP or CANCEL restores it.
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; moved = false; bot.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80).start() }
                MotionEvent.ACTION_MOVE -> {
                    // Until the combined travel |dx|+|dy| reaches 8dp, the gesture still counts as
                    // a tap.
                    if (!moved && (Math.abs(e.rawX - dx) + Math.abs(e.rawY - dy) < dp(8))) return@setOnTouchListener true
                    if (!moved) {
                        moved = true; dragging = true; buzz(botBox)
                        // 不让父布局抢走后续触摸
                        botBox.parent.requestDisallowInterceptTouchEvent(true)
                        // 拖之前先收起气泡和面板
                        Bg.main.removeCallbacks(hideBub)
                        bubble?.let { box.removeView(it) }; bubble = null
                        // The panel is closed so it cannot be left pointing at the old position.
                        close()
                        // The mascot's window position before layoutDock removes the card, used to
                        // compensate for the shift.
                        val loc0 = IntArray(2); botBox.getLocationInWindow(loc0)
                        layoutDock()
                        // 重排后宝箱位置会变，把位移差折进起点，拖动不跳
                        box.translationX = 0f; box.translationY = 0f
                        // Example: removing a card to its left shifts the mascot 160px left, so dx
                        // drops by 160 and later translations add 160, keeping the mascot under
                        // the finger.
                        box.post {
                            val loc1 = IntArray(2); botBox.getLocationInWindow(loc1)
                            dx -= (loc0[0] - loc1[0]); dy -= (loc0[1] - loc1[1])
                        }
                        bobAnimator?.pause()
                        bot.animate().scaleX(1.15f).scaleY(1.15f).setDuration(150).start()
                        shadow.animate().scaleX(1.4f).alpha(0.6f).translationY(dp(6).toFloat()).setDuration(150).start()
                    }
                    // 跟手平移，夹在宿主内、导航条之上
                    box.translationX = (e.rawX - dx).coerceIn(-box.left.toFloat(), (host.width - box.right).toFloat())
                    box.translationY = (e.rawY - dy).coerceIn(-box.top.toFloat(),
                        (host.height - main.underBar - box.bottom).toFloat())
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    bot.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
                    // A tap toggles the panel only on UP; a cancelled press just restores the
                    // scale.
                    if (!moved) { if (e.actionMasked == MotionEvent.ACTION_UP) { buzz(botBox); toggle() }; return@setOnTouchListener true }
                    shadow.animate().scaleX(1f).alpha(1f).translationY(0f).setDuration(200).start()
                    bobAnimator?.resume()
                    // Layout position plus translation is where the user let go.
                    val X = box.left + box.translationX; val Y = box.top + box.translationY   // 视觉位置
                    // The side is chosen by whether the box centre is past the host's horizontal
                    // middle.
                    val newSide = if (box.width / 2f + X > host.width / 2f) "r" else "l"
                    // Y 夹在导航条之上
                    val newY = (host.height - main.underBar - (box.height + Y))
                        .toInt().coerceIn(0, Math.max(0, host.height - main.underBar - dp(220)))
                    Kv.setQuiet(POS, pos().put("side", newSide).put("y", newY))
                    // place() reads the just-written side and height back and updates right.
                    box.layoutParams = place()
                    // After layout, the box is offset back to where it was dropped and springs to
                    // its new slot; only then does dragging clear and the card return.
                    box.post {                        // 新位置上从原视觉位置回弹到位
                        box.translationX = X - box.left; box.translationY = Y - box.top
                        box.animate().translationX(0f).translationY(0f).setDuration(320)
                            .setInterpolator(OvershootInterpolator(1.1f)).withEndAction { dragging = false; layoutDock() }.start()
                    }
                }
                else -> return@setOnTouchListener false
            }
            // Consumes DOWN so the later MOVE and UP events reach this listener.
            true
        }
    }

    private fun toggle() {
        if (win != null) close() else panel()
    }

    fun isOpen() = win != null
    fun isAttached() = box.parent != null
    /**
     * Clears the answer too, so the next opening shows the sample chips.
     */
    fun close() { win?.let { host.removeView(it) }; veil?.let { host.removeView(it) }; win = null; veil = null; answer = null; Dialogs.hideKeyboard(host) }

    /** 打开一行对应的页面 */
    private fun open(r: Island.Row) {
        close()
        when {
            r.kind == "course" -> main.push(CoursePage(main))
            r.type == "作业" -> main.selectTab(1)
            r.key.isNotEmpty() -> main.push(ItemPage(main, r.key))
        }
    }

    /**
     * Rebuilds the whole panel on every call; toggle, ask, fold and the done check all reuse it to
     * refresh.
     */
    private fun panel() {
        // Context failure leaves the panel unchanged; rank errors are not caught here.
        val d = try { Island.ctx() } catch (e: Exception) { return }
        val rs = Island.rank(d.items, d.courses, d.now).filter { it.level != "past" }
        // The old panel is replaced but an existing veil is kept, so its fade-in is not replayed.
        win?.let { host.removeView(it) }
        if (veil == null) {   // 面板背后的半透明遮罩，点它关闭
            val v = View(main).apply { setBackgroundColor(C.alpha(0xFF080E20.toInt(), 0.14f))
                isClickable = true; setOnClickListener { close() }; alpha = 0f
                animate().alpha(1f).setDuration(180).start() }
            veil = v
            // Inserted at the box's index so it lies under the mascot; if the box is missing,
            // indexOfChild gives -1 and 0 is used.
            host.addView(v, Math.max(host.indexOfChild(box), 0), FrameLayout.LayoutParams(-1, -1))
        }
        val inner = LinearLayout(main).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(12)); isClickable = true
            background = round(C.card, dp(22), C.line, 1)
            lift(this, 14, C.text)
        }
        inner.addView(row(main).apply {
            addView(main.text("${hello(d.now.hour)}${if (d.name.isNotEmpty()) "，${d.name}" else ""} 👋", 16f, C.text, HEAVY, 1),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(main.text("×", 22f, C.sub).apply { setPadding(dp(12), 0, dp(4), 0); setOnClickListener { close() } })
        })
        inner.addView(main.text("先做这些", 11.5f, C.sub, SEMI).apply { letterSpacing = 0.1f; setPadding(0, dp(10), 0, dp(2)) })
        if (rs.isEmpty()) inner.addView(main.text("手头没有要赶的事，去专注一会儿或者早点休息吧 ☕", 13f, C.sub).apply { setPadding(0, dp(6), 0, dp(6)) })
        rs.take(4).forEachIndexed { i, r ->
            if (i > 0) inner.addView(hline(main))
            val rw = row(main).apply {
                setPadding(0, dp(9), 0, dp(9))
                // Item rows get a tappable square in front; course rows get a book icon instead.
                if (r.kind == "item") addView(View(main).apply {
                    background = round(Color.TRANSPARENT, dp(6), C.accent, dp(2))
                    // Marks the item, emits "data" and shows a cheer, then redraws 60ms later only
                    // if the panel is still open, dropping any answer.
                    setOnClickListener { buzz(it); Items.toggleDone(r.key); Bus.emit("data"); Cheer.show(main, "item")
                        // 稍等一拍再重画面板
                        Bg.main.postDelayed({ if (win != null) { answer = null; panel() } }, 60) }
                }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(10) })
                else addView(main.text("📚", 16f).apply { setPadding(0, 0, dp(10), 0) })
                addView(col(main).apply {
                    addView(main.text(if (r.exam) "📝 ${r.title}" else r.title, 14f, C.text, SEMI, 1))
                    addView(main.text("${r.type} · ${r.whenText}${if (r.location.isEmpty()) "" else " · ${r.location}"}", 11.5f, C.sub, null, 1))
                    setOnClickListener { open(r) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Reason text is amber for urgent, red for now or late, grey otherwise, at most 2
                // lines and 92dp wide.
                addView(main.text(r.reason, 11.5f, when (r.level) { "urgent" -> 0xFFC27803.toInt(); "now", "late" -> C.red; else -> C.sub }, SEMI, 2)
                    .apply { gravity = android.view.Gravity.END; maxWidth = dp(92); setPadding(dp(8), 0, 0, 0) })
            }
            inner.addView(rw)
        }
        // Only four rows are listed; with 7 rows the link reads 3 more and opens the full question
        // page.
        if (rs.size > 4) inner.addView(main.text("还有 ${rs.size - 4} 件 ›", 12f, C.accent).apply { setPadding(0, dp(2), 0, dp(2)); setOnClickListener { close(); main.push(AskPage(main)) } })
        // 有回答时显示回答，否则显示示例问句
        answer?.let { a ->
            inner.addView(col(main).apply {
                bg(C.mutedBg, 14); pad(12, 10)
                addView(main.text(askQ, 11.5f, C.sub))
                addView(main.text(a.text, 13.5f, C.text).apply { setLineSpacing(0f, 1.35f); setPadding(0, dp(3), 0, 0) })
                (a.lines.take(5) + a.list.take(4).map { it.title + if (it.reason.isEmpty()) "" else " · ${it.reason}" }).forEach { ln -> addView(main.text("· $ln", 12.5f, C.text)) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        } ?: row(main).apply {
            listOf("最近哪件事最急？", "明天要干什么？", "今天有什么课？").forEach { q ->
                addView(main.text(q, 12f, C.accent, SEMI, 1).apply {
                    setPadding(dp(10), dp(5), dp(10), dp(5)); bg(C.selected, 14)
                    setOnClickListener { ask(q) }
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
            }
        }.let { chips -> HorizontalScrollView(main).apply { isHorizontalScrollBarEnabled = false; addView(chips) }.let { hs ->
            inner.addView(hs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }) } }
        val input = main.input("问捞捞，比如：明天有什么课")
        inner.addView(row(main).apply {
            bg(C.mutedBg, 14, C.line); setPadding(dp(12), 0, dp(4), 0)
            input.background = null; input.setPadding(0, dp(9), 0, dp(9)); input.textSize = 13.5f
            input.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEND; input.setSingleLine(true)
            // Any editor action sends the text, not only the send key.
            input.setOnEditorActionListener { v, _, _ -> ask(v.text.toString()); true }
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            addView(main.text("问", 13f, -1, BOLD).apply { setPadding(dp(14), dp(6), dp(14), dp(6)); bg(C.accent, 10)
                setOnClickListener { ask(input.text.toString()) } })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        inner.addView(row(main).apply {
            setPadding(0, dp(12), 0, 0)
            addView(main.text("打开完整问答 ›", 12f, C.accent, SEMI).apply { setOnClickListener { close(); main.push(AskPage(main)) } })
            addView(View(main), LinearLayout.LayoutParams(0, 1, 1f))
            // Rebuilds the panel right after folding so this label flips.
            addView(main.text(if (opt("screen")) "收起小屏幕" else "显示小屏幕", 12f, C.sub).apply { setOnClickListener { fold(); panel() } })
            addView(main.text("  ·  ", 12f, C.mutedText))
            addView(main.text("让捞捞休息", 12f, C.sub).apply { setOnClickListener {
                // After confirmation the mascot is switched off and paint() removes it from the
                // host.
                close(); Dialogs.confirm(main, "让捞捞休息？", "只在这台手机上；以后在「我的 → 趣味与效率」里可以再叫它出来。", "休息") { setOn(false); paint() } } })
        })
        // 面板朝宝箱上下空间较大的一侧展开
        val loc = IntArray(2).also { botBox.getLocationInWindow(it) }
        val hloc = IntArray(2).also { host.getLocationInWindow(it) }
        // Mascot top and bottom in host coordinates.
        val botTop = loc[1] - hloc[1]; val botBot = botTop + botBox.height
        val spaceTop = botTop - dp(16)
        val spaceBot = host.height - main.underBar - botBot - dp(16)   // 宝箱底沿到导航上沿
        // Example at density 2: host 1600, underBar 120, botTop 400, frame 140 high gives spaceTop
        // 368 and spaceBot 908, so the panel opens downward.
        val openDown = spaceTop < spaceBot
        // 外层 ScrollView：卡片过高时可滚动
        val scroll = ScrollView(main).apply {
            isVerticalScrollBarEnabled = false; clipToPadding = false
            setPadding(dp(4), dp(4), dp(4), dp(16)); addView(inner)
        }
        // 量出实际高度后，超出可用空间就限高（至少 240dp）
        scroll.post {
            val allow = if (openDown) spaceBot else spaceTop
            if (scroll.height > allow) scroll.layoutParams = (scroll.layoutParams as FrameLayout.LayoutParams)
                .apply { height = Math.max(dp(240), allow) }
        }
        // Width is 320dp or the host width minus 24dp, whichever is smaller.
        host.addView(scroll, FrameLayout.LayoutParams(Math.min(dp(320), host.width - dp(24)), -2).apply {
            gravity = (if (openDown) android.view.Gravity.TOP else android.view.Gravity.BOTTOM) or
                (if (right) android.view.Gravity.END else android.view.Gravity.START)
            leftMargin = dp(8); rightMargin = dp(8)
            // Opening down, the panel starts 4dp above the mascot's bottom; opening up, it ends
            // 8dp below the mascot's top.
            if (openDown) topMargin = botBot - dp(4) else bottomMargin = host.height - botTop - dp(8)
        })
        win = scroll
        // Scaling pivots from the mascot's corner so the panel grows out of it.
        inner.pivotY = if (openDown) 0f else dp(400).toFloat(); inner.pivotX = if (right) dp(300).toFloat() else 0f
        inner.alpha = 0f; inner.scaleX = 0.92f; inner.scaleY = 0.92f
        inner.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(OvershootInterpolator(1.2f)).start()
        // Done last, so the mascot sits above both the veil and the panel just added.
        box.bringToFront()   // 宝箱始终在遮罩和面板之上
    }

    /**
     * The last question, shown as the heading of the answer block.
     */
    private var askQ = ""
    /**
     * Blank input is ignored; a null answer uses Island.fallback(), and any exception shows a
     * fixed apology as the answer.
     */
    private fun ask(q0: String) {
        val q = q0.trim(); if (q.isEmpty()) return
        askQ = q
        answer = try { Island.answer(q, Island.ctx()) ?: Island.fallback() } catch (e: Exception) { Island.Answer("我这会儿有点懵，换个问法试试？") }
        Dialogs.hideKeyboard(host)
        // The answer is saved and put back around the rebuild, so it is still set afterwards.
        val keep = answer
        panel()   // 重画面板，保留回答
        answer = keep
    }

    /**
     * Boundaries: before 5, 5–8, 9–11, 12–13, 14–17, then 18 and later.
     */
    private fun hello(h: Int) = when { h < 5 -> "夜深了"; h < 9 -> "早上好"; h < 12 -> "上午好"; h < 14 -> "中午好"; h < 18 -> "下午好"; else -> "晚上好" }

    companion object {
        const val LS = "island_v1"
        const val POS = "lao_pos_android_v1"     // 位置 + 开关
        private const val SAID = "lao_said_v1"  // 主动开口去重
        /**
         * Lives in the companion, so it resets only with the process and is shared by every Lao
         * instance.
         */
        private var greeted = false              // 问候：每个进程一次

        fun pos() = Kv.obj(POS)
        /**
         * A missing "off" flag means shown.
         */
        fun on() = !pos().optBoolean("off")
        /**
         * Turning on deletes the flag instead of storing false.
         */
        fun setOn(v: Boolean) { val p = pos(); if (v) p.remove("off") else p.put("off", true); Kv.setQuiet(POS, p) }
        /**
         * Options that were never set count as true.
         */
        fun opt(k: String) = Kv.obj(LS).optBoolean(k, true)
        fun setOpt(k: String, v: Boolean) { val p = Kv.obj(LS); p.put(k, v); Kv.set(LS, p) }
    }
}
