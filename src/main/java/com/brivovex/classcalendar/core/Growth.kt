/*
 * Keeps habits and their daily check-in log in Kv, and derives streaks, totals, heat cells,
 * completion rings, activity trends and recent completions from that log and from Items. The log
 * is a JSON object keyed by habit id. Each value maps day keys from T.todayKey or T.addDays to
 * true. Every mutating method writes back with Kv.set and then emits "data" on Bus. Readers reload
 * from Kv on each call unless a log is passed in, which lets callers reuse one read across many
 * habits.
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONObject

/** 习惯 + 成长（完成圆环 · 活动趋势 · 最近完成） */
object Growth {
    const val HABITS = "habits_v1"
    const val HLOG = "habit_log_v1"
    val EMO = listOf("📖","🏃","💧","🧘","✍️","🎹","😴","🍎","🗣️","💪","🧹","🎨","🧠","🌱","☀️","📝")
    val SUGG = listOf("📖" to "阅读 30 分钟", "🗣️" to "背 30 个单词",
        "🏃" to "跑步 / 阳光跑", "😴" to "12 点前睡觉", "💧" to "喝够 8 杯水")

    class Habit(val id: String, val name: String, val icon: String)
    class Ring(val label: String, val done: Int, val total: Int, val color: Int)

    fun habits(): List<Habit> = Kv.arr(HABITS).objs().filter { it.str("id").isNotEmpty() }
        .map { Habit(it.str("id"), it.str("name"), it.str("icon").ifEmpty { "✅" }) }
    fun log(): JSONObject = Kv.obj(HLOG)
    fun doneLog(): JSONObject = Kv.obj("done_log_v1")

    /**
     * True only when the habit's entry exists and that day is explicitly true; a missing id or day
     * counts as unchecked.
     */
    private fun on(log: JSONObject, id: String, d: String) = log.optJSONObject(id)?.optBoolean(d) == true

    /** 习惯连续天数：从今天（没打卡则从昨天）往前连续; 可传入 log 供多个习惯共用 */
    fun streak(id: String, log: JSONObject = this.log()): Int {
        var s = T.todayKey(); var n = 0
        // An unchecked today doesn't break the streak. For example, with only yesterday and the
        // day before checked, counting starts at yesterday and returns 2.
        if (!on(log, id, s)) s = T.addDays(s, -1)
        while (on(log, id, s)) { n++; s = T.addDays(s, -1) }
        return n
    }

    /** 累计打卡天数 */
    fun total(id: String, log: JSONObject = this.log()): Int {
        val m = log.optJSONObject(id) ?: return 0
        // Counts only days whose value is true.
        return m.keys().asSequence().count { m.optBoolean(it) }
    }

    /** 切换今日打卡；返回切换后是否已打卡 */
    fun toggle(id: String): Boolean {
        val today = T.todayKey()
        val log = log(); val m = log.optJSONObject(id) ?: JSONObject()
        val was = m.optBoolean(today); val now = !was
        // Unchecking deletes the day key instead of storing false.
        if (now) m.put(today, true) else m.remove(today)
        log.put(id, m); Kv.set(HLOG, log)
        if (now) Coach.record(Coach.Ev(System.currentTimeMillis(), "habit", id))   // 教练只喂打卡
        // 学生且开启排行时，后台把打卡同步到班级
        Store.cls?.let { c ->
            if (!c.optBoolean("is_teacher") && Store.feat("rank"))
                // Exceptions from the call are caught and ignored. "undo" is true when this toggle
                // unchecked the day.
                Bg.run { try { Api.rpc("growth_log", jsonOf(
                    "cid" to c.str("id"), "k" to "habit", "r" to "$id|$today", "undo" to !now)) } catch (e: Exception) {} }
        }
        // Receives the state before the toggle.
        Level.log("habit", "$id|$today", was)
        Bus.emit("data")
        return now
    }

    /** 习惯绑定地点，未绑定为 null */
    fun place(id: String): JSONObject? = Kv.arr(HABITS).objs()
        .firstOrNull { it.str("id") == id }?.optJSONObject("place")
    fun setPlace(id: String, p: JSONObject?) {
        val a = Kv.arr(HABITS)
        // Every entry with a matching id is changed. A null place deletes the field.
        a.objs().forEach { if (it.str("id") == id) { if (p == null) it.remove("place") else it.put("place", p) } }
        Kv.set(HABITS, a); Bus.emit("data")
    }

