/*
 * Redraws the app's home-screen widgets: the today list, the homework list, the next-up countdown
 * and the quick-add buttons. update() initialises Store, then refreshes each kind and swallows any
 * exception. The list widgets bind their rows to WidgetService through an Intent carrying hw, and
 * rows() supplies the data. Taps reach WidgetTap or Main through PendingIntents with request codes
 * 1 to 5, which keeps intents differing only in extras apart.
 */
package com.brivovex.classcalendar.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.ui.Main

/** 四个桌面小组件的绘制：今天的课和事、作业清单、下节课倒计时、一键记事 */
object Widgets {

    /** 重画所有已放到桌面上的小组件；出错不抛 */
    fun update(ctx: Context) {
        try {
            // Initialised before any Items call below.
            Store.init(ctx)
            val m = AppWidgetManager.getInstance(ctx) ?: return
            list(ctx, m, TodayWidget::class.java, false)
            list(ctx, m, HomeworkWidget::class.java, true)
            next(ctx, m)
            quick(ctx, m)
        } catch (_: Exception) {}
    }

    /** 列表行：今天的课和事（课也算，做完的留着）或没做完的作业 */
    fun rows(hw: Boolean): List<Item> {
        // The homework widget lists pending homework only.
        if (hw) return Items.pendingHomework()
        val d = T.todayKey()
        // Asks for items over today's single-day range and takes today's group, or an empty list
        // when there is none.
        return Items.byDay(Items.all(courses = d to d))[d] ?: emptyList()
    }

    private fun ids(ctx: Context, m: AppWidgetManager, cls: Class<*>) = m.getAppWidgetIds(ComponentName(ctx, cls))

    /**
     * FLAG_UPDATE_CURRENT is always added, so reusing a request code replaces the old extras. The
     * default is immutable.
     */
    private fun tap(ctx: Context, code: Int, i: Intent, flags: Int = PendingIntent.FLAG_IMMUTABLE) =
        PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or flags)

    private fun list(ctx: Context, m: AppWidgetManager, cls: Class<*>, hw: Boolean) {
        val ids = ids(ctx, m, cls)
        // Nothing is built when no widget of this kind is on the home screen.
        if (ids.isEmpty()) return
        val v = RemoteViews(ctx.packageName, R.layout.widget_list)
        v.setTextViewText(R.id.w_title, if (hw) "作业清单" else "今天的课和事")
        v.setTextViewText(R.id.w_empty, if (hw) "作业都做完了 🎉" else "今天没有课和事")
        // 两个列表的服务 Intent 靠 data 区分（extras 不参与匹配）
        v.setRemoteAdapter(R.id.w_list, Intent(ctx, WidgetService::class.java).putExtra("hw", hw)
            .setData(Uri.parse("widget://" + if (hw) "homework" else "today")))
        // The empty text shows whenever the adapter has no rows.
        v.setEmptyView(R.id.w_list, R.id.w_empty)
        // 行上的点击填 done / item / go，模板必须可变
        v.setPendingIntentTemplate(R.id.w_list, tap(ctx, if (hw) 2 else 1, Intent(ctx, WidgetTap::class.java), PendingIntent.FLAG_MUTABLE))
        m.updateAppWidget(ids, v)
        // Makes the list fetch its rows again, not just redraw the frame.
        m.notifyAppWidgetViewDataChanged(ids, R.id.w_list)
    }

    private fun next(ctx: Context, m: AppWidgetManager) {
        val ids = ids(ctx, m, NextWidget::class.java)
        if (ids.isEmpty()) return
        val v = RemoteViews(ctx.packageName, R.layout.widget_next)
        val n = Items.next()
        // With nothing next, a placeholder is shown and the subtitle and countdown are hidden.
        if (n == null) {
            v.setTextViewText(R.id.w_label, "接下来")
            v.setTextViewText(R.id.w_title, "没有要上的课和要做的事")
            v.setViewVisibility(R.id.w_sub, View.GONE)
            v.setViewVisibility(R.id.w_left, View.GONE)
        } else {
            v.setTextViewText(R.id.w_label, n.label)
            v.setTextViewText(R.id.w_title, n.title)
            v.setViewVisibility(R.id.w_sub, View.VISIBLE)
            v.setTextViewText(R.id.w_sub, n.sub)
            // Minutes left, truncated; 135 becomes "还有 2 小时 15 分".
            val min = (n.at - System.currentTimeMillis()) / 60_000
            // The countdown is hidden when there is no time or the time has passed.
            v.setViewVisibility(R.id.w_left, if (n.at > 0 && min >= 0) View.VISIBLE else View.GONE)
            v.setTextViewText(R.id.w_left, if (min >= 60) "还有 ${min / 60} 小时 ${min % 60} 分" else "还有 $min 分钟")
        }
        val i = Intent(ctx, WidgetTap::class.java)
        // A tap opens the item when it has a key; otherwise it goes to the course view.
        if (n != null && n.key.isNotEmpty()) i.putExtra("item", n.key) else i.putExtra("go", "course")
        v.setOnClickPendingIntent(R.id.w_root, tap(ctx, 3, i))
        m.updateAppWidget(ids, v)
    }

    private fun quick(ctx: Context, m: AppWidgetManager) {
        val ids = ids(ctx, m, QuickWidget::class.java)
        if (ids.isEmpty()) return
        val v = RemoteViews(ctx.packageName, R.layout.widget_quick)
        // These flags reuse an existing Main instead of stacking a new one.
        fun open(go: String) = Intent(ctx, Main::class.java).putExtra("go", go)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Codes 4 and 5 keep these two intents apart, since they differ only in extras.
        v.setOnClickPendingIntent(R.id.w_add, tap(ctx, 4, open("quick")))
        v.setOnClickPendingIntent(R.id.w_shot, tap(ctx, 5, open("import")))
        m.updateAppWidget(ids, v)
    }
}
