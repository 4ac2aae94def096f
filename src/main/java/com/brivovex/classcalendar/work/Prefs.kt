package com.brivovex.classcalendar.work

import android.content.Context

/** 提醒设置（只存这台手机）：默认全开，提前 10 分钟 */
object Prefs {
    private fun p(ctx: Context) = ctx.getSharedPreferences("remind", Context.MODE_PRIVATE)

    fun classOn(ctx: Context) = p(ctx).getBoolean("class", true)
    fun itemsOn(ctx: Context) = p(ctx).getBoolean("items", true)
    fun hwOn(ctx: Context) = p(ctx).getBoolean("hw", true)
    fun newsOn(ctx: Context) = p(ctx).getBoolean("news", true)
    fun briefOn(ctx: Context) = p(ctx).getBoolean("brief", true)
    /** 提前几分钟提醒：5 / 10 / 15 / 30 */
    fun lead(ctx: Context) = p(ctx).getInt("lead", 10)

    fun set(ctx: Context, key: String, v: Any) {
        p(ctx).edit().apply { if (v is Int) putInt(key, v) else putBoolean(key, v as Boolean) }.apply()
    }
}
