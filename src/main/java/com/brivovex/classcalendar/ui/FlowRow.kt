/*
 * Places children left to right and starts a new row when the next child would pass the content
 * width, with hGap between items and vGap between rows. onLayout repeats onMeasure's wrapping
 * rule, so the two must change together.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.ViewGroup

/** 自动换行容器 */
class FlowRow(ctx: Context, private val hGap: Int, private val vGap: Int) : ViewGroup(ctx) {
    init { clipChildren = false }
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val maxW = MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            measureChild(c, MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), 0)
            // The x > 0 test lets an over-wide child sit alone on its row. Since x already
            // includes the trailing gap, with maxW 100, hGap 8 and 40px children the third child
            // wraps because 96 + 40 > 100.
            if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += rowH + vGap; rowH = 0 }
            x += c.measuredWidth + hGap; rowH = maxOf(rowH, c.measuredHeight)
        }
        setMeasuredDimension(MeasureSpec.getSize(wSpec), y + rowH + paddingTop + paddingBottom)
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += rowH + vGap; rowH = 0 }
            c.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + c.measuredWidth, paddingTop + y + c.measuredHeight)
            x += c.measuredWidth + hGap; rowH = maxOf(rowH, c.measuredHeight)
        }
    }
}
