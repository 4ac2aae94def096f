/*
 * Base for screens: build() runs lazily on first access to view and the result is cached, and the
 * lifecycle hooks default to no-ops for subclasses to override.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.View

// 页面基类：view 懒加载只建一次
abstract class Page(val a: Main) {

    val ctx: Context get() = a
    fun dp(v: Int) = ctx.dp(v)

    private var built: View? = null
    val view: View get() = built ?: build().also { built = it }

    protected abstract fun build(): View
    open fun onShow() {}
    open fun onHide() {}
    open fun onAppResume() {}
    open fun onAppPause() {}
    open fun render() {}
    open fun onBack(): Boolean = false

    open val autoRender = true
    fun close() = a.pop(this)
}
