/*
 * Renders a random-draw page for a class roster: a roster card, a result stage, pick-count and
 * no-repeat controls, and buttons that draw names, split the roster into groups or clear the draw
 * history. The roster and draw history are read from and written through Tools, while the page
 * keeps only the pick count, the no-repeat flag and the last result or grouping. Each change calls
 * render, which rebuilds the body from that state. Result and groups are kept apart: setting one
 * clears the other, and the stage shows groups whenever any exist.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Tools
import java.security.SecureRandom
import java.util.Random

class DrawPage(a: Main) : Page(a) {
    private lateinit var body: LinearLayout
    private var pickCount = 1
    private var noRepeat = true
    private var result: List<String> = emptyList()
    private var groups: List<List<String>> = emptyList()

    override fun build(): View = scaffold("随机抽签", body = { body = it })

    override fun render(): Unit = with(ctx) {
        // make sure the page view has been built
        view
        body.keepScroll()
        val names = Tools.drawNames()
        val picked = Tools.drawPicked()

        // 名单
        val lst = card(16, 18)
        lst.addView(row().apply {
            addView(text("名单 · ${names.size} 人", 15.5f, C.text, BOLD), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(if (names.isEmpty()) "填写名单" else "修改", 13.5f, C.accent, SEMI).apply {
                pad(10, 6); press(C.selected, 10)
                tap { editNames() }
            })
        })
        lst.add(text(
            if (names.isEmpty()) "把全班名字粘贴进来，一行一个，或者用逗号、顿号隔开"
            else names.take(40).joinToString("、") + if (names.size > 40) " …" else "",
            13f, C.sub, lines = 3), top = 6)
        body.addView(lst)

        // With an empty roster, rendering stops after the card and a fill-in button, so no draw or
        // group controls appear.
        if (names.isEmpty()) {
            body.add(button("填写名单") { editNames() }, top = 16)
            return@with
        }

        // 结果区
        val stage = HeroBox(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            pad(20, 24); margins(top = 14)
        }
        if (groups.isNotEmpty()) {
            stage.addView(text("分好了 · ${groups.size} 组", 13f, C.sub, SEMI))
            groups.forEachIndexed { i, g ->
                stage.add(text("第 ${i + 1} 组：${g.joinToString("、")}", 14.5f, C.heroText, SEMI).apply {
                    gravity = Gravity.START
                }, top = 8)
            }
        } else {
            stage.addView(text(if (result.isEmpty()) "准备好了吗？" else "抽中了", 13f, C.sub, SEMI))
            // The font shrinks as the result grows: an empty result shows the die at 44, one to
            // three names at 32, and more names at 22.
            stage.add(text(
                if (result.isEmpty()) "🎲" else result.joinToString("  "),
                if (result.isEmpty()) 44f else if (result.size > 3) 22f else 32f,
                C.heroText, HEAVY
            ).apply { gravity = Gravity.CENTER }, top = 8)
        }
        body.addView(stage)

        // 抽几个
        body.add(Seg(ctx, listOf("抽 1 个", "抽 2 个", "抽 3 个", "抽 5 个"), listOf(1, 2, 3, 5).indexOf(pickCount)) {
            // The index maps back through the same list that indexOf uses on the line above, so
            // the selected segment matches pickCount; changing it does not re-render.
            pickCount = listOf(1, 2, 3, 5)[it]
        }, top = 14)

        body.add(Toggle(ctx, "抽过的不再抽", if (noRepeat) "已抽 ${picked.size} / ${names.size}，全抽完自动重新开始" else "每次都从全部名单里抽", noRepeat) {
            noRepeat = it; render()
        }, top = 10)

        body.add(button("开始抽签") { roll(it) }, top = 14)

        body.addView(row().apply {
            margins(top = 10)
            addView(soft("随机分组") { pickGroups() }, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(soft("重新开始", C.mutedBg, C.sub) {
                Tools.resetDraw(); result = emptyList(); groups = emptyList()
                a.toast("已清空抽过的记录"); render()
            }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { leftMargin = dp(10) })
        })

        if (picked.isNotEmpty() && noRepeat) {
            body.add(text("已抽过：${picked.takeLast(60).joinToString("、")}", 12.5f, C.sub), top = 14)
        }
    }

    private fun roll(v: View) {
        groups = emptyList()
        val names = Tools.drawNames()
        // The real pick is taken from Tools before the animation starts; the shuffled frames
        // before it only show the same number of random names.
        val finalPick = Tools.draw(pickCount, noRepeat)
        var tick = 0
        val shuffler = object : Runnable {
            override fun run() {
                // tick is compared before it is incremented, so nine random frames run with delays
                // rising from 72 ms to 168 ms (60 + tick × 12 for tick 1 to 9), and the tenth call
                // shows finalPick.
                if (tick++ < 9) {
                    result = names.shuffled().take(finalPick.size)
                    render(); buzz(v)
                    Bg.main.postDelayed(this, 60L + tick * 12)
                } else {
                    result = finalPick
                    render(); v.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)
                }
            }
        }
        shuffler.run()
    }

    private fun pickGroups() {
        val names = Tools.drawNames()
        val opts = listOf(2, 3, 4, 5, 6, 8, 10)
        // Each label uses ceiling division for the group size: 31 names in 4 groups gives (31 + 3)
        // / 4 = 8.
        Dialogs.sheet(ctx, "分成几组？", opts.map { "$it 组（每组约 ${(names.size + it - 1) / it} 人）" }) { i ->
            val n = opts[i]
            val shuffled = names.shuffled(Random(SecureRandom().nextLong()))
            // Names are dealt round-robin by index: 7 names in 3 groups give positions 0, 3, 6 /
            // 1, 4 / 2, 5. Groups left empty when n exceeds the roster size are dropped.
            groups = (0 until n).map { x -> shuffled.filterIndexed { idx, _ -> idx % n == x } }.filter { it.isNotEmpty() }
            result = emptyList(); render()
        }
    }

    private fun editNames() = Dialogs.prompt(ctx, "名单", Tools.drawNames().joinToString("\n"), "一行一个名字，也可以用逗号隔开", multi = true) {
        // Saving a new roster discards any shown result or groups, since they may name people no
        // longer listed.
        Tools.setNames(it); result = emptyList(); groups = emptyList(); render()
    }
}
