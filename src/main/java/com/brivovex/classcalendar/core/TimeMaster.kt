/*
 * A Pomodoro timer with a task list and three daily or weekly "frog" slots, all kept as JSON
 * through Local. Settings, timer state and frog lists are stored partially and overlaid on
 * defaults at each read, so each operation re-reads, changes and writes back a whole value. A
 * running timer is only a start timestamp plus a duration; remaining() derives the time left.
 * start() and pause() call reconcile() first, so an expired phase is logged as a session and
 * credited to its task, frog and day count before the timer changes.
 */
package com.brivovex.classcalendar.core

import java.time.Instant
import java.time.temporal.WeekFields
import org.json.JSONArray
import org.json.JSONObject

object TimeMaster {
    private const val SETTINGS = "personal_time-master_pomodoro_settings"
    private const val STATE = "personal_time-master_pomodoro_state"
    private const val SESSIONS = "personal_time-master_sessions"
    private const val TASKS = "personal_time-master_pomodoro_tasks"
    private const val PREFIX = "personal_time-master_"
    /**
     * saveFrog keeps a priority only if it equals a first element here, otherwise it stores "".
     */
    val PRIOS = listOf("urgent-important" to "重要且紧急", "important" to "重要不紧急", "urgent" to "紧急不重要", "none" to "暂不着急")
    /**
     * timer() replaces any phase not among these keys with "focus".
     */
    val PHASE = mapOf("focus" to "专注", "short" to "短休息", "long" to "长休息")

    /**
     * Saved keys override the defaults whatever their type, and saved keys absent from the
     * defaults pass through as well.
     */
    fun settings(): JSONObject = jsonOf(
        "focusMin" to 25, "shortMin" to 5, "longMin" to 15, "longEvery" to 4, "autoBreak" to true,
        "autoNext" to false, "sound" to true, "keepScreenOn" to false
    ).also { defaults -> val saved = Local.obj(SETTINGS); saved.keys().forEach { key -> defaults.put(key, saved.get(key)) } }

    fun saveSettings(focus: Int, short: Int, long: Int, every: Int, autoBreak: Boolean, autoNext: Boolean, sound: Boolean, keepOn: Boolean) {
        if (focus !in 1..180 || short !in 1..60 || long !in 1..120 || every !in 2..12) throw ApiError(0, "请检查专注、休息和长休息周期的时长。")
        Local.put(SETTINGS, jsonOf("focusMin" to focus, "shortMin" to short, "longMin" to long, "longEvery" to every, "autoBreak" to autoBreak, "autoNext" to autoNext, "sound" to sound, "keepScreenOn" to keepOn))
        // A stopped timer is rebuilt with the new durations; a running one keeps its current
        // duration until that phase ends.
        if (!timer().optBoolean("isRunning")) reset()
    }

