/*
 * Helpers that build Android views in code, without XML layouts. Sizes are given in dp and turned
 * into pixels by dp, and round makes the rounded GradientDrawable that bg, press, input and card
 * all draw with. press puts a ripple on top of that shape, and card, button, soft and chip are
 * built by chaining col, text, bg, press, pad, lift and tap. The only shared state is the three
 * weighted typefaces, each created lazily on first use.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * MATCH and WRAP equal LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2).
 */
const val MATCH: Int = -1

const val WRAP: Int = -2

/**
 * Below API 28 weighted Typeface.create is not available, so BOLD, SEMI and HEAVY all fall back to
 * the same DEFAULT_BOLD and look alike there.
 */
val BOLD: Typeface by lazy {
    if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 700, false) else Typeface.DEFAULT_BOLD
}

val SEMI: Typeface by lazy {
    if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.DEFAULT_BOLD
}

val HEAVY: Typeface by lazy {
    if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 800, false) else Typeface.DEFAULT_BOLD
}

fun Context.dp(v: Float): Int {
    // toInt truncates, so at density 0.75 dp(1) gives 0 px. Callers wrap it in
    // maxOf(1, …) where a zero width would hide a line.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, this.getResources().getDisplayMetrics()).toInt()
}

/**
 * Converts through the Float overload, so at density 2.0 dp(16) gives 32 px.
 */
fun Context.dp(v: Int): Int {
    return this.dp(v.toFloat())
}

fun View.dp(v: Int): Int {
    return this.getContext().dp(v)
}

/**
 * radius and strokeW are pixels. A stroke colour of 0 means no border, so strokeW is ignored then.
 */
fun round(color: Int, radius: Float, stroke: Int = 0, strokeW: Int = 0): GradientDrawable {
    val drawable: GradientDrawable = GradientDrawable()
    drawable.setColor(color)
    drawable.setCornerRadius(radius)
    if (stroke != 0) {
        drawable.setStroke(strokeW, stroke)
    }
    return drawable
}

/**
 * The radius is still in pixels here, not dp.
 */
fun round(color: Int, radius: Int, stroke: Int = 0, strokeW: Int = 0) = round(color, radius.toFloat(), stroke, strokeW)

fun View.bg(color: Int, radiusDp: Int = 0, stroke: Int = 0) {
    // The border is at least 1 px wide, so at density 0.75, where dp(1) is 0, it still shows.
    this.setBackground(round(color, this.dp(radiusDp).toFloat(), stroke, if (stroke != 0) maxOf(1, this.dp(1)) else 0))
}

fun View.press(color: Int, radiusDp: Int = 0, stroke: Int = 0, ripple: Int = C.alpha(C.text, 0.08F)) {
    val r: Float = this.dp(radiusDp).toFloat()
    // With no fill and no stroke, a transparent ColorDrawable lets the ripple show alone. The mask
    // round(-1, r) is opaque and keeps the ripple inside the rounded corners.
    val d: Drawable = if (color == 0 && stroke == 0) ColorDrawable(0) else round(color, r, stroke, if (stroke != 0) this.dp(1) else 0)
    this.setBackground(RippleDrawable(ColorStateList.valueOf(ripple), d, round(-1, r)))
    this.setClickable(true)
    this.setFocusable(true)
    // Only a background equal to C.card also gets elevation.
    if (color == C.card) {
        this.lift(3, C.text)
    }
}

/**
 * Returns the view so calls can chain. e is in dp.
 */
fun View.lift(e: Int = 6, tint: Int = C.accent): View {
    this.setElevation(this.dp(e).toFloat())
    if (Build.VERSION.SDK_INT >= 28) {
        // Per-view shadow colours exist only from API 28.
        this.setOutlineSpotShadowColor(C.mix(tint, Color.BLACK, 0.35F))
        this.setOutlineAmbientShadowColor(C.mix(tint, Color.BLACK, 0.5F))
    }
    return this
}

fun View.tap(fn: (View) -> Unit) {
    // Replaces any click listener set before.
    this.setOnClickListener { fn.invoke(it) }
}

fun View.buzz() {
    this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/**
 * weight only matters inside a LinearLayout. For example, lp(0, WRAP, 1F) makes children share the
 * width.
 */
fun lp(w: Int = MATCH, h: Int = WRAP, weight: Float = 0.0F): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(w, h, weight)
}

/**
 * top and bottom default to t and b, so either name works. v is added to both vertical margins, so
 * margins(t = 4, v = 8) gives 12 dp on top and 8 dp below.
 */
fun View.margins(l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0, top: Int = t, bottom: Int = b, v: Int = 0): View {
    val current: ViewGroup.LayoutParams? = this.getLayoutParams()
    var params: ViewGroup.MarginLayoutParams? = if (current is ViewGroup.MarginLayoutParams) current else null
    // Views without margin support get fresh LinearLayout params first
    if (params == null) {
        // The new params are MATCH by WRAP, so such a view ends up full width.
        params = LinearLayout.LayoutParams(MATCH, WRAP)
        this.setLayoutParams(params)
    }

    params.setMargins(this.dp(l), this.dp(top + v), this.dp(r), this.dp(bottom + v))
    // Setting the params again asks for a new layout. Changing the margins on the object alone
    // would not.
    this.setLayoutParams(params)
    return this
}

/**
 * Values repeat down the list: pad(10, 4) means left 10, top 4, right 10, bottom 4 dp.
 */
fun View.pad(l: Int, t: Int = l, r: Int = l, b: Int = t): View {
    this.setPadding(this.dp(l), this.dp(t), this.dp(r), this.dp(b))
    return this
}

