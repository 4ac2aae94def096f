/*
 * Keeps the latest timetable screenshot and each course's box on it, both in a volatile in-memory
 * record and on the server through Api.rpc. push builds the record, caches it at once and uploads
 * it on Bg. get serves that cache for 5 minutes and otherwise refetches. boxOf reads one course's
 * rectangle from a record from either source.
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端存一份"最近一次识别用的课表截图"，连同各课在图上的框选位置，供回看原图。
 *
 * 内存缓存 5min；推送异步、失败吞掉（不影响已生成的课表）。
 */
object CourseShot {
    @Volatile private var mem: JSONObject? = null      // {img, at, items:{id:{box,name}}}
    @Volatile private var at = 0L
    private const val MAX_B64 = 2_300_000

    /** 把识别结果（含 _box）连同原图推到云端。非 JPEG、图太大或无登录就静默丢。 */
    fun push(b64: String, rows: List<JSONObject>) {
        // The limit applies to Base64 length: 2,300,000 chars is about 1.7 MB of image.
        if (Store.me == null || !b64.startsWith("/9j/") || b64.length > MAX_B64) return
        val items = JSONObject()
        rows.forEachIndexed { i, c ->
            val box = c.optJSONArray("_box") ?: return@forEachIndexed
            // Keys keep the row index, so rows without _box leave gaps such as a0, a2.
            items.put("a$i", jsonOf("box" to box, "name" to c.str("name")))
        }
        val rec = jsonOf("img" to "data:image/jpeg;base64,$b64", "at" to System.currentTimeMillis(), "items" to items)
        // Cached before the upload, so get returns this record for 5 minutes even if the upload
        // fails.
        mem = rec; at = System.currentTimeMillis()
        Bg.run { try { Api.rpc("course_shot_set", jsonOf("d" to rec)) } catch (_: Exception) {} }
    }

    /** 拉云端那份（5min 内存缓存）。返回 {img, at, items}；没有 / 出错 / 不是 JPEG 图 → null。 */
    fun get(): JSONObject? {
        // 300_000 ms is 5 minutes. A null cache always refetches, so failures are retried on the
        // next call.
        mem?.let { if (System.currentTimeMillis() - at < 300_000) return it }
        val rec = try { Api.rpc("course_shot_get") as? JSONObject } catch (_: Exception) { null }
        // A failed fetch or a non-JPEG record is cached as null.
        mem = rec?.takeIf { it.str("img").startsWith("data:image/jpeg;base64,") }
        at = System.currentTimeMillis()
        return mem
    }

    /** 在 rec.items 里找 box，返回 [x0,y0,x1,y1]；按 name 匹配，条目没名字时按 key 匹配；找不到 → null。 */
    fun boxOf(rec: JSONObject, name: String): DoubleArray? {
        val items = rec.optJSONObject("items") ?: return null
        val it = items.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = items.opt(k)
            val (box, wname) = when (v) {
                is JSONObject -> v.optJSONArray("box") to v.str("name")
                is JSONArray -> v to ""        // 裸数组（按 key 匹配）
                else -> null to ""
            }
            // The first matching key in iteration order wins. Bare arrays can only match by key,
            // and boxes without 4 entries are skipped.
            if (box != null && box.length() == 4 && (wname == name || (wname.isEmpty() && k == name))) {
                // Non-numeric entries become NaN.
                return DoubleArray(4) { box.optDouble(it) }
            }
        }
        return null
    }
}