    /**
     * Any phase other than short or long uses focusMin, e.g. focusMin 25 gives 1500 seconds.
     */
    private fun secs(phase: String, s: JSONObject = settings()) = s.optInt(if (phase == "short") "shortMin" else if (phase == "long") "longMin" else "focusMin") * 60
    private fun empty(s: JSONObject) = jsonOf("phase" to "focus", "isRunning" to false, "startTimestamp" to null, "duration" to secs("focus", s), "pausedRemaining" to secs("focus", s), "currentTaskId" to null, "currentTaskTitle" to "", "completedInCycle" to 0, "deep" to false, "linkedFrog" to null, "updatedAt" to System.currentTimeMillis())
    fun timer(): JSONObject = empty(settings()).also { state -> val saved = Local.obj(STATE); saved.keys().forEach { key -> state.put(key, saved.get(key)) }; if (PHASE[str(state, "phase")] == null) state.put("phase", "focus") }
    /**
     * While running this is duration minus elapsed seconds, e.g. 1500 with 600000 ms elapsed gives
     * 900.0; the result never goes below 0.
     */
    fun remaining(st: JSONObject = timer(), now: Long = System.currentTimeMillis()): Double = maxOf(0.0, if (st.optBoolean("isRunning")) st.optDouble("duration") - (now - st.optLong("startTimestamp")) / 1000.0 else st.optDouble("pausedRemaining"))
    fun sessions() = objs(Local.arr(SESSIONS))
    fun tasks() = objs(Local.arr(TASKS))
    private fun weekKey(day: String): String { val d=T.date(day)!!; val f=WeekFields.ISO; return "${d.get(f.weekBasedYear())}-W${"%02d".format(d.get(f.weekOfWeekBasedYear()))}" }
    /**
     * Weekly keys use the ISO week, so every day of one week shares the same list.
     */
    private fun frogKey(day: String, weekly: Boolean) = PREFIX + (if (weekly) "weekly_frogs_" + weekKey(day) else "frogs_" + day)
    fun frogs(day: String, weekly: Boolean): List<JSONObject> {
        val d=day; val saved=Local.obj(frogKey(d, weekly)).optJSONArray("frogs")?.let { arr -> objs(arr) } ?: emptyList()
        // Exactly three slots are returned, and saved entries overlay them by position, so saved
        // entries past the third are dropped.
        return (1..3).map { i -> jsonOf("id" to (if (weekly) "w$i" else "f$i"), "title" to "", "stars" to 0, "priority" to "", "planMin" to 0, "actualMin" to 0, "done" to false, "note" to "", "due" to "").also { o -> saved.getOrNull(i-1)?.let { old -> old.keys().forEach { key -> o.put(key, old.get(key)) } } } }
    }
    fun saveFrog(day: String, weekly: Boolean, i: Int, title: String, stars: Int, prio: String, planMin: Int, due: String, note: String, done: Boolean) {
        // i must be 0 to 2, or list[i] throws.
        val list = frogs(day, weekly).toMutableList(); if (planMin !in 0..1440 || stars !in 0..5) throw ApiError(0, "计划时长或重要程度不正确。")
        val cleanTitle = title.trim().take(80)
        // A frog can only be done when its trimmed title is not empty; due is stored unchecked.
        list[i].put("title", cleanTitle).put("stars", stars).put("priority", prio.takeIf { p -> PRIOS.any { it.first == p } } ?: "").put("planMin", planMin).put("due", due).put("note", note.take(300)).put("done", cleanTitle.isNotEmpty() && done)
        Local.put(frogKey(day, weekly), if (weekly) jsonOf("week" to weekKey(day), "frogs" to JSONArray(list)) else jsonOf("date" to day, "frogs" to JSONArray(list)))
    }
    /**
     * Goes through saveFrog so trimming and validation apply again.
     */
    fun toggleFrog(day: String, weekly: Boolean, i: Int) { val f=frogs(day, weekly)[i]; if (str(f,"title").isEmpty()) throw ApiError(0, "先写下这只青蛙要完成的事。"); saveFrog(day, weekly, i, str(f,"title"), f.optInt("stars"), str(f,"priority"), f.optInt("planMin"), str(f,"due"), str(f,"note"), !f.optBoolean("done")) }
    /**
     * The length limit is checked before trimming, and the new task is appended at the end.
     */
    fun addTask(title: String, est: Int) { if (title.isBlank() || title.length > 60 || est !in 1..20) throw ApiError(0, "请填写任务，并选择 1 到 20 个预计番茄。"); Local.put(TASKS, JSONArray(tasks() + jsonOf("id" to Local.id("t"), "title" to title.trim(), "done" to false, "pomodoros" to 0, "estimate" to est, "createdAt" to System.currentTimeMillis()))) }
    fun toggleTask(id: String) { Local.put(TASKS, JSONArray(tasks().map { if (it.opt("id").toString() == id) it.put("done", !it.optBoolean("done")) else it })) }
    /**
     * Deletion is refused only while this task's timer is running; a paused current task can be
     * removed.
     */
    fun deleteTask(id: String) { val cur = timer(); if (cur.opt("currentTaskId")?.toString() == id && cur.optBoolean("isRunning")) throw ApiError(0, "这个任务正在专注中，请先暂停或切换任务。"); Local.put(TASKS, JSONArray(tasks().filter { it.opt("id").toString() != id })) }
    /**
     * org.json removes a key put with null, so a null id or frog falls back to the empty() default
     * on the next read.
     */
    fun assign(id: String?, title: String, frog: JSONObject?) { val s = timer(); if (s.optBoolean("isRunning")) throw ApiError(0, "请先暂停当前计时，再选择新的专注任务。"); s.put("currentTaskId", id).put("currentTaskTitle", title).put("linkedFrog", frog); Local.put(STATE, s) }
    fun reconcile(now: Long = System.currentTimeMillis()): Boolean {
        val s = timer(); if (!s.optBoolean("isRunning") || remaining(s, now) > 0) return false
        // The session id comes from phase and start time, so repeated calls for one run add one
        // session and added gates every credit below; e.g. start 1000000 with duration 1500 gives
        // end 2500000 and 25.0 minutes.
        val set = settings(); val sessions = sessions().toMutableList(); val end = s.optLong("startTimestamp") + (s.optDouble("duration") * 1000).toLong(); val phase = str(s,"phase"); val id = "mp-$phase-${s.optLong("startTimestamp")}"; val mins = s.optDouble("duration")/60; val day = T.key(Instant.ofEpochMilli(end).atZone(T.BJ).toLocalDate()); val added = sessions.none { str(it,"id") == id }
        if (added) sessions.add(jsonOf("id" to id, "date" to day, "taskId" to s.opt("currentTaskId"), "taskTitle" to str(s,"currentTaskTitle"), "minutes" to mins, "phase" to phase, "frogId" to s.optJSONObject("linkedFrog")?.let { str(it,"id") }, "completedAt" to end))
        // Only the newest 800 sessions are kept.
        Kv.setQuiet(SESSIONS, JSONArray(sessions.takeLast(800)))
        // After a break the next phase is focus, and autoNext decides whether it starts running.
        var next = "focus"; var running = set.optBoolean("autoNext")
        if (phase == "focus") {
            // With longEvery 4, the 4th and 8th completed focus phases lead to a long break and
            // others to a short one; autoBreak decides whether the break runs.
            s.put("completedInCycle", s.optInt("completedInCycle")+1); next = if (s.optInt("completedInCycle") % set.optInt("longEvery", 4) == 0) "long" else "short"; running = set.optBoolean("autoBreak")
            // A stored task id of the text "null" is treated like no task.
            val taskId = s.opt("currentTaskId")?.toString(); if (added && taskId != null && taskId != "null") Kv.setQuiet(TASKS, JSONArray(tasks().map { if (it.opt("id").toString() == taskId) it.put("pomodoros", it.optInt("pomodoros")+1) else it }))
            // Only daily frogs are credited, and only when the link's day yields a date; actualMin
            // grows by fractional minutes.
            val ref = s.optJSONObject("linkedFrog"); if (added && ref != null && T.date(str(ref,"day")) != null) { val list = frogs(str(ref,"day"), false); list.firstOrNull { str(it,"id") == str(ref,"id") }?.let { it.put("actualMin", it.optDouble("actualMin")+mins); Kv.setQuiet(frogKey(str(ref,"day"), false), jsonOf("date" to str(ref,"day"), "frogs" to JSONArray(list))) } }
            if (added) { val log = Plan.log(); log.put(day, log.optInt(day)+1); Kv.set("pomo_log_v1", log) }
        }
        // The next phase starts at now, not at the old end, so time past the end is not carried
        // over.
        s.put("phase", next).put("duration", secs(next, set)).put("pausedRemaining", secs(next, set)).put("isRunning", running).put("startTimestamp", if (running) now else JSONObject.NULL).put("updatedAt", now)
        Local.put(STATE, s); return true
    }
    /**
     * The start is back-dated by the already elapsed part, e.g. duration 1500 and pausedRemaining
     * 600 give now minus 900000 ms, so remaining() resumes at 600.
     */
    fun start(now: Long = System.currentTimeMillis()) { reconcile(now); val s=timer(); if (s.optBoolean("isRunning")) return; if (s.optDouble("pausedRemaining") <= 0) s.put("pausedRemaining", s.optDouble("duration")); s.put("startTimestamp", now - ((s.optDouble("duration")-s.optDouble("pausedRemaining"))*1000).toLong()).put("isRunning", true).put("updatedAt", now); Local.put(STATE, s) }
    /**
     * After reconcile the frozen value is what remaining() will return while paused.
     */
    fun pause(now: Long = System.currentTimeMillis()) { reconcile(now); val s=timer(); s.put("pausedRemaining", remaining(s, now)).put("isRunning", false).put("startTimestamp", JSONObject.NULL).put("updatedAt", now); Local.put(STATE, s) }
    /**
     * Only the task and frog link survive; phase and completedInCycle go back to their defaults.
     */
    fun reset() { val old=timer(); Local.put(STATE, empty(settings()).put("currentTaskId", old.opt("currentTaskId")).put("currentTaskTitle", str(old,"currentTaskTitle")).put("linkedFrog", old.opt("linkedFrog"))) }
    /**
     * Skipping focus always leads to a short break without counting toward the cycle or logging a
     * session.
     */
    fun skip() { val s=timer(); val next = if (str(s,"phase") == "focus") "short" else "focus"; Local.put(STATE, s.put("phase", next).put("duration", secs(next)).put("pausedRemaining", secs(next)).put("isRunning", false).put("startTimestamp", JSONObject.NULL)) }
    /**
     * Returns 0 when the timer is not running.
     */
    fun endsAt(): Long { val s=timer(); return if (s.optBoolean("isRunning")) s.optLong("startTimestamp") + (s.optDouble("duration")*1000).toLong() else 0L }
    /**
     * Keeps focus sessions whose T.dayDiff to today lies in -(days-1)..0, so days 7 accepts -6
     * through 0, then rounds the summed minutes.
     */
    fun focusMinutes(days: Int): Int { val today=T.todayKey(); return Math.round(sessions().filter { str(it,"phase") == "focus" && T.date(str(it,"date")) != null && T.dayDiff(str(it,"date"), today) in (-(days-1))..0 }.sumOf { it.optDouble("minutes") }).toInt() }
}
