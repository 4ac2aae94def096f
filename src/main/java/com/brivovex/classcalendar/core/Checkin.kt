package com.brivovex.classcalendar.core

import java.net.URLEncoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

// 签到
object Checkin {

    // 当前班级进行中的签到，由 peek 刷新
    @Volatile
    var open: JSONObject? = null
    // peek 限频（25s）
    @Volatile
    private var openAt = 0L
    @Volatile
    private var openCid = ""

    fun list(cid: String): List<JSONObject> {
        val r = Api.rpc("checkin_list", jsonOf("cid" to cid))
        return (r as? JSONArray)?.let { objs(it) } ?: emptyList()
    }

    // 无定位时不传坐标。
    fun create(cid: String, title: String, place: String, p: Geo.Pos?, radius: Int, minutes: Int, mode: String = "geo", photo: Boolean = false): JSONObject {
        val payload = jsonOf("cid" to cid, "title" to title, "place" to place, "radius" to radius, "minutes" to minutes, "mode" to mode)
        if (p != null) {
            // 四舍五入到 6 位小数。
            payload.put("lat", Math.round(p.lat * 1e6) / 1e6)
            payload.put("lng", Math.round(p.lng * 1e6) / 1e6)
        }
        // The photo flag is left out when the mode is already photo.
        if (photo && mode != "photo") payload.put("photo", true)
        return try {
            Api.rpcObj("checkin_create", payload)
        } catch (e: Exception) {
            // 库里尚未支持拍照签到时给出明确提示。
            val msg = e.message.orEmpty()
            // Other failures are rethrown unchanged.
            if ((mode == "photo" || photo) && msg.contains(Regex("photo|check constraint|签到方式不对|Could not find", RegexOption.IGNORE_CASE))) {
                throw ApiError(0, "拍照签到要先在数据库执行 7.3 的 SQL")
            }
            throw e
        }
    }

    fun sign(id: Long, p: Geo.Pos?, code: String? = null, photo: String? = null, thumb: String? = null): JSONObject {
        val payload = jsonOf("id" to id)
        // Unlike create, coordinates here are sent unrounded, together with accuracy.
        if (p != null) { payload.put("lat", p.lat); payload.put("lng", p.lng); payload.put("accuracy", p.acc) }
        if (!code.isNullOrBlank()) payload.put("code", code)
        // 缩略图只随原图一起发送。
        if (!photo.isNullOrEmpty()) { payload.put("photo", photo); if (!thumb.isNullOrEmpty()) payload.put("thumb", thumb) }
        return try {
            Api.rpcObj("checkin_sign", payload)
        } catch (e: ApiError) {
            // 服务端不认 thumb 时去掉它重试。
            if (payload.has("thumb") && e.message.orEmpty().contains(Regex("thumb|Could not find|PGRST202|schema cache", RegexOption.IGNORE_CASE))) {
                // Retried only once; a second failure propagates.
                payload.remove("thumb"); Api.rpcObj("checkin_sign", payload)
            } else {
                throw e
            }
        }
    }

