/*
 * Sends each request to one of two base URLs, starting at the last one that worked and switching
 * to the other after a failure. The working route index is kept in cur and persisted, so the next
 * launch starts on it. diagnose probes both routes and two reference sites, and reports each one
 * on its own line.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.content.SharedPreferences

/** 线路：国内 / 海外两条，连不上自动换另一条，并记住能用的那条 */
object Net {
    class Resp(val status: Int, val body: String)

    /** 两条线路的地址（设置项：运行和测试时指向本机） */
    var routes = listOf("https://api.schedule-app.example", "https://global.schedule-app.example")
    /** 网络检测的两个参照网站 */
    var sites = listOf("百度" to "https://www.baidu.com/", "必应" to "https://www.bing.com/")
    private val names = listOf("国内线路", "海外线路")

    @Volatile private var cur = 0
    @Volatile var lastError = ""
    private var p: SharedPreferences? = null

    fun init(ctx: Context) {
        // The % 2 keeps a stored value inside the two routes.
        p = ctx.getSharedPreferences("net", Context.MODE_PRIVATE).also { cur = it.getInt("route", 0) % 2 }
    }

    fun routeName(): String = names[cur]

    /** 发请求到当前线路；失败就换另一条（resend 为 true 时当场在另一条重发） */
    fun send(path: String, method: String, body: ByteArray?, headers: Map<String, String>, resend: Boolean): Resp {
        val first = cur
        for (i in 0..1) {
            val r = (first + i) % 2
            try {
                val resp = Http.send(routes[r] + path, method, body, headers, 10_000, 30_000)
                // The preference is written only when the working route actually changes.
                cur = r; if (p?.getInt("route", 0) != r) p?.edit()?.putInt("route", r)?.apply()
                return resp
            } catch (e: Exception) {
                lastError = "${names[r]}：${e.message ?: e.javaClass.simpleName}"
                // cur flips even when the call then throws. With resend false, a failure on route
                // 0 throws now and the next call starts on route 1.
                cur = (r + 1) % 2
                if (i == 1 || !resend) throw ApiError(0, "网络不太好，${lastError}")
            }
        }
        throw ApiError(0, "网络不太好")
    }

    /** 网络检测：两条线路和两个参照网站，每项一行，最多 20 秒，说清卡在哪一步 */
    fun diagnose(out: (String) -> Unit) {
        val targets = names.zip(routes.map { "$it/rest/v1/" }) + sites
        for ((name, url) in targets) {
            val t = Http.Timing()
            out(try {
                val r = Http.send(url, "GET", null, emptyMap(), 20_000, 20_000, t)
                "$name：通（HTTP ${r.status}）解析 ${t.dns}ms · 连接 ${t.connect}ms" +
                    (if (t.tls > 0) " · 握手 ${t.tls}ms" else "") + " · 共 ${t.total}ms · ${t.addr}" +
                    (if (t.note.isNotEmpty()) "（${t.note}）" else "")
            } catch (e: Exception) {
                // The failing stage is the first one whose timing was never filled. No addresses
                // means resolving failed, and no chosen address means connecting failed. An https
                // URL with no TLS time means the handshake failed.
                val step = when {
                    t.addrs.isEmpty() -> "解析域名"
                    t.addr.isEmpty() -> "连接（${t.addrs}）"
                    url.startsWith("https") && t.tls == 0L -> "加密握手（${t.addr}）"
                    else -> "等回应（${t.addr}）"
                }
                "$name：不通，卡在$step：${e.message ?: e.javaClass.simpleName}"
            })
        }
    }
}
