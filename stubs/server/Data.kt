// Stand-in for the backend's personal data sync (udata), timetables (own, class and the
// screenshot) and files stored in parts, used by tests and the start command.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE = 200          // udata rows per pull
private const val PART = 614_400      // raw bytes per file part
private const val MAX_FILE = 20 * 1024 * 1024

/** The caller's row in a per-user table, or null. */
private fun StubServer.own(t: String, uid: String) = rows(t).firstOrNull { it.str("uid") == uid }

private fun courseList(a: JSONArray): JSONArray {
    if (a.length() > 200) fail("课程最多 200 门")
    for (i in 0 until a.length()) if (a.optJSONObject(i)?.str("name").isNullOrBlank()) fail("第 ${i + 1} 门课没有名称")
    return a
}

/** A file the caller may read, or (write) change: personal files only their owner. */
private fun StubServer.file(fid: String, uid: String, write: Boolean): JSONObject {
    val f = rows("files").firstOrNull { it.str("id") == fid } ?: fail("找不到这个附件", 404)
    val cid = f.str("cid")
    val ok = if (cid.isEmpty()) f.str("by") == uid else member(cid, uid)?.let { m ->
        approved(m) && (!write || f.str("by") == uid || can(m, "can_edit"))
    } == true
    if (!ok) deny(if (write) "你不能改这个附件" else "你看不了这个附件")
    return f
}