    // 按 since 游标分页拉取缩略图：每页不足 60 条即停，最多 10 页。
    fun thumbs(id: Long, since: String?): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        var cursor = since
        repeat(10) {
            val r = Api.rpc("checkin_thumbs", jsonOf("id" to id, "since" to cursor))
            val rows = (r as? JSONArray)?.let { objs(it) }.orEmpty()
            all.addAll(rows)
            // The next page starts from the "at" of the last row received.
            if (rows.isNotEmpty()) cursor = str(rows.last(), "at")
            // A short page ends paging; ten full pages return at most 600 rows.
            if (rows.size < 60) return all
        }
        return all
    }

    fun photos(id: Long, uid: String? = null): List<JSONObject> =
        (Api.rpc("checkin_photos", jsonOf("id" to id, "uid" to uid)) as? JSONArray)?.let { objs(it) } ?: emptyList()

    fun needPhoto(x: JSONObject) = x.optBoolean("need_photo")
    fun get(id: Long): JSONObject = Api.rpcObj("checkin_get", jsonOf("id" to id))

    fun code(id: Long): JSONObject = Api.rpcObj("checkin_code", jsonOf("id" to id))

    fun needCode(x: JSONObject) = str(x, "mode") == "code" || str(x, "mode") == "both"
    /**
     * An empty mode is treated as location check-in.
     */
    fun needGeo(x: JSONObject) = str(x, "mode").let { it.isEmpty() || it == "geo" || it == "both" }
    fun modeText(x: JSONObject): String {
        val base = when (str(x, "mode")) {
            "code" -> "🔢 动态码签到"
            "both" -> "📍 位置 + 🔢 动态码"
            "photo" -> "📷 拍照签到"
            else -> "📍 位置签到"
        }
        // 非拍照模式但要求拍照时补充说明。
        return base + if (x.optBoolean("need_photo") && str(x, "mode") != "photo") " + 📷 拍照" else ""
    }
    fun amap(x: JSONObject): String =
        "https://uri.amap.com/marker?position=${x.optDouble("lng")},${x.optDouble("lat")}&name=" +
            URLEncoder.encode(str(x, "place").ifEmpty { str(x, "title") }, "UTF-8") +
            "&coordinate=wgs84&callnative=1"

    fun detail(id: Long): JSONObject = Api.rpcObj("checkin_detail", jsonOf("id" to id))
    fun close(id: Long) { Api.rpc("checkin_close", jsonOf("id" to id)) }
    fun mark(id: Long, uid: String, signed: Boolean) {
        Api.rpc("checkin_mark", jsonOf("id" to id, "uid" to uid, "signed" to signed))
    }

    fun mgr(cid: String = ""): Boolean {
        val c = if (cid.isNotEmpty()) Store.classes.firstOrNull { str(it, "id") == cid } else Store.cls
        if (c == null) return false
        // 教师，或能编辑/入库的 monitor 可管理签到。
        return c.optBoolean("is_teacher") || (str(c, "member_role") == "monitor" && (c.optBoolean("can_edit") || c.optBoolean("can_ingest")))
    }
    // 有 can_sign 时按其判断（教师不签）；没有时按是否可管理回退。
    fun signable(x: JSONObject): Boolean {
        return if (x.has("can_sign")) x.optBoolean("can_sign") && !x.optBoolean("is_teacher") else !x.optBoolean("can_manage")
    }

    // 剩余时间文字；ends_at 为带偏移的 ISO 时间。
    fun leftText(x: JSONObject): String {
        // An unparsable ends_at becomes 0, which shows as "0 分钟".
        val end = try { OffsetDateTime.parse(str(x, "ends_at")).toInstant().toEpochMilli() } catch (e: Exception) { 0L }
        // Minutes are truncated and never negative; 125 minutes left shows "2 小时 5 分".
        val m = maxOf(0L, (end - System.currentTimeMillis()) / 60000)
        return if (m >= 60) "${m / 60} 小时 ${m % 60} 分" else "$m 分钟"
    }

    // 形如 "5/15 09:30"（北京时间）。
    fun hm(iso: String): String = try {
        val lt = OffsetDateTime.parse(iso).atZoneSameInstant(T.BJ)
        "${lt.monthValue}/${lt.dayOfMonth} ${"%02d:%02d".format(lt.hour, lt.minute)}"
    } catch (e: Exception) { "" }

    // 25s 限频拉取；进行中的签到有变化时才回调 done。
    fun peek(done: () -> Unit) {
        // With no current class, open is cleared without calling done.
        val cid = Store.cls?.let { str(it, "id") } ?: run { open = null; return }
        if (Store.me == null) return
        // The 25-second limit applies only to the same class; switching class fetches at once.
        if (cid == openCid && System.currentTimeMillis() - openAt < 25_000) return
        // Time and class are recorded before the fetch, so further calls within 25 seconds are
        // skipped even if this fetch fails.
        openAt = System.currentTimeMillis(); openCid = cid
        Bg.load({ list(cid).firstOrNull { it.optBoolean("open") } }) { r, e ->
            if (e != null) return@load
            // Serialized JSON is compared, so "none before, none now" counts as unchanged.
            val changed = (r?.toString() ?: "") != (open?.toString() ?: "")
            open = r
            if (changed) done()
        }
    }
}
