// Stand-in for the backend's growth points and rank boards, XP levels, the user page and the
// study room, used by tests and the start command. Days and weeks are those of Asia/Shanghai.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

/** Points of a class item done: homework 10, other items 5. */
private fun StubServer.itemPoints(id: String) = if (item(id)?.str("msg_type") == "作业") 10 else 5
private val XP = mapOf("mine" to 2, "habit" to 3, "pomo" to 2, "checkin" to 5)

/** Start of a period (week from Monday, month, all) in Shanghai, as epoch ms. */
private fun since(period: String): Long {
    val d = LocalDate.now(BJ)
    val start = when (period) {
        "week" -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        "month" -> d.withDayOfMonth(1)
        "all" -> return 0
        else -> fail("时间段只能是周、月或全部")
    }
    return start.atStartOfDay(BJ).toInstant().toEpochMilli()
}

/** Days in a row with activity, up to today (or yesterday when today has none yet). */
private fun streak(days: Set<String>): Int {
    var d = LocalDate.now(BJ)
    if (d.toString() !in days) d = d.minusDays(1)
    var n = 0
    while (d.toString() in days) { n++; d = d.minusDays(1) }
    return n
}

/** Level n runs from 25·n·(n-1) XP to 25·(n+1)·n. */
private fun level(xp: Int): JSONObject {
    var n = 1
    while (25 * (n + 1) * n <= xp) n++
    return jsonOf("level" to n, "xp" to xp, "from" to 25 * n * (n - 1), "to" to 25 * (n + 1) * n)
}

private fun StubServer.xpOf(uid: String) = rows("xp").filter { it.str("uid") == uid }
/** Adds an XP event once per (k, r); returns the points gained (0 when it was there already). */
internal fun StubServer.xpAdd(uid: String, k: String, r: String): Int {
    if (xpOf(uid).any { it.str("k") == k && it.str("r") == r }) return 0
    if (k == "done" && item(r)?.let { itemVisible(it, uid) } != true) fail("找不到这条事项", 404)
    val pts = if (k == "done") itemPoints(r) else XP[k] ?: fail("不认识的经验类型")
    rows("xp").add(jsonOf("uid" to uid, "k" to k, "r" to r, "pts" to pts, "day" to day(now())))
    return pts
}

private fun StubServer.events(uid: String, cid: String, from: Long = 0) =
    rows("growth").filter { it.str("uid") == uid && it.str("cid") == cid && it.optLong("_at") >= from }
/** Adds a growth event once per (class, k, r); returns the points gained. */
private fun StubServer.growthAdd(uid: String, cid: String, k: String, r: String): Int {
    if (events(uid, cid).any { it.str("k") == k && it.str("r") == r }) return 0
    if (k == "done" && item(r)?.let { it.str("class_id") == cid && itemVisible(it, uid) } != true) fail("找不到这条事项", 404)
    val hw = k == "done" && item(r)?.str("msg_type") == "作业"
    val pts = when (k) { "done" -> itemPoints(r); "habit" -> 3; "pomo" -> 2; else -> fail("不认识的成长类型") }
    rows("growth").add(jsonOf("uid" to uid, "cid" to cid, "k" to k, "r" to r, "pts" to pts, "hw" to hw, "_at" to now(), "day" to day(now())))
    return pts
}

/** A board row's name: anonymous rows read 匿名同学 to all but teachers and the person. */
private fun StubServer.shown(m: JSONObject, viewer: JSONObject) =
    if (m.str("_rank") == "anon" && !viewer.optBoolean("is_teacher") && m.str("user_id") != viewer.str("user_id")) "匿名同学" else name(m.str("user_id"))

/** Board rows ranked by a score, leaving out those who opted out and those with nothing yet. */
private fun StubServer.board(cid: String, viewer: JSONObject, score: (String) -> Int, extra: (String, JSONObject) -> Unit) =
    JSONArray(members(cid).filter { !it.optBoolean("is_teacher") && it.str("_rank") != "off" && score(it.str("user_id")) > 0 }
        .sortedByDescending { score(it.str("user_id")) }.mapIndexed { i, m ->
            jsonOf("rank" to i + 1, "name" to shown(m, viewer), "anon" to (m.str("_rank") == "anon"), "me" to (m.str("user_id") == viewer.str("user_id")))
                .also { extra(m.str("user_id"), it) }
        })