    // ── 习惯管理（增/改/删）──
    fun add(name: String, icon: String): Boolean {
        // The name is trimmed and cut to 16 characters. A blank name returns false and stores
        // nothing.
        val n = name.trim().take(16); if (n.isEmpty()) return false
        val a = Kv.arr(HABITS)
        if (a.objs().any { it.str("name") == n }) return false            // 同名不重复建
        a.put(jsonOf("id" to "h${System.currentTimeMillis()}", "name" to n, "icon" to icon))
        Kv.set(HABITS, a); Bus.emit("data"); return true
    }
    fun update(id: String, name: String? = null, icon: String? = null) {
        val a = Kv.arr(HABITS)
        // A null argument leaves that field unchanged. A new name is cut to 16 characters but not
        // trimmed or checked for duplicates.
        a.objs().forEach { if (it.str("id") == id) { name?.let { n -> it.put("name", n.take(16)) }; icon?.let { ic -> it.put("icon", ic) } } }
        Kv.set(HABITS, a); Bus.emit("data")
    }
    fun remove(id: String) {
        Kv.set(HABITS, JSONArray(Kv.arr(HABITS).objs().filter { it.str("id") != id }))
        // Also drops the habit's check-in history, rewriting the log only when it had an entry.
        val lg = log(); if (lg.has(id)) { lg.remove(id); Kv.set(HLOG, lg) }
        Bus.emit("data")
    }

    /** 完成圆环三环数据（作业/事项/打卡） */
    fun rings(red: Int, blue: Int, green: Int): List<Ring> {
        val today = T.todayKey()
        val mon = Items.weekStart(0); val sun = T.addDays(mon, 6)
        // Only dated, non-course items whose day falls from this week's Monday to Sunday.
        val week = Items.all().filter { !it.course && it.dated && it.day in mon..sun }
        val hw = week.filter { it.hw }
        val hbt = habits(); val lg = log()
        return listOf(
            Ring("本周作业", hw.count { it.done }, hw.size, red),
            Ring("本周事项", week.count { it.done }, week.size, blue),
            Ring("今日打卡", hbt.count { on(lg, it.id, today) }, hbt.size, green))
    }

    /** 近 n 天活动：每天 完成事项条数 + 习惯打卡条数 → (日期, 完成, 打卡) */
    fun trend(n: Int): List<Triple<String, Int, Int>> {
        val today = T.todayKey(); val done = doneLog(); val lg = log(); val hbt = habits()
        val counts = HashMap<String, Int>()
        // The done log maps item keys to the day each was completed; this tallies completions per
        // day.
        for (k in done.keys()) { val d = done.optString(k); counts[d] = (counts[d] ?: 0) + 1 }
        // Oldest first. For n = 3 the days are today-2, today-1 and today; n = 0 gives an empty
        // list.
        return (n - 1 downTo 0).map { i ->
            val d = T.addDays(today, -i)
            Triple(d, counts[d] ?: 0, hbt.count { on(lg, it.id, d) })
        }
    }

    /** 单个习惯近 n 天热力格（早→今） */
    fun cells(id: String, n: Int, log: JSONObject = this.log()): List<Boolean> {
        val today = T.todayKey()
        return (n - 1 downTo 0).map { on(log, id, T.addDays(today, -it)) }
    }

    /** 今日是否已打卡该习惯 */
    fun checked(id: String): Boolean = on(log(), id, T.todayKey())

    /** 最近完成若干条（按打勾日期倒序，按日期分组） */
    fun recentDone(limit: Int): List<Pair<String, List<Item>>> {
        val dl = doneLog(); val all = Items.all(true).associateBy { it.key }
        // A key is kept only while its item still exists and is done. Keys are sorted newest done
        // day first and then limited.
        val keys = dl.keys().asSequence().filter { all[it]?.done == true }
            .sortedByDescending { dl.optString(it) }.take(limit).toList()
        val m = LinkedHashMap<String, MutableList<String>>()
        // LinkedHashMap keeps the groups in that descending day order.
        for (k in keys) m.getOrPut(dl.optString(k)) { mutableListOf() }.add(k)
        return m.map { (d, ks) -> d to ks.mapNotNull { all[it] } }
    }
}
