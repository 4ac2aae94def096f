/*
 * Backs a planning screen with a four-quadrant task board, a pomodoro timer and note records for
 * the PDCA, SMART and six-things methods. All state lives in Kv as JSON under the keys declared
 * below; each function reads the stored object, changes it and writes it back, and most then emit
 * "data" on Bus so views reload. The timer is a stored state machine, idle → focus → break → idle,
 * with paused reachable only from focus. tick has to be called repeatedly from outside to move it
 * forward. Quadrant placement uses autoQuad unless a manual override is stored for the item's key.
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

// 计划：四象限 / 番茄钟 / 计划方法
object Plan {
    /**
     * Break length in minutes; tick counts it from the scheduled focus end, not from when tick
     * runs. For example, a focus ending at 10:00 that is ticked at 10:03 still gives a break
     * ending at 10:05.
     */
    const val BREAK_MIN = 5
    const val NOTES = "plan_notes_v1"
    const val POMO = "pomo_state_v1"
    const val POMO_LOG = "pomo_log_v1"
    const val QUAD = "quad_v1"

    val QUADS = listOf(
        Triple("重要且紧急", "马上做", "两天内截止的作业、会议，先把它们解决"),
        Triple("重要不紧急", "计划做", "复习、长期作业、习惯——最值得投入时间的地方"),
        Triple("紧急不重要", "尽快处理", "填表、报名这类小事，花几分钟打发掉"),
        Triple("不重要不紧急", "少做", "有空再说，别让它占用整块时间"),
    )

    class Method(val id: String, val icon: String, val name: String, val tag: String, val intro: String)
    val METHODS = listOf(
        Method("quad", "🎯", "四象限", "分清轻重缓急", "按「重要」和「紧急」把事情分成四类：①马上做；②排进计划，最值得投入；③尽快处理或请人帮忙；④少做或不做。每天先清空第①格，把大块时间留给第②格。"),
        Method("pdca", "🔄", "PDCA", "计划 → 执行 → 检查 → 改进", "把一件事分成四步，一轮一轮做得更好：P 计划：定目标、想方法；D 执行：按计划去做；C 检查：对照目标看效果；A 改进：好的方法保留，没解决的放进下一轮。适合备考、学技能、准备比赛。"),
        Method("smart", "🏹", "SMART", "把目标定清楚", "好目标要满足五点：S 具体、M 可衡量、A 可实现、R 相关、T 有时限。例子：把「我要学好英语」改成「11 月 30 日前每天背 30 个四级单词，周末自测正确率达到 80%」。"),
        Method("ivy", "📋", "六件事", "每天只排最重要的 6 件", "每天睡前写下明天最重要的 6 件事，按重要程度排好；第二天从第 1 件开始做，做完一件再做下一件；没做完的移到第二天。"),
    )

    /**
     * The first element of each entry is the field name in a PDCA record; pdcaRound reads "a" and
     * writes "p".
     */
    val PD = listOf(
        Triple("p", "P 计划", "目标是什么？打算怎么做？"),
        Triple("d", "D 执行", "实际做了什么？记录过程"),
        Triple("c", "C 检查", "效果怎么样？和目标差多少？问题在哪？"),
        Triple("a", "A 改进", "哪些做法保留？哪些问题放进下一轮？"),
    )
    /**
     * The first elements are SMART record fields; the deadline "t" is not listed and smartMissing
     * checks it separately.
     */
    val SM = listOf(
        Triple("s", "S 具体", "要做成什么样？越具体越好"),
        Triple("m", "M 可衡量", "用什么数字判断完成了？"),
        Triple("a", "A 可实现", "需要什么条件？每天做多少？"),
        Triple("r", "R 相关", "为什么这件事对你重要？"),
    )

    // 番茄钟:状态存在 Kv 里,跨页面保持
    class Pomo(val len: Int, val mode: String, val end: Long, val left: Long, val task: String)

    /**
     * Normalises whatever is stored: an unknown mode becomes idle, a length other than 15/25/45
     * becomes 25, and a missing end or left reads as 0.
     */
    fun pomo(): Pomo {
        val o = Kv.obj(POMO)
        val m = o.str("mode").let { if (it in setOf("idle", "focus", "break", "paused")) it else "idle" }
        val ln = o.optInt("len", 25).let { if (it in setOf(15, 25, 45)) it else 25 }
        return Pomo(ln, m, o.optLong("end"), o.optLong("left"), o.str("task"))
    }
    private fun save(p: Pomo) = Kv.setQuiet(POMO, jsonOf("len" to p.len, "mode" to p.mode, "end" to p.end, "left" to p.left, "task" to p.task))
    fun log() = Kv.obj(POMO_LOG)
    fun today() = log().optInt(T.todayKey())
    /**
     * Sums the counts for today and the six days before it.
     */
    fun week() = log().let { o -> val t = T.todayKey(); (0..6).sumOf { o.optInt(T.addDays(t, -it)) } }

    // 滴答推进:若已到结点则切换;返回 "focus"(完成一轮专注)/"break"(休息结束)/""
    fun tick(): String {
        val p = pomo(); val now = System.currentTimeMillis()
        // Nothing happens while idle or paused, or before the stored end time.
        if ((p.mode != "focus" && p.mode != "break") || now < p.end) return ""
        return if (p.mode == "focus") {
            // lg is kept so the value reported and logged below already includes this increment.
            val k = T.todayKey(); val lg = log(); lg.put(k, lg.optInt(k) + 1); Kv.set(POMO_LOG, lg)
            // 记录一次专注
            Coach.record(Coach.Ev(t = now, e = "pomo", k = p.task, m = p.len))
            val cls = Store.cls
            if (cls != null && !cls.optBoolean("is_teacher") && Store.feat("rank")) {
                // 班级里的学生且开了排行:后台上报当天专注计数,失败忽略
                Bg.run { try { Api.rpc("growth_log", jsonOf("cid" to cls.str("id"), "k" to "pomo", "r" to "$k|${lg.optInt(k)}", "undo" to false)) } catch (e: Exception) {} }
            }
            Level.log("pomo", "$k|${lg.optInt(k)}", false)   // 等级:记一次专注
            // The break is chained from p.end, so a late tick does not lengthen the break.
            save(Pomo(p.len, "break", p.end + BREAK_MIN * 60_000L, 0, p.task)); Bus.emit("data"); "focus"
        } else { save(Pomo(p.len, "idle", 0, 0, p.task)); "break" }
    }
    /**
     * Resuming from paused uses the saved remainder. Starting during focus restarts the full
     * length. A null task keeps the previous one.
     */
    fun start(task: String?) {
        val p = pomo(); val now = System.currentTimeMillis()
        save(when (p.mode) {
            "paused" -> Pomo(p.len, "focus", now + p.left, 0, p.task)
            "break" -> Pomo(p.len, "idle", 0, 0, p.task)        // 休息中再点=跳过休息
            else -> Pomo(p.len, "focus", now + p.len * 60_000L, 0, task ?: p.task)
        })
    }
    /**
     * Stores the remaining milliseconds, clamped at 0; start adds them back onto the current time.
     */
    fun pause() { val p = pomo(); if (p.mode == "focus") save(Pomo(p.len, "paused", 0, max(0L, p.end - System.currentTimeMillis()), p.task)) }
    fun stop() { val p = pomo(); save(Pomo(p.len, "idle", 0, 0, p.task)) }
    /**
     * Length changes are accepted only while idle.
     */
    fun setLen(n: Int) { val p = pomo(); if (p.mode == "idle" && n in setOf(15, 25, 45)) save(Pomo(n, p.mode, p.end, p.left, p.task)) }
    /**
     * Returns (remaining, total) in milliseconds. An idle timer shows the full length, for example
     * 25 min gives 1,500,000 to 1,500,000.
     */
    fun left(): Pair<Long, Long> {
        val p = pomo(); val total = if (p.mode == "break") BREAK_MIN * 60_000L else p.len * 60_000L
        val left = when (p.mode) { "focus", "break" -> p.end - System.currentTimeMillis(); "paused" -> p.left; else -> total }
        return max(0L, left) to total
    }
    /**
     * Rounds to the nearest second, and minutes are not capped: 89,600 ms becomes 90 s, which
     * gives "01:30".
     */
    fun fmt(ms: Long): String { val s = (ms / 1000.0).roundToLong(); return "%02d:%02d".format(s / 60, s % 60) }

    // 四象限:自动判定 + 手动覆盖(key -> 1..4)
    fun autoQuad(r: Item): Int {
        // Undated items count as 99 days away, so they are never urgent; dates already past also
        // satisfy days <= 2.
        val days = if (r.dated) T.dayDiff(r.day) else 99L
        val urgent = days <= 2
        return if (r.mine || r.hw || r.type == "会议") (if (urgent) 1 else 2) else (if (urgent) 3 else 4)
    }
    fun quads(): List<List<Item>> {
        // dl maps an item key to the day it was completed, which the second filter compares with
        // today.
        val ov = Kv.obj(QUAD); val dl = Kv.obj("done_log_v1"); val today = T.todayKey()
        val rows = Items.all()
            // 只纳入 ±14 天内的事项;已完成的只留今天完成的
            .filter { !it.course && (!it.dated || T.dayDiff(it.day) in -14L..14L) }
            .filter { !it.done || dl.optString(it.key) == today }
        // All four quadrants are pre-seeded, which is why out[q]!! cannot fail.
        val out = mutableMapOf(1 to mutableListOf<Item>(), 2 to mutableListOf(), 3 to mutableListOf<Item>(), 4 to mutableListOf<Item>())
        for (r in rows) {
            // Missing overrides read as 0 and fall back to autoQuad, as do out-of-range values.
            val q = ov.optInt(r.key).takeIf { it in 1..4 } ?: autoQuad(r)
            out[q]!!.add(r)
        }
        // Open items come first, then items are ordered by day text; an undated item is compared
        // as "9".
        return (1..4).map { q -> out[q]!!.sortedWith(compareBy({ it.done }, { it.day.ifEmpty { "9" } })) }
    }
    /**
     * The override stays in QUAD under this key even after the item is gone.
     */
    fun move(key: String, q: Int) { val o = Kv.obj(QUAD); o.put(key, q); Kv.set(QUAD, o); Bus.emit("data") }
    fun addTodo(text: String, q: Int) { val k = "p" + System.currentTimeMillis(); Items.saveMine(jsonOf("id" to k, "subject" to text.trim(), "event_time" to "", "location" to "", "note" to "", "done" to false)); move(k, q) }

    // 计划记录:各方法的条目(JSON,存在 Kv 里)
    fun notes() = Kv.obj(NOTES)
    /**
     * Passing null deletes the key instead of storing a null.
     */
    fun setNote(key: String, v: Any?) { val o = notes(); if (v == null) o.remove(key) else o.put(key, v); Kv.set(NOTES, o); Bus.emit("data") }
    /**
     * An unknown or missing stored id falls back to "quad".
     */
    fun cur(): String = notes().optString("cur").let { c -> METHODS.find { it.id == c }?.id ?: "quad" }
    fun setCur(id: String) { if (METHODS.any { it.id == id }) setNote("cur", id) }

    /**
     * Base-36 milliseconds plus a random four-digit suffix, used after the "pdca:" or "smart:"
     * prefix.
     */
    private fun pid() = System.currentTimeMillis().toString(36) + (1000..9999).random()
    /**
     * Only object values count, so ivy arrays never match. The newest "at" comes first, and a
     * record with no "at" sorts last.
     */
    fun notesOf(pre: String): List<Pair<String, JSONObject>> {
        val o = notes(); return o.keys().asSequence().filter { it.startsWith(pre) }
            .mapNotNull { k -> o.optJSONObject(k)?.let { k to it } }.sortedByDescending { it.second.optLong("at") }.toList()
    }
    fun get(key: String): JSONObject? = notes().optJSONObject(key)
    /**
     * Does nothing when the record is missing; the value is trimmed before it is saved.
     */
    fun patch(key: String, f: String, v: String) { val r = get(key) ?: return; r.put(f, v.trim()); setNote(key, r) }

    // PDCA:stage 0P 1D 2C 3A;完成一轮→新一轮(round+1,记住上轮改进)
    fun pdcaAdd(title: String) = setNote("pdca:${pid()}", jsonOf("title" to title.trim(), "stage" to 0, "round" to 1, "at" to System.currentTimeMillis()))
    /**
     * The stage stops at 3 (A); moving beyond that needs pdcaRound.
     */
    fun pdcaNext(key: String) { val r = get(key) ?: return; r.put("stage", min(3, r.optInt("stage") + 1)); setNote(key, r) }
    /**
     * Replaces the whole record, so d, c and a are dropped. The old "a" seeds the new "p" and
     * round goes up by one, for example from 2 to 3.
     */
    fun pdcaRound(key: String) { val r = get(key) ?: return
        setNote(key, jsonOf("title" to r.str("title"), "stage" to 0, "round" to r.optInt("round", 1) + 1, "at" to System.currentTimeMillis(),
            "p" to (if (r.str("a").isNotEmpty()) "上一轮的改进：" + r.str("a") else ""))) }

    // SMART:有截止日期才能进日历;进日历=一条自建事项(id 为 g + key 去掉前 6 个字符)
    fun smartAdd(title: String) = setNote("smart:${pid()}", jsonOf("title" to title.trim(), "at" to System.currentTimeMillis()))
    /**
     * Toggles the flag and returns its new value.
     */
    fun smartDone(key: String): Boolean { val r = get(key) ?: return false; r.put("done", !r.optBoolean("done")); setNote(key, r); return r.optBoolean("done") }
    /**
     * Returns labels without the letter prefix ("S 具体" → "具体"). A record with only s and t gives
     * 可衡量, 可实现 and 相关.
     */
    fun smartMissing(x: JSONObject): List<String> = SM.filter { x.str(it.first).isBlank() }.map { it.second.substring(2) } + (if (x.str("t").isEmpty()) listOf("截止日期") else emptyList())
    fun smartToCal(key: String): Boolean {
        val x = get(key) ?: return false; if (x.str("t").isEmpty()) return false
        // substring(6) removes "smart:", so key "smart:abc" maps to item id "gabc". The existing
        // done flag is carried over so that re-syncing keeps completion.
        val rid = "g${key.substring(6)}"; val exist = Items.mineRecord(rid)
        Items.saveMine(jsonOf("id" to rid, "subject" to ("🎯 " + x.str("title")), "event_time" to x.str("t"), "location" to "",
            "note" to listOf(x.str("s"), if (x.str("m").isNotEmpty()) "衡量：" + x.str("m") else "").filter { it.isNotEmpty() }.joinToString("\n"), "done" to (exist?.optBoolean("done") == true)))
        return true
    }
    fun inCal(key: String): Boolean = Items.mineRecord("g${key.substring(6)}") != null

    // 六件事:ivy:日期 键下最多 6 条 {text, done};结转=今天没做完的排到明天前面
    fun ivy(day: String): List<JSONObject> {
        val a = notes().optJSONArray("ivy:$day")
        val list = mutableListOf<JSONObject>()
        // At most six entries are read; non-object entries become blanks, and only text and done
        // are copied.
        if (a != null) for (i in 0 until min(6, a.length())) (a.optJSONObject(i) ?: JSONObject()).let { o -> list.add(jsonOf("text" to o.str("text"), "done" to o.optBoolean("done"))) }
        while (list.size < 6) list.add(jsonOf("text" to "", "done" to false))
        return list
    }
    /**
     * A list with no text deletes the day's key.
     */
    fun ivySet(day: String, l: List<JSONObject>) = setNote("ivy:$day", if (l.any { it.str("text").isNotEmpty() }) JSONArray(l) else null)
    /**
     * Undone, non-empty entries from today go before tomorrow's non-empty entries, capped at six,
     * so tomorrow's own entries past that cap are dropped. For example, 2 moved plus 5 existing
     * gives the 2 moved and the first 4 existing. Today keeps only blanks and done entries.
     * Returns how many entries moved.
     */
    fun ivyMoveLeft(): Int {
        val t = T.todayKey(); val tm = T.addDays(t, 1)
        val today = ivy(t)
        val moving = today.filter { it.str("text").isNotEmpty() && !it.optBoolean("done") }.map { jsonOf("text" to it.str("text"), "done" to false) }
        val tmList = (moving + ivy(tm).filter { it.str("text").isNotEmpty() }).take(6)
        val o = notes(); o.put("ivy:$tm", JSONArray(tmList))
        val rest = today.filter { it.str("text").isEmpty() || it.optBoolean("done") }
        if (rest.any { it.str("text").isNotEmpty() }) o.put("ivy:$t", JSONArray(rest)) else o.remove("ivy:$t")
        Kv.set(NOTES, o); Bus.emit("data")
        return moving.size
    }
}
