// Stand-in for the app's PostgREST-style backend and its sign-in service (auth, REST tables, the
// RPC dispatch), used by tests and the start command. All data lives in memory.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refused call: HTTP status, readable message and a PostgREST-style code. */
class Fail(val status: Int, msg: String, val code: String = "P0001") : Exception(msg)

fun fail(msg: String, status: Int = 400): Nothing = throw Fail(status, msg)
fun deny(msg: String): Nothing = throw Fail(403, msg, "42501")

/** One RPC call: the caller's session and the JSON arguments. */
class Call(val session: Session, val a: JSONObject) {
    val uid get() = session.uid
    fun s(k: String) = a.str(k)
    fun l(k: String) = a.optLong(k)
    fun b(k: String) = a.optBoolean(k)
    fun arr(k: String): JSONArray = a.optJSONArray(k) ?: JSONArray()
}

/** A sign-in session; revoked by device_revoke (the refresh token stops at once). */
class Session(val sid: Long, val uid: String) {
    var access = ""; var refresh = ""; var expires = 0L; var revoked = false
}

typealias Rpc = StubServer.(Call) -> Any?

val BJ: ZoneId = ZoneId.of("Asia/Shanghai")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
private val rnd = SecureRandom()

fun now() = System.currentTimeMillis()
/** ISO time with the +08:00 offset, as the app parses it. */
fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms).atZone(BJ))
/** The Shanghai day "YYYY-MM-DD" of a moment. */
fun day(ms: Long): String = Instant.ofEpochMilli(ms).atZone(BJ).toLocalDate().toString()
fun randomText(n: Int, chars: String) = String(CharArray(n) { chars[rnd.nextInt(chars.length)] })
/** A copy of a row without its private "_" fields. */
fun pub(r: JSONObject): JSONObject = JSONObject().also { o -> r.keys().forEach { if (!it.startsWith("_")) o.put(it, r.get(it)) } }

/**
 * The backend stand-in: one HTTP server on a free loopback port with plain in-memory maps.
 * Requests are handled one at a time on the server's own thread, so the maps need no locks.
 */
class StubServer private constructor(private val http: HttpServer) {
    val base = "http://127.0.0.1:${http.address.port}"
    /** The app's release file on its site (Updater reads it); a newer versionCode offers an update. */
    var release = jsonOf("versionCode" to 1, "versionName" to "1.0", "notes" to "", "url" to "$base/download/")
    /** Access-token lifetime in seconds; a test may lower it to force expiry. */
    @Volatile var tokenSeconds = 3600L

    internal val tables = HashMap<String, MutableList<JSONObject>>()
    internal val sessions = ArrayList<Session>()
    internal val rpcs = HashMap<String, Rpc>()
    private var seq = 0L

    init { identity(); classes(); items(); data(); checkins(); wall(); growth(); misc() }

    fun stop() = http.stop(0)

