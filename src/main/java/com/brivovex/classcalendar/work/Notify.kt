package com.brivovex.classcalendar.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.ui.Main

/** 通知：四个渠道（上课和事项、作业截止、班级新消息、今日概览），点开回到 App，作业可直接点「完成」 */
object Notify {
    private val CHANNELS = listOf(
        Triple("class", "上课和事项提醒", NotificationManager.IMPORTANCE_HIGH),
        Triple("due", "作业截止提醒", NotificationManager.IMPORTANCE_HIGH),
        Triple("news", "班级新消息", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("brief", "今日概览", NotificationManager.IMPORTANCE_LOW),
    )

    fun show(ctx: Context, id: Int, ch: String, title: String, text: String, item: String?, go: String?, done: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        for ((cid, name, imp) in CHANNELS) nm.createNotificationChannel(NotificationChannel(cid, name, imp))
        val open = Intent(ctx, Main::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        item?.let { open.putExtra("item", it) }
        go?.let { open.putExtra("go", it) }
        val b = Notification.Builder(ctx, ch)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        if (done && item != null) {
            val act = Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_DONE)
                .putExtra("key", item).putExtra("nid", id)
            b.addAction(Notification.Action.Builder(null, "完成",
                PendingIntent.getBroadcast(ctx, id, act, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)).build())
        }
        try { nm.notify(id, b.build()) } catch (_: SecurityException) {}
    }
}
