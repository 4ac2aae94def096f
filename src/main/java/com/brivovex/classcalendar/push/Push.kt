/*
 * Registers this device with the JPush SDK under a per-user alias and keeps alias and delivery
 * state in the "push" shared preferences. start initializes the SDK once per process. It then
 * requests setAlias (sequence 1) only when the stored alias differs or is over seven days old, and
 * PushReceiver stores the confirmed result. stop requests deleteAlias (sequence 2) and clears
 * local state.
 */
package com.brivovex.classcalendar.push

import android.content.Context
import android.content.SharedPreferences

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.brivovex.classcalendar.core.Api

object Push {
    /**
     * Per-process flag: init runs once, and stop and regId skip SDK calls until start has run.
     */
    private var started = false

    // 别名格式："u" + 去掉连字符的 uid
    fun alias(uid: String) = "u" + uid.replace("-", "")

    fun start(ctx: Context) {
        val uid = Api.uid ?: return // 未登录不注册
        val app = ctx.applicationContext
        try {
            if (!started) {
                JCollectionAuth.setAuth(app, true) // 允许极光 SDK 采集数据
                JPushInterface.setDebugMode(false)
                JPushInterface.init(app)
                started = true
            }
            if (JPushInterface.isPushStopped(app)) JPushInterface.resumePush(app)
            // 仅在别名变化或超过一周未确认时重新上报
            val sp = app.getSharedPreferences("push", Context.MODE_PRIVATE)
            val same = sp.getString("alias", "") == alias(uid)
            // 7 * 86_400_000 ms is seven days; a missing alias_at reads as 0, so the first run is
            // always stale.
            val stale = System.currentTimeMillis() - sp.getLong("alias_at", 0) > 7 * 86_400_000L
            if (!same || stale) {
                JPushInterface.setAlias(app, 1, alias(uid))
                // alias_want is the fallback the receiver stores when the result carries no alias.
                sp.edit().putString("alias_want", alias(uid)).apply()
            }
        } catch (t: Throwable) { t.printStackTrace() }
    }

    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        try {
            if (started) JPushInterface.deleteAlias(app, 2)
        } catch (_: Throwable) {}
        // 清掉本地别名状态，下次登录会重新上报
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * True once a successful setAlias result has stored the alias; stop or a successful delete
     * clears it.
     */
    fun ready(ctx: Context): Boolean =
        (ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
            .getString("alias", "") ?: "").isNotEmpty()

    fun regId(ctx: Context): String = try {
        if (started) JPushInterface.getRegistrationID(ctx.applicationContext) ?: ""
        else ""
    } catch (_: Throwable) { "" }

    // 最近一次有推送送达的时间
    fun lastArrived(ctx: Context): Long =
        ctx.getSharedPreferences("push", Context.MODE_PRIVATE).getLong("arrived", 0)
    internal fun arrived(ctx: Context) {
        ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
            .edit().putLong("arrived", System.currentTimeMillis()).apply()
    }
}
