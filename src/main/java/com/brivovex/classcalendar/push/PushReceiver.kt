/*
 * Handles JPush callbacks. Each delivered message or notification records the arrival time and
 * refreshes the schedule and widgets on Bg. Alias results update the state that Push.start reads.
 */
package com.brivovex.classcalendar.push

import android.content.Context
import android.content.SharedPreferences

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.widget.Widgets
import com.brivovex.classcalendar.work.Background

// 收到推送后在后台刷新课表并更新小组件，失败直接吞掉
class PushReceiver : JPushMessageReceiver() {
    override fun onMessage(ctx: Context, m: CustomMessage) {
        Push.arrived(ctx)
        // Store is initialized on the receiver thread before the refresh runs in the background.
        Store.init(ctx)
        Bg.run {
            try {
                Store.refresh(); Widgets.update(ctx)
            } catch (_: Exception) {}
        }
    }

    // 通知送达时刷新课表、重排后台任务并更新小组件
    override fun onNotifyMessageArrived(ctx: Context, m: NotificationMessage) {
        Push.arrived(ctx)
        Store.init(ctx)
        Bg.run {
            try { Store.refresh(); Background.reschedule(ctx); Widgets.update(ctx) }
            catch (_: Exception) {}
        }
    }

    // 别名操作结果：成功则记录别名，设置失败则稍后重试
    override fun onAliasOperatorResult(ctx: Context, m: JPushMessage) {
        val sp = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
        if (m.errorCode == 0) {
            // Sequence 2 is the deleteAlias call from stop and 1 is the setAlias call from start.
            // A success on 1 stores the alias and time that let start skip re-reporting.
            if (m.sequence == 2) sp.edit().remove("alias").apply()
            else sp.edit().putString("alias", m.alias ?: sp.getString("alias_want", ""))
                .putLong("alias_at", System.currentTimeMillis()).apply()
        } else if (m.sequence == 1) {
            // 60 秒后重试
            Bg.later(60_000) { Push.start(ctx) }
        }
    }
}
