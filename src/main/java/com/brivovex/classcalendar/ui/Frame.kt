/*
 * Builds common page pieces in code: a header row, a page scaffold with a pull-to-refresh scroll
 * area, section titles, empty-state boxes, settings-style cells and toasts. scaffold stacks the
 * header above a PullScroll that takes the remaining height and hands that scroll area's content
 * column to the body callback. keepScroll clears such a body while remembering the scroll offset,
 * so the caller can rebuild it in place.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

fun Page.header(title: String, right: View? = null) = row(ctx).apply {
    pad(6, 6, 12, 6); minimumHeight = dp(this, 52)
    addView(ctx.text("‹", 30f, C.text).apply {
        gravity = Gravity.CENTER; press(0, 20); tap { a.onBackPressed() }
    }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
    // Zero width with weight 1 lets the title take the space left between the back button and the
    // optional right view.
    addView(ctx.text(title, 18f, C.text, BOLD, 1).apply { pad(4, 0) },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    right?.let { addView(it) }
}

/** 页面骨架：顶栏 + 下拉刷新内容区（PullScroll）。
 *  body 往 PullScroll.content 加内容。 */
fun Page.scaffold(title: String, right: View? = null,
                  onRefresh: ((() -> Unit) -> Unit)? = null,
                  body: (LinearLayout) -> Unit): View {
    val root = col(ctx).apply { setBackgroundColor(C.bg) }
    root.addView(header(title, right))
    val ps = PullScroll(ctx, onRefresh)
    val c = ps.content
    c.pad(16, 4, 16, 40)
    body(c)
    // Height 0 with weight 1 makes the scroll area fill whatever height the header leaves.
    root.addView(ps, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    return root
}

/** 分组标题 */
fun Context.section(t: String, s: String = "", color: Int = C.text) = row(this).apply {
    pad(4, 22, 4, 10); gravity = Gravity.BOTTOM
    addView(this@section.text(t, 17f, color, BOLD))
    if (s.isNotEmpty()) addView(this@section.text(s, 12.5f, C.sub).apply { pad(8, 0, 0, 1) })
}

/**
 * Messages longer than 14 characters use the long display duration.
 */
fun Context.toast(s: String) = Toast.makeText(this, s, if (s.length > 14) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

/** 空状态占位：图标 + 标题 + 可选说明 */
fun Context.empty(icon: String, t: String, s: String = "") = col(this).apply {
    gravity = Gravity.CENTER_HORIZONTAL; pad(16, 26); bg(C.mutedBg, 14)
    addView(this@empty.text(icon, 26f).apply { gravity = Gravity.CENTER })   // 图标位
    addView(this@empty.text(t, 14.5f, C.sub, SEMI).apply { gravity = Gravity.CENTER; margins(0, 8, 0, 0) })
    if (s.isNotEmpty()) addView(this@empty.text(s, 12.5f, C.mutedText).apply { gravity = Gravity.CENTER; margins(0, 4, 0, 0) })
}

/** 通用设置项单元格 */
fun Context.cell(icon: String, title: String, desc: String = "", right: String = "›",
                 fn: (View) -> Unit) = row(this).apply {
    pad(14, 13); press(0, 12); tap(fn)
    // The fixed 30dp slot keeps the titles of cells that have icons lined up.
    if (icon.isNotEmpty()) addView(this@cell.text(icon, 18f).apply { gravity = Gravity.CENTER },
        LinearLayout.LayoutParams(dp(this, 30), ViewGroup.LayoutParams.WRAP_CONTENT))
    addView(col(this@cell).apply {
        addView(this@cell.text(title, 15.5f, C.text, SEMI, 1))
        if (desc.isNotEmpty()) addView(this@cell.text(desc, 12.5f, C.sub, lines = 2).apply { margins(0, 2, 0, 0) })
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.leftMargin = dp(this, 6) })
    // The default "›" chevron gets a larger size than any other right-hand text.
    if (right.isNotEmpty()) addView(this@cell.text(right, if (right == "›") 20f else 13f, C.mutedText).apply { pad(8, 0, 0, 0) })
}

/** 在容器中追加子视图并返回它（带可选顶边距） */
fun ViewGroup.add(v: View, top: Int = 0): View { addView(v); if (top != 0) v.margins(0, top, 0, 0); return v }

/** 重建 body 同时保持滚动位置（操作后不跳回顶部） */
fun keepScroll(body: LinearLayout) {
    var p: ViewParent? = body.parent
    // Climbs to the nearest ScrollView ancestor, and if there is none, only the children are
    // removed.
    while (p != null && p !is ScrollView) p = p.parent
    val sv = p as? ScrollView
    val y = sv?.scrollY ?: 0
    body.removeAllViews()
    // Posting defers the restore until after the caller has refilled body, because the emptied
    // content has nothing to scroll to yet.
    if (sv != null && y > 0) sv.post { sv.scrollTo(0, y) }
}
