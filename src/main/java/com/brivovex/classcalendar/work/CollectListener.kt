package com.brivovex.classcalendar.work

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.brivovex.classcalendar.core.Collect
import com.brivovex.classcalendar.core.Store

/** 通知使用权：微信 / QQ 群消息一弹出就交给 Collect 判断要不要收进收件箱 */
class CollectListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        Store.init(this)
        val e = sbn.notification.extras
        Collect.consider(this, sbn.packageName, e.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
            e.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "", sbn.postTime)
    }
}
