// Stand-in for the backend's outside services and small lists: mail (nothing is sent; the bind
// code is only logged), push (answers that it cannot send), the OCR and AI jobs (they end "failed"
// with a readable message, as no model is deployed; class-message ingest does what plain code can,
// one class item a line) and the credits list. Used by tests and the start command.
package com.brivovex.classcalendar.stub

import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

private const val NO_AI = "AI_SERVICE_NOT_DEPLOYED"

/** The caller's mail state, made on first use. */
private fun StubServer.mailState(uid: String): JSONObject = user(uid).let { u ->
    u.optJSONObject("_mail") ?: jsonOf("email" to "", "pending" to "", "code" to "", "prefs" to JSONObject(), "recent" to JSONArray())
        .also { u.put("_mail", it) }
}
/** The <Mail> the page shows. */
private fun StubServer.mail(uid: String): JSONObject = mailState(uid).let { m ->
    jsonOf("configured" to true, "email" to m.str("email"), "pending" to m.str("pending"),
        "is_teacher" to (user(uid).str("role") in setOf("teacher", "admin")), "prefs" to m.get("prefs"), "recent" to m.get("recent"))
}

/** A job that has already ended as failed, with a readable message. */
private fun StubServer.failedJob(uid: String, message: String, result: Any? = null): JSONObject {
    val id = "j${nextId()}"
    rows("jobs").add(jsonOf("job_id" to id, "_uid" to uid, "status" to "failed", "progress" to 100, "message" to message,
        "result" to result, "added" to 0))
    return jsonOf("job_id" to id)
}
/** A job that has already ended as done, having added [added] items. */
private fun StubServer.doneJob(uid: String, added: Int) = failedJob(uid, "").also { rows("jobs").last().put("status", "done").put("added", added) }
private fun StubServer.job(c: Call) =
    rows("jobs").firstOrNull { it.str("job_id") == c.s("jid") && it.str("_uid") == c.uid }?.let(::pub) ?: fail("没有这个任务", 404)

internal fun StubServer.misc() {
    def("mail_my") { c -> mail(c.uid) }
    def("mail_bind_start") { c ->
        val addr = c.s("addr").trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$", RegexOption.IGNORE_CASE).matches(addr)) fail("邮箱格式不对，比如 123456@qq.com")
        val code = randomText(6, "0123456789")
        mailState(c.uid).put("pending", addr).put("code", code)
        println("[stub mail] $addr 的验证码是 $code（替身不发信）")
        mail(c.uid)
    }
    def("mail_bind_confirm") { c ->
        val m = mailState(c.uid)
        val why = when {
            m.str("pending").isEmpty() -> "先发验证码"
            c.s("c").trim() != m.str("code") -> "验证码不对"
            else -> null
        }
        if (why == null) m.put("email", m.str("pending")).put("pending", "").put("code", "")
        mail(c.uid).put("ok", why == null).put("why", why ?: "")
    }
    def("mail_test") { c ->
        val m = mailState(c.uid)
        if (m.str("email").isEmpty()) fail("还没绑定邮箱")
        m.getJSONArray("recent").put(jsonOf("subject" to "测试邮件", "at" to iso(now()), "status" to "failed", "error" to "本地替身不发信"))
        mail(c.uid)
    }
    def("mail_unbind") { c -> mailState(c.uid).put("email", ""); mail(c.uid) }
    def("mail_set_prefs") { c ->
        val p = c.a.optJSONObject("p") ?: JSONObject()
        val prefs = mailState(c.uid).getJSONObject("prefs")
        p.keys().forEach { prefs.put(it, p.optBoolean(it)) }
        mail(c.uid)
    }

    def("jpush_test_me") { _ -> jsonOf("ok" to false, "reason" to "这台服务器没有接推送服务（本地替身），发不了测试推送") }
    def("wx_push_tick") { _ -> JSONObject() }

    def("course_ocr_start") { c ->
        if (c.s("img").isEmpty()) fail("没有收到图片")
        failedJob(c.uid, "课表识别服务没有部署（$NO_AI），请手动添加课程")
    }
    def("chat_ocr_start") { c ->
        if (c.s("img").isEmpty()) fail("没有收到图片")
        failedJob(c.uid, "截图识字服务没有部署（$NO_AI），请直接粘贴文字")
    }
    def("course_ocr_status") { c -> job(c) }
    def("ingest_class_messages") { c ->
        if (!can(inClass(c.s("cid"), c.uid), "can_ingest")) deny("你没有 AI 整理的权限")
        if (!featOn(c.s("cid"), c.uid, "ingest_cloud")) deny("AI 整理在本班关闭了")
        if (c.s("msg").isBlank()) fail("先粘贴群消息")
        // No model here: each line of four or more characters becomes a class item as it stands.
        val lines = c.s("msg").lines().map { it.trim() }.filter { it.length >= 4 }
        for (l in lines) newItem(c.s("cid"), jsonOf("msg_type" to if ("作业" in l) "作业" else "通知", "subject" to l.take(60),
            "original" to c.s("msg"), "publish_date" to c.s("pub_date")), c.uid, "all", JSONArray(), "s${nextId()}")
        doneJob(c.uid, lines.size)
    }
    def("ingest_job_status") { c -> job(c) }
    def("learn_ai_start") { c -> failedJob(c.uid, "AI 服务还没部署", jsonOf("b" to jsonOf("error" to NO_AI))) }
    def("learn_ai_status") { c -> job(c) }

    def("credit_list") { _ -> JSONArray(rows("credits").sortedWith(compareBy({ it.optInt("sort") }, { it.optLong("id") })).map(::pub)) }
    def("credit_save") { c ->
        if (user(c.uid).str("role") != "admin") deny("只有管理员能改致谢名单")
        if (c.s("cname").isBlank()) fail("名字不能为空")
        val r = if (c.s("cid").isEmpty()) jsonOf("id" to nextId(), "sort" to (rows("credits").maxOfOrNull { it.optInt("sort") } ?: 0) + 1)
            .also { rows("credits").add(it) }
        else rows("credits").firstOrNull { it.opt("id").toString() == c.s("cid") } ?: fail("找不到这一条", 404)
        r.put("name", c.s("cname").trim().take(30)).put("contribution", c.s("contrib").trim().take(100))
        if (!c.a.isNull("csort") && c.a.has("csort")) r.put("sort", c.a.optInt("csort"))
        pub(r)
    }
}
