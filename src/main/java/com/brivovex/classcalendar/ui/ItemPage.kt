package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.brivovex.classcalendar.core.SrcCheck

// 原文核验：按片段拼接原文，带标签的片段按标签着色并加粗
fun srcSpan(sc: SrcCheck.Result): CharSequence {
    val sb = SpannableStringBuilder()
    for (s in sc.segs) {
        // start is taken before appending so each span covers only this segment.
        val start = sb.length
        sb.append(s.t)
        // Segments with an empty tag stay as plain text.
        if (s.c.isEmpty()) continue
        // Any tag other than t or l falls through to orange. Backgrounds use #AARRGGBB with a 0x1A
        // alpha.
        val (fg, bg) = when (s.c) {
            "t" -> "#3e63dd" to "#1A3e63dd"   // 蓝
            "l" -> "#2b8a3e" to "#1A2f9e44"   // 绿
            else -> "#e2551f" to "#1Aff6a3d" // 橙
        }
        sb.setSpan(ForegroundColorSpan(Color.parseColor(fg)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(BackgroundColorSpan(Color.parseColor(bg)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return sb
}
