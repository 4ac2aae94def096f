/*
 * Keeps a timetable of courses with week sets, a list of period times, a first-week date and
 * per-day adjustments, and turns it into concrete lessons for any date key. data() loads one
 * snapshot object through Kv once and holds it in cache, and list, meta, times and week1 all read
 * from it. base and onFor pick a day's courses by weekday and week number, and on then applies
 * that date's adjustments. match, nextOf, nextChoices and resolveNext map question text to a
 * course name and its next lesson. pull replaces the snapshot from the server, while upload, save
 * and the editing helpers rebuild the full course array and meta, send them, overwrite the cache
 * and the stored copy, then emit "data".
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 课表域：带周次的课程 + 作息时间 + 学期第一周 + 调假。
 * 同步：rpc courses_get(整包拉) / courses_sync(整包覆盖)。
 */
object Courses {
    /**
     * LS stores the snapshot {courses, meta, updated_at, at}. LS_REV stores {at, n} only after a
     * sync returns a non-empty updated_at, and pull compares it with the snapshot.
     */
    private const val LS = "course_srv_v1"
    private const val LS_REV = "course_rev_v1"
    /**
     * Dates that fall outside weeks 1..MAX_WEEK yield no lessons, and weekNow reports 0 for them.
     * parseWeeks and weeksText use their own cap of 30.
     */
    const val MAX_WEEK = 20

    /** 冬季作息：11月~次年4月 */
    val WINTER_T = listOf(
        "08:00-08:50","09:00-09:50","10:10-11:00","11:10-12:00","14:00-14:50",
        "15:00-15:50","16:10-17:00","17:10-18:00","19:10-20:00","20:10-21:00")

    /** 夏季作息：5月~10月 */
    val SUMMER_T = listOf(
        "08:00-08:50","09:00-09:50","10:10-11:00","11:10-12:00","14:30-15:20",
        "15:30-16:20","16:40-17:30","17:40-18:30","19:40-20:30","20:40-21:30")

    /**
     * Checks only the shape (two digits, colon, two digits, dash), not whether the hours and
     * minutes are valid.
     */
    private val TIME_RE = Regex("^\\d{2}:\\d{2}-\\d{2}:\\d{2}$")
    /** 课程条颜色 */
    val BAR = intArrayOf(0xFF5B8DEF.toInt(), 0xFFE68A97.toInt(), 0xFF5FC491.toInt(),
        0xFFEDA35C.toInt(), 0xFF9D7BE0.toInt(), 0xFF5FB7D4.toInt(),
        0xFFE587BD.toInt(), 0xFFC2AB62.toInt(), 0xFF9CB85C.toInt(), 0xFFE0936F.toInt())
    /** 按课名哈希取色（同名课颜色恒定） */
    fun color(name: String): Int {
        // The 32-bit mask keeps h non-negative, so h % BAR.size is always a valid index; e.g. "A"
        // gives h=65 and 65 % 10 = 5.
        var h = 0L
        for (ch in name) h = (h * 31 + ch.code) and 0xFFFFFFFFL
        return BAR[(h % BAR.size).toInt()]
    }

    /**
     * Volatile so that a snapshot written by pull or save is seen by other threads; null means the
     * next data() call reloads it through Kv.
     */
    @Volatile private var cache: JSONObject? = null
    private fun data(): JSONObject =
        cache ?: Kv.obj(LS).also { cache = it }

    /**
     * Entries with blank names are dropped here, so has, names, on and courseOf never see them.
     */
    fun list(): List<JSONObject> =
        (data().optJSONArray("courses") ?: JSONArray()).objs().filter { it.str("name").isNotBlank() }
    fun has(): Boolean = list().isNotEmpty()
    /**
     * Wall-clock millis of the last local write of the snapshot; 0 when it has never been written.
     */
    fun syncedAt(): Long = data().optLong("at")

    private fun meta(): JSONObject = data().optJSONObject("meta") ?: JSONObject()

    fun week1(): LocalDate {
        // Without a parseable "week1" this falls back to a fixed default. Any date is moved back
        // to its Monday; e.g. a Wednesday (value 3) loses 2 days.
        val d = T.date(meta().str("week1")) ?: LocalDate.of(2026, 9, 14)
        return d.minusDays((d.dayOfWeek.value - 1).toLong())  // 对齐到所在周周一
    }

