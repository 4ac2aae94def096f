// Stand-in for the backend's class items (table class_info with its audience), sending to several
// classes, read marks, viewers, sent records and popups, used by tests and the start command.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

private val FIELDS = listOf("msg_type", "subject", "summary", "event_time", "location", "prepare", "original", "publish_date", "need_confirm")
private val TYPES = setOf("作业", "会议", "活动", "通知")

/** Audience: all members; staff = teachers, monitors and sender; people = chosen uids, teachers and sender. */
internal fun StubServer.itemVisible(r: JSONObject, uid: String): Boolean {
    val m = member(r.str("class_id"), uid)?.takeIf(::approved) ?: return false
    if (r.str("created_by") == uid || m.optBoolean("is_teacher")) return true
    return when (r.str("_aud")) {
        "staff" -> m.str("member_role") == "monitor"
        "people" -> (0 until r.getJSONArray("_uids").length()).any { r.getJSONArray("_uids").optString(it) == uid }
        else -> true
    }
}
internal fun StubServer.itemEditable(r: JSONObject, uid: String) =
    itemVisible(r, uid) && (r.str("created_by") == uid || can(member(r.str("class_id"), uid)!!, "can_edit"))
internal fun itemPatch(r: JSONObject, b: JSONObject) { for (f in FIELDS) if (b.has(f)) r.put(f, b.get(f)) }
internal fun StubServer.item(id: String): JSONObject? = rows("class_info").firstOrNull { it.opt("id").toString() == id }
internal fun StubServer.classItems(cid: String, uid: String) =
    rows("class_info").filter { it.str("class_id") == cid && itemVisible(it, uid) }.sortedBy { it.optLong("id") }.map(::pub)

/** REST insert into class_info: needs can_edit in the class. */
internal fun StubServer.itemInsert(b: JSONObject, uid: String): JSONObject {
    if (!can(inClass(b.str("class_id"), uid), "can_edit")) deny("你没有在这个班发布事项的权限")
    return newItem(b.str("class_id"), b, uid, "all", JSONArray(), "s${nextId()}")
}

internal fun StubServer.newItem(cid: String, b: JSONObject, uid: String, aud: String, uids: JSONArray, send: String): JSONObject {
    if (b.str("subject").isBlank()) fail("写一下是什么事")
    val r = jsonOf("id" to nextId(), "class_id" to cid, "msg_type" to "通知", "subject" to "", "summary" to "", "event_time" to "",
        "location" to "", "prepare" to "", "original" to "", "publish_date" to day(now()), "need_confirm" to false,
        "created_by" to uid, "created_at" to iso(now()), "_at" to now(), "_aud" to aud, "_uids" to uids, "_send" to send, "_popup" to false)
    itemPatch(r, b)
    if (r.str("msg_type") !in TYPES) r.put("msg_type", "通知")
    rows("class_info").add(r)
    return r
}

/** Who an item was really sent to: the members it shows to, less teachers and the sender. */
private fun StubServer.audience(r: JSONObject) = members(r.str("class_id"))
    .filter { !it.optBoolean("is_teacher") && it.str("user_id") != r.str("created_by") && itemVisible(r, it.str("user_id")) }
private fun StubServer.seenAt(r: JSONObject, uid: String) =
    rows("item_seen").firstOrNull { it.optLong("item_id") == r.optLong("id") && it.str("user_id") == uid }?.str("seen_at")
internal fun StubServer.done(r: JSONObject, uid: String) =
    rows("growth").any { it.str("uid") == uid && it.str("k") == "done" && it.str("r") == r.opt("id").toString() && it.str("cid") == r.str("class_id") }

/** Views and completions of one item among its audience. */
private fun StubServer.tally(r: JSONObject): JSONObject {
    val aud = audience(r)
    return jsonOf("id" to r.optLong("id"), "cid" to r.str("class_id"), "cname" to klass(r.str("class_id")).str("name"), "aud" to aud.size,
        "views" to aud.count { seenAt(r, it.str("user_id")) != null || done(r, it.str("user_id")) },
        "done" to aud.count { done(r, it.str("user_id")) })
}

