/*
 * Builds the help page for home-screen widgets: an intro line, then one card per widget provider,
 * then a closing tip. For each card, the button label is worked out once, while the page is built,
 * by asking AppWidgetManager whether that provider already has instances. Tapping the button asks
 * the launcher to pin a new instance, or shows manual steps where the launcher does not support
 * pinning.
 */
package com.brivovex.classcalendar.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.widget.HomeworkWidget
import com.brivovex.classcalendar.widget.NextWidget
import com.brivovex.classcalendar.widget.QuickWidget
import com.brivovex.classcalendar.widget.TodayWidget

/**
 * 「桌面小组件」说明页：告诉用户怎么加、每个小组件干嘛的。
 * 同时给一个直接拉起系统「固定小组件」面板的入口。
 */
class WidgetsPage(a: Main) : Page(a) {
    override fun build(): View = scaffold("桌面小组件") { b ->
        b.addView(ctx.text("长按手机桌面空白处 →「小组件 / 窗口小工具」→ 找到「捞捞课程表」，拖到桌面上。也可以直接点下面的「添加」。",
            13.5f, C.sub).also { it.setLineSpacing(0f, 1.35f) })

        // Each entry pairs an (icon, title, description) triple with its provider class, and the
        // forEach below destructures it. Showing another widget only needs a new entry here.
        val defs = listOf(
            Triple("📅", "今天的课和事",
                "今天的课按时间排好，上完的课自动变灰；今天的事点方框直接打勾") to TodayWidget::class.java,
            Triple("⏱", "下节课倒计时",
                "下一节课 / 最该先做的事，还剩多久一目了然") to NextWidget::class.java,
            Triple("📝", "作业清单",
                "没做完的作业按截止时间排，点方框打勾，不用打开 App") to HomeworkWidget::class.java,
            Triple("✏️", "一键记事",
                "说一句话就记一件事；还能直接拍课表导入") to QuickWidget::class.java
        )
        val wm = AppWidgetManager.getInstance(ctx)
        defs.forEach { (g, cls) ->
            val icon = g.first; val title = g.second; val desc = g.third
            val card = ctx.card(16, 18).also { it.margins(top = 12) }
            card.addView(ctx.row().apply {
                // -2 is WRAP_CONTENT; the fixed 44dp column keeps titles aligned even though emoji
                // widths differ.
                addView(ctx.text(icon, 26f).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(dp(44), -2))
                addView(ctx.col().apply {
                    addView(ctx.text(title, 16f, C.text, BOLD))
                    addView(ctx.text(desc, 12.5f, C.sub).also { it.margins(top = 3) })
                }, LinearLayout.LayoutParams(0, -2, 1f).also { it.leftMargin = dp(8) })
                // The label is evaluated only while the page is built, so it still reads 添加 right
                // after a successful pin until the page is rebuilt.
                val added = wm.getAppWidgetIds(ComponentName(ctx, cls)).isNotEmpty()
                // The null options and null callback mean no result of the pin request comes back
                // to this page.
                addView(ctx.soft(if (added) "已添加" else "添加", fn = {
                    if (wm.isRequestPinAppWidgetSupported)
                        wm.requestPinAppWidget(ComponentName(ctx, cls), null, null)
                    else Dialogs.alert(ctx, "手动添加", "这个桌面不支持一键添加：长按桌面空白处 →「小组件」→ 找到「捞捞课程表」。")
                }))
            })
            b.addView(card)
        }
        b.add(ctx.text("小提示：下拉通知栏 → 编辑快捷开关，可以把「记一件事」加进去；长按 App 图标也能直接记事、看作业。",
            12.5f, C.sub).also { it.setLineSpacing(0f, 1.35f) }, 16)
    }
}
