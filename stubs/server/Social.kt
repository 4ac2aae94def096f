// Stand-in for the backend's class check-ins (distance, rotating code, photos) and the class
// wall (posts, comments, reports, moderation, pins), used by tests and the start command.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private const val WINDOW = 20_000L     // the rotating code changes every 20 s

/** Great-circle distance in metres. */
private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math::toRadians
    val h = sin((r(lat2) - r(lat1)) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin((r(lng2) - r(lng1)) / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

private fun code(ck: JSONObject, w: Long) = "%04d".format(Math.floorMod((ck.str("_secret") + w).hashCode(), 10_000))
private fun geo(ck: JSONObject) = ck.str("mode") == "geo" || ck.str("mode") == "both"
private fun isOpen(ck: JSONObject) = !ck.optBoolean("_closed") && now() < ck.optLong("_ends")

private fun StubServer.ck(id: String) = rows("checkins").firstOrNull { it.opt("id").toString() == id } ?: fail("找不到这个签到", 404)
private fun StubServer.signOf(ck: JSONObject, uid: String) = rows("signs").firstOrNull { it.optLong("ck") == ck.optLong("id") && it.str("uid") == uid }
private fun StubServer.students(cid: String) = members(cid).filter { !it.optBoolean("is_teacher") }
/** The caller's membership of the check-in's class, if it may manage the check-in. */
private fun StubServer.ckMgr(ck: JSONObject, uid: String) = inClass(ck.str("cid"), uid).takeIf(::mgr) ?: deny("只有老师和班委能管理签到")

/** <Ck> as the caller sees it. */
private fun StubServer.ckOf(ck: JSONObject, uid: String): JSONObject {
    val m = inClass(ck.str("cid"), uid)
    val mine = signOf(ck, uid)?.let { jsonOf("at" to it.str("at"), "dist" to it.opt("dist")) }
    return pub(ck).put("ends_at", iso(ck.optLong("_ends"))).put("open", isOpen(ck)).put("mine", mine ?: JSONObject.NULL)
        .put("can_sign", isOpen(ck) && mine == null && !m.optBoolean("is_teacher")).put("is_teacher", m.optBoolean("is_teacher"))
        .put("can_manage", mgr(m)).put("by", name(ck.str("created_by")))
        .put("signed", rows("signs").count { it.optLong("ck") == ck.optLong("id") }).put("total", students(ck.str("cid")).size)
}

private fun StubServer.person(uid: String) = jsonOf("uid" to uid, "name" to name(uid), "account" to user(uid).str("account"))

internal fun StubServer.checkins() {
    def("checkin_list") { c ->
        inClass(c.s("cid"), c.uid)
        JSONArray(rows("checkins").filter { it.str("cid") == c.s("cid") }.sortedByDescending { it.optLong("id") }.take(30).map { ckOf(it, c.uid) })
    }
    def("checkin_create") { c ->
        if (!mgr(inClass(c.s("cid"), c.uid))) deny("只有老师和班委能发起签到")
        val mode = c.s("mode").ifEmpty { "geo" }
        if (mode !in setOf("geo", "code", "both", "photo")) fail("签到方式不对")
        val ck = jsonOf("id" to nextId(), "cid" to c.s("cid"), "title" to c.s("title").trim().ifEmpty { "签到" }.take(40),
            "place" to c.s("place").trim().take(60), "mode" to mode, "need_photo" to (mode == "photo" || c.b("photo")),
            "lat" to null, "lng" to null, "radius" to c.l("radius").let { if (it <= 0) 100 else it.coerceIn(20, 2000) },
            "minutes" to c.l("minutes").let { if (it <= 0) 10 else it.coerceIn(1, 240) }, "created_by" to c.uid,
            "created_at" to iso(now()), "_closed" to false, "_secret" to randomText(16, StubServer.ALNUM))
        if (geo(ck)) {
            if (!c.a.has("lat") || !c.a.has("lng")) fail("位置签到要先定位")
            ck.put("lat", c.a.getDouble("lat")).put("lng", c.a.getDouble("lng"))
        }
        ck.put("_ends", now() + ck.getLong("minutes") * 60_000)
        rows("checkins").add(ck)
        ckOf(ck, c.uid)
    }
    def("checkin_sign") { c ->
        val ck = ck(c.s("id"))
        if (inClass(ck.str("cid"), c.uid).optBoolean("is_teacher")) deny("老师不用签到")
        if (!isOpen(ck)) fail("签到已经结束了")
        if (signOf(ck, c.uid) != null) fail("你已经签过到了")
        var dist: Double? = null
        if (geo(ck)) {
            if (!c.a.has("lat") || !c.a.has("lng")) fail("要先定位才能签到")
            dist = haversine(ck.getDouble("lat"), ck.getDouble("lng"), c.a.getDouble("lat"), c.a.getDouble("lng"))
            val slack = c.a.optDouble("accuracy", 0.0).coerceIn(0.0, 50.0)
            if (dist > ck.getInt("radius") + slack) fail("你离签到地点还有 ${(dist - ck.getInt("radius")).toInt()} 米，走近些再签")
        }
        if (ck.str("mode") == "code" || ck.str("mode") == "both") {
            val w = now() / WINDOW
            if (c.s("code").trim() !in setOf(code(ck, w), code(ck, w - 1))) fail("动态码不对或已经过期")
        }
        if (ck.optBoolean("need_photo") && c.s("photo").isEmpty()) fail("这个签到要拍一张照片")
        rows("signs").add(jsonOf("ck" to ck.optLong("id"), "uid" to c.uid, "at" to iso(now()), "dist" to dist?.toInt(),
            "photo" to c.s("photo"), "thumb" to c.s("thumb"), "marked" to false))
        val pts = if (geo(ck)) xpAdd(c.uid, "checkin", ck.opt("id").toString()) else 0
        jsonOf("ok" to true, "dist" to dist?.toInt(), "points" to pts)
    }
    def("checkin_get") { c -> ckOf(ck(c.s("id")), c.uid) }
    def("checkin_code") { c ->
        val ck = ck(c.s("id")); ckMgr(ck, c.uid)
        if (ck.str("mode") != "code" && ck.str("mode") != "both") fail("这个签到不用动态码")
        jsonOf("code" to code(ck, now() / WINDOW), "left" to (WINDOW - now() % WINDOW) / 1000, "period" to WINDOW / 1000, "open" to isOpen(ck))
    }
    def("checkin_thumbs") { c ->
        val ck = ck(c.s("id")); ckMgr(ck, c.uid)
        JSONArray(rows("signs").filter { it.optLong("ck") == ck.optLong("id") && it.str("at") > c.s("since") && (it.str("thumb") + it.str("photo")).isNotEmpty() }
            .sortedBy { it.str("at") }.take(60).map { s -> person(s.str("uid")).put("thumb", s.str("thumb").ifEmpty { s.str("photo") }).put("at", s.str("at")) })
    }
    def("checkin_photos") { c ->
        val ck = ck(c.s("id"))
        val who = c.s("uid").ifEmpty { null }
        if (who != c.uid) ckMgr(ck, c.uid) else inClass(ck.str("cid"), c.uid)
        JSONArray(rows("signs").filter { it.optLong("ck") == ck.optLong("id") && it.str("photo").isNotEmpty() && (who == null || it.str("uid") == who) }
            .map { s -> person(s.str("uid")).put("photo", s.str("photo")).put("at", s.str("at")) })
    }
    def("checkin_detail") { c ->
        val ck = ck(c.s("id")); ckMgr(ck, c.uid)
        val all = students(ck.str("cid")).map { it.str("user_id") }
        val signed = all.mapNotNull { u -> signOf(ck, u)?.let { s ->
            person(u).put("at", s.str("at")).put("dist", s.opt("dist")).put("photo", s.str("photo").isNotEmpty()).put("marked", s.optBoolean("marked")) } }
        jsonOf("ck" to ckOf(ck, c.uid), "signed" to JSONArray(signed),
            "unsigned" to JSONArray(all.filter { signOf(ck, it) == null }.map { person(it) }))
    }
    def("checkin_close") { c -> val ck = ck(c.s("id")); ckMgr(ck, c.uid); ck.put("_closed", true); null }
    def("checkin_mark") { c ->
        val ck = ck(c.s("id")); ckMgr(ck, c.uid)
        if (students(ck.str("cid")).none { it.str("user_id") == c.s("uid") }) fail("这个人不是本班同学")
        val s = signOf(ck, c.s("uid"))
        if (c.b("signed") && s == null) rows("signs").add(jsonOf("ck" to ck.optLong("id"), "uid" to c.s("uid"), "at" to iso(now()),
            "dist" to null, "photo" to "", "thumb" to "", "marked" to true))
        if (!c.b("signed") && s != null) rows("signs").remove(s)
        null
    }
}

// ---------- wall ----------

private fun StubServer.moderator(cid: String, uid: String) = isTeacher(cid, uid) || user(uid).str("role") == "admin"
/** Hidden posts show only to their author and moderators. */
internal fun StubServer.postVisible(p: JSONObject, uid: String) = member(p.str("class_id"), uid)?.let(::approved) == true &&
    (!p.optBoolean("hidden") || p.str("author_id") == uid || moderator(p.str("class_id"), uid))
private fun StubServer.post(pid: String, uid: String) =
    rows("wall_posts").firstOrNull { it.opt("id").toString() == pid && postVisible(it, uid) } ?: fail("找不到这条发言", 404)
private fun text(title: String, body: String) {
    if (body.isBlank()) fail("写点内容再发吧")
    if (body.length > 5000) fail("内容太长了，最多 5000 字")
    if (title.length > 60) fail("标题最多 60 字")
}

internal fun StubServer.wall() {
    def("wall_post") { c ->
        val m = inClass(c.s("cid"), c.uid)
        if (!featOn(c.s("cid"), c.uid, "wall")) deny("班级墙在本班关闭了")
        text(c.s("p_title").trim(), c.s("p_body").trim())
        val admin = user(c.uid).str("role") == "admin"
        val p = jsonOf("id" to nextId(), "class_id" to c.s("cid"), "author_id" to c.uid, "author_name" to name(c.uid),
            "author_role" to if (admin && !m.optBoolean("is_teacher")) "admin" else roleOf(m), "title" to c.s("p_title").trim(),
            "body" to c.s("p_body").trim(), "is_notice" to (c.b("p_notice") && (admin || roleOf(m) != "student")),
            "pinned_at" to null, "hidden" to false, "report_count" to 0, "reviewed" to false, "created_at" to iso(now()), "edited_at" to null)
        rows("wall_posts").add(p)
        pub(p)
    }
    def("wall_edit") { c ->
        val p = post(c.s("pid"), c.uid)
        if (p.str("author_id") != c.uid) deny("只能编辑自己的发言")
        text(c.s("p_title").trim(), c.s("p_body").trim())
        p.put("title", c.s("p_title").trim()).put("body", c.s("p_body").trim()).put("edited_at", iso(now()))
        pub(p)
    }
    def("wall_delete") { c ->
        val p = post(c.s("pid"), c.uid)
        if (p.str("author_id") != c.uid && !moderator(p.str("class_id"), c.uid)) deny("只能删除自己的发言")
        rows("wall_posts").remove(p)
        rows("wall_comments").removeAll { it.optLong("post_id") == p.optLong("id") }
        rows("wall_reports").removeAll { it.optLong("post_id") == p.optLong("id") }
        null
    }
    def("wall_pin") { c ->
        val p = post(c.s("pid"), c.uid)
        val m = inClass(p.str("class_id"), c.uid)
        if (roleOf(m) == "student" && user(c.uid).str("role") != "admin") deny("只有老师和班委能置顶")
        p.put("pinned_at", if (c.b("on_top")) iso(now()) else JSONObject.NULL)
        null
    }
    def("wall_moderate") { c ->
        val p = post(c.s("pid"), c.uid)
        if (!moderator(p.str("class_id"), c.uid)) deny("只有老师能处理举报")
        when (c.s("action")) {
            "dismiss" -> p.put("reviewed", true)
            "hide" -> p.put("hidden", true).put("reviewed", true)
            "unhide" -> p.put("hidden", false).put("reviewed", true)
            else -> fail("不认识的处理方式")
        }
        null
    }
    def("wall_report") { c ->
        val p = post(c.s("pid"), c.uid)
        if (p.str("author_id") == c.uid) fail("不能举报自己的发言")
        if (c.s("p_reason").isBlank()) fail("说一下举报原因")
        if (rows("wall_reports").any { it.optLong("post_id") == p.optLong("id") && it.str("by") == c.uid }) fail("你已经举报过这条了")
        rows("wall_reports").add(jsonOf("post_id" to p.optLong("id"), "by" to c.uid, "reason" to c.s("p_reason").trim().take(200)))
        p.put("report_count", p.optInt("report_count") + 1).put("reviewed", false)
        null
    }
    def("wall_my_reports") { c ->
        inClass(c.s("cid"), c.uid)
        val ids = rows("wall_posts").filter { it.str("class_id") == c.s("cid") }.map { it.optLong("id") }.toSet()
        JSONArray(rows("wall_reports").filter { it.str("by") == c.uid && it.optLong("post_id") in ids }.map { it.optLong("post_id") })
    }
    def("wall_report_list") { c ->
        inClass(c.s("cid"), c.uid)
        if (!moderator(c.s("cid"), c.uid)) deny("只有老师能看举报")
        JSONArray(rows("wall_posts").filter { it.str("class_id") == c.s("cid") && (it.optBoolean("hidden") || it.optInt("report_count") > 0 && !it.optBoolean("reviewed")) }
            .map { p ->
                jsonOf("id" to p.optLong("id"), "author_name" to p.str("author_name"), "title" to p.str("title"), "body" to p.str("body"),
                    "hidden" to p.optBoolean("hidden"), "reports" to JSONArray(rows("wall_reports").filter { it.optLong("post_id") == p.optLong("id") }
                        .map { jsonOf("by" to name(it.str("by")), "reason" to it.str("reason")) }))
            })
    }
    def("wall_comments_get") { c ->
        inClass(c.s("cid"), c.uid)
        val ids = rows("wall_posts").filter { it.str("class_id") == c.s("cid") && postVisible(it, c.uid) }.map { it.optLong("id") }.toSet()
        JSONArray(rows("wall_comments").filter { it.optLong("post_id") in ids }.map(::pub))
    }
    def("wall_comment_add") { c ->
        val p = post(c.s("pid"), c.uid)
        if (p.optBoolean("hidden")) fail("这条发言已被隐藏，不能评论")
        val b = c.s("p_body").trim()
        if (b.isEmpty() || b.length > 500) fail("评论要 1 到 500 字")
        val x = jsonOf("id" to nextId(), "post_id" to p.optLong("id"), "class_id" to p.str("class_id"), "author_id" to c.uid,
            "author_name" to name(c.uid), "reply_name" to c.s("p_reply"), "body" to b, "created_at" to iso(now()))
        rows("wall_comments").add(x)
        pub(x)
    }
    def("wall_comment_delete") { c ->
        val x = rows("wall_comments").firstOrNull { it.opt("id").toString() == c.s("cmid") } ?: fail("找不到这条评论", 404)
        if (x.str("author_id") != c.uid && !moderator(x.str("class_id"), c.uid)) deny("只能删除自己的评论")
        rows("wall_comments").remove(x)
        null
    }
}