internal fun StubServer.items() {
    def("class_item_send") { c ->
        val aud = c.a.optJSONObject("aud") ?: JSONObject()
        val kind = aud.str("kind").ifEmpty { "all" }
        if (kind !in setOf("all", "staff", "people")) fail("发给谁没说清楚")
        val send = "s${nextId()}"
        val sent = JSONArray(); val skipped = JSONArray()
        for (i in 0 until c.arr("cids").length()) {
            val cid = c.arr("cids").opt(i).toString()
            val k = rows("classes").firstOrNull { it.str("id") == cid }
            val m = member(cid, c.uid)?.takeIf(::approved)
            val uids = JSONArray((0 until (aud.optJSONArray("uids")?.length() ?: 0)).map { aud.getJSONArray("uids").optString(it) }
                .filter { u -> members(cid).any { it.str("user_id") == u } })
            val why = when {
                k == null || m == null -> "你不在这个班"
                !can(m, "can_edit") -> "没有发布权限"
                kind == "people" && uids.length() == 0 -> "这个班里没有选中的人"
                else -> null
            }
            if (why != null) { skipped.put(jsonOf("name" to (k?.str("name") ?: cid), "why" to why)); continue }
            sent.put(jsonOf("cid" to cid, "id" to newItem(cid, c.a.optJSONObject("rec") ?: JSONObject(), c.uid, kind, uids, send).optLong("id")))
        }
        jsonOf("items" to sent, "skipped" to skipped)
    }
    def("item_seen") { c ->
        inClass(c.s("cid"), c.uid)
        for (i in 0 until c.arr("ids").length()) {
            val r = item(c.arr("ids").opt(i).toString())?.takeIf { it.str("class_id") == c.s("cid") && itemVisible(it, c.uid) } ?: continue
            if (seenAt(r, c.uid) == null) rows("item_seen").add(jsonOf("item_id" to r.optLong("id"), "user_id" to c.uid, "seen_at" to iso(now())))
        }
        null
    }
    def("item_viewers") { c ->
        val m = inClass(c.s("cid"), c.uid)
        val r = item(c.s("iid"))?.takeIf { it.str("class_id") == c.s("cid") && itemVisible(it, c.uid) } ?: fail("找不到这条事项", 404)
        if (roleOf(m) == "student" && r.str("created_by") != c.uid) deny("只有老师、班委和发布者能看已读名单")
        JSONArray(audience(r).map { x ->
            val u = x.str("user_id")
            jsonOf("name" to name(u), "account" to user(u).str("account"), "role" to x.str("member_role"), "seen_at" to seenAt(r, u), "done" to done(r, u))
        })
    }
    def("sent_items") { c ->
        if (c.s("did").isNotEmpty()) return@def JSONArray()   // the stand-in has no departments
        val from = now() - c.l("days").coerceIn(1, 366) * 86_400_000L
        val groups = rows("class_info").filter { it.str("created_by") == c.uid && it.optLong("_at") >= from }.groupBy { it.str("_send") }
        JSONArray(groups.values.sortedByDescending { g -> g[0].optLong("_at") }.map { g ->
            val r = g[0]; val cls = g.map { tally(it) }
            jsonOf("key" to r.str("_send"), "type" to r.str("msg_type"), "subject" to r.str("subject"), "summary" to r.str("summary"),
                "time" to r.str("event_time"), "at" to r.str("created_at"), "by" to name(c.uid),
                "scope" to when (r.str("_aud")) { "staff" -> "只发班委"; "people" -> "指定 ${r.getJSONArray("_uids").length()} 人"; else -> "" },
                "aud" to cls.sumOf { it.optInt("aud") }, "views" to cls.sumOf { it.optInt("views") }, "done" to cls.sumOf { it.optInt("done") },
                "classes" to JSONArray(cls))
        })
    }
    def("popup_state") { c ->
        inClass(c.s("p_cid"), c.uid)
        val ids = rows("class_info").filter { it.str("class_id") == c.s("p_cid") && it.optBoolean("_popup") && itemVisible(it, c.uid) }.map { it.optLong("id") }
        val acked = rows("popup_acks").filter { it.str("user_id") == c.uid }.map { it.optLong("item_id") }.filter { it in ids }
        jsonOf("items" to JSONArray(ids), "acked" to JSONArray(acked))
    }
    def("popup_set") { c ->
        val r = item(c.s("p_item"))?.takeIf { it.str("class_id") == c.s("p_cid") } ?: fail("找不到这条事项", 404)
        inClass(c.s("p_cid"), c.uid)
        if (!itemEditable(r, c.uid)) deny("你不能给这条事项设弹窗提醒")
        r.put("_popup", c.b("p_on"))
        null
    }
    def("popup_ack") { c ->
        val r = item(c.s("p_item"))?.takeIf { itemVisible(it, c.uid) } ?: fail("找不到这条事项", 404)
        if (rows("popup_acks").none { it.optLong("item_id") == r.optLong("id") && it.str("user_id") == c.uid })
            rows("popup_acks").add(jsonOf("item_id" to r.optLong("id"), "user_id" to c.uid, "at" to iso(now())))
        null
    }
}
