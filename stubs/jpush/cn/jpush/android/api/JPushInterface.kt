// Stand-in for the push SDK's entry point (the SDK and its push service cannot be had here).
// It keeps the registration id and alias on the phone and reports alias results to the app's
// JPushMessageReceiver by broadcast, as the SDK does; no message arrives from outside.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import java.util.UUID

object JPushInterface {
    const val ACTION_MESSAGE = "cn.jpush.android.intent.MESSAGE_RECEIVED"
    const val ACTION_NOTIFICATION = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
    const val ACTION_ALIAS = "cn.jpush.android.intent.ALIAS_RESULT"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE)

    /** The stand-in logs nothing, so there is no debug output to switch. */
    fun setDebugMode(on: Boolean) {}

    fun init(ctx: Context) {
        val p = prefs(ctx)
        if (p.getString("reg", null) == null) p.edit().putString("reg", UUID.randomUUID().toString().take(18)).apply()
    }

    fun isPushStopped(ctx: Context): Boolean = prefs(ctx).getBoolean("stopped", false)

    fun resumePush(ctx: Context) { prefs(ctx).edit().putBoolean("stopped", false).apply() }

    fun getRegistrationID(ctx: Context): String? = prefs(ctx).getString("reg", null)

    fun setAlias(ctx: Context, sequence: Int, alias: String) {
        prefs(ctx).edit().putString("alias", alias).apply()
        report(ctx, sequence, alias)
    }

    fun deleteAlias(ctx: Context, sequence: Int) {
        prefs(ctx).edit().remove("alias").apply()
        report(ctx, sequence, null)
    }

    private fun report(ctx: Context, sequence: Int, alias: String?) {
        ctx.sendBroadcast(Intent(ACTION_ALIAS).setPackage(ctx.packageName)
            .putExtra("sequence", sequence).putExtra("alias", alias).putExtra("errorCode", 0))
    }
}