fun Context.col(): LinearLayout {
    val layout: LinearLayout = LinearLayout(this)
    layout.setOrientation(LinearLayout.VERTICAL)
    // Children may draw past the column's edges, such as the elevation shadows from lift.
    layout.setClipChildren(false)
    return layout
}

fun Context.row(): LinearLayout {
    val layout: LinearLayout = LinearLayout(this)
    layout.setOrientation(LinearLayout.HORIZONTAL)
    layout.setGravity(Gravity.CENTER_VERTICAL)
    layout.setClipChildren(false)
    return layout
}

fun Context.text(
    s: CharSequence,
    sp: Float = 15.0F,
    color: Int = C.text,
    face: Typeface? = null,
    lines: Int = 0,
    maxLines: Int = lines
): TextView {
    val view: TextView = TextView(this)
    view.setText(s)
    // In sp, so the text follows the user's font scale.
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    view.setTextColor(color)
    view.setIncludeFontPadding(true)
    if (face != null) {
        view.setTypeface(face)
    }

    // lines only sets the default for maxLines. 0 means no limit and no ellipsis.
    if (maxLines > 0) {
        view.setMaxLines(maxLines)
        view.setEllipsize(TextUtils.TruncateAt.END)
    }

    view.setLineSpacing(0.0F, 1.15F)
    return view
}

fun Context.space(h: Int): View {
    val view: View = View(this)
    // One pixel wide, h dp tall, so in a column it only adds vertical space.
    view.setLayoutParams(LinearLayout.LayoutParams(1, view.dp(h)))
    return view
}

fun Context.hline(): View {
    val view: View = View(this)
    view.setBackgroundColor(C.line)
    // Half a dp, but never under 1 px: at density 3, 3/2 gives 1 px, and at density 0.75 the maxOf
    // lifts 0 to 1.
    view.setLayoutParams(LinearLayout.LayoutParams(MATCH, maxOf(1, view.dp(1) / 2)))
    return view
}

fun Context.icon(res: Int, sizeDp: Int, tint: Int = 0): ImageView {
    val view: ImageView = ImageView(this)
    view.setImageResource(res)
    view.setScaleType(ImageView.ScaleType.FIT_CENTER)
    // A tint of 0 means no colour filter.
    if (tint != 0) {
        view.setColorFilter(tint)
    }

    view.setLayoutParams(LinearLayout.LayoutParams(view.dp(sizeDp), view.dp(sizeDp)))
    return view
}

fun Context.card(padDp: Int = 18, radius: Int = 18): LinearLayout {
    val layout: LinearLayout = this.col()
    // C.dark decides which border colour is used.
    layout.bg(C.card, radius, if (C.dark) C.line else C.alpha(C.line, 0.6F))
    layout.pad(padDp)
    layout.lift(3, C.text)
    return layout
}

fun Context.button(s: String, color: Int = C.accent, fg: Int = Color.WHITE, h: Int = 48, fn: (View) -> Unit): TextView {
    // Passing 0 lines leaves the label without a line limit.
    val view: TextView = this.text(s, 16.0F, fg, BOLD, 0)
    view.setGravity(Gravity.CENTER)
    // A 24 dp radius on the default 48 dp height gives fully rounded ends.
    view.press(color, 24, 0, C.alpha(Color.WHITE, 0.25F))
    view.setMinHeight(view.dp(h))
    view.setLayoutParams(LinearLayout.LayoutParams(MATCH, view.dp(h)))
    view.tap(fn)
    return view
}

fun Context.soft(
    s: String,
    color: Int = C.selected,
    fg: Int = C.accent,
    fn: (View) -> Unit
): TextView {
    val view: TextView = this.text(s, 14.0F, fg, SEMI, 0)
    view.setGravity(Gravity.CENTER)
    // The size follows the text plus padding, so the shape is a pill around the label.
    view.press(color, 20, 0)
    view.pad(14, 8, 14, 8)
    view.tap(fn)
    return view
}

fun Context.chip(s: String, fg: Int, bgc: Int, sp: Float = 11.5F): TextView {
    val view: TextView = this.text(s, sp, fg, SEMI, 0)
    // bg, not press, so the chip has no ripple and no click handling.
    view.bg(bgc, 6, 0)
    view.pad(6, 1, 6, 1)
    return view
}

fun Context.input(hint: String, value: String = "", multi: Boolean = false, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
    val edit: EditText = EditText(this)
    edit.setText(value)
    edit.setHint(hint)
    edit.setTextColor(C.text)
    edit.setHintTextColor(C.mutedText)
    edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F)
    // Same shape as the unfocused style in the focus listener below, so the field looks the same
    // before its first focus change.
    edit.setBackground(round(C.mutedBg, edit.dp(12).toFloat(), C.line, edit.dp(1)))
    edit.pad(14, 12, 14, 12)
    if (multi) {
        // The multi-line flag is OR-ed onto the caller's input class.
        edit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or type)
        edit.setMinLines(3)
        // Multi-line text starts in the top corner.
        edit.setGravity(Gravity.START or Gravity.TOP)
    } else {
        edit.setSingleLine(true)
        // Single-line fields use the caller's input type unchanged.
        edit.setInputType(type)
    }

    // Highlight the field while it has focus
    edit.setOnFocusChangeListener { _, focused ->
        edit.setBackground(
            round(
                if (focused) C.card else C.mutedBg,
                edit.dp(12).toFloat(),
                if (focused) C.accent else C.line,
                edit.dp(if (focused) 2 else 1)
            )
        )
    }
    return edit
}