    internal fun def(name: String, f: Rpc) { rpcs[name] = f }
    internal fun rows(t: String): MutableList<JSONObject> = tables.getOrPut(t) { ArrayList() }
    internal fun nextId() = ++seq
    internal fun user(uid: String): JSONObject = rows("users").firstOrNull { it.str("id") == uid } ?: fail("找不到这个用户", 404)
    internal fun name(uid: String) = rows("users").firstOrNull { it.str("id") == uid }?.let { it.str("display_name").ifEmpty { it.str("account") } } ?: "已注销用户"
    internal fun hash(uid: String, pw: String): String =
        MessageDigest.getInstance("SHA-256").digest("$uid:$pw".toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------- HTTP ----------

    private fun handle(x: HttpExchange) {
        val (status, out) = try {
            200 to route(x)
        } catch (e: Fail) {
            e.status to jsonOf("code" to e.code, "message" to e.message, "details" to null, "hint" to null)
        } catch (e: JSONException) {
            400 to jsonOf("code" to "PGRST102", "message" to "参数格式不对：${e.message}", "details" to null, "hint" to null)
        } catch (e: Exception) {
            500 to jsonOf("code" to "XX000", "message" to "服务器出错了：${e.message ?: e.javaClass.simpleName}", "details" to null, "hint" to null)
        }
        val bytes = when (out) { null, Unit -> ByteArray(0); is String -> JSONObject.quote(out).toByteArray(); else -> out.toString().toByteArray() }
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // A successful insert answers 200 here, or 204 when the body is empty, whereas PostgREST
        // answers 201 Created for a POST to a table.
        x.sendResponseHeaders(if (bytes.isEmpty() && status == 200) 204 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange): Any? {
        val path = x.requestURI.path.trimEnd('/')
        if (path == "/rest/v1") return JSONObject()   // the app's network check
        if (path == "/app/android.json") return release
        if (x.requestHeaders.getFirst("apikey").isNullOrEmpty()) throw Fail(401, "请求缺少 apikey", "PGRST301")
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = x.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        val body = if (text.isEmpty()) JSONObject() else JSONObject(text)
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return when {
            path.startsWith("/auth/v1/") -> auth(path.removePrefix("/auth/v1/"), q["grant_type"], body, token)
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body, token)
            path.startsWith("/rest/v1/") -> rest(x.requestMethod, path.removePrefix("/rest/v1/"), q, body, caller(token, null),
                x.requestHeaders.getFirst("Prefer")?.contains("return=representation") == true)
            else -> fail("没有这个地址", 404)
        }
    }

    // ---------- sign-in ----------

    private fun auth(what: String, grant: String?, b: JSONObject, token: String?): Any? = when {
        what == "signup" -> {
            val account = b.str("account").trim()
            if (account.length !in 3..40) fail("账号要 3 到 40 个字符")
            if (b.str("password").length < 8) fail("密码至少 8 位")
            if (b.str("display_name").isBlank()) fail("请填写姓名")
            if (b.str("role") !in setOf("student", "teacher")) fail("身份只能是学生或老师")
            if (rows("users").any { it.str("account") == account }) fail("这个账号已经注册过了，直接登录吧")
            val id = UUID.randomUUID().toString()
            val u = jsonOf("id" to id, "account" to account, "display_name" to b.str("display_name").trim().take(30),
                "role" to b.str("role"), "org_type" to b.str("org_type").ifEmpty { "school" }, "org_name" to "",
                "gender" to "", "bio" to "", "cover" to "", "created_at" to iso(now()),
                "_pw" to hash(id, b.str("password")), "_must" to false)
            rows("users").add(u)
            open(u)
        }
        what == "token" && grant == "password" -> {
            val u = rows("users").firstOrNull { it.str("account") == b.str("account").trim() }
            if (u == null || u.str("_pw") != hash(u.str("id"), b.str("password"))) fail("账号或密码不对")
            open(u)
        }
        what == "token" && grant == "refresh_token" -> {
            val s = sessions.firstOrNull { it.refresh == b.str("refresh_token") && !it.revoked }
                ?: throw Fail(400, "登录已失效，请重新登录", "refresh_token_not_found")
            grant(s)
        }
        what == "logout" -> { sessions.removeAll { it.access == token }; null }
        else -> fail("不支持的登录请求", 404)
    }

    private fun open(u: JSONObject) = grant(Session(nextId(), u.str("id")).also { sessions.add(it) })

    private fun grant(s: Session): JSONObject {
        s.access = randomText(40, ALNUM); s.refresh = randomText(40, ALNUM); s.expires = now() + tokenSeconds * 1000
        val user = jsonOf("id" to s.uid).apply { if (user(s.uid).optBoolean("_must")) put("must_change", true) }
        return jsonOf("access_token" to s.access, "token_type" to "bearer", "expires_in" to tokenSeconds,
            "refresh_token" to s.refresh, "user" to user)
    }

    /**
     * The signed-in caller. A revoked device's access token keeps working (like a JWT) until that
     * device calls device_touch, which answers revoked and ends the session.
     */
    private fun caller(token: String?, fn: String?): Session {
        val s = sessions.firstOrNull { it.access == token } ?: throw Fail(401, "登录已失效，请重新登录", "PGRST301")
        if (now() > s.expires) throw Fail(401, "登录已过期，请重新登录", "PGRST301")
        if (fn != "pw_change" && user(s.uid).optBoolean("_must")) deny("请先修改临时密码")
        return s
    }

    private fun rpc(name: String, body: JSONObject, token: String?): Any? {
        val f = rpcs[name] ?: throw Fail(404, "Could not find the function public.$name in the schema cache（服务器没有这个功能）", "PGRST202")
        val s = caller(token, name)
        if (name == "device_touch" && s.revoked) { sessions.remove(s); return jsonOf("revoked" to true) }
        return f(Call(s, body))
    }

    // ---------- REST tables ----------

    private fun rest(method: String, table: String, q: Map<String, String>, body: JSONObject, s: Session, back: Boolean): Any? {
        if (table !in setOf("class_info", "classes", "class_members", "wall_posts")) fail("没有这张表：$table", 404)
        val all = rows(table)
        // Filters only drop an "eq." prefix and compare text for equality, so PostgREST operators
        // such as gt., in. or is.null are matched as literal strings and select nothing here,
        // unlike PostgREST, which evaluates them; any query key other than select, order and limit
        // (offset too) is treated as a column filter.
        val hit = all.filter { r -> q.all { (k, v) -> k in setOf("select", "order", "limit") || r.opt(k)?.toString() == v.removePrefix("eq.") } }
        val uid = s.uid
        val out = when (method) {
            "GET" -> hit.filter { canSee(table, it, uid) }
            "POST" -> if (table == "class_info") listOf(itemInsert(body, uid)) else deny("不能直接写这张表")
            "PATCH" -> if (table == "class_info") hit.filter { itemEditable(it, uid) }.onEach { itemPatch(it, body) } else emptyList()
            "DELETE" -> hit.filter { canDrop(table, it, uid) }.also { dropped -> all.removeAll(dropped.toSet()) }
            else -> fail("不支持 $method", 405)
        }
        if (method != "GET" && !back) return null
        // Only one sort column is read: PostgREST accepts a comma list such as "a.desc,b.asc" plus
        // nullsfirst/nullslast, while here that string gives column "a" and direction "desc,b",
        // and any direction that is not exactly "desc" sorts ascending.
        val (col, dir) = (q["order"] ?: "").split('.').let { it[0] to it.getOrElse(1) { "asc" } }
        val sorted = if (col.isEmpty()) out else out.sortedWith { x, y -> cmp(x.opt(col), y.opt(col)) * if (dir == "desc") -1 else 1 }
        val cols = q["select"]?.takeIf { it != "*" }?.split(',')
        // A column list in select is copied name by name, so PostgREST forms such as "alias:col"
        // or embedded "table(cols)" come back as keys holding null here instead of being renamed
        // or joined.
        return JSONArray(sorted.take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
            .map { r -> if (cols == null) pub(r) else JSONObject().also { o -> cols.forEach { c -> o.put(c, r.opt(c) ?: JSONObject.NULL) } } })
    }

    private fun cmp(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else (a?.toString() ?: "").compareTo(b?.toString() ?: "")

    private fun canSee(table: String, r: JSONObject, uid: String) = when (table) {
        "class_info" -> itemVisible(r, uid)
        "classes" -> member(r.str("id"), uid) != null
        "class_members" -> r.str("user_id") == uid || isTeacher(r.str("class_id"), uid)
        else -> postVisible(r, uid)
    }

    private fun canDrop(table: String, r: JSONObject, uid: String) = when (table) {
        "class_info" -> member(r.str("class_id"), uid)?.let { approved(it) && can(it, "can_delete") } == true
        "class_members" -> r.str("user_id") == uid || isTeacher(r.str("class_id"), uid)
        else -> false
    }

    companion object {
        const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        /** Starts a server on 127.0.0.1 and a free port. */
        fun start(): StubServer {
            val h = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val s = StubServer(h)
            h.createContext("/") { s.handle(it) }
            h.start()
            return s
        }
    }
}
