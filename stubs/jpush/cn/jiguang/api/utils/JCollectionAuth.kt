// Stand-in for the push SDK's data-collection switch (the SDK is not served by Maven Central).
// It only remembers the switch; nothing is collected.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    fun setAuth(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).edit().putBoolean("auth", on).apply()
    }
}