    fun times(): List<String> {
        val arr = meta().optJSONArray("times")
        // When arr is null the range is empty, so arr!! is never evaluated.
        val a = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }
        // A stored list counts only if it has at least 4 entries and every entry matches TIME_RE.
        // Otherwise the current month picks the preset: May to October is summer and every other
        // month is winter.
        if (a.size >= 4 && a.all { TIME_RE.matches(it) }) return a
        val m = T.today().monthValue
        return if (m in 5..10) SUMMER_T else WINTER_T
    }

    fun weekOf(k: String): Int {
        val d = ChronoUnit.DAYS.between(week1(), T.date(k))
        // floorDiv keeps dates before week1 out of week 1: 8 days after gives 8/7=1 and so week 2,
        // while 1 day before gives floorDiv(-1,7)=-1 and so week 0.
        return Math.floorDiv(d, 7L).toInt() + 1
    }

    /** 当前教学周（1-20）；未配置/不在学期内 = 0 */
    fun weekNow(): Int {
        if (!has()) return 0
        val wk = weekOf(T.todayKey())
        return if (wk in 1..MAX_WEEK) wk else 0
    }

    /** 周次串→集合："1-16"/"1-16双"/"5-8单"/"2,5,9"；空串=1-16周 */
    fun parseWeeks(s0: String?): Set<Int> {
        val s = (s0 ?: "").trim()
        val set = HashSet<Int>()
        // An empty or null string means weeks 1-16.
        if (s.isEmpty()) { for (i in 1..16) set.add(i); return set }
        // An odd/even range keeps only weeks of that parity, e.g. "5-8单" gives {5,7}. This branch
        // neither swaps reversed bounds nor caps at 30.
        val m = Regex("^(\\d+)\\s*[-–—~至]\\s*(\\d+)\\s*[（(]?\\s*(单|双)\\s*[）)]?$").find(s)
        if (m != null) {
            val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
            val odd = m.groupValues[3] == "单"
            for (i in a..b) if (odd == (i % 2 == 1)) set.add(i)
            return set
        }
        // Otherwise the string is split on ASCII or full-width commas, 、, semicolons or
        // whitespace. Each piece that is neither a range nor a number is skipped silently, so
        // "abc" yields an empty set, which saveCourse rejects.
        for (part in s.split(Regex("[,，、;；\\s]+"))) {
            val r = Regex("^(\\d+)\\s*[-–—~至]\\s*(\\d+)$").find(part)
            if (r != null) {
                var a = r.groupValues[1].toInt(); var b = r.groupValues[2].toInt()
                // Reversed ranges are swapped, so "16-1" reads as 1-16.
                if (a > b) { val t = a; a = b; b = t }
                for (i in a..minOf(b, 30)) set.add(i)
            } else if (Regex("^\\d+$").matches(part) && part.toInt() <= 30) set.add(part.toInt())
        }
        return set
    }

    /** 周次集合→字符串（连续整双/整单压缩） */
    fun weeksText(ws: Collection<Int>): String {
        val a = ws.filter { it in 1..30 }.sorted()
        if (a.isEmpty()) return ""
        // Three or more values that are all exactly 2 apart collapse to a tagged range, e.g.
        // [1,3,5,7] gives "1-7单". [2,4] has too few values and becomes "2,4".
        if (a.size >= 3 && a.withIndex().all { (i, v) -> i == 0 || v - a[i-1] == 2 }) {
            val tag = if (a.first() % 2 == 1) "单" else "双"
            return "${a.first()}-${a.last()}$tag"
        }
        val runs = ArrayList<String>()
        var s = a[0]
        // The loop goes to a.size inclusive so that the last run is flushed. E.g. [1,2,3,5,7,8]
        // gives "1-3,5,7-8".
        for (i in 1..a.size) {
            if (i == a.size || a[i] != a[i-1] + 1) {
                runs.add(if (s == a[i-1]) "$s" else "$s-${a[i-1]}")
                if (i < a.size) s = a[i]
            }
        }
        return runs.joinToString(",")
    }

    private fun base(k: String): List<Lesson> {
        val wk = weekOf(k)
        if (wk !in 1..MAX_WEEK) return emptyList()
        val d = T.date(k)!!
        // Day index 0 is Monday, which matches the "day" field of courses.
        val day = d.dayOfWeek.value - 1
        val t = times()
        // A missing "day" reads as -1 and matches no weekday.
        return list().filter { it.optInt("day", -1) == day && weeksOf(it).contains(wk) }
            .map {
                // "start" defaults to 1 and "end" defaults to start. Periods are 1-based indexes
                // into the times list, and periods outside the list give empty time strings.
                val st = it.optInt("start", 1)
                val en = it.optInt("end", st)
                Lesson(it.str("name"), st, en,
                    t.getOrNull(st - 1)?.substringBefore("-") ?: "",
                    t.getOrNull(en - 1)?.substringAfter("-") ?: "",
                    it.str("location"), it.str("teacher"), wk)
            }.sortedBy { it.start }
    }

    /** 周次：优先用预算好的 wl，否则解析 weeks 串 */
    private fun weeksOf(c: JSONObject): Set<Int> {
        val wl = c.optJSONArray("wl")
        // A non-empty "wl" (written by save and upload) takes priority; an empty or missing one
        // falls back to parsing "weeks".
        if (wl != null && wl.length() > 0) return (0 until wl.length()).map { wl.optInt(it) }.toSet()
        return parseWeeks(c.str("weeks"))
    }

    private fun adj(k: String): List<JSONObject> =
        (meta().optJSONArray("adj") ?: JSONArray()).objs().filter { it.str("date") == k }

    /** 某天实际课程 = 基准 → swap → cancel → add */
    fun on(k: String): List<Lesson> {
        if (!has()) return emptyList()
        val a = adj(k)
        // An "off" entry empties the base lessons, but cancel and add entries are still applied
        // after it, so added lessons still show on an off day.
        var list = if (a.any { it.str("type") == "off" }) emptyList<Lesson>()
        else {
            // Only the first swap is used. Its lessons keep the week number of the "from" date,
            // because base computes the week from that date.
            val sw = a.firstOrNull { it.str("type") == "swap" }
            if (sw != null) base(sw.str("from")).map { it.copy(from = sw.str("from")) } else base(k)
        }
        // A cancel whose start is 0 or missing removes every lesson with that name; otherwise it
        // removes only the lesson that starts at that period.
        for (m in a) if (m.str("type") == "cancel") list = list.filterNot {
            it.name == m.str("name") && (m.optInt("start") == 0 || m.optInt("start") == it.start)
        }
        val t = times(); val wk = weekOf(k)
        for (m in a) if (m.str("type") == "add") {
            // Added lessons use k's week and times, and an end before start is raised to start.
            // The trailing true marks them as added.
            val st = m.optInt("start", 1); val en = maxOf(st, m.optInt("end", st))
            list = list + Lesson(m.str("name"), st, en,
                t.getOrNull(st - 1)?.substringBefore("-") ?: "",
                t.getOrNull(en - 1)?.substringAfter("-") ?: "", m.str("location"), m.str("teacher"), wk, true)
        }
        return list.sortedBy { it.start }
    }

    fun dayNote(k: String): String {
        val a = adj(k); if (a.isEmpty()) return ""
        val off = a.firstOrNull { it.str("type") == "off" }
        // An off day shows only its note, or the default text, even when it also has swaps,
        // cancels or adds.
        if (off != null) return off.str("note").ifBlank { "放假 / 停课" }
        val p = ArrayList<String>()
        a.firstOrNull { it.str("type") == "swap" }?.let {
            p.add("上 ${T.md(it.str("from"))}（${T.wk(it.str("from"))}）的课")
        }
        val cc = a.count { it.str("type") == "cancel" }
        val ad = a.count { it.str("type") == "add" }
        if (cc > 0) p.add("停 $cc 节"); if (ad > 0) p.add("加 $ad 节")
        return p.joinToString("，")
    }

    fun names(): List<String> = list().map { it.str("name") }.distinct()

    /** 某课程下一次上课（今天已开始的不算，最多往后找 15 天） */
    fun nextOf(name: String): NextLesson? {
        val now = T.now()
        val minutes = now.hour * 60 + now.minute
        val todayK = T.todayKey()
        // Offsets 0..14 cover 15 days including today, and each day calls on(k). Lessons with a
        // null m0 are skipped, and on today, lessons whose m0 is at or before the current minutes
        // are skipped too.
        for (off in 0..14) {
            val k = T.addDays(todayK, off)
            val hit = on(k).filter { it.name == name && it.m0 != null && !(off <= 0 && it.m0!! <= minutes) }
                .minByOrNull { it.m0!! } ?: continue
            return NextLesson(hit.name, k, hit.t0)
        }
        return null
    }

    /** 问句 → 课程名：子串/子序列匹配 */
    fun match(text: String): String? {
        // Homework and "next class" words become spaces so they neither match course names nor
        // join fragments across them.
        val tx = text.replace(Regex("作业|练习|习题|报告|预习|复习|课前|上课|下次|下节|交"), " ")
        // bs starts at 1.0, so one shared character (score 1) is not a match; an abbreviation
        // scores at least 2.5.
        var best: String? = null; var bs = 1.0
        for (n0 in names()) {
            // Bracketed parts and trailing Latin letters, digits or roman numerals are removed
            // before comparing, e.g. "高等数学A" becomes "高等数学". The original name n0 is returned.
            val n = n0.replace(Regex("[（(].*?[)）]|[A-Za-z0-9ⅠⅡⅢⅣ]+$"), "").trim()
            val s = when {
                // A whole stripped name found in the text scores length+100 and beats any partial
                // score; on ties the earlier name wins because the comparison is strict.
                n.length >= 2 && tx.contains(n) -> n.length + 100.0
                else -> maxOf(common(tx, n).toDouble(), abbr(tx, n))
            }
            if (s > bs) { bs = s; best = n0 }
        }
        return best
    }

    /** 缩写匹配：问句里以课名首字开头的 2-4 字片段按序出现在课名中 */
    private fun abbr(tx: String, core: String): Double {
        // Example: core "高等数学" and the text "高数". The window starts with core[0], and 高 then 数
        // appear in order in the core, so L=2 and the score is 2.5. The .5 lets an abbreviation
        // beat a common substring of the same length.
        if (core.isEmpty()) return 0.0
        var mx = 0
        for (i in tx.indices) if (tx[i] == core[0]) for (L in 2..4) {
            if (i + L > tx.length) break
            val s = tx.substring(i, i + L)
            // A window containing whitespace is abandoned, because every longer window from the
            // same start would contain it as well.
            if (s.any { it.isWhitespace() }) break
            // s 的字符按序全部出现在 core 里才算命中
            var j = 0
            core.forEach { ch -> if (j < s.length && ch == s[j]) j++ }
            if (j == s.length && L > mx) mx = L
        }
        return if (mx > 0) mx + 0.5 else 0.0
    }

    /**
     * Longest common substring that contains no whitespace, found by trying every start pair; the
     * cost is about |a|·|b| times the run length.
     */
    private fun common(a: String, b: String): Int {
        var mx = 0
        for (i in a.indices) for (j in b.indices) {
            var k = 0
            while (i + k < a.length && j + k < b.length && a[i + k] == b[j + k] && !a[i + k].isWhitespace()) k++
            if (k > mx) mx = k
        }
        return mx
    }

    /** 各课程的「下次上课」供用户点选：match 到的那门排前，最多 max 个 */
    fun nextChoices(text: String, max: Int = 6): List<NextLesson> {
        val best = match(text)
        // Calls nextOf once per course name, so up to 15 on() calls each. Results are sorted by
        // the day key concatenated with the time string.
        val all = names().mapNotNull { nextOf(it) }.sortedBy { it.day + it.time }
        // The matched course is moved to the front and the rest keep their order, then the list is
        // cut to max.
        return (all.filter { it.name == best } + all.filter { it.name != best }).take(max)
    }

    /** 解析「下节/下次课前/上课前/下一次课」→ 下节课 */
    private val NEXT_RE = Regex("下(节|次|一节|一次)(课|上课)?(前|之前|以前)?|(上课|课)(前|之前)|下节|下次课")
    class NextLesson(val name: String, val day: String, val time: String) {
        /** 可读文本：星期名过长时改用月日 */
        val text: String get() {
            // Uses T.md instead when the name from T.dayName is longer than three characters.
            var s = T.dayName(day)
            if (s.length > 3) s = T.md(day)
            return "$s $time"
        }
    }

    /** 「下节/下次课前/上课前/下一次课」→ 解析课名。无此意图返 null */
    fun resolveNext(text: String): NextLesson? {
        if (NEXT_RE.containsMatchIn(text) && has()) {
            // Returns null when there is no next-class wording, no courses, no matching name, or
            // no lesson within the 15-day window.
            return nextOf(match(text) ?: return null)
        }
        return null
    }
    /** 保存/补交意图先剥掉「下节/下次」——它描述的是「交到下节课前」，不是问下节课 */
    fun stripNext(s: String): String =
        NEXT_RE.replace(s, " ").replace(Regex("\\s+"), " ").trim().trim('，', ',', '：', ':')

    // ===== 服务端同步 =====

    /**
     * 从服务端拉课表。未强制时：本地已有版本、与记录的版本一致（或无记录）且 6 小时内拉过则跳过。
     * 返回课程或 meta 是否有变化。
     */
    fun pull(force: Boolean = false): Boolean {
        // When not logged in, returns false without touching the cache.
        if (!Api.loggedIn) return false
        val cur = data()
        val rev = (Kv.get(LS_REV) as? JSONObject)?.str("at").orEmpty()
        // Skips only when all of these hold: not forced, the snapshot has updated_at, LS_REV is
        // empty or names the same instant, and the last pull was less than 6 hours ago.
        if (!force && cur.has("updated_at") && (rev.isEmpty() || same(rev, cur.str("updated_at"))) &&
                System.currentTimeMillis() - cur.optLong("at") < 6 * 3600_000L) return false
        // A response that is not a JSONObject is stored as empty courses and meta.
        val r = Api.rpc("courses_get") as? JSONObject
        val d = JSONObject().apply {
            put("courses", r?.optJSONArray("courses") ?: JSONArray())
            put("meta", r?.optJSONObject("meta") ?: JSONObject())
            put("updated_at", r?.str("updated_at").orEmpty())
            put("at", System.currentTimeMillis())
        }
        val changed = d.optJSONArray("courses").toString() != (cur.optJSONArray("courses") ?: JSONArray()).toString() ||
            d.optJSONObject("meta").toString() != (cur.optJSONObject("meta") ?: JSONObject()).toString()
        // The snapshot is replaced even when nothing changed, which refreshes "at" and so restarts
        // the 6-hour window. LS_REV is not updated here.
        cache = d
        Kv.setQuiet(LS, d)
        if (changed) Bus.emit("data")
        return changed
    }
    private fun same(a: String, b: String): Boolean {
        if (a == b) return true
        // Replacing the space with "T" lets "date time+offset" strings parse, so equal instants in
        // different offsets count as the same. Any parse failure means different.
        return try { OffsetDateTime.parse(a.replace(" ", "T")).toInstant() ==
            OffsetDateTime.parse(b.replace(" ", "T")).toInstant() } catch (e: Exception) { false }
    }

    /** 上传整包：规范化后整包覆盖服务端并落本地缓存 */
    fun upload(courses: List<JSONObject>, times: List<String>?, week1: LocalDate?) {
        val meta0 = meta()
        val meta = metaNow().apply {
            // An explicit week1 or the current one, moved back to its Monday.
            var w = week1 ?: week1(); w = w.minusDays((w.dayOfWeek.value - 1).toLong())
            put("week1", T.key(w))
            put("times", org.json.JSONArray(times ?: this@Courses.times()))
            // ics defaults to true, and the existing adjustments are carried over unchanged.
            put("ics", meta0.optBoolean("ics", true))
            put("adj", meta0.optJSONArray("adj") ?: org.json.JSONArray())
        }
        val arr = JSONArray()
        // At most 200 courses, with fields truncated. "wl" is recomputed from "weeks" so the two
        // always agree, and a blank id gets a new Local.id("c").
        for (c in courses.take(200)) {
            val wl = parseWeeks(c.str("weeks"))
            arr.put(jsonOf("id" to c.str("id").ifBlank { Local.id("c") }.take(40), "name" to c.str("name").take(60),
                "day" to c.optInt("day"), "start" to c.optInt("start"), "end" to c.optInt("end"),
                "weeks" to c.str("weeks").take(40), "wl" to JSONArray(wl.sorted()),
                "location" to c.str("location").take(60), "teacher" to c.str("teacher").take(40)))
        }
        // Throws before any server call when there is nothing to send.
        if (arr.length() == 0) throw ApiError(0, "没有要保存的课")
        val r = Api.rpc("courses_sync", jsonOf("p_courses" to arr, "p_meta" to meta), write = true) as? JSONObject
        val rev = r?.str("updated_at").orEmpty()
        val d = JSONObject().apply { put("courses", arr); put("meta", meta); put("updated_at", rev); put("at", System.currentTimeMillis()) }
        cache = d
        Kv.setQuiet(LS, d)
        if (rev.isNotEmpty()) Kv.set(LS_REV, jsonOf("at" to rev, "n" to arr.length()))
        Bus.emit("data")
    }

    fun clearLocal() {
        // LS_REV is left as is, so the next pull compares against the old revision.
        cache = null; Kv.setQuiet(LS, null)
    }

    // ===== 编辑页：整包覆盖保存 / meta 工具 / 班级课表 =====

    /** 当前 meta 的可变拷贝（改调假/作息时基于它 patch 后 [save]） */
    fun metaNow(): JSONObject = JSONObject(meta().toString())
    fun semester(): String = meta().str("semester")
    /** 当前作息模式：winter / summer；其它 = custom */
    fun mode(): String {
        val t = times()
        // Compares list contents, so a stored list equal to a preset reports that preset.
        return when (t) { WINTER_T -> "winter"; SUMMER_T -> "summer"; else -> "custom" }
    }
    fun adjList(): List<JSONObject> = (meta().optJSONArray("adj") ?: JSONArray()).objs().sortedBy { it.str("date") }

    /** 整包覆盖保存（单课增删改、调假、作息等都走它），规范化与落缓存同 upload */
    fun save(courses: List<JSONObject>, patch: JSONObject = JSONObject()) {
        val meta = metaNow()
        // Patch keys overwrite the current meta; keys not in the patch keep their values.
        patch.keys().forEach { meta.put(it, patch.get(it)) }   // 以「当前 meta」为底覆写，保证不丢字段
        // week1 is moved back to its Monday, or filled with week1() when it is missing or
        // unparseable.
        T.date(meta.str("week1"))?.let { var w = it; w = w.minusDays((w.dayOfWeek.value - 1).toLong()); meta.put("week1", T.key(w)) }
            ?: meta.put("week1", T.key(week1()))
        // Missing times become the current effective list, which may be the seasonal preset.
        if (meta.optJSONArray("times") == null) meta.put("times", JSONArray(times()))
        if (!meta.has("ics")) meta.put("ics", true)
        val arr = JSONArray()
        for (c in courses.take(200)) {
            val wl = parseWeeks(c.str("weeks"))
            arr.put(jsonOf("id" to c.str("id").ifBlank { Local.id("c") }.take(40), "name" to c.str("name").take(60),
                "day" to c.optInt("day"), "start" to c.optInt("start"), "end" to c.optInt("end"),
                "weeks" to c.str("weeks").take(40), "wl" to JSONArray(wl.sorted()),
                "location" to c.str("location").take(60), "teacher" to c.str("teacher").take(40)))
        }
        val rev = if (arr.length() == 0) {
            // A failed clear throws before the local copy is touched. Since rev is "",
            // LS_REV is left as it was.
            Api.rpc("courses_clear")
            ""
        } else (Api.rpc("courses_sync", jsonOf("p_courses" to arr, "p_meta" to meta)) as? JSONObject)?.str("updated_at").orEmpty()
        val d = JSONObject().apply { put("courses", arr); put("meta", meta); put("updated_at", rev); put("at", System.currentTimeMillis()) }
        cache = d
        Kv.setQuiet(LS, d)
        if (rev.isNotEmpty()) Kv.set(LS_REV, jsonOf("at" to rev, "n" to arr.length()))
        Bus.emit("data")
    }

    /** 当前课程列表的深拷贝（编辑用） */
    fun all(): List<JSONObject> = list().map { JSONObject(it.toString()) }

    /** 新增/替换一门课（按 id；无 id = 新增） */
    fun saveCourse(c: JSONObject) {
        if (c.str("name").isBlank()) throw ApiError(0, "请填写课程名称")
        if (parseWeeks(c.str("weeks")).isEmpty()) throw ApiError(0, "上课周次不对，比如 1-16、1-8单、1,3,5")
        if (c.optInt("end") < c.optInt("start")) throw ApiError(0, "结束节次不能早于开始节次")
        val all = all().toMutableList()
        // Replaces only when c carries a non-empty id that matches; c.put below changes c and
        // returns it.
        val i = all.indexOfFirst { it.str("id") == c.str("id") && c.str("id").isNotEmpty() }
        if (i >= 0) all[i] = c else all.add(c.put("id", c.str("id").ifEmpty { Local.id("c") }))
        save(all)
    }
    fun deleteCourse(id: String) { save(all().filterNot { it.str("id") == id }) }
    /**
     * An empty list takes save's courses_clear path.
     */
    fun clearAll() { save(emptyList()) }

    // ---- 调假 ----
    fun setAdj(l: List<JSONObject>) { save(all(), jsonOf("adj" to JSONArray(l.take(200)))) }
    /**
     * Always assigns a new id, overwriting any id x already had.
     */
    fun addAdj(x: JSONObject) { x.put("id", Local.id("a").take(40)); setAdj(adjList() + x) }
    fun delAdj(id: String) { setAdj(adjList().filterNot { it.str("id") == id }) }
    /**
     * Every type other than swap, off and cancel is rendered as an added lesson.
     */
    fun adjText(a: JSONObject): String = when (a.str("type")) {
        "swap" -> "上 ${T.md(a.str("from"))}（${T.wk(a.str("from"))}）的课"
        "off" -> "放假 / 停课" + if (a.str("note").isNotEmpty()) "：${a.str("note")}" else ""
        "cancel" -> "「${a.str("name")}」" + (if (a.optInt("start") > 0) "第${a.optInt("start")}节" else "") + "不上"
        else -> "加课「${a.str("name")}」第${a.optInt("start")}" + (if (a.optInt("end") > a.optInt("start")) "-${a.optInt("end")}" else "") + "节" + (if (a.str("location").isNotEmpty()) " · ${a.str("location")}" else "")
    }

    // ---- 作息 / 学期 ----
    fun setTimes(t: List<String>) {
        // Same check as times(), so any list accepted here is the one times() returns.
        if (!(t.size >= 4 && t.all { TIME_RE.matches(it) })) throw ApiError(0, "作息时间格式不对")
        save(all(), jsonOf("times" to JSONArray(t)))
    }
    /**
     * save moves this date back to its Monday.
     */
    fun setWeek1(d: LocalDate) { save(all(), jsonOf("week1" to T.key(d))) }
    fun setSemester(s: String) { save(all(), jsonOf("semester" to s.trim().take(30))) }

    // ---- 班级课表 ----
    fun classGet(cid: String): JSONObject? {
        val r = Api.rpc("class_schedule_get", jsonOf("p_cid" to cid)) as? JSONObject
        // Caches the raw response per cid under its own key, storing JSONObject.NULL when there is
        // none.
        Kv.setQuiet("class_schedule_cache_v1", (Kv.obj("class_schedule_cache_v1")).apply { put(cid, r ?: JSONObject.NULL) })
        // Returns null when the schedule has no courses.
        return if (r?.optJSONArray("courses")?.length() ?: 0 > 0) r else null
    }
    fun classPublish(cid: String, title: String) {
        val all = all()
        if (all.isEmpty()) throw ApiError(0, "你的课表还是空的，先导入或添加课程再发布")
        // Publishes all current courses without the 200 cap or truncation, with wl recomputed and
        // meta taken from the effective week1, times and semester.
        val arr = JSONArray(all.map { c ->
            jsonOf("id" to c.str("id"), "name" to c.str("name"), "day" to c.optInt("day"), "start" to c.optInt("start"),
                "end" to c.optInt("end"), "weeks" to c.str("weeks"), "wl" to JSONArray(parseWeeks(c.str("weeks")).sorted()),
                "location" to c.str("location"), "teacher" to c.str("teacher")) })
        Api.rpc("class_schedule_publish", jsonOf("p_cid" to cid, "p_courses" to arr, "p_title" to title.take(40),
            "p_meta" to jsonOf("week1" to T.key(week1()), "times" to JSONArray(times()), "semester" to semester())))
    }
    fun classClear(cid: String) { Api.rpc("class_schedule_clear", jsonOf("p_cid" to cid)) }

    fun classCourses(r: JSONObject): List<JSONObject> = (r.optJSONArray("courses") ?: JSONArray()).objs()

    /** 批量把班级课表加进个人：合并时按 名字|星期|开始节 去重；返回新增的课数 */
    fun useClass(r: JSONObject, merge: Boolean): Int {
        // The salt is the current millis in base 36, so ids "c<salt>_<i>" are unique within one
        // call.
        val salt = System.currentTimeMillis().toString(36)
        val cc = classCourses(r).mapIndexed { i, c -> JSONObject(c.toString()).put("id", "c" + salt + "_" + i) }
        val mine = all()
        val final = if (merge) {
            // Merge skips class courses whose name|day|start key is already in the personal list;
            // duplicates inside the class list are kept.
            val keys = mine.map { courseKey(it) }.toSet()
            mine + cc.filterNot { keys.contains(courseKey(it)) }
        } else cc
        val srcMeta = r.optJSONObject("meta") ?: JSONObject()
        val meta = JSONObject()
        // Only a parseable week1 and times with at least 4 entries are taken; the semester is
        // copied only when the local one is empty.
        if (T.date(srcMeta.str("week1")) != null) meta.put("week1", srcMeta.str("week1"))
        srcMeta.optJSONArray("times")?.let { if (it.length() >= 4) meta.put("times", it) }
        if (srcMeta.str("semester").isNotEmpty() && semester().isEmpty()) meta.put("semester", srcMeta.str("semester"))
        save(final, meta)
        // With merge this is the number of added courses; without merge it is the full class list,
        // which replaces the personal one.
        return final.size - (if (merge) mine.size else 0)
    }
    private fun courseKey(c: JSONObject): String = "${c.str("name")}|${c.optInt("day")}|${c.optInt("start")}"

    /** 用给定课程、第一周与作息算某天的基准课程（不含调假） */
    fun onFor(courses: List<JSONObject>, k: String, w1: LocalDate, tm: List<String>): List<Lesson> {
        // w1 is used as passed, without moving it to a Monday, so weeks count from that exact
        // date.
        val wk = Math.floorDiv(ChronoUnit.DAYS.between(w1, T.date(k)), 7L).toInt() + 1
        if (wk !in 1..MAX_WEEK) return emptyList()
        val d = T.date(k)!!
        val day = d.dayOfWeek.value - 1
        return courses.filter { it.optInt("day", -1) == day && weeksOf(it).contains(wk) }
            .map {
                val st = it.optInt("start", 1)
                val en = it.optInt("end", st)
                Lesson(it.str("name"), st, en,
                    tm.getOrNull(st - 1)?.substringBefore("-") ?: "",
                    tm.getOrNull(en - 1)?.substringAfter("-") ?: "",
                    it.str("location"), it.str("teacher"), wk)
            }.sortedBy { it.start }
    }

    /** 按 课名 + 星期 + 开始节 找回课程原始记录 */
    fun courseOf(l: Lesson, day: Int): JSONObject? =
        list().firstOrNull { it.str("name") == l.name && it.optInt("day") == day && it.optInt("start") == l.start }
}
