/*
 * Checks the website's Android version file and, when its versionCode is above the installed one,
 * offers to open the download link. Automatic checks run at most once per 24 hours, using a
 * timestamp in the "app" preferences. Manual checks skip that limit and report every outcome by
 * toast.
 */
package com.brivovex.classcalendar.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Http
import com.brivovex.classcalendar.core.parseJson
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 检查新版本：从官网取最新安卓版信息，比本机版本新就提示去下载。自动检查一天最多一次、不打扰。 */
object Updater {
    /** 官网地址（设置项：运行时指向本机） */
    var site = "https://www.schedule-app.example/"

    fun check(a: Main, manual: Boolean) {
        val p = a.getSharedPreferences("app", 0)
        // 86,400,000 ms is 24 hours.
        if (!manual && System.currentTimeMillis() - p.getLong("update_at", 0) < 86_400_000L) return
        // The stamp is written before the request, so a failed automatic check also waits a full
        // day.
        p.edit().putLong("update_at", System.currentTimeMillis()).apply()
        if (manual) a.toast("正在检查…")
        Bg.load({
            val r = Http.send(site + "app/android.json", "GET", null, emptyMap(), 10_000, 15_000)
            if (r.status >= 400) throw ApiError(r.status, "官网暂时打不开（${r.status}）")
            // A body that does not parse to a JSON object is reported as an error.
            parseJson(r.body) as? JSONObject ?: throw ApiError(0, "版本信息看不懂")
        }) { v, e ->
            if (a.isFinishing) return@load
            if (v == null) { if (manual) a.toast("检查失败：${e?.message ?: ""}"); return@load }
            // A missing versionCode reads as 0, so it never counts as newer.
            if (v.optLong("versionCode") <= installed(a)) { if (manual) a.toast("已是最新版本"); return@load }
            Dialogs.confirm(a, "有新版本 ${v.str("versionName")}", v.str("notes").ifEmpty { "去官网下载新版本" }, "去下载") {
                // Falls back to the site itself when no url is given.
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.str("url").ifEmpty { site }))) }
                catch (_: Exception) { a.toast("打不开浏览器") }
            }
        }
    }

    /**
     * Any failure returns 0, so any positive remote versionCode counts as newer.
     */
    private fun installed(a: Main): Long = try {
        val p = a.packageManager.getPackageInfo(a.packageName, 0)
        // longVersionCode exists from API 28; older systems use the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    } catch (_: Exception) { 0L }
}
