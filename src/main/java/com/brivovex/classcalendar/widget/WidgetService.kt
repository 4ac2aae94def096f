/*
 * Supplies rows for the list widgets: the launcher gets a Factory whose mode comes from the
 * intent's "hw" boolean. It then calls onDataSetChanged to reload rows from Widgets.rows and
 * getViewAt for each position. Course rows show a colour bar and turn grey once their end time has
 * passed. Other items show a check box plus a due or time label. Every row carries fill-in extras
 * named done, item or go, the same keys WidgetTap reads.
 */
package com.brivovex.classcalendar.widget

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T

/** 小组件列表数据源（今日日程 / 作业共用，靠 hw 参数区分） */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(i: Intent) =
        Factory(applicationContext, i.getBooleanExtra("hw", false))

    /**
     * list is the snapshot that getCount, getItemId and getViewAt read; only onDataSetChanged
     * replaces it.
     */
    class Factory(private val ctx: Context, private val hw: Boolean) : RemoteViewsFactory {
        private var list = listOf<Item>()
        // Store is initialised before onDataSetChanged reads rows through Widgets.rows.
        override fun onCreate() = Store.init(ctx)
        override fun onDataSetChanged() {
            // If loading throws, the widget shows no rows instead of propagating the error.
            list = try { Widgets.rows(hw) } catch (_: Exception) { emptyList() }
        }
        override fun onDestroy() {}
        override fun getCount() = list.size
        override fun getViewTypeCount() = 1
        // Ids are the item key's hash, so rows keep their identity across reloads as hasStableIds
        // promises; a position outside the list falls back to itself.
        override fun getItemId(p: Int) = list.getOrNull(p)?.key?.hashCode()?.toLong() ?: p.toLong()
        override fun hasStableIds() = true
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewAt(pos: Int): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_row)
            val it = list.getOrNull(pos) ?: return v
            v.setTextViewText(R.id.r_title, it.title)
            // Current time as minutes since midnight, for example 14:05 gives 845, compared
            // against the class end time.
            val now = T.now().let { n -> n.hour * 60 + n.minute }
            if (it.course) {
                v.setViewVisibility(R.id.r_check, View.GONE)
                v.setViewVisibility(R.id.r_bar, View.VISIBLE)
                v.setInt(R.id.r_bar, "setColorFilter", it.color)
                v.setTextViewText(R.id.r_sub, it.sub)
                v.setTextViewText(R.id.r_time, it.time)
                // 已经上完的课标题变灰
                val gray = (T.min(it.endTime) ?: 0) <= now
                v.setTextColor(R.id.r_title, if (gray) 0xFF9AA4A9.toInt() else ctx.getColor(R.color.w_text))
            } else {
                v.setViewVisibility(R.id.r_check, View.VISIBLE)
                v.setViewVisibility(R.id.r_bar, View.GONE)
                v.setTextViewText(R.id.r_check, if (it.done) "✓" else "")
                v.setTextColor(R.id.r_title, ctx.getColor(R.color.w_text))
                v.setTextViewText(R.id.r_sub, if (hw) {
                    // A dated item with time 18:00 reads as its day name plus " 18:00 截止"; an
                    // undated item reads "时间待定". A " · summary" suffix is added only when the
                    // summary is non-blank and differs from the title.
                    val when0 = if (it.dated) T.dayName(it.day) + (if (it.time.isNotEmpty()) " ${it.time}" else "") + " 截止"
                                else "时间待定"
                    val tag = if (it.summary.isNotBlank() && it.summary != it.title) " · ${it.summary}" else ""
                    when0 + tag
                } else listOf(if (it.mine) "我的" else it.type, it.sub).filter { s -> s.isNotBlank() }.joinToString(" · "))
                if (hw) {
                    val (due, lv) = Items.due(it)
                    v.setTextViewText(R.id.r_time, due)
                    // Items.due returns the label and an urgency level; a level of 2 or above
                    // turns the label red.
                    val c = if (lv >= 2) R.color.w_red else R.color.w_accent
                    v.setTextColor(R.id.r_time, ctx.getColor(c))
                } else {
                    v.setTextViewText(R.id.r_time, it.time.ifEmpty { "全天" })
                }
                // 勾选框：打勾
                v.setOnClickFillInIntent(R.id.r_check, Intent().putExtra("done", it.key))
            }
            // 点整行：课程传 go=course，其余传条目 key
            v.setOnClickFillInIntent(R.id.r_root,
                Intent().putExtra(if (it.course) "go" else "item", if (it.course) "course" else it.key))
            return v
        }
    }
}
