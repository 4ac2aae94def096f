/*
 * Vertical scroll view capped at maxH that claims a drag from its parent while its content can
 * scroll. It hands the drag back once it pushes past the top or bottom, and the shared busy flag
 * records whether such a claim is active.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

// 限高的内层滚动：内容可滚时拦住外层，拖到头/尾后把触摸交还外层
class InnerScroll(ctx: Context, private val maxH: Int) : ScrollView(ctx) {
    private var y0 = 0f

    companion object {
        // 所有实例共用：是否有内层滚动正在占用触摸
        @JvmStatic
        var busy = false
    }

    init {
        isVerticalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER
    }

    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))

    val scrollable get() = canScrollVertically(1) || canScrollVertically(-1)
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                y0 = e.rawY; if (scrollable) {
                busy = true; parent?.requestDisallowInterceptTouchEvent(true)
            }
            }

            MotionEvent.ACTION_MOVE -> if (busy) {
                val d = e.rawY - y0
                // d is measured from the ACTION_DOWN position; a downward drag with nothing above,
                // or an upward drag with nothing below, releases the parent.
                if ((d > 0 && !canScrollVertically(-1)) || (d < 0 && !canScrollVertically(1))) {
                    busy = false; parent?.requestDisallowInterceptTouchEvent(false)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> busy = false
        }
        return super.dispatchTouchEvent(e)
    }
}
