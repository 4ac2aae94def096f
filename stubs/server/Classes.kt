// Stand-in for the backend's identity, device and class RPCs (accounts, devices, classes,
// members, rights and feature switches), used by tests and the start command.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

/** Feature switches per class: key to name, description and whether students may have it. */
private val FEATS = listOf(
    Triple("wall", "班级墙", "发言、评论、举报"), Triple("rank", "成长排行", "作业、打卡、专注攒成长值"),
    Triple("courses", "课表", "个人课表和班级课表"), Triple("plan", "计划", "番茄钟和学习计划"),
    Triple("mail", "邮件通知", "重要的事发到邮箱"), Triple("growth", "成长", "习惯打卡和等级"),
    Triple("homework", "作业", "作业清单和提醒"), Triple("ingest_local", "本地整理", "把群消息整理成事项（本机）"),
    Triple("ingest_cloud", "AI 整理", "把群消息交给 AI 整理成事项"))
private fun studentOk(k: String) = !k.startsWith("ingest")

internal fun StubServer.klass(cid: String): JSONObject = rows("classes").firstOrNull { it.str("id") == cid } ?: fail("找不到这个班级", 404)
internal fun StubServer.member(cid: String, uid: String): JSONObject? =
    rows("class_members").firstOrNull { it.str("class_id") == cid && it.str("user_id") == uid }
internal fun approved(m: JSONObject) = m.str("status") == "approved"
internal fun StubServer.members(cid: String) = rows("class_members").filter { it.str("class_id") == cid && approved(it) }
internal fun StubServer.isTeacher(cid: String, uid: String) = member(cid, uid)?.optBoolean("is_teacher") == true

/** The caller's approved membership of a class, or a refusal. */
internal fun StubServer.inClass(cid: String, uid: String): JSONObject {
    klass(cid)
    return member(cid, uid)?.takeIf(::approved) ?: deny("你还不是这个班的成员")
}
internal fun StubServer.teach(cid: String, uid: String): JSONObject =
    inClass(cid, uid).takeIf { it.optBoolean("is_teacher") } ?: deny("只有这个班的老师能这样做")

/** A resolved right: teachers have all; members_can_edit gives can_edit to approved members. */
internal fun StubServer.can(m: JSONObject, k: String) = m.optBoolean("is_teacher") || m.optBoolean(k) ||
    (k == "can_edit" && approved(m) && klass(m.str("class_id")).optBoolean("members_can_edit"))
/** Check-in managers: teachers, and monitors who may edit or ingest. */
internal fun mgr(m: JSONObject) = m.optBoolean("is_teacher") ||
    (m.str("member_role") == "monitor" && (m.optBoolean("can_edit") || m.optBoolean("can_ingest")))
/** Who may send to chosen people and pick classes: teachers, and monitors who may edit. */
private fun StubServer.sender(m: JSONObject) = approved(m) && (m.optBoolean("is_teacher") || m.str("member_role") == "monitor" && can(m, "can_edit"))
/** teacher, monitor or student. */
internal fun roleOf(m: JSONObject) = if (m.optBoolean("is_teacher")) "teacher" else m.str("member_role")

/** A member's <Class>: the class fields and the caller's resolved rights. */
private fun StubServer.classOf(m: JSONObject): JSONObject {
    val c = klass(m.str("class_id")); val t = m.optBoolean("is_teacher")
    return jsonOf("id" to c.str("id"), "name" to c.str("name"), "nickname" to c.str("nickname"), "motto" to c.str("motto"),
        "code" to if (t) c.str("code") else "", "status" to m.str("status"), "is_teacher" to t,
        "member_role" to m.str("member_role"), "can_edit" to can(m, "can_edit"), "can_delete" to can(m, "can_delete"),
        "can_ingest" to can(m, "can_ingest"), "can_view_members" to can(m, "can_view_members"))
}
internal fun StubServer.myClasses(uid: String) = rows("class_members").filter { it.str("user_id") == uid }.map { classOf(it) }

