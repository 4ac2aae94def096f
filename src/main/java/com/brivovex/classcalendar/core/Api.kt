/*
 * Signs users in, up and out against the auth endpoints, and sends rpc and table requests through
 * Net with the session's bearer token. The session JSON is held in memory and in
 * SharedPreferences, and keep is the one place that writes both. keep also stamps each session
 * with an absolute expires_at. init must run before any sign-in, because keep writes through the
 * lateinit preferences. call refreshes a session that is within a minute of expiry, and retries
 * once after a 401. Refresh runs under lock and compares tokens, so several threads hitting 401 at
 * once cause only one token exchange.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务端接口（PostgREST 风格）：rpc / rest 与登录会话。
 * 会话存本地，启动时同步读出；401 时刷新一次，刷新被拒就清掉会话并回调 onLost。
 */
object Api {
    /** App 的公开 key（随请求发出） */
    const val KEY = "classcalendar-android"

    private lateinit var p: SharedPreferences
    /**
     * Volatile so request threads see a session that keep swapped in on another thread.
     */
    @Volatile private var session: JSONObject? = null
    private val lock = Any()

    val uid: String? get() = session?.optJSONObject("user")?.str("id")?.ifEmpty { null }
    val loggedIn: Boolean get() = session != null
    var onLost: ((String) -> Unit)? = null

    fun init(ctx: Context) {
        // Repeat calls are ignored, so the stored session is read only once.
        if (::p.isInitialized) return
        p = ctx.getSharedPreferences("api", Context.MODE_PRIVATE)
        session = parseJson(p.getString("session", null)) as? JSONObject
    }

    private fun keep(s: JSONObject?) {
        // expires_in is in seconds and defaults to 3600, so a session kept at time T gets
        // expires_at T + 3,600,000 ms.
        s?.put("expires_at", System.currentTimeMillis() + s.optLong("expires_in", 3600) * 1000)
        session = s
        p.edit().apply { if (s == null) remove("session") else putString("session", s.toString()) }.apply()
    }

    // ---------- 登录 ----------

    /** 账号密码登录，返回 user（must_change 为 true 时要先改密码） */
    fun signIn(account: String, password: String): JSONObject {
        val s = auth("token?grant_type=password", jsonOf("account" to account.trim(), "password" to password))
        keep(s)
        return s.optJSONObject("user") ?: JSONObject()
    }

    /** 注册并登录：role 为 student / teacher，orgType 为 school / work */
    fun signUp(account: String, password: String, name: String, role: String, orgType: String) {
        keep(auth("signup", jsonOf("account" to account.trim(), "password" to password,
            "display_name" to name.trim(), "role" to role, "org_type" to orgType)))
    }

    /** 退出：本地会话立即清掉（离线也行），顺手告诉服务端 */
    fun signOut() {
        // The token is read before keep(null) wipes the session; with no session there is nothing
        // to log out.
        val token = session?.str("access_token") ?: return
        keep(null)
        // The logout request runs in the background and its failures are dropped, because the
        // local sign-out already stands.
        Bg.run { try { Net.send("/auth/v1/logout", "POST", null, headers(token), false) } catch (_: Exception) {} }
    }

    private fun auth(path: String, body: JSONObject): JSONObject {
        val r = Net.send("/auth/v1/$path", "POST", body.toString().toByteArray(), headers(null), false)
        if (r.status >= 400) throw error(r)
        return parseJson(r.body) as? JSONObject ?: throw ApiError(r.status, "登录服务没有回应")
    }

    /** 用 refresh_token 换新会话；被拒就清掉会话并通知 onLost */
    private fun refresh(used: String?): Boolean = synchronized(lock) {
        val s = session ?: return false
        if (s.str("access_token") != used) return true   // 别的线程已经换过了
        val r = try {
            Net.send("/auth/v1/token?grant_type=refresh_token", "POST",
                jsonOf("refresh_token" to s.str("refresh_token")).toString().toByteArray(), headers(null), true)
        } catch (_: Exception) { return false }
        val n = parseJson(r.body) as? JSONObject
        if (r.status < 400 && n != null && n.str("access_token").isNotEmpty()) { keep(n); return true }
        // Only a 4xx answer clears the session and fires onLost on the main thread; a 5xx keeps
        // the session for a later try.
        if (r.status in 400..499) { keep(null); onLost?.let { f -> Bg.ui { f("expired") } } }
        false
    }

    /**
     * With no token, the app key itself is sent as the bearer.
     */
    private fun headers(token: String?) = mapOf("apikey" to KEY, "Authorization" to "Bearer ${token ?: KEY}",
        "Content-Type" to "application/json", "Accept" to "application/json")

    private fun error(r: Net.Resp): ApiError {
        val o = parseJson(r.body) as? JSONObject
        // Takes the first non-empty of message, msg and error_description; if all are empty, a
        // generic text with the status is used.
        val m = o?.let { it.str("message").ifEmpty { it.str("msg") }.ifEmpty { it.str("error_description") } }.orEmpty()
        return ApiError(r.status, m.ifEmpty { "服务器出错了（${r.status}）" })
    }

    /** 带登录态发请求：快过期先刷新，401 刷新一次再重发 */
    private fun call(path: String, method: String, body: JSONObject?, extra: Map<String, String>, resend: Boolean): Any? {
        val bytes = body?.toString()?.toByteArray()
        var s = session
        if (s != null && System.currentTimeMillis() > s.optLong("expires_at") - 60_000) {
            refresh(s.str("access_token")); s = session
        }
        var r = Net.send(path, method, bytes, headers(s?.str("access_token")) + extra, resend)
        // The single resend happens only when refresh returns true, and it reads session again to
        // pick up the new token.
        if (r.status == 401 && s != null && refresh(s.str("access_token")))
            r = Net.send(path, method, bytes, headers(session?.str("access_token")) + extra, resend)
        if (r.status >= 400) throw error(r)
        return parseJson(r.body)
    }

    /**
     * Writes pass resend false, so a failed write surfaces as an error instead of being repeated
     * on the other route.
     */
    fun rpc(name: String, args: JSONObject = JSONObject(), write: Boolean = false): Any? =
        call("/rest/v1/rpc/$name", "POST", args, emptyMap(), !write)

    fun rpcObj(name: String, args: JSONObject = JSONObject()): JSONObject = rpc(name, args) as? JSONObject ?: JSONObject()
    fun rpcArr(name: String, args: JSONObject = JSONObject()): JSONArray = rpc(name, args) as? JSONArray ?: JSONArray()

    /** 表请求：path 如 "class_info?id=eq.1"；resend 表示失败时可以在另一条线路上重发 */
    fun rest(path: String, method: String = "GET", body: JSONObject? = null,
             headers: Map<String, String> = emptyMap(), resend: Boolean = method == "GET"): Any? =
        call("/rest/v1/$path", method, body, headers, resend)
}
