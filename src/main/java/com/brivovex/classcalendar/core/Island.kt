/*
 * Ranks pending items and today's lessons into scored rows, turns day keys and minute gaps into
 * short Chinese relative-time text, parses day and range phrases out of questions, and answers
 * questions by regex matching. ctx() gathers local data into a Ctx snapshot, and both greet() and
 * answer() feed that snapshot through rank(). answer() tries its intent checks in a fixed order,
 * so the first regex that matches decides the reply, and it returns null when nothing matches,
 * with fallback() left for that case. Day keys are compared and range-checked as plain strings,
 * which relies on their YYYY-MM-DD form sorting like dates. morning() and evening() turn saved
 * self-study settings into at most one extra lesson for a day.
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 灵动岛：待办 / 课程排序、相对时间文案、日期解析和问答理解。
 *
 * day 为 YYYY-MM-DD，start/time 为 HH:MM，时间按 T.BJ 时区算。
 */
object Island {

    // ─── 早 / 晚自习：开了就当一「课」混进列表 ───────────

    /** 晚自习：设置存在 evening_v1 里 */
    fun evening(
        day: String,
        ev: JSONObject? = Kv.get("evening_v1") as? JSONObject,
        adj: List<JSONObject>? = null,
    ): List<Lesson> = selfStudy(day, ev, adj, "晚自习", 90)

    /** 早自习：同理，设置存在 morning_v1 里 */
    fun morning(
        day: String,
        mo: JSONObject? = Kv.get("morning_v1") as? JSONObject,
        adj: List<JSONObject>? = null,
    ): List<Lesson> = selfStudy(day, mo, adj, "早自习", 0)