internal fun StubServer.growth() {
    def("growth_log") { c ->
        val m = inClass(c.s("cid"), c.uid)
        if (m.optBoolean("is_teacher")) deny("老师不参加成长排行")
        if (c.b("undo")) { rows("growth").removeAll(events(c.uid, c.s("cid")).filter { it.str("k") == c.s("k") && it.str("r") == c.s("r") }); jsonOf("points" to 0) }
        else jsonOf("points" to growthAdd(c.uid, c.s("cid"), c.s("k"), c.s("r")))
    }
    def("growth_sync_done") { c ->
        inClass(c.s("cid"), c.uid)
        val ids = (0 until c.arr("ids").length()).map { c.arr("ids").opt(it).toString() }
            .filter { id -> item(id)?.let { it.str("class_id") == c.s("cid") && itemVisible(it, c.uid) } == true }
        jsonOf("added" to ids.count { growthAdd(c.uid, c.s("cid"), "done", it) > 0 })
    }
    def("growth_board") { c ->
        val cid = c.s("cid"); val me = inClass(cid, c.uid); val from = since(c.s("period"))
        val studs = members(cid).filter { !it.optBoolean("is_teacher") }
        fun pts(u: String) = events(u, cid, from).sumOf { it.optInt("pts") }
        val ranked = board(cid, me, ::pts) { u, o ->
            val ev = events(u, cid, from)
            o.put("points", pts(u)).put("hw", ev.count { it.optBoolean("hw") }).put("done", ev.count { it.str("k") == "done" })
                .put("habits", ev.count { it.str("k") == "habit" }).put("pomos", ev.count { it.str("k") == "pomo" })
        }
        // Homework rate: of each homework item in the period and each student it went to, how many are done.
        val pairs = rows("class_info").filter { it.str("class_id") == cid && it.str("msg_type") == "作业" && it.optLong("_at") >= from }
            .flatMap { r -> studs.filter { itemVisible(r, it.str("user_id")) }.map { done(r, it.str("user_id")) } }
        jsonOf("rows" to ranked, "class" to jsonOf("points" to studs.sumOf { pts(it.str("user_id")) },
            "hw_rate" to if (pairs.isEmpty()) null else pairs.count { it } * 100 / pairs.size,
            "active" to studs.count { events(it.str("user_id"), cid, from).isNotEmpty() }, "members" to studs.size),
            "teacher" to me.optBoolean("is_teacher"), "member" to !me.optBoolean("is_teacher"), "my_mode" to me.str("_rank"))
    }
    def("rank_set_pref") { c ->
        if (c.s("m") !in setOf("show", "anon", "off")) fail("排行方式只能是显示、匿名或不参加")
        inClass(c.s("cid"), c.uid).put("_rank", c.s("m"))
        null
    }
    def("xp_log") { c ->
        if (c.s("k") != "done" && c.s("k") !in XP) fail("不认识的经验类型")
        val pts = if (c.b("undo")) 0.also { rows("xp").removeAll { it.str("uid") == c.uid && it.str("k") == c.s("k") && it.str("r") == c.s("r") } }
            else xpAdd(c.uid, c.s("k"), c.s("r"))
        jsonOf("points" to pts, "level" to level(xpOf(c.uid).sumOf { it.optInt("pts") }))
    }
    def("xp_me") { c ->
        val x = xpOf(c.uid)
        jsonOf("level" to level(x.sumOf { it.optInt("pts") }), "today" to x.filter { it.str("day") == day(now()) }.sumOf { it.optInt("pts") })
    }
    def("xp_board") { c ->
        val me = inClass(c.s("cid"), c.uid)
        fun xp(u: String) = xpOf(u).sumOf { it.optInt("pts") }
        jsonOf("me" to jsonOf("level" to level(xp(c.uid))), "teacher" to me.optBoolean("is_teacher"),
            "rows" to board(c.s("cid"), me, ::xp) { u, o -> o.put("level", level(xp(u)).getInt("level")).put("xp", xp(u)) })
    }

    def("user_page") { c ->
        val t = user(c.s("uid").ifEmpty { c.uid }); val tid = t.str("id"); val self = tid == c.uid
        val cid = c.s("cid")
        val vm = member(cid, c.uid)?.takeIf(::approved); val tm = member(cid, tid)?.takeIf(::approved)
        val shares = rows("class_members").any { a -> a.str("user_id") == tid && approved(a) && member(a.str("class_id"), c.uid)?.let(::approved) == true }
        if (!self && !shares) deny("你们不在同一个班，看不了 TA 的主页")
        val inCls = vm != null && tm != null
        val teacher = vm?.optBoolean("is_teacher") == true
        val show = self || teacher || (tm?.str("_rank") ?: "show") == "show"
        val ev = if (inCls) events(tid, cid) else emptyList()
        val week = since("week")
        val posts = rows("wall_posts").filter { it.str("author_id") == tid && it.str("class_id") == cid && postVisible(it, c.uid) }
        val comments = rows("wall_comments").filter { it.str("author_id") == tid && it.str("class_id") == cid }
        val from = day(now() - 112 * 86_400_000L)
        jsonOf("id" to tid, "name" to name(tid), "gender" to t.str("gender"), "cover" to t.str("cover"), "bio" to t.str("bio"), "me" to self,
            "class_role" to (tm?.let(::roleOf) ?: ""), "class_name" to if (inCls) klass(cid).str("name") else "",
            "account" to if (self || teacher) t.str("account") else "", "joined" to t.str("created_at"),
            "can_reset" to (teacher && tm != null && !tm.optBoolean("is_teacher") && !self),
            "week_points" to if (show) ev.filter { it.optLong("_at") >= week }.sumOf { it.optInt("pts") } else null,
            "total_points" to if (show) ev.sumOf { it.optInt("pts") } else null,
            "streak" to streak(ev.map { it.str("day") }.toSet()), "show_points" to show,
            "post_count" to posts.size, "comment_count" to comments.size,
            "days" to JSONObject(ev.filter { it.str("day") >= from }.groupingBy { it.str("day") }.eachCount()),
            "done" to ev.count { it.str("k") == "done" }, "habits" to ev.count { it.str("k") == "habit" }, "pomos" to ev.count { it.str("k") == "pomo" },
            "posts" to JSONArray(posts.sortedByDescending { it.optLong("id") }.take(20).map { p ->
                jsonOf("id" to p.optLong("id"), "is_notice" to p.optBoolean("is_notice"), "title" to p.str("title"), "body" to p.str("body"),
                    "created_at" to p.str("created_at"), "comments" to rows("wall_comments").count { it.optLong("post_id") == p.optLong("id") })
            }))
    }

    // ---- study room: who is focusing now, today's class minutes and the class streak ----
    fun room(cid: String): JSONObject {
        val mins = rows("study_min").filter { it.str("cid") == cid }
        return jsonOf("now" to rows("study").count { it.str("cid") == cid && it.optLong("until") > now() },
            "today_min" to (mins.firstOrNull { it.str("day") == day(now()) }?.optInt("min") ?: 0),
            "streak" to streak(mins.filter { it.optInt("min") > 0 }.map { it.str("day") }.toSet()))
    }
    def("study_room") { c -> inClass(c.s("p_cid"), c.uid); room(c.s("p_cid")) }
    def("study_ping") { c ->
        val cid = c.s("p_cid"); inClass(cid, c.uid)
        rows("study").removeAll { it.str("cid") == cid && it.str("uid") == c.uid }
        if (c.l("p_until_min") > 0) rows("study").add(jsonOf("cid" to cid, "uid" to c.uid, "until" to now() + c.l("p_until_min").coerceAtMost(300) * 60_000))
        val add = c.l("p_add").coerceIn(0, 180).toInt()
        if (add > 0) (rows("study_min").firstOrNull { it.str("cid") == cid && it.str("day") == day(now()) }
            ?: jsonOf("cid" to cid, "day" to day(now()), "min" to 0).also { rows("study_min").add(it) }).let { it.put("min", it.optInt("min") + add) }
        room(cid)
    }
    def("study_leave") { c -> rows("study").removeAll { it.str("cid") == c.s("p_cid") && it.str("uid") == c.uid }; null }
}
