/*
 * A round "+" button sits at the bottom-right of host. Each tap re-reads items: a single item runs
 * at once, and several open a list of rows above the button over a dimming shade on main.rootView.
 * While the menu is open, the button is moved from host into the root at the same window position
 * so it draws above the shade. home remembers where it came from. close puts it back and fades the
 * shade and menu out before removing them.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// 悬浮 + 按钮；多于一项时弹出菜单，只有一项时直接执行
class Fab(
    private val main: Main,
    host: FrameLayout,
    private val items: () -> List<FabItem>,
) {
    private var menu: LinearLayout? = null
    private var mask: View? = null
    /**
     * This holds the button's original parent and layout params; it is non-null only while the
     * menu is open.
     */
    private var home: Pair<FrameLayout, ViewGroup.LayoutParams>? = null
    private val btn: TextView = main.text("+", 30f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        press(C.accent, 18, ripple = C.alpha(Color.WHITE, .3f))
        elevation = dp(6).toFloat()
        tap { toggle() }
    }

    init {
        host.addView(btn, FrameLayout.LayoutParams(main.dp(58), main.dp(58)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            rightMargin = main.dp(20); bottomMargin = main.dp(20)
        })
        // 布局后检查：若 host 位于 tabArea 之内，把按钮上移底栏的高度
        btn.post {
            var p: ViewParent? = host.parent
            while (p != null && p !== main.tabArea) p = p.parent
            if (p != null) btn.translationY = -main.underBar.toFloat()
        }
    }

    val open get() = menu != null

    fun toggle() { if (open) close() else show() }

    private fun show() {
        val list = items()
        // With no items, a tap does nothing and the button does not rotate.
        if (list.isEmpty()) return
        if (list.size == 1) { list[0].run(); return }   // 只有一项：直接执行，别弹孤零零的菜单
        btn.buzz()
        val root = main.rootView
        val shade = View(main).apply {
            // The dark theme uses a denser black scrim than the light theme's tinted one.
            setBackgroundColor(if (C.dark) 0x8C000000.toInt() else 0x73080E20)
            alpha = 0f; isClickable = true; setOnClickListener { close() }
        }
        root.addView(shade, FrameLayout.LayoutParams(-1, -1))
        shade.animate().alpha(1f).setDuration(180).start()

        // 菜单贴在按钮上方
        val loc = IntArray(2); btn.getLocationInWindow(loc)
        val rloc = IntArray(2); root.getLocationInWindow(rloc)
        // This is the distance from the root's bottom edge up to the button's top, plus 14dp. With
        // a root height of 2000 and a button top at 1800, it is 200 plus the gap.
        val menuBottom = root.height - (loc[1] - rloc[1]) + main.dp(14)

        val panel = main.col().apply {
            gravity = Gravity.END
            list.forEachIndexed { i, item ->
                val row = main.row().apply {
                    pad(14, 10, 18, 10)
                    background = round(C.card, main.dp(24), C.line, main.dp(1))
                    elevation = main.dp(4).toFloat()
                    addView(main.text(item.icon, 18f))
                    addView(main.text(item.text, 15f, C.text, BOLD).apply { pad(8, 0, 0, 0) })
                    isClickable = true
                    setOnClickListener { close(); item.run() }
                    // Rows start faded, lowered and shrunk, then animate in with a 35ms stagger
                    // per index.
                    alpha = 0f; translationY = main.dp(14).toFloat(); scaleX = .92f; scaleY = .92f
                }
                addView(row, LinearLayout.LayoutParams(-2, -2).apply { topMargin = main.dp(if (i == 0) 0 else 10) })
                row.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setStartDelay(i * 35L).setDuration(220).setInterpolator(OvershootInterpolator(1.3f)).start()
            }
        }
        root.addView(panel, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            rightMargin = main.dp(20); bottomMargin = menuBottom
        })
        mask = shade
        menu = panel
        btn.animate().rotation(45f).setDuration(180).start()
        // 菜单打开期间按钮暂移到 root 顶层，位置不变，压在遮罩之上
        val blp = FrameLayout.LayoutParams(btn.width, btn.height).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            rightMargin = root.width - (loc[0] - rloc[0]) - btn.width
            // getLocationInWindow includes translationY, and the view keeps its translation after
            // the move. Adding translationY back lowers the layout slot so the translation lifts
            // it to the same on-screen spot.
            bottomMargin = root.height - (loc[1] - rloc[1]) - btn.height + btn.translationY.toInt()
        }
        val h = btn.parent as FrameLayout
        home = h to btn.layoutParams
        h.removeView(btn)
        root.addView(btn, blp)
    }

    fun close() {
        // When nothing is open, close returns early. The fields are cleared before the animations,
        // so open reads false at once.
        val m = mask ?: return
        val me = menu
        mask = null; menu = null
        home?.let { (h, lp) -> (btn.parent as? ViewGroup)?.removeView(btn); h.addView(btn, lp) }
        home = null
        btn.animate().rotation(0f).setDuration(160).start()
        // Removal waits for the fade-out to finish so the shade disappears smoothly.
        m.animate().alpha(0f).setDuration(150).withEndAction { main.rootView.removeView(m) }.start()
        me?.animate()?.alpha(0f)?.setDuration(120)?.withEndAction { main.rootView.removeView(me) }?.start()
    }
}
