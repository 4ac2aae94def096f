/*
 * Filters chat notifications from WeChat and the QQ-family apps into a capped inbox of task-like
 * messages, which the user later keeps as items or discards. consider is the entry point: it
 * checks the master and per-app switches, cleans the title and body, splits off a speaker, drops
 * media placeholders, applies the group whitelist and worth, then dedupes and prepends to the
 * inbox array stored in Kv. Switches and the whitelist live in the "collect" SharedPreferences.
 * Each inbox write in remove, clear and consider emits "collect" on Bus.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.json.JSONArray

object Collect {
    const val WX = "com.tencent.mm"
    val QQ = setOf("com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite")
    /**
     * Matched anywhere in the text and case-insensitively, so "DDL" inside a sentence counts.
     */
    private val KEY = Regex("作业|习题|练习|报告|论文|实验|截止|ddl|提交|上交|交到|收齐|考试|测验|小测|期中|期末|补考|签到|打卡|班会|开会|会议|集合|讲座|报名|填写|问卷|教室|调课|停课|补课|上课|答辩|汇报|体测|核对|缴费|领取|务必|请大家|请同学", RegexOption.IGNORE_CASE)
    /**
     * Must match the whole trimmed text; since worth already drops texts under 6 chars, this
     * mainly catches long runs of 哈 or of punctuation.
     */
    private val CHAT = Regex("^(收到|好的|好|ok|谢谢|谢谢老师|1|嗯|哈+|[。.!！?？~～]+)$", RegexOption.IGNORE_CASE)

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("collect", Context.MODE_PRIVATE)
    fun on(ctx: Context) = prefs(ctx).getBoolean("on", false)
    fun wxOn(ctx: Context) = prefs(ctx).getBoolean("wx", true)
    fun qqOn(ctx: Context) = prefs(ctx).getBoolean("qq", true)
    fun groups(ctx: Context) = prefs(ctx).getString("groups", "") ?: ""
    /**
     * Values that are neither Boolean nor String are ignored, though apply still runs on the empty
     * edit.
     */
    fun set(ctx: Context, k: String, v: Any) { prefs(ctx).edit().also { e -> when (v) { is Boolean -> e.putBoolean(k, v); is String -> e.putString(k, v); else -> {} } }.apply() }
    /** 通知使用权是否已给 */
    fun granted(ctx: Context): Boolean {
        // The setting is a colon-separated list of "package/class" entries; a null value means no
        // listener is enabled.
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        return flat.split(":").any { it.startsWith(ctx.packageName + "/") }
    }
    fun getKEY(): Regex = KEY

    // ── 收件箱 ──
    fun inbox(): List<Hit> = Kv.arr(INBOX).objs().map { Hit(it.str("id"), it.str("app"), it.str("g"), it.str("s"), it.str("t"), it.optLong("at")) }
    fun count() = Kv.arr(INBOX).length()
    /**
     * Rewrites the whole array; an unknown id leaves the contents unchanged but still emits.
     */
    fun remove(id: String) { val rest = Kv.arr(INBOX).objs().filter { it.str("id") != id }; Kv.setQuiet(INBOX, JSONArray().also { a -> rest.forEach { a.put(it) } }); Bus.emit("collect") }
    fun clear() { Kv.setQuiet(INBOX, JSONArray()); Bus.emit("collect") }

    /** 像不像任务 */
    fun worth(text: String): Boolean {
        val t = text.trim()
        // For example, "明天交作业" has 5 chars and is rejected despite the keyword.
        if (t.length < 6) return false
        if (CHAT.matches(t)) return false
        if (!KEY.containsMatchIn(t)) return false
        // A found date or time is enough once a keyword has matched.
        val d = Memo.findDate(t, T.today()); val tm = Memo.findTime(t)
        // 命中关键词后，还得带日期/时间，或含强关键词才收
        return d != null || tm != null || Regex("作业|截止|ddl|考试|签到|报名|提交|上交", RegexOption.IGNORE_CASE).containsMatchIn(t)
    }

    /** 入队。来自允许的聊天、像任务、没重复 */
    fun consider(ctx: Context, pkg: String, title0: String, text0: String, at: Long): Boolean {
        // The master switch defaults to off, while the per-app switches default to on.
        if (!on(ctx)) return false
        val appName = when {
            pkg == WX && wxOn(ctx) -> "微信"
            pkg in QQ && qqOn(ctx) -> "QQ"
            else -> return false
        }
        // 标题形似"群名（3条新消息）"——剥掉计数，只留群名，供白名单匹配
        val g = title0.replace(Regex("""\s*[（(]\d+\s*条新消息[)）]\s*$"""), "").trim()
        // 合并通知会带 "[3条]" 前缀
        val raw = text0.replace(Regex("^\\s*\\[\\d+条]\\s*"), "").trim()
        // 正文可能带发言人："张三：今晚交作业"；有就拆成发言人和正文
        val sp = Regex("""^([^:：\n]{1,16})[:：]\s*""").find(raw)
        // "张三：今晚交作业" gives sender "张三" and text "今晚交作业". Any leading 1–16 chars before a colon are
        // taken as the sender.
        val (s, t) = if (sp != null) sp.groupValues[1].trim() to raw.substring(sp.value.length).trim() else "" to raw
        if (t.startsWith("[图片]") || t.startsWith("[语音]") || t.startsWith("[动画表情]") || t.startsWith("[视频]")) return false
        // 没设白名单=全收
        val wl = groups(ctx).split(Regex("[\\s,，、]+")).filter { it.isNotEmpty() }
        // Substring match: entry "数学" accepts group "高一数学群".
        if (wl.isNotEmpty() && wl.none { g.contains(it) }) return false
        if (!worth(t)) return false
        val list = Kv.arr(INBOX).objs().toMutableList()
        // Dedupe is per group, on the first 1200 chars, so the same text from two groups is stored
        // twice.
        if (list.any { it.str("g") == g && it.str("t") == t.take(1200) }) return false
        // The id combines the arrival time with the low 16 bits of the text hash.
        list.add(0, jsonOf("id" to "c${at}_${t.hashCode() and 0xffff}", "app" to appName, "g" to g, "s" to s, "t" to t.take(1200), "at" to at))
        // Keeps the newest 80; older entries fall off the end.
        Kv.setQuiet(INBOX, JSONArray(list.take(MAX)))
        Bus.emit("collect"); return true
    }

    fun toRow(text: String): Memo.Row = Items.withLesson(Memo.quick(text), text)

    /** 收进事项柜，顺手从收件箱拿走 */
    fun keep(h: Hit, row: Memo.Row) {
        // An empty day gives an empty event_time even when a time was parsed.
        val j = jsonOf(
            "id" to "p" + System.currentTimeMillis() + "_c",
            "subject" to row.subject,
            "event_time" to (if (row.day.isEmpty()) "" else row.day + (if (row.time.isNotEmpty()) " " + row.time else "")),
            "location" to row.place,
            "note" to "来自${h.app}「${h.group}」" + (if (h.sender.isNotEmpty()) " · ${h.sender}" else "") + "：\n" + h.text,
            "done" to false, "src" to "collect",
        )
        if (row.homework) j.put("kind", "作业")
        Items.saveMine(j)
        // Runs after saveMine, so the hit leaves the inbox only once the item has been saved.
        remove(h.id)
    }

    class Hit(val id: String, val app: String, val group: String, val sender: String, val text: String, val at: Long)
    private const val INBOX = "collect_inbox_v1"
    private const val MAX = 80
}