/** {key: {on, note}} for the caller in a class; without a class everything is on. */
internal fun StubServer.features(cid: String, uid: String): JSONObject {
    val m = member(cid, uid)?.takeIf(::approved) ?: return JSONObject()
    val f = klass(cid).getJSONObject("_feats")
    return JSONObject().also { o ->
        for ((k) in FEATS) {
            val x = f.getJSONObject(k)
            val on = m.optBoolean("is_teacher") || (if (m.str("member_role") == "monitor") x.optBoolean("monitor") else studentOk(k) && x.optBoolean("student"))
            o.put(k, jsonOf("on" to on, "note" to if (on) "" else "老师在本班关闭了这个功能"))
        }
    }
}
internal fun StubServer.featOn(cid: String, uid: String, k: String) = features(cid, uid).optJSONObject(k)?.optBoolean("on") != false

private fun StubServer.newCode(): String {
    while (true) randomText(6, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").let { c -> if (rows("classes").none { it.str("code") == c }) return c }
}

/** Identity: bootstrap, classes list, features, devices, passwords and profile. */
internal fun StubServer.identity() {
    def("app_bootstrap") { c ->
        val u = user(c.uid)
        val mine = myClasses(c.uid)
        val usable = mine.filter { it.str("status") == "approved" }
        val cid = c.s("cid").takeIf { id -> usable.any { it.str("id") == id } } ?: usable.firstOrNull()?.str("id") ?: ""
        jsonOf("me" to jsonOf("id" to u.str("id"), "role" to u.str("role"), "account" to u.str("account"),
            "display_name" to u.str("display_name"), "org_type" to u.str("org_type"), "org_name" to u.str("org_name"),
            "gender" to u.str("gender"), "bio" to u.str("bio"), "cover" to u.str("cover")),
            "perms" to JSONArray(), "classes" to JSONArray(mine), "cid" to cid, "features" to features(cid, c.uid),
            "items" to JSONArray(if (cid.isEmpty()) emptyList() else classItems(cid, c.uid)))
    }
    def("my_classes") { c -> JSONArray(myClasses(c.uid)) }
    def("feature_state") { c -> features(c.s("cid"), c.uid) }

    def("device_touch") { c ->
        val d = rows("devices").firstOrNull { it.str("user_id") == c.uid && it.str("device") == c.s("p_device") }
            ?: jsonOf("id" to nextId(), "user_id" to c.uid, "device" to c.s("p_device")).also { rows("devices").add(it) }
        d.put("name", c.s("p_name").take(60)).put("platform", c.s("p_platform")).put("last_seen", iso(now()))
            .put("_sid", c.session.sid).put("_revoked", false)
        jsonOf("revoked" to false)
    }
    def("device_list") { c ->
        JSONArray(rows("devices").filter { it.str("user_id") == c.uid && !it.optBoolean("_revoked") }
            .sortedByDescending { it.str("last_seen") }.map { pub(it).put("current", it.str("device") == c.s("p_device")) })
    }
    def("device_revoke") { c ->
        val hit = rows("devices").filter { d ->
            d.str("user_id") == c.uid && !d.optBoolean("_revoked") &&
                (if (c.b("p_all")) d.str("device") != c.s("p_device") else d.opt("id").toString() == c.s("p_id"))
        }
        if (!c.b("p_all") && hit.isEmpty()) fail("找不到这台设备", 404)
        for (d in hit) { d.put("_revoked", true); sessions.filter { it.sid == d.optLong("_sid") }.forEach { it.revoked = true } }
        jsonOf("n" to hit.size)
    }

    def("pw_change") { c ->
        val u = user(c.uid)
        if (u.str("_pw") != hash(c.uid, c.s("oldpw"))) fail("原密码不对")
        if (c.s("newpw").length < 8) fail("新密码至少 8 位")
        if (c.s("newpw") == c.s("oldpw")) fail("新密码不能和原密码一样")
        u.put("_pw", hash(c.uid, c.s("newpw"))).put("_must", false)
        jsonOf("ok" to true)
    }
    def("pw_reset_by_staff") { c ->
        val u = user(c.s("uid"))
        val ok = user(c.uid).str("role") == "admin" || rows("class_members").any { m ->
            m.str("user_id") == u.str("id") && !m.optBoolean("is_teacher") && isTeacher(m.str("class_id"), c.uid)
        }
        if (!ok || u.str("id") == c.uid) deny("只有老师能重置本班同学的密码")
        val temp = randomText(8, "abcdefghjkmnpqrstuvwxyz23456789")
        u.put("_pw", hash(u.str("id"), temp)).put("_must", true)
        sessions.removeAll { it.uid == u.str("id") }
        jsonOf("account" to u.str("account"), "temp" to temp, "name" to u.str("display_name"))
    }
    def("profile_update") { c ->
        val u = user(c.uid)
        if (c.s("p_gender") !in setOf("", "m", "f", "x")) fail("性别只能是男、女或不说")
        if (c.s("p_bio").length > 60) fail("签名最多 60 字")
        u.put("gender", c.s("p_gender")).put("bio", c.s("p_bio").trim())
        if (c.a.has("p_cover")) u.put("cover", c.s("p_cover").take(40))
        jsonOf("gender" to u.str("gender"), "bio" to u.str("bio"), "cover" to u.str("cover"))
    }
}

/** Classes and members: codes, joining, review, rights, features, identity and people lists. */
internal fun StubServer.classes() {
    def("create_class") { c ->
        val n = c.s("cname").trim()
        if (n.isEmpty() || n.length > 40) fail("班级名称要 1 到 40 个字")
        if (user(c.uid).str("role") == "student" && rows("class_members").none { it.str("user_id") == c.uid && it.optBoolean("is_teacher") })
            deny("只有老师能创建班级")
        val feats = JSONObject().also { f -> FEATS.forEach { (k) -> f.put(k, jsonOf("student" to studentOk(k), "monitor" to true)) } }
        val k = jsonOf("id" to nextId().toString(), "name" to n, "code" to newCode(), "nickname" to "", "motto" to "",
            "members_can_edit" to false, "created_by" to c.uid, "_feats" to feats)
        rows("classes").add(k)
        rows("class_members").add(newMember(k.str("id"), c.uid, "approved", true))
        jsonOf("id" to k.str("id"), "name" to n, "code" to k.str("code"))
    }
    def("join_class") { c ->
        val code = c.s("ccode").trim().uppercase()
        if (!Regex("[A-Z0-9]{6}").matches(code)) fail("班级码是 6 位字母或数字")
        val k = rows("classes").firstOrNull { it.str("code") == code } ?: fail("班级码不对，找不到这个班级", 404)
        val m = member(k.str("id"), c.uid) ?: newMember(k.str("id"), c.uid, "pending", false).also { rows("class_members").add(it) }
        jsonOf("status" to m.str("status"), "class_id" to k.str("id"), "class_name" to k.str("name"))
    }
    def("review_member") { c ->
        teach(c.s("cid"), c.uid)
        val m = member(c.s("cid"), c.s("uid"))?.takeIf { it.str("status") == "pending" } ?: fail("这个申请已经处理过了", 404)
        if (c.b("approve")) m.put("status", "approved").put("is_teacher", user(c.s("uid")).str("role") == "teacher")
        else rows("class_members").remove(m)
        null
    }
    def("set_member") { c ->
        teach(c.s("cid"), c.uid)
        val m = member(c.s("cid"), c.s("uid"))?.takeIf { approved(it) && !it.optBoolean("is_teacher") } ?: fail("这个人不是本班同学", 404)
        if (c.s("mrole") !in setOf("student", "monitor")) fail("身份只能是学生或班委")
        m.put("member_role", c.s("mrole")).put("can_ingest", c.b("p_ingest")).put("can_edit", c.b("p_edit"))
            .put("can_delete", c.b("p_delete")).put("can_view_members", c.b("p_view"))
        null
    }
    def("class_roster") { c ->
        val me = inClass(c.s("cid"), c.uid)
        if (!can(me, "can_view_members")) deny("你没有查看成员名单的权限")
        JSONArray(rows("class_members").filter { it.str("class_id") == c.s("cid") && !it.optBoolean("is_teacher") }
            .filter { approved(it) || me.optBoolean("is_teacher") }.map { m ->
                jsonOf("user_id" to m.str("user_id"), "name" to name(m.str("user_id")), "account" to user(m.str("user_id")).str("account"),
                    "status" to m.str("status"), "member_role" to m.str("member_role"), "can_edit" to m.optBoolean("can_edit"),
                    "can_delete" to m.optBoolean("can_delete"), "can_ingest" to m.optBoolean("can_ingest"),
                    "can_view_members" to m.optBoolean("can_view_members"))
            })
    }
    def("class_features_get") { c ->
        teach(c.s("cid"), c.uid)
        val f = klass(c.s("cid")).getJSONObject("_feats")
        JSONArray(FEATS.map { (k, n, d) ->
            jsonOf("key" to k, "name" to n, "descr" to d, "site_on" to true, "site_note" to "", "student_ok" to studentOk(k),
                "student" to f.getJSONObject(k).optBoolean("student"), "monitor" to f.getJSONObject(k).optBoolean("monitor"))
        })
    }
    def("class_set_feature") { c ->
        teach(c.s("cid"), c.uid)
        val x = klass(c.s("cid")).getJSONObject("_feats").optJSONObject(c.s("k")) ?: fail("没有这个功能")
        if (!c.a.isNull("stu") && studentOk(c.s("k"))) x.put("student", c.b("stu"))
        x.put("monitor", c.b("mon"))
        null
    }
    def("class_set_members_can_edit") { c -> teach(c.s("cid"), c.uid); klass(c.s("cid")).put("members_can_edit", c.b("p_on")); null }
    def("regenerate_class_code") { c -> teach(c.s("cid"), c.uid); newCode().also { klass(c.s("cid")).put("code", it) } }
    def("set_class_identity") { c ->
        if (!can(inClass(c.s("cid"), c.uid), "can_edit")) deny("你没有修改班级名称的权限")
        if (c.s("cname").isBlank()) fail("正式名称不能为空")
        val k = klass(c.s("cid")).put("name", c.s("cname").trim().take(40))
            .put("nickname", c.s("nick").trim().take(20)).put("motto", c.s("mot").trim().take(40))
        jsonOf("id" to k.str("id"), "name" to k.str("name"), "nickname" to k.str("nickname"), "motto" to k.str("motto"))
    }
    def("class_people") { c ->
        val full = can(inClass(c.s("cid"), c.uid), "can_view_members")
        val people = members(c.s("cid")).filter { full || roleOf(it) != "student" || it.str("user_id") == c.uid }.map { m ->
            val u = user(m.str("user_id"))
            jsonOf("id" to u.str("id"), "name" to name(u.str("id")), "role" to roleOf(m), "gender" to u.str("gender"), "bio" to u.str("bio"))
        }
        jsonOf("people" to JSONArray(people), "full" to full)
    }
    def("manage_classes") { c ->
        JSONArray(rows("class_members").filter { it.str("user_id") == c.uid && sender(it) }
            .map { m -> jsonOf("id" to m.str("class_id"), "name" to klass(m.str("class_id")).str("name"), "dept" to "", "role" to roleOf(m), "kind" to "class") })
    }
    def("class_pick_people") { c ->
        val cids = (0 until c.arr("cids").length()).map { c.arr("cids").opt(it).toString() }
        JSONArray(cids.filter { cid -> member(cid, c.uid)?.let { sender(it) } == true }.map { cid ->
            jsonOf("cname" to klass(cid).str("name"), "people" to JSONArray(members(cid).filter { it.str("user_id") != c.uid }.map { m ->
                jsonOf("id" to m.str("user_id"), "name" to name(m.str("user_id")), "account" to user(m.str("user_id")).str("account"), "role" to roleOf(m))
            }))
        })
    }
    def("dept_mine") { _ -> JSONArray() }   // the stand-in has no departments
}

private fun newMember(cid: String, uid: String, status: String, teacher: Boolean) = jsonOf(
    "class_id" to cid, "user_id" to uid, "status" to status, "is_teacher" to teacher, "member_role" to "student",
    "can_edit" to false, "can_delete" to false, "can_ingest" to false, "can_view_members" to false,
    "joined_at" to iso(now()), "_rank" to "show")
