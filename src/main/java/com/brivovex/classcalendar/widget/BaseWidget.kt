/*
 * Acts as the shared AppWidgetProvider base: update broadcasts and option changes both go to
 * Widgets.update(ctx) without the widget ids, and adding the first instance initialises Store and
 * reschedules background work.
 */
package com.brivovex.classcalendar.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.work.Background

/** 各个小组件的公共行为：刷新；首次加进桌面时初始化存储并重新安排后台任务 */
open class BaseWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) = Widgets.update(ctx)
    override fun onEnabled(ctx: Context) {
        Store.init(ctx)
        Background.reschedule(ctx)
    }
    override fun onAppWidgetOptionsChanged(ctx: Context, m: AppWidgetManager, id: Int, o: Bundle) =
        Widgets.update(ctx)
}
