package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Item

/*
 * The plain-call forms of the Kit.kt / Frame.kt / Rows.kt helpers: the pages call each helper both
 * as an extension and as a plain function, so each plain form hands on to its extension.
 */

fun toast(c: Context, s: String) = c.toast(s)
fun row(c: Context) = c.row()
fun col(c: Context) = c.col()
fun text(c: Context, s: CharSequence, sp: Float = 15f, color: Int = C.text, face: Typeface? = null,
         lines: Int = 0, maxLines: Int = lines) = c.text(s, sp, color, face, maxLines)
fun card(c: Context, padDp: Int = 18, radius: Int = 18) = c.card(padDp, radius)
fun hline(c: Context) = c.hline()
fun empty(c: Context, icon: String, t: String, s: String = "") = c.empty(icon, t, s)
fun dp(v: View, n: Int) = v.dp(n)
fun dp(c: Context, n: Int) = c.dp(n)
fun chip(c: Context, s: String, fg: Int, bgc: Int, sp: Float = 11.5f) = c.chip(s, fg, bgc, sp)
fun input(c: Context, hint: String, value: String = "", multi: Boolean = false, type: Int = 1) = c.input(hint, value, multi, type)
fun soft(c: Context, s: String, color: Int = C.selected, fg: Int = C.accent, fn: (View) -> Unit) = c.soft(s, color, fg, fn)
fun cell(c: Context, icon: String, title: String, desc: String = "", right: String = "›", fn: (View) -> Unit) =
    c.cell(icon, title, desc, right, fn)
fun introCard(c: Context, icon: String, title: String, sub: String) = c.introCard(icon, title, sub)
fun buzz(v: View) = v.buzz()
fun tap(v: View, fn: (View) -> Unit) = v.tap(fn)
fun lift(v: View, e: Int = 6, tint: Int = C.accent) = v.lift(e, tint)
fun pad(v: View, l: Int, t: Int = l, r: Int = l, b: Int = t) = v.pad(l, t, r, b)
fun bg(v: View, color: Int, radiusDp: Int = 0, stroke: Int = 0) = v.bg(color, radiusDp, stroke)
fun add(parent: ViewGroup, v: View, top: Int = 0) = parent.add(v, top)
fun check(a: Main, done: Boolean, onToggle: (View) -> Unit) = a.check(done, onToggle)
fun toggle(a: Main, r: Item) = a.toggle(r)
fun LinearLayout.keepScroll() = keepScroll(this)
fun springy(v: View) = v.springy()