    /**
     * Returns at most one lesson. The steps run in this order: the setting is off or its times are
     * invalid; then that date's adjustments are checked ("off" removes the session, as does
     * "cancel" with the same name); then a "swap" may borrow another date's weekday; finally the
     * weekday must appear in the days array.
     */
    private fun selfStudy(
        day: String,
        ev: JSONObject?,
        adj: List<JSONObject>?,
        defName: String,
        start: Int,
    ): List<Lesson> {
        // optBoolean yields false when "on" is missing, so an unconfigured object counts as
        // disabled.
        if (ev == null || !ev.optBoolean("on")) return emptyList()
        val t0 = ev.str("t0"); val t1 = ev.str("t1")
        // The times are compared as strings, so equal-width HH:MM values order like clock times,
        // and an end that is not after the start produces no session.
        if (T.min(t0) == null || T.min(t1) == null || t1 <= t0) return emptyList()
        // This capped name is also what "cancel" adjustments are matched against, so the cancel
        // entry must carry the same trimmed name.
        val name = ev.str("name").ifBlank { defName }.take(20)
        // A failure while loading adjustments is treated as having no adjustments, so the session
        // still appears.
        val adjList = adj ?: try { Courses.adjList() } catch (e: Exception) { emptyList() }
        val adjDay = day
        val dayAdj = adjList.filter { it.str("date") == adjDay }
        for (a in dayAdj) {
            val ty = a.str("type")
            if (ty == "off" || (ty == "cancel" && a.str("name").trim() == name)) return emptyList()
        }
        // 调课：按被换过来的那天算星期几
        val sa = dayAdj.firstOrNull { it.str("type") == "swap" && Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it.str("from")) }
        // If a make-up day swaps from a Monday date, the Monday settings apply to it, even when
        // the real day is a Saturday.
        val wdDay = sa?.str("from") ?: day
        val date = T.date(wdDay) ?: return emptyList()
        // The index here is 0 for Monday through 6 for Sunday, which is not the WEEK list's
        // Sunday-first indexing.
        val wd = date.dayOfWeek.value - 1
        // A setting without a days array never produces a session.
        val days = ev.optJSONArray("days") ?: return emptyList()
        for (i in 0 until days.length()) {
            // The -1 default means non-numeric entries in days never match a weekday.
            if (days.optInt(i, -1) == wd) {
                // The study flag defaults to true when the key is absent, and otherwise uses the
                // stored boolean.
                return listOf(Lesson(name, start, start, t0, t1, ev.str("location").take(40), "", 0, evening = true, study = !ev.has("study") || ev.optBoolean("study", true)))
            }
        }
        return emptyList()
    }

    /** 待办类型/标题 → 是不是「要交/要报名/要签到打卡/有截止」的事 */
    fun isDue(type: String, text: String): Boolean =
        type == "作业" || DUE_RE.containsMatchIn(text)

    /**
     * Because the match ignores case, "DDL" and "Deadline" in a title count as due wording too.
     */
    private val DUE_RE = Regex("(之前|以前|前完成|前提交|前上交|前交|前填|前签到|前打卡|前报名|截止|截至|deadline|ddl)", RegexOption.IGNORE_CASE)

    /** 问答里的快捷追问 */
    val CHIPS = listOf("最急的是什么", "今天有什么课", "这周的作业", "明天有什么安排", "下节课在哪", "我今天打卡了吗")

    private val WEEK = listOf("日", "一", "二", "三", "四", "五", "六") // 按 dayOfWeek % 7 取，0 为周日

    /**
     * This is a flattened pending item fed to rank(). An empty endTime makes rank() assume a
     * 60-minute duration for timed events.
     */
    class In(
        val key: String, val title: String, val type: String, val day: String, val time: String,
        val location: String, val done: Boolean, val needConfirm: Boolean, val mine: Boolean, val summary: String,
        val endTime: String = "",
    )

    /** 排序用的一行：课 / 待办统一，score 越大越靠前 */
    class Row(
        val kind: String, val key: String, val title: String, val type: String,
        val day: String, val time: String, val location: String,
        val level: String, val exam: Boolean, val score: Double, val whenText: String, val reason: String,
        val evening: Boolean = false, val study: Boolean = false,
    )

    /**
     * This snapshot is built by ctx(). A null food means no pet farm is active, and a rank of 0
     * means the user is not on this week's board.
     */
    class Ctx(
        val now: LocalDateTime, val name: String,
        val items: List<In>, val courses: List<Lesson>, val hasCourses: Boolean,
        val habits: List<Triple<String, Boolean, Int>>, // name, doneToday, streak
        val pomoToday: Int, val pomoWeek: Int,
        val food: Int?, val petName: String, val petLevel: Int,
        val growth: Int, val rank: Int,
    )

    /**
     * This is what answer() returns. more counts the rows left out beyond list, and action names
     * the screen a reply can link to.
     */
    class Answer(
        val text: String,
        val list: List<Row> = emptyList(),
        val more: Int = 0,
        val lines: List<String> = emptyList(),   // 简短的补充行（课程/打卡等）
        val chips: List<String> = emptyList(),   // 后续追问
        val action: String = "",               // "" / "courses" / "growth" / "pomo" / "rank" / "farm"
    )

    /**
     * This holds a single day key plus the display name used in replies.
     */
    class D(val day: String, val name: String)
    /**
     * This is an inclusive range from a to b (both day keys) plus its label.
     */
    class R(val a: String, val b: String, val name: String)

    // —— BJ 挂钟工具 ——
    private fun key(d: LocalDate): String = T.key(d)
    /**
     * The !! means a malformed key throws here, so callers should only pass keys produced by
     * key(), addDays() or stored item days.
     */
    private fun fromKey(k: String): LocalDate = T.date(k)!!
    private fun addDays(k: String, n: Int): String = T.addDays(k, n)
    /**
     * This returns the number of days from b to a, which is positive when a is later. A key two
     * days after today gives diff(k, today) = 2.
     */
    private fun diff(a: String, b: String): Int = ChronoUnit.DAYS.between(fromKey(b), fromKey(a)).toInt()
    private fun wd(d: LocalDate): String = WEEK[d.dayOfWeek.value % 7] // 周一=1 → 一...周日=0 → 日
    private fun hm(n: LocalDateTime): String = T.hm(n.toLocalTime())

    /** 日期键 → 文案：昨天/今天/明天/后天/上周三/周三/下周三/6月24日 */
    fun dayName(k: String, now: LocalDateTime): String {
        // The week offset is measured from this week's Monday with floorDiv, so a day before
        // Monday gives -1 rather than 0.
        val td = key(now.toLocalDate())
        val d = diff(k, td)
        val date = fromKey(k)
        // The near-day words are checked before weekday naming, so yesterday shows as 昨天 even
        // though it might also fall in last week.
        if (d == -1) return "昨天"
        if (d == 0) return "今天"
        if (d == 1) return "明天"
        if (d == 2) return "后天"
        var s = "周${wd(date)}"
        // If today is Wednesday, Monday is two days back. Nine days ahead is 11 days past Monday,
        // floorDiv gives 1, and the text is "下周五". Three days back gives -5, which becomes -1, and
        // the text is "上周日".
        val w = Math.floorDiv(diff(k, addDays(td, -(now.dayOfWeek.value - 1))), 7) // 周偏移（周一为头）
        if (w == -1) s = "上$s" else if (w == 1) s = "下$s"
        else if (w !in 0..1) s = "${date.monthValue}月${date.dayOfMonth}日"
        return s
    }

    /**
     * An item with no day reads as 时间待定. The time is appended only when present.
     */
    private fun whenText(day: String, time: String, now: LocalDateTime): String =
        if (day.isNotEmpty()) dayName(day, now) + (if (time.isNotEmpty()) " $time" else "") else "时间待定"

    // —— 倒计时 ——
    /** 剩余/已过的分钟数 → 整数文案：不足 1 小时按分钟、不足 1 天按小时、否则按天 */
    fun leftText(mins: Double): String {
        // For past amounts, minutes and hours are rounded, but days are floored. 30 hours overdue
        // is 1800 minutes, 1800/1440 = 1.25, so the text is "过期 1 天".
        if (mins < 0) {
            val o = -mins
            if (o < 60) return "刚过 ${max(1, o.roundToInt())} 分钟"
            if (o < 1440) return "已过 ${(o / 60).roundToInt()} 小时"
            return "过期 ${floor(o / 1440).toInt()} 天"
        }
        // Values under one minute still show at least 1. For example, 0.3 rounds to 0 and is
        // raised to 1.
        if (mins < 60) return "还剩 ${max(1, mins.roundToInt())} 分钟"
        // 90 minutes is 1.5 hours, which rounds to "还剩 2 小时".
        if (mins < 1440) return "还剩 ${(mins / 60).roundToInt()} 小时"
        return "还剩 ${(mins / 1440).roundToInt()} 天"
    }

    /**
     * Below an hour the value rounds up. Between one hour and a day, the hours are truncated and
     * the leftover minutes are shown only while under 3 hours: 150 minutes reads "2 小时 30 分后开始",
     * while 200 reads "3 小时后开始".
     */
    fun startText(mins: Double): String {
        if (mins < 60) return "${max(1, ceil(mins).toInt())} 分钟后开始"
        if (mins < 1440) {
            val h = (mins / 60).toInt()
            val m = (mins - h * 60).roundToInt()
            return "${h} 小时" + (if (m in 1..59 && h < 3) " $m 分" else "") + "后开始"
        }
        return "${(mins / 1440).roundToInt()} 天后开始"
    }

    // —— 排序：正在进行 / 即将开始 / 过期 ——
    private val EXAM = Regex("考试|测验|测试|小测|期中|期末|月考|考核|答辩")

    /**
     * Exam wording in the title or summary overrides the type weight. Otherwise homework weighs
     * most and notices weigh least.
     */
    private fun weightOf(x: In): Double {
        val t = "${x.title} ${x.summary}"
        if (EXAM.containsMatchIn(t)) return 1.7
        return when (x.type) {
            "作业" -> 1.45
            "会议" -> 1.15
            "个人" -> 1.05
            "通知" -> 0.8
            else -> 1.0
        }
    }

    /**
     * The local date-time is read as wall-clock time in the T.BJ zone, and fractional minutes are
     * kept for the scoring maths.
     */
    private fun epochMin(d: LocalDateTime): Double = d.atZone(T.BJ).toInstant().toEpochMilli() / 60000.0

    /**
     * Done items are skipped. Undated items get a flat 4×weight. Timed events (non-homework with a
     * time and no due wording) score as in progress, upcoming, or ended. Due-style items are
     * scored by hours to the deadline, and past ones are dropped after lateDays. Courses are added
     * after the items, and the combined list is sorted once by score.
     */
    fun rank(items: List<In>, courses: List<Lesson>, now: LocalDateTime, lateDays: Int = 7): List<Row> {
        val out = ArrayList<Row>()
        val tdKey = key(now.toLocalDate())
        val nowMin = epochMin(now)

        for (x in items) {
            if (x.done) continue
            val w = weightOf(x)
            var score = 0.0; var level = "soon"; var reason: String
            if (x.day.isEmpty()) { score = 4 * w; reason = "没定日子"; level = "normal" }
            else {
                val s = T.min(x.time) ?: 23 * 60 + 59   // 没时间的按当天 23:59 算
                val start = fromKey(x.day).atStartOfDay().plusMinutes(s.toLong())
                val diffM = epochMin(start) - nowMin   // 正=未来 负=过去
                val hrs = diffM / 60
                val e = T.min(x.endTime)
                // The duration is end minus start when a later end time exists; otherwise it is 60
                // minutes.
                val end = (if (e != null && e > s) e - s else 60).toDouble()
                val timed = (x.type != "作业" && x.time.isNotEmpty() && !isDue(x.type, "${x.title} ${x.summary}"))
                // If an event started 20 minutes ago and has the default 60-minute length, diffM
                // is -20 and the reason reads "还有 40 分钟结束" with a score of 125×weight.
                if (timed && diffM < 0 && -diffM < end) {
                    score = 125 * w; level = "now"; reason = "进行中 · 还有 ${max(1, (end + diffM).roundToInt())} 分钟结束"
                } else if (timed && diffM >= 0) {
                    // The score halves every 12 hours out. An event 12 hours away gets 100/(1+1) =
                    // 50 before weighting, and one starting now gets 100.
                    score = (100 / (1 + hrs / 12)) * w
                    level = if (hrs <= 1) "urgent" else if (hrs <= 48) "soon" else "normal"
                    reason = startText(diffM)
                } else {
                    val past = diffM < 0
                    val base: Double
                    if (past) {
                        // This counts days since the item's day. The window is 7 by default,
                        // itemsOf() widens it to 30, and the keyword search in answer() widens it
                        // to 60.
                        if (diff(tdKey, x.day) > lateDays) continue // 太早的丢掉
                        val cap = if (x.type == "作业") 150.0 else 60.0
                        // Homework 3 days overdue scores 150 - 3×8 = 126, then ×1.45 = 182.7,
                        // which keeps it above any upcoming homework. The deduction stops at 7
                        // days, leaving 94.
                        base = cap - min(-hrs / 24, 7.0) * 8 // 过截止越久越靠后，最多扣 7 天
                        level = if (x.type == "作业") "late" else "past"
                    } else {
                        base = 100 / (1 + hrs / 12)
                        if (hrs <= 6) level = "urgent" else if (hrs <= 48) level = "soon" else level = "normal"
                    }
                    score = base * w
                    // This applies only to past non-homework items more than two hours gone, so
                    // those notices sink below current work.
                    if (x.type != "作业" && diffM < -120) score *= 0.2 // 非作业过了 2 小时沉底
                    // This covers timed events whose duration has already run out, which fall
                    // through to this branch.
                    if (timed && past) score *= 0.1 // 有时段的事已经结束，再压低
                    reason = leftText(diffM)
                }
            }
            // 需要确认的事稍微往前排
            if (x.needConfirm) score += 3
            // The score is rounded to one decimal. The exam flag checks the title and summary
            // joined without a space.
            out.add(Row("item", x.key, x.title.ifEmpty { "事项" }, x.type, x.day, x.time, x.location,
                level, EXAM.containsMatchIn(x.title + x.summary), Math.round(score * 10) / 10.0,
                whenText(x.day, x.time, now), reason))
        }

        // 当天课程
        val cmin = now.toLocalTime().hour * 60 + now.toLocalTime().minute
        for (c in courses) {
            // Lessons without m0 are skipped, and a missing m1 makes the lesson end at its start.
            val s = c.m0 ?: continue
            val e = c.m1 ?: s
            val dMin = (s - cmin).toDouble()
            val left = (e - cmin).toDouble()
            if (left <= 0) continue // 已结束
            val now_ = dMin <= 0
            var score = 0.0
            // A lesson in progress scores a fixed 96. An upcoming one within 3 hours scores
            // 110/(1+minutes/60), so one an hour out gets 55. Later lessons score 0 and are
            // dropped.
            if (now_) score = 96.0
            else if (dMin <= 180) score = 110 / (1 + dMin / 60)
            if (score == 0.0) continue
            // Course rows are always dated today, so rank() expects only today's lessons. Their
            // key joins the name and start time.
            out.add(Row("course", "course:${c.name}${c.t0}", c.name, "课程", tdKey, c.t0, c.location,
                if (now_) "now" else if (dMin <= 20) "urgent" else "soon", false,
                Math.round(score * 10) / 10.0,
                "${c.t0}–${c.t1}",
                if (now_) "正在上课 · 还有 ${Math.round(left)} 分钟下课" else "${Math.round(dMin)} 分钟后上课",
                c.evening, c.study))
        }

        // The sort only reorders by score, so rows with equal scores keep their insertion order,
        // with items before courses.
        out.sortByDescending { it.score }
        return out
    }

    // —— 首页问候 ——
    private fun hello(now: LocalDateTime): String {
        // The hour buckets decide the greeting. Before 5 counts as late night, not morning.
        val h = now.hour
        return when {
            h < 5 -> "夜深了"
            h < 9 -> "早上好"
            h < 12 -> "上午好"
            h < 14 -> "中午好"
            h < 18 -> "下午好"
            else -> "晚上好"
        }
    }

    /**
     * An empty ranking ends early with a rest-or-study line chosen by hour. Otherwise the message
     * mentions overdue homework ahead of today's count, then what is happening now or the nearest
     * short-term event, then the most doable task.
     */
    fun greet(c: Ctx): String {
        val rows = rank(c.items, c.courses, c.now)
        val me = if (c.name.isNotEmpty()) "，${c.name}" else ""
        val late = rows.count { it.level == "late" }
        val tdKey = key(c.now.toLocalDate())
        val todayN = rows.count { it.kind == "item" && it.day == tdKey }
        var s = "${hello(c.now)}$me！"
        if (rows.isEmpty()) {
            val tail = if (c.now.hour >= 21) "早点休息吧 🌙" else "可以安心学点别的 ☕"
            return "${s}手头没有要赶的事，$tail"
        }
        if (late > 0) s += "有 $late 项作业过期了，先补上吧。"
        else if (todayN > 0) s += "今天有 $todayN 件事。"

        val loc: (Row) -> String = { r -> if (r.location.isNotEmpty()) "，在 ${r.location}" else "" }
        val now_ = rows.firstOrNull { it.level == "now" }
        // This picks courses or non-doable items dated 0 to 2 days ahead by T.dayDiff. The
        // earliest is found by comparing "day time" strings, and "99:99" sorts untimed items last
        // on their day.
        val shortItem = rows.filter { it.level != "past" && it.level != "now" && (it.kind == "course" || !Coach.doable(it)) && it.day.isNotEmpty() && T.dayDiff(it.day) in 0..2 }
            .minByOrNull { it.day + " " + it.time.ifEmpty { "99:99" } }
        val doable = rows.firstOrNull { it.level != "past" && Coach.doable(it) }
        // 有正在进行的先说它，否则说三天内最近的一件
        if (now_ != null) { val cc = if (now_.kind == "course") "上" else ""; s += "正在${cc}「${now_.title}」，${now_.reason.replace(Regex("^(正在上课|进行中) · "), "")}。" }
        else if (shortItem != null) s += "接下来是「${shortItem.title}」（${shortItem.reason}${loc(shortItem)}）。"
        // The 要做的事里 lead-in is added only when an earlier sentence already named an event.
        if (doable != null) { val pre = if ((now_ != null) || (shortItem != null)) "要做的事里，" else ""; s += "${pre}最该先做的是「${doable.title}」（${doable.reason}）。" }
        else if (now_ == null && shortItem == null) { val next = rows.firstOrNull { it.level != "past" }; if (next != null) s += "接下来是「${next.title}」（${next.reason}${loc(next)}）。" }
        return s
    }

    // —— 时间解析 ——
    fun parseDay(q: String, now: LocalDateTime): D? {
        val tdKey = key(now.toLocalDate())
        if (q.contains("大后天")) return D(addDays(tdKey, 3), "大后天")
        if (q.contains("后天")) return D(addDays(tdKey, 2), "后天")
        if (Regex("明天|明日|明早|明晚").containsMatchIn(q)) return D(addDays(tdKey, 1), "明天")
        if (q.contains("昨天")) return D(addDays(tdKey, -1), "昨天")

        // The prefix is optional. The weekday group accepts Chinese numerals, 日, 天 or the digits 1
        // to 7.
        val mt = Regex("(下下|下|上|这|本)?(?:个)?(?:周|星期|礼拜)([一二三四五六日天1-7])").find(q)
        if (mt != null) {
            val monday = addDays(tdKey, -(now.dayOfWeek.value - 1))
            // 这 and 本 fall to the else branch and mean the current week.
            val off = when (mt.groupValues[1]) { "下下" -> 14; "下" -> 7; "上" -> -7; else -> 0 }
            // The !! always succeeds because the regex group can only capture keys present in
            // CHINESE_NUMBERS.
            val wdn = CHINESE_NUMBERS[mt.groupValues[2]]!!
            // If today is Thursday, Monday is three days back. "下周二" gives monday + 7 + 2 - 1,
            // which is the coming Tuesday of next week.
            val day = addDays(monday, off + wdn - 1)
            // Only 上, 下 and 下下 are kept in the name, so "这周三" is labelled just "周三".
            val name = (if (mt.groupValues[1] == "下下" || mt.groupValues[1] == "下" || mt.groupValues[1] == "上") mt.groupValues[1] else "") + "周" + wd(fromKey(day))
            return D(day, name)
        }

        val dt = Regex("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*[日号]").find(q)
        if (dt != null) {
            try {
                // An impossible month or day makes LocalDate.of throw. The exception is swallowed,
                // and parsing moves on to the day-only pattern.
                var date = LocalDate.of(now.year, dt.groupValues[1].toInt(), dt.groupValues[2].toInt())
                // A date more than 60 days in the past is read as next year's.
                if (date.isBefore(now.toLocalDate().minusDays(60))) date = date.plusYears(1)
                return D(key(date), "${date.monthValue}月${date.dayOfMonth}日")
            } catch (_: Exception) {}
        }

        val dd = Regex("(\\d{1,2})\\s*[日号]").find(q)
        if (dd != null) {
            try {
                val n = dd.groupValues[1].toInt()
                // Counting from the 1st means a number past the month's length rolls into the next
                // month. For example, "31号" in a 30-day month becomes the 1st of next month.
                var date = now.toLocalDate().withDayOfMonth(1).plusDays((n - 1).toLong())
                // If today is the 20th, "10号" is more than 7 days back and moves to next month,
                // while "15号" stays in this month.
                if (n < now.dayOfMonth - 7) date = date.plusMonths(1)
                return D(key(date), "${date.monthValue}月${date.dayOfMonth}日")
            } catch (_: Exception) {}
        }

        if (Regex("今天|今日|今晚|今早|现在|当下").containsMatchIn(q)) return D(tdKey, "今天")
        return null
    }

    fun parseRange(q: String, now: LocalDateTime): R? {
        val tdKey = key(now.toLocalDate())
        val monday = addDays(tdKey, -(now.dayOfWeek.value - 1))
        // A bare 下周 means the whole of next week, Monday to Sunday. When a weekday follows it, the
        // phrase is left to parseDay.
        if (Regex("下周|下星期|下个星期|下礼拜").containsMatchIn(q) &&
            !Regex("(下周|下星期|下礼拜)[一二三四五六日天1-7]").containsMatchIn(q))
            return R(addDays(monday, 7), addDays(monday, 13), "下周")
        if (Regex("这周|本周|这星期|这个星期|这礼拜|这几天|最近").containsMatchIn(q)) {
            val label = Regex("这几天|最近").containsMatchIn(q)
            // 这周 starts today and runs to this Sunday, not from Monday. 这几天 and 最近 cover today
            // plus six days.
            return R(tdKey, if (label) addDays(tdKey, 6) else addDays(monday, 6), if (label) "最近一周" else "这周")
        }
        return null
    }

    // —— 取候选项 ——
    private fun itemsOf(c: Ctx, f: (Row) -> Boolean): List<Row> =
        rank(c.items, emptyList(), c.now, 30).filter(f)

    /**
     * At most six rows are shown, and more records how many were left out. An empty list replies
     * with the empty text only.
     */
    private fun listReply(text: String, list: List<Row>, empty: String): Answer {
        if (list.isEmpty()) return Answer(empty)
        val shown = list.take(6)
        return Answer(text, list = shown, more = if (list.size > 6) list.size - 6 else 0)
    }

    private fun courseLine(c: Lesson): String =
        "${if (c.t0.isNotEmpty()) c.t0 + (if (c.t1.isNotEmpty()) "–${c.t1}" else "") else "第${c.start}节"} ${c.name}${if (c.location.isNotEmpty()) " @${c.location}" else ""}"

    // —— 课程 / 教学周 ——
    private fun weekOf(k: String): Int { if (!Courses.has()) return 0; val w = Courses.weekOf(k); return if (w in 1..30) w else 0 }

    /**
     * The reply includes a hint to import a timetable when none exists. It adds the teaching week
     * to the heading when weekOf() knows it.
     */
    private fun coursesReply(c: Ctx, d: D): Answer {
        if (!c.hasCourses) return Answer("你还没导入课程表。在「工具 → 课程表」里拍一张课表照片就能导入，之后问我哪天有什么课都行 📷", action = "courses")
        val list = Courses.on(d.day)
        val wko = weekOf(d.day)
        if (list.isEmpty()) {
            val isToday = d.day == key(c.now.toLocalDate())
            return Answer("${d.name}${if (wko > 0) "（第 $wko 周）" else ""}没有课 🎈${if (isToday) "可以安排点自己的事。" else ""}")
        }
        val head = "${d.name}${if (wko > 0) "（第 $wko 周 · 周${wd(fromKey(d.day))}）" else ""}有 ${list.size} 节课："
        return Answer(head, lines = list.map { courseLine(it) })
    }

    private class NextCourse(val lesson: Lesson, val day: String, val now: Boolean)

    /**
     * This scans today and the next seven days. It skips today's lessons whose end time has
     * already passed (compared as HH:MM strings) and returns the first remaining lesson in the
     * order Courses.on gives. It marks the lesson as in progress when it has already started
     * today.
     */
    private fun nextCourse(c: Ctx): NextCourse? {
        if (!c.hasCourses) return null
        val today = key(c.now.toLocalDate())
        val nowHm = hm(c.now)
        for (i in 0..7) {
            val day = addDays(today, i)
            for (l in Courses.on(day)) {
                if (i == 0 && l.t1.isNotEmpty() && l.t1 <= nowHm) continue
                return NextCourse(l, day, i == 0 && l.t0.isNotEmpty() && l.t0 <= nowHm)
            }
        }
        return null
    }

    fun answer(q0: String, c: Ctx): Answer? {
        // Trailing punctuation and spaces are removed, so "明天有什么课？" becomes "明天有什么课" before any
        // matching.
        val q = q0.trim().replace(Regex("[？?！!。，,、~～\\s]+$"), "")
        val now = c.now
        val tdKey = key(now.toLocalDate())
        if (q.isEmpty()) return Answer("想问什么都可以，比如：", chips = CHIPS)

        if (Regex("你会|能做什么|能干什么|会干什么|帮助|怎么用|功能|help", RegexOption.IGNORE_CASE).containsMatchIn(q))
            return Answer("我会帮你盯着日程：哪件事最急、哪天有什么课、这周的作业、下节课在哪、考试安排，还能看打卡、番茄和云宠。直接问就行，比如：", chips = CHIPS)

        if (Regex("你是谁|你叫什么|你是什么").containsMatchIn(q))
            return Answer("我是捞捞，住在这个小岛上的学习小助手 🤖 我会把你最该先做的事放在最上面，有问题随时问我。")

        // The greeting pattern is anchored at the start, so a greeting word buried later in a
        // question does not trigger it.
        if (Regex("^(你好|您好|嗨|哈喽|hi|hello|hey|在吗|在不在|早|早上好|早安|中午好|下午好|晚上好|晚安)", RegexOption.IGNORE_CASE).containsMatchIn(q)) {
            val line = hello(now) + (if (c.name.isNotEmpty()) "，${c.name}" else "") + "！" +
                (if (q.contains("晚安")) "明天见，好好睡一觉 🌙" else "今天想先搞定哪件事？")
            return Answer(line, chips = CHIPS.take(3))
        }
        if (Regex("谢谢|感谢|辛苦|多谢|thx|thanks", RegexOption.IGNORE_CASE).containsMatchIn(q)) return Answer("不客气～有事随时叫我 😊")

        if (Regex("累|烦|压力|不想学|不想写|焦虑|难过|崩溃|好难|学不动|摆烂").containsMatchIn(q)) {
            // The mood reply picks the top-ranked item without courses and suggests one 25-minute
            // step on it.
            val top = rank(c.items, emptyList(), now).firstOrNull()
            val tail = if (top != null) "不用一口气做完，先只做「${top.title}」的第一步，25 分钟就好，做完奖励自己休息一下。" else "现在手头没有急事，休息一会儿也没关系。"
            return Answer("辛苦啦，先深呼吸一下 🌿 $tail")
        }

        // 问现在的时间 / 日期 / 教学周（提到课、作业、考试的不算）
        if (!q.contains("课") && !Regex("作业|考").containsMatchIn(q) &&
            Regex("几点|现在时间|什么时间|几号|日期|星期几|周几|礼拜几|第几周|教学周|今天是").containsMatchIn(q)) {
            val wko = weekOf(tdKey)
            return Answer("现在是 ${now.monthValue}月${now.dayOfMonth}日 周${wd(now.toLocalDate())} ${hm(now)}${if (wko > 0) "，第 $wko 教学周" else ""}。")
        }

        if (Regex("下[一节]*节课|下一节|接下来.*课|在哪.*上课|上课.*在哪|哪个教室|现在.*什么课|在上什么|还有课吗|还有几节").containsMatchIn(q)) {
            if (!c.hasCourses) return coursesReply(c, D(tdKey, "今天"))
            if (Regex("还有课吗|还有几节").containsMatchIn(q)) {
                // A lesson still counts when it has no end time or its end is after the current
                // HH:MM.
                val today = Courses.on(tdKey).filter { it.t1.isEmpty() || it.t1 > hm(now) }
                if (today.isNotEmpty()) return Answer("今天还有 ${today.size} 节课：", lines = today.map { courseLine(it) })
                return Answer("今天的课都上完啦 🎉")
            }
            val n = nextCourse(c) ?: return Answer("最近一周都没有课了 🎈")
            val line = if (n.now) "现在正在上「${n.lesson.name}」，${n.lesson.t1} 下课${if (n.lesson.location.isNotEmpty()) "，在 ${n.lesson.location}" else ""}。"
            else "下节课是${dayName(n.day, now)} ${n.lesson.t0.ifEmpty { "第${n.lesson.start}节" }} 的「${n.lesson.name}」${if (n.lesson.location.isNotEmpty()) "，在 ${n.lesson.location}" else ""}${if (n.lesson.teacher.isNotEmpty()) "，${n.lesson.teacher}老师" else ""}。"
            return Answer(line)
        }

        val dm = parseDay(q, now)
        val rng = parseRange(q, now)
        // Lesson questions are handled here unless they are about homework, which has its own
        // branch.
        if (q.contains("课") && !Regex("作业|课后|课程作业").containsMatchIn(q)) {
            // The range is used only when no single day was found. "这周三有什么课" matches both parsers,
            // and the day wins.
            if (rng != null && dm == null) {
                if (!c.hasCourses) return coursesReply(c, D(tdKey, "今天"))
                val lines = ArrayList<String>()
                var d = rng.a
                // The loop walks day keys as strings, listing only days that have lessons.
                while (d <= rng.b) { val l = Courses.on(d); if (l.isNotEmpty()) lines.add("${dayName(d, now)}：${l.joinToString("、") { it.name }}"); d = addDays(d, 1) }
                return if (lines.isNotEmpty()) Answer("${rng.name}的课：", lines = lines) else Answer("${rng.name}没有课 🎈")
            }
            return coursesReply(c, dm ?: D(tdKey, "今天"))
        }

        if (Regex("考试|测验|测试|小测|期中|期末|月考|答辩").containsMatchIn(q))
            // Overdue exams are left out of the exam list.
            return listReply("日历里的考试 / 测验：", itemsOf(c) { it.exam && it.level != "late" },
                "日历里还没看到考试安排 👀 有消息记得让班委发到班级里，或者自己「记一件事」。")

        if (Regex("作业|要交|没交|交什么|ddl|DDL|截止").containsMatchIn(q)) {
            // Homework means the 作业 type or a title with assignment-like words, taken from the
            // 30-day ranking.
            val hw = itemsOf(c) { it.type == "作业" || Regex("作业|报告|习题|练习|论文|ppt|PPT").containsMatchIn(it.title) }
            if (Regex("过期|没交|欠|补").containsMatchIn(q)) {
                val late = hw.filter { it.level == "late" }
                return listReply("过期还没交的作业有 ${late.size} 项，抓紧补上：", late, "没有过期的作业，棒 👍")
            }
            if (dm != null) {
                val sub = hw.filter { it.day == dm.day }
                return listReply("${dm.name}要交 ${sub.size} 项作业：", sub, "${dm.name}没有要交的作业 🎉")
            }
            if (rng != null) {
                val sub = hw.filter { it.day.isNotEmpty() && it.day >= rng.a && it.day <= rng.b }
                val wd2 = now.dayOfWeek.value
                // On Saturday or Sunday, an empty "这周" list falls back to the seven days after
                // this Sunday, if any homework is due then.
                if (sub.isEmpty() && rng.name == "这周" && (wd2 == 6 || wd2 == 7)) {
                    val nw = hw.filter { it.day.isNotEmpty() && it.day > rng.b && it.day <= addDays(rng.b, 7) }
                    if (nw.isNotEmpty()) return listReply("这周的都交完了，下周要交 ${nw.size} 项：", nw, "")
                }
                return listReply("${rng.name}要交 ${sub.size} 项作业（按急的排）：", sub, "${rng.name}没有要交的作业 🎉")
            }
            return listReply("还没交的作业有 ${hw.size} 项，按轻重缓急排好了：", hw, "作业都交完了，太棒了 🎉")
        }

        if (Regex("打卡|习惯").containsMatchIn(q)) {
            if (c.habits.isEmpty()) return Answer("你还没有习惯，去「成长」页加一个，比如「背 30 个单词」，每天打卡能攒成长值和养料。", action = "growth")
            val pending = c.habits.filter { !it.second }
            val head = if (pending.isNotEmpty()) "今天还差 ${pending.size} 个没打：${pending.joinToString("、") { it.first }}。"
            else "今天的 ${c.habits.size} 个习惯都打卡了 🔥"
            return Answer(head, lines = c.habits.map { "${if (it.second) "✅" else "⬜"} ${it.first}${if (it.third > 0) "（连续 ${it.third} 天）" else ""}" })
        }

        if (Regex("番茄|专注").containsMatchIn(q))
            return Answer("今天专注了 ${c.pomoToday} 个番茄，这周一共 ${c.pomoWeek} 个。${if (c.pomoToday < 4) "再来一个？" else "很专注 👏"}", action = "pomo")

        if (Regex("成长值|排名|排行|第几名").containsMatchIn(q))
            return Answer(if (c.rank > 0) "这周你攒了 ${c.growth} 成长值，班里第 ${c.rank} 名 🏆" else "这周还没上榜，完成一项作业就能攒成长值。", action = "rank")

        if (Regex("云宠|宠物|养料|喂").containsMatchIn(q)) {
            val line = if (c.food != null) "「${c.petName}」现在 Lv.${c.petLevel}，你有 ${c.food} 养料${if (c.food >= Farm.FEED_COST) "，可以去喂它啦 🥕" else "，完成一件事就能攒养料 🌾"}"
            else "去云宠农场领一只云宠吧 🐣"
            return Answer(line, action = "farm")
        }

        // A specific day plus schedule wording lists that day's items alongside its lessons from
        // the timetable.
        if (dm != null && Regex("安排|计划|事|忙|干什么|做什么|有啥|有什么|日程").containsMatchIn(q)) {
            val sub = itemsOf(c) { it.day == dm.day }
            val classes = if (c.hasCourses) Courses.on(dm.day) else emptyList()
            if (sub.isEmpty() && classes.isEmpty()) return Answer("${dm.name}没有安排，日历是空的 ☕")
            val parts = ArrayList<String>()
            parts.add("${dm.name}有 ${sub.size} 件事${if (classes.isNotEmpty()) "、${classes.size} 节课" else ""}：")
            // This reply does not go through listReply, so it shows at most six items without a
            // more count.
            return Answer(parts[0], sub.take(6), lines = if (classes.isNotEmpty()) listOf("📚 " + classes.joinToString("；") { (it.t0 + " " + it.name).trim() }) else emptyList())
        }

        if (rng != null && Regex("安排|事|忙|计划|日程|有啥|有什么").containsMatchIn(q))
            // The filter runs twice, once to count and once to list, and both runs use the same
            // ranking.
            return listReply("${rng.name}有 ${itemsOf(c) { it.day.isNotEmpty() && it.day >= rng.a && it.day <= rng.b }.size} 件事，最急的在前面：",
                itemsOf(c) { it.day.isNotEmpty() && it.day >= rng.a && it.day <= rng.b }, "${rng.name}没有安排 ☕")

        if (Regex("急|先做|优先|接下来|该做|要做什么|做什么|待办|安排|有什么事|忙|任务|干嘛|干啥").containsMatchIn(q)) {
            val list = rank(c.items, c.courses, now).filter { it.level != "past" }
            return listReply(if (list.isNotEmpty()) "按轻重缓急排好了，从上往下做：" else "", list, "现在没有要赶的事，轻松一下吧 ☕")
        }

        // 去掉疑问词和语气词，剩下的当关键词 ——"唱歌什么时候"→唱歌 / "考试在哪"→考试
        val kw = q.replace(Regex("什么时候|什么时间|几点|在哪里?|在哪儿|地点|要带什么|带什么|准备什么|是什么|有没有|吗|呢|呀|啊|吧|的|了|我|请问|告诉我|帮我|查一?下|看看|一下"), "").trim()
        // Keywords shorter than two characters are ignored to avoid matching almost everything.
        if (kw.length >= 2) {
            // A hit is a title containing the keyword or contained in it, searched over a 60-day
            // overdue window.
            val hits = rank(c.items, emptyList(), now, 60).filter { it.title.contains(kw) || kw.contains(it.title) }
            if (hits.isNotEmpty()) {
                val h = hits[0]
                if (Regex("在哪|地点").containsMatchIn(q) && h.location.isNotEmpty())
                    return Answer("「${h.title}」在 ${h.location}，${h.whenText}。", hits.take(3))
                return listReply("找到 ${hits.size} 件跟「$kw」有关的事：", hits, "")
            }
            if (c.hasCourses) {
                // If no item matches, this searches lesson names from today through the next six
                // days and reports the first day with a match.
                for (i in 0 until 7) {
                    val d = addDays(tdKey, i)
                    val cs = Courses.on(d).filter { it.name.contains(kw) || kw.contains(it.name) }
                    if (cs.isNotEmpty()) return Answer("「${cs[0].name}」最近一次是${dayName(d, now)} ${cs[0].t0.ifEmpty { "第${cs[0].start}节" }}${if (cs[0].location.isNotEmpty()) "，在 ${cs[0].location}" else ""}。")
                }
            }
        }
        // Returning null signals that no intent matched, so the caller can use fallback().
        return null
    }

    fun fallback(): Answer = Answer("这个我还不太会 😅 我能回答日程、课程、作业、考试、打卡这些，试试问：", chips = CHIPS)

    // —— 从本地数据凑 Ctx ——
    fun ctx(): Ctx {
        // Everything is read once here. The resulting Ctx is a fixed snapshot, and greet() and
        // answer() read it without reloading.
        val now = T.now()
        val thisKey = T.todayKey()
        // Lesson-backed and hidden items are excluded, so only real to-dos reach rank().
        val items = Items.all().filter { !it.course && !it.hidden }.map {
            In(it.key, it.title, it.type, it.day, it.time, it.location, it.done, it.needConfirm, it.mine, it.summary, it.endTime)
        }
        // 开了课表且有课，或开了早/晚自习，才算有课
        val hasTable = Store.feat("courses") && Courses.has()

        val log = Growth.log()
        val habits = Growth.habits().map { Triple(it.name, Growth.checked(it.id), Growth.streak(it.id, log)) }
        val plan = Plan.log()

        var farm: JSONObject? = null
        // A failure reading the farm state is treated as having no farm, which makes food null.
        try { farm = if (Farm.on()) Farm.state() else null } catch (e: Exception) {}

        // Today's self-study sessions are always merged into courses, and they alone make
        // hasCourses true even without a timetable.
        val study = morning(thisKey) + evening(thisKey)
        val courses = (if (hasTable) Courses.on(thisKey) else emptyList()) + study
        val hasCourses = hasTable || study.isNotEmpty()

        val pomoToday = plan.optInt(thisKey)
        // The weekly total sums today and the six days before it, not the calendar week.
        var pomoWeek = 0; for (i in 0..6) pomoWeek += plan.optInt(T.addDays(thisKey, -i))

        val food = if (farm != null) Farm.left() else null
        val petName = farm?.str("name") ?: ""
        val petLevel = farm?.optInt("level") ?: 0

        // rankMe is read once into a local variable, so both fields come from the same pair even
        // if another thread replaces it.
        val lr = rankMe
        return Ctx(now, Store.name(),
            items, courses, hasCourses,
            habits, pomoToday, pomoWeek,
            food, petName, petLevel,
            growth = lr?.first ?: 0, rank = lr?.second ?: 0,
        )
    }

    /** 排行榜缓存：(成长值, 名次)，问排名时用 */
    @Volatile var rankMe: Pair<Int, Int>? = null

    /**
     * 日, 天 and 7 all map to 7, which makes parseDay's Monday-based arithmetic land on Sunday.
     */
    private val CHINESE_NUMBERS = mapOf("一" to 1, "二" to 2, "三" to 3, "四" to 4, "五" to 5, "六" to 6, "日" to 7, "天" to 7, "1" to 1, "2" to 2, "3" to 3, "4" to 4, "5" to 5, "6" to 6, "7" to 7)
}
