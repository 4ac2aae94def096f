// Stand-in for the push SDK's receiver base class: it turns the SDK's broadcasts (see
// JPushInterface's actions) into the callbacks the app overrides.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    open fun onMessage(ctx: Context, m: CustomMessage) {}
    open fun onNotifyMessageArrived(ctx: Context, m: NotificationMessage) {}
    open fun onAliasOperatorResult(ctx: Context, m: JPushMessage) {}

    override fun onReceive(ctx: Context, i: Intent) {
        when (i.action) {
            JPushInterface.ACTION_MESSAGE -> onMessage(ctx, CustomMessage())
            JPushInterface.ACTION_NOTIFICATION -> onNotifyMessageArrived(ctx, NotificationMessage())
            JPushInterface.ACTION_ALIAS -> onAliasOperatorResult(ctx,
                JPushMessage(i.getIntExtra("errorCode", 0), i.getIntExtra("sequence", 0), i.getStringExtra("alias")))
        }
    }
}
