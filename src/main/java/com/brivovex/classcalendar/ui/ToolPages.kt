/*
 * Builds tool-page UI pieces: a form dialog with save, optional delete and inline error, a
 * tappable label/value row, a page header and an error box; formSheet lets the caller fill its
 * column before Dialogs.show displays it.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** 通用表单弹窗:保存 + 可选删除 + 就地报错 */
internal fun Main.formSheet(title: String, fill: (LinearLayout) -> Unit, del: (() -> Unit)? = null, save: () -> Unit) {
    val col = col()
    col.pad(20, 18, 20, 18)
    // Assigned only after the handlers that capture it are built; they run on later taps, so it is
    // set by then.
    lateinit var dialog: Dialog
    col.addView(row().apply {
        addView(text(title, 18f, C.text, BOLD), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (del != null) addView(text("删除", 14f, C.red, SEMI).apply {
            pad(10, 6); press(0, 10); tap { dialog.dismiss(); del() }
        })
    })
    fill(col)
    // Stays hidden until save throws.
    val err = text("", 13f, C.red).apply { visibility = View.GONE }
    col.add(err, top = 8)
    col.add(button("保存") {
        try {
            // Keyboard hiding and dismissal run only if save returns normally; a throw keeps the
            // sheet open showing the message.
            save(); Dialogs.hideKeyboard(col); dialog.dismiss()
        } catch (e: Exception) {
            err.text = e.message ?: "没保存上"; err.visibility = View.VISIBLE
        }
    }, top = 12)
    dialog = Dialogs.show(this, col, true)
}

/** 选择行 —— 高度用 minimumHeight,点一下把值的 TextView 交给 fn。 */
internal fun Main.pickRow(label: String, value: String, fn: (TextView) -> Unit): LinearLayout {
    val r = row().apply { pad(14, 0); bg(C.mutedBg, 12); minimumHeight = dp(48) }
    r.addView(text(label, 14.5f, C.sub), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val v = text(value, 14.5f, C.text, SEMI); r.addView(v)
    r.addView(text("  ›", 16f, C.mutedText))
    // Hands over the value TextView so the caller can rewrite the shown value.
    r.tap { fn(v) }
    return r
}

internal fun Page.toolHead(body: LinearLayout, kicker: String, lead: String) {
    body.addView(ctx.text(kicker, 12f, C.accent, SEMI))
    body.addView(ctx.text(lead, 13.5f, C.sub).apply { margins(top = 4); setLineSpacing(0f, 1.3f) })
}
internal fun Page.err(body: LinearLayout, e: Throwable) {
    // Uses a fixed fallback text when the throwable has no message.
    body.add(ctx.text(e.message ?: "出错了", 13.5f, C.red).apply { bg(C.dangerBg, radiusDp = 10); pad(12, 8) }, 10)
}
