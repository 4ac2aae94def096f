/*
 * Builds the app's own dialogs on top of a plain Dialog. show wraps a content view in a
 * card-coloured rounded background and displays it either centred at 88% of screen width or docked
 * full-width at the bottom with a slide-in animation. confirm, alert, sheet and prompt each build
 * a view tree of text rows and tappable actions, then pass it to show. Every action closes the
 * dialog, and only the confirming ones call back. pickDate and pickTime wrap the platform pickers
 * and return "yyyy-MM-dd" or "HH:mm" strings.
 */
package com.brivovex.classcalendar.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import com.brivovex.classcalendar.core.T

/** 弹窗体系：居中确认 + 底部动作表（上滑）+ 输入框 */
object Dialogs {

    fun show(ctx: Context, content: View, bottom: Boolean = false): Dialog {
        val d = Dialog(ctx)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val wrap = FrameLayout(ctx)
        val bg = if (bottom) GradientDrawable().apply {
            setColor(C.card)
            val r = dp(ctx, 22).toFloat()
            // cornerRadii takes x/y pairs clockwise from top-left, so only the two top corners are
            // rounded and the bottom edge sits flush with the screen.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        } else round(C.card, dp(ctx, 22))
        content.background = bg
        wrap.addView(content, FrameLayout.LayoutParams(-1, -2))
        d.setContentView(wrap)
        if (bottom) d.window?.setWindowAnimations(android.R.style.Animation_InputMethod)
        d.show()
        d.window?.apply {
            // The window's own background is made fully transparent so only the content's rounded
            // drawable is visible. Layout is set after d.show() returns.
            setBackgroundDrawable(ColorDrawable(0))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. A 1080 px wide screen gives 1080 × 0.88
            // = 950.4, truncated to 950 px.
            val width = if (bottom) -1 else (ctx.resources.displayMetrics.widthPixels * 0.88).toInt()
            setLayout(width, -2)
            if (bottom) setGravity(Gravity.BOTTOM)
            // Resizing with the keyboard keeps prompt's input field visible while typing.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        return d
    }

    /** 居中确认/提示 */
    fun confirm(ctx: Context, title: String, msg: String,
                ok: String = "确定", danger: Boolean = false, cancel: String? = "取消",
                fn: () -> Unit) {
        val root = col(ctx).apply { pad(22, 22, 22, 14) }
        // The tap lambdas capture d before it is assigned. It is set from show() at the end,
        // before any tap can be delivered.
        lateinit var d: Dialog
        if (title.isNotEmpty()) root.addView(text(ctx, title, 18f, C.text, BOLD))
        if (msg.isNotEmpty()) root.addView(text(ctx, msg, 15f, C.sub).apply {
            // The gap under the title is only added when a title exists.
            margins(top = if (title.isEmpty()) 0 else 8)
        })
        val actions = row(ctx).apply { gravity = Gravity.END; margins(top = 16) }
        if (cancel != null) actions.addView(text(ctx, cancel, 15f, C.sub, SEMI).apply {
            pad(16, 10)
            press(0, 10); tap { d.dismiss() }
        })
        actions.addView(text(ctx, ok, 15f, if (danger) C.red else C.accent, BOLD).apply {
            pad(16, 10)
            // The dialog is dismissed before fn runs. Cancel and outside dismissal never call fn.
            press(0, 10); tap { d.dismiss(); fn() }
        })
        root.addView(actions)
        d = show(ctx, root)
    }

    /** 居中单按钮提示 */
    fun alert(ctx: Context, title: String, msg: String) = confirm(ctx, title, msg, ok = "知道了", cancel = null) {}

    /** 底部动作表（上滑）·danger 索引集合高亮红色 */
    fun sheet(ctx: Context, title: String, opts: List<String>,
              danger: Set<Int> = emptySet(), fn: (Int) -> Unit) {
        val root = col(ctx).apply { pad(8, 14, 8, 20) }
        lateinit var d: Dialog
        if (title.isNotEmpty()) root.addView(text(ctx, title, 13f, C.sub).apply {
            gravity = Gravity.CENTER; pad(12, 4, 12, 10)
        })
        // fn receives the option's index in opts. Indices in danger that are outside opts never
        // match and have no effect.
        for ((i, o) in opts.withIndex()) {
            root.addView(text(ctx, o, 16f,
                if (i in danger) C.red else C.text, SEMI).apply {
                gravity = Gravity.CENTER
                pad(12, 14); press(0, 12); tap { d.dismiss(); fn(i) }
            })
        }
        root.addView(text(ctx, "取消", 16f, C.sub).apply {
            gravity = Gravity.CENTER
            pad(12, 14); press(C.mutedBg, 14); tap { d.dismiss() }
            margins(8, 8, 8, 0)
        })
        d = show(ctx, root, true)
    }

    /** 居中输入弹窗 · 多行/单行 */
    fun prompt(ctx: Context, title: String, value: String, hint: String,
               multi: Boolean = false, fn: (String) -> Unit) {
        val root = col(ctx).apply { pad(22, 22, 22, 14) }
        lateinit var d: Dialog
        root.addView(text(ctx, title, 18f, C.text, BOLD))
        val et = input(ctx, hint, value, multi).apply { margins(top = 14) }
        root.addView(et)
        val actions = row(ctx).apply { gravity = Gravity.END; margins(top = 12) }
        actions.addView(text(ctx, "取消", 15f, C.sub, SEMI).apply {
            pad(16, 10); press(0, 10); tap { d.dismiss() }
        })
        actions.addView(text(ctx, "确定", 15f, C.accent, BOLD).apply {
            pad(16, 10); press(0, 10)
            // Input is trimmed, so whitespace-only text arrives as an empty string.
            tap { d.dismiss(); fn(et.text.toString().trim()) }
        })
        root.addView(actions)
        d = show(ctx, root)
        et.requestFocus()
        showKeyboard(et)
    }

    fun showKeyboard(e: EditText) {
        // The 150 ms delay lets the just-shown dialog window take focus before the keyboard is
        // requested.
        e.postDelayed({
            val imm = e.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(e, 0)
        }, 150)
    }

    fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /** 系统日期选择器 */
    fun pickDate(ctx: Context, cur: String, fn: (String) -> Unit) {
        // Falls back to today when T.date gives null for cur.
        val d = T.date(cur) ?: T.today()
        val theme = if (C.dark) android.R.style.Theme_DeviceDefault_Dialog_Alert
        else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        DatePickerDialog(ctx, theme,
            { _, y, m, dd -> fn(String.format("%04d-%02d-%02d", y, m + 1, dd)) },
            d.year, d.monthValue - 1, d.dayOfMonth).show()
    }

    /** 系统时间选择器（24 小时制，深色主题跟随） */
    fun pickTime(ctx: Context, cur: String, fn: (String) -> Unit) {
        // With no parseable cur, the default is the start of the next hour, and current minutes
        // are dropped. At hour 14 this gives 900, shown as 15:00. At hour 23 the value 1440 is
        // capped to 1380, shown as 23:00.
        val m = T.min(cur) ?: (T.now().hour * 60 + 60).coerceAtMost(23 * 60)
        val theme = if (C.dark) android.R.style.Theme_DeviceDefault_Dialog_Alert
        else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        TimePickerDialog(ctx, theme,
            { _, h, mn -> fn(String.format("%02d:%02d", h, mn)) },
            m / 60, m % 60, true).show()
    }
}
