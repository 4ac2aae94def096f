/*
 * Wraps a ScrollView so that pulling down from the top triggers a refresh. A hint label sits
 * beneath the scroll view. The scroll view's touch dispatch detects a downward drag at scrollY 0
 * and calls drag(), which shifts content and fades in the hint. On release, release() either
 * starts refreshing or calls done() to snap back. refreshing blocks new pulls until the caller
 * invokes the callback passed to onRefresh. A null onRefresh or InnerScroll.busy leaves plain
 * scrolling.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

class PullScroll(ctx: Context, private val onRefresh: ((done: () -> Unit) -> Unit)?) : FrameLayout(ctx) {
    val content = ctx.col()
    private val hint = ctx.text("下拉刷新", 12.5f, C.sub).apply { gravity = Gravity.CENTER }
    val scroll: ScrollView
    private var refreshing = false

    init {
        // Added first, so it is drawn beneath the scroll view and shows only when content is
        // shifted down.
        addView(hint, LayoutParams(-1, dp(48)))
        scroll = object : ScrollView(ctx) {
            private var pulling = false
            private var startY = 0f
            // Pulling down while already at the top drags the content instead of scrolling.
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                if (onRefresh != null && !refreshing && !InnerScroll.busy) {
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN -> { startY = ev.rawY; pulling = false }
                        MotionEvent.ACTION_MOVE -> {
                            val dy = ev.rawY - startY
                            if (scrollY == 0 && dy > 0) {
                                // Content moves at 45% of finger travel, so a 200px pull gives
                                // drag(90).
                                pulling = true; drag(dy * 0.45f)
                                return super.dispatchTouchEvent(ev)
                            } else if (pulling) { drag(0f); pulling = false }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            if (pulling) { pulling = false; release() }
                        }
                    }
                }
                return super.dispatchTouchEvent(ev)
            }
        }
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(content, LayoutParams(-1, -2))
        addView(scroll, LayoutParams(-1, -1))
        hint.alpha = 0f
    }

    private fun drag(d: Float) {
        val v = minOf(d, dp(120).toFloat())
        content.translationY = v
        hint.alpha = minOf(1f, v / dp(56))
        // The hint is fully visible at 56dp. The 64dp threshold matches the one in release().
        hint.text = if (v > dp(64)) "松开刷新" else "下拉刷新"
    }

    private fun release() {
        // At density 2 the threshold is 128px, so the finger must travel about 285px.
        if (content.translationY > dp(64)) {
            refreshing = true; hint.text = "正在刷新…"
            content.animate().translationY(dp(44).toFloat()).setDuration(150).start()
            // The caller must invoke this callback, or refreshing stays true and all later pulls
            // are ignored.
            onRefresh?.invoke { done() }
        } else done()
    }

    private fun done() {
        refreshing = false
        content.animate().translationY(0f).setDuration(200).start()
        hint.animate().alpha(0f).setDuration(200).start()
    }
}
