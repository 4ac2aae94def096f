/*
 * A horizontal row of equal-width text cells with one highlighted index. A tap or pick sets sel
 * and repaints, but only a tap calls onPick.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** 等宽分段控件：选中项为卡片底 + 强调色。 */
class Seg(
    ctx: Context,
    val opts: List<String>,
    var sel: Int,
    val onPick: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Cells are kept in opts order, so a cell's index is the option index that paint compares with
     * sel.
     */
    private val cells = mutableListOf<TextView>()

    init {
        orientation = HORIZONTAL
        bg(this, C.mutedBg, 14)
        pad(this, 3)
        opts.forEachIndexed { i, label ->
            val t = text(ctx, label, 14f, C.sub, SEMI).apply {
                gravity = Gravity.CENTER
                pad(this, 10, 7)
                tap {
                    sel = i
                    paint()
                    onPick(i)
                }
            }
            // Zero width with weight 1 splits the row evenly; three options each get a third.
            addView(t, LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            cells.add(t)
        }
        // Applies the constructor's sel; an out-of-range sel highlights no cell.
        paint()
    }

    fun pick(i: Int) {
        sel = i
        paint()
    }

    private fun paint() {
        cells.forEachIndexed { i, t ->
            if (i == sel) {
                bg(t, C.card, 11)
                t.setTextColor(C.accent)
            } else {
                // Clears the highlight a cell may keep from an earlier selection.
                t.background = null
                t.setTextColor(C.sub)
            }
        }
    }
}