internal fun StubServer.data() {
    // ---- personal sync: newer t wins per (uid, ns, k); every change takes the next per-user rev ----
    def("udata_push") { c ->
        val p = c.arr("p")
        if (p.length() > 300) fail("一次最多同步 300 条")
        val u = user(c.uid)
        for (i in 0 until p.length()) {
            val o = p.optJSONObject(i) ?: continue
            if (o.str("ns").isEmpty() || o.str("k").isEmpty()) fail("同步记录缺少 ns 或 k")
            val r = rows("udata").firstOrNull { it.str("uid") == c.uid && it.str("ns") == o.str("ns") && it.str("k") == o.str("k") }
            if (r != null && r.optLong("t") >= o.optLong("t")) continue
            val rev = u.optLong("_rev") + 1; u.put("_rev", rev)
            (r ?: jsonOf("uid" to c.uid, "ns" to o.str("ns"), "k" to o.str("k")).also { rows("udata").add(it) })
                .put("v", o.opt("v") ?: JSONObject.NULL).put("t", o.optLong("t")).put("rev", rev)
        }
        jsonOf("rev" to u.optLong("_rev"))
    }
    def("udata_pull") { c ->
        val all = rows("udata").filter { it.str("uid") == c.uid && it.optLong("rev") > c.l("since") }.sortedBy { it.optLong("rev") }
        val page = all.take(PAGE)
        jsonOf("rows" to JSONArray(page.map { jsonOf("ns" to it.str("ns"), "k" to it.str("k"), "v" to it.opt("v"), "t" to it.optLong("t")) }),
            "rev" to (page.lastOrNull()?.optLong("rev") ?: user(c.uid).optLong("_rev")), "more" to (all.size > PAGE))
    }

    // ---- timetables ----
    def("courses_get") { c ->
        val r = own("courses", c.uid)
        jsonOf("courses" to (r?.optJSONArray("courses") ?: JSONArray()), "meta" to (r?.optJSONObject("meta") ?: JSONObject()),
            "updated_at" to (r?.str("updated_at") ?: ""))
    }
    def("courses_sync") { c ->
        val courses = courseList(c.arr("p_courses"))
        rows("courses").removeAll { it.str("uid") == c.uid }
        val at = iso(now())
        rows("courses").add(jsonOf("uid" to c.uid, "courses" to courses, "meta" to (c.a.optJSONObject("p_meta") ?: JSONObject()), "updated_at" to at))
        jsonOf("updated_at" to at)
    }
    def("courses_clear") { c -> rows("courses").removeAll { it.str("uid") == c.uid }; null }
    def("class_schedule_get") { c ->
        inClass(c.s("p_cid"), c.uid)
        klass(c.s("p_cid")).optJSONObject("_schedule") ?: jsonOf("courses" to JSONArray(), "meta" to JSONObject())
    }
    def("class_schedule_publish") { c ->
        if (!can(inClass(c.s("p_cid"), c.uid), "can_edit")) deny("你没有发布班级课表的权限")
        val courses = courseList(c.arr("p_courses"))
        if (courses.length() == 0) fail("课表是空的")
        klass(c.s("p_cid")).put("_schedule", jsonOf("courses" to courses, "meta" to (c.a.optJSONObject("p_meta") ?: JSONObject()),
            "title" to c.s("p_title").take(40), "updated_at" to iso(now()), "by" to name(c.uid)))
        null
    }
    def("class_schedule_clear") { c ->
        if (!can(inClass(c.s("p_cid"), c.uid), "can_edit")) deny("你没有清空班级课表的权限")
        klass(c.s("p_cid")).remove("_schedule")
        null
    }
    def("course_shot_set") { c ->
        val d = c.a.optJSONObject("d") ?: fail("没有截图")
        if (!d.str("img").startsWith("data:image/jpeg;base64,")) fail("课表截图只收 JPEG")
        if (d.str("img").length > 2_400_000) fail("课表截图太大了")
        rows("course_shots").removeAll { it.str("uid") == c.uid }
        rows("course_shots").add(jsonOf("uid" to c.uid, "img" to d.str("img"), "at" to d.optLong("at"), "items" to (d.optJSONObject("items") ?: JSONObject())))
        null
    }
    def("course_shot_get") { c -> own("course_shots", c.uid)?.let { jsonOf("img" to it.str("img"), "at" to it.optLong("at"), "items" to it.get("items")) } }

    // ---- files in parts: class files hang on a class item, personal ones on a personal key ----
    def("file_begin") { c ->
        val cid = c.s("cid"); val size = c.l("fsize")
        if (c.s("fname").isBlank()) fail("文件没有名字")
        if (size !in 0..MAX_FILE) fail("单个文件最多 20MB")
        if (c.l("nparts") != maxOf(1L, (size + PART - 1) / PART)) fail("分段数和文件大小对不上")
        if (cid.isNotEmpty()) {
            val m = inClass(cid, c.uid)
            if (!can(m, "can_edit") && item(c.s("item"))?.takeIf { it.str("class_id") == cid }?.str("created_by") != c.uid) deny("你不能给这条事项加附件")
        }
        var id = UUID.randomUUID().toString()
        while (rows("files").any { it.str("id").take(8) == id.take(8) }) id = UUID.randomUUID().toString()
        rows("files").add(jsonOf("id" to id, "cid" to cid, "item" to c.s("item"), "name" to c.s("fname").take(100),
            "mime" to c.s("fmime").ifEmpty { "application/octet-stream" }, "size" to size, "parts" to c.l("nparts"),
            "by" to c.uid, "by_name" to name(c.uid), "at" to iso(now()), "_done" to false,
            "_parts" to JSONArray(List(c.l("nparts").toInt()) { JSONObject.NULL })))
        jsonOf("id" to id)
    }
    def("file_part") { c ->
        val f = file(c.s("fid"), c.uid, true)
        if (f.str("by") != c.uid || f.optBoolean("_done")) deny("这个附件已经传完了")
        val n = c.l("n").toInt()
        if (n !in 0 until f.optInt("parts")) fail("没有第 ${n + 1} 段")
        val bytes = try { Base64.getDecoder().decode(c.s("b64")) } catch (_: IllegalArgumentException) { fail("这段数据不是 Base64") }
        if (bytes.size > PART) fail("每段最多 600KB")
        f.getJSONArray("_parts").put(n, c.s("b64"))
        null
    }
    def("file_end") { c ->
        val f = file(c.s("fid"), c.uid, true)
        val parts = f.getJSONArray("_parts")
        val missing = (0 until parts.length()).count { parts.isNull(it) }
        if (missing > 0) fail("还有 $missing 段没传完")
        if ((0 until parts.length()).sumOf { Base64.getDecoder().decode(parts.getString(it)).size.toLong() } != f.optLong("size")) fail("文件大小对不上，请重新上传")
        f.put("_done", true)
        jsonOf("id" to f.str("id"))
    }
    def("file_thumb") { c -> file(c.s("fid"), c.uid, true).put("_thumb", c.s("b64")); null }
    def("file_list") { c ->
        val cid = c.s("cid")
        if (cid.isNotEmpty()) inClass(cid, c.uid)
        JSONArray(rows("files").filter { it.optBoolean("_done") && it.str("cid") == cid && it.str("item") == c.s("item") && (cid.isNotEmpty() || it.str("by") == c.uid) }
            .map { jsonOf("id" to it.str("id"), "name" to it.str("name"), "mime" to it.str("mime"), "size" to it.optLong("size"),
                "by_name" to it.str("by_name"), "parts" to it.optInt("parts")) })
    }
    def("file_get") { c ->
        val f = file(c.s("fid"), c.uid, false)
        val p = f.getJSONArray("_parts").takeIf { f.optBoolean("_done") }?.optString(c.l("n").toInt(), null) ?: fail("没有这一段", 404)
        jsonOf("data" to p)
    }
    def("file_del") { c -> val f = file(c.s("fid"), c.uid, true); rows("files").remove(f); null }
}
