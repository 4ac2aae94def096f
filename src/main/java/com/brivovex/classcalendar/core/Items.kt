/*
 * Builds the app's item list from two stored sources: class notices in Store.items, combined with
 * per-notice local marks under personal_marks_v1, and personal records kept as a JSON array under
 * personal_events_v1. all() is the shared entry point. It converts every raw record into an Item,
 * drops hidden ones unless asked, and can append course items generated day by day. agenda, the
 * homework views, next, search and find all rebuild from all() on each call, so no cache has to be
 * kept in sync. The local mutators read the Kv store, edit the JSON in place, write the whole
 * array or object back and emit "data" on Bus. The publishing calls go to the server and then run
 * Store.loadItems().
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 通知与主列表的数据层。
 *
 * 两类来源：
 *   - 班级通知：班级通知记录 + personal_marks_v1 本地标记
 *   - 个人事项：personal_events_v1 里的一条结构化记录
 * 分组、排序和完成态都在本地计算。
 */
object Items {

    /**
     * Kv key of the array of personal records; each record is a JSON object identified by its "id"
     * string.
     */
    const val MINE = "personal_events_v1"
    /**
     * Kv key of one object that maps a class item key ("c" + id) to its local fields, such as
     * note, done and hidden.
     */
    const val MARK = "personal_marks_v1"

    val TYPES = listOf("作业", "会议", "活动", "通知")
    /**
     * A personal record's "kind" is kept only if it appears here; any other value, including
     * empty, becomes "个人" in fromMine.
     */
    val MINE_KINDS = listOf("作业", "会议", "活动", "通知")

    /**
     * next() tests title plus summary against this to give exam-like items the top weight of 1.7,
     * and tests the title alone to label a card "考试".
     */
    private val EXAM = Regex("考试|测验|测试|小测|期中|期末|月考|考核|答辩")

    /**
     * Kv key of an object mapping an item key to the today key on which it was marked done;
     * toggleDone adds or removes the entry and homeworkAll sorts its done list by it.
     */
    const val DONE_LOG = "done_log_v1"

    /**
     * Untimed items go before timed ones. Non-empty times are compared as plain strings, so the
     * order matches clock order only when the times have the same width, such as HH:mm.
     */
    private val byTime: Comparator<Item> = Comparator { a, b ->
        when {
            a.time.isEmpty() && b.time.isNotEmpty() -> -1
            a.time.isNotEmpty() && b.time.isEmpty() -> 1
            else -> a.time.compareTo(b.time)
        }
    }
    /**
     * Set by toggleDone to the first 10 characters of event_time after a repeating record rolls to
     * its next round; it stays empty until that happens.
     */
    var lastRoll: String = ""

    fun mine(): List<JSONObject> = Kv.arr(MINE).objs()
    fun marks(): JSONObject = Kv.obj(MARK)

    /** summary 为空或以省略号截断时，改用 original（手动发布时写入的标注行除外）。 */
    private val CUT_RE = Regex("(\\.{3,}|…+)\\s*$")
    /**
     * An original starting with "（由" is the annotation that publish and sendMany write, so it is
     * treated as empty and never replaces the summary.
     */
    private fun origOf(r: JSONObject): String {
        val o = r.str("original")
        return if (o.isEmpty() || o.startsWith("（由")) "" else o
    }

    /** 展开后的完整正文 */
    fun fullText(r: JSONObject): String {
        val summary = r.str("summary")
        val original = origOf(r)
        // For example, summary "周五交报告..." with a non-empty original returns the original, while an
        // untruncated summary is returned as is; when both are empty the result is "".
        return if (original.isNotEmpty() && (summary.isEmpty() || CUT_RE.containsMatchIn(summary))) original
        else summary
    }
    /** 展开后的完整备注：正文（没有标题时用原文），再加上要准备的东西 */
    fun fullNote(r: JSONObject): String {
        // With a subject present the body is the expanded text; without one the expanded text is
        // already used as the title, so only the original is used here.
        val main = if (r.str("subject").isNotEmpty() && fullText(r).isNotEmpty()) fullText(r)
                   else origOf(r)
        val prepare = if (r.str("prepare").isNotEmpty()) "要准备：${r.str("prepare")}" else ""
        // Empty parts are dropped, so a record with neither body nor prepare yields "" and one
        // with only prepare yields just the "要准备：" line.
        return listOf(main, prepare).filter { it.isNotEmpty() }.joinToString("\n")
    }

    /** 班级通知记录 + 本地标记 → Item */
    private fun fromClass(r: JSONObject, mk: JSONObject): Item {
        // The "c" prefix keeps class keys apart from personal ids; toggleDone sends a key to the
        // marks path only when it is "c" followed by digits.
        val key = "c" + r.opt("id")
        val m = mk.optJSONObject(key) ?: JSONObject()
        val when_ = When.of(r.str("event_time"))
        val subject = r.str("subject")
        val summary = fullText(r)
        // The title falls back from subject to the expanded summary and then to msg_type; done,
        // hidden and note come only from the local mark, never from the server record.
        return Item(
            key = key,
            id = r.opt("id").toString(),
            type = r.str("msg_type").ifBlank { "通知" },
            title = if (subject.isBlank()) summary.ifBlank { r.str("msg_type") } else subject,
            summary = summary,
            day = when_?.day ?: "",
            time = when_?.time ?: "",
            location = r.str("location"),
            prepare = r.str("prepare"),
            original = r.str("original"),
            note = m.str("note"), done = m.optBoolean("done"), hidden = m.optBoolean("hidden"),
            mine = false, course = false,
            needConfirm = r.optBoolean("need_confirm"),
            full = fullNote(r)
        )
    }

    /**
     * cls maps "c" + notice id to the raw notice; all() passes it so that a record copied from a
     * notice can reach its source.
     */
    private fun fromMine(r: JSONObject, cls: Map<String, JSONObject> = emptyMap()): Item {
        val when_ = When.of(r.str("event_time"))
        // 从班级通知转来的事项：备注被截断时改用源通知的完整备注
        val fromCls = cls[r.str("from")]
        // The source's full note replaces the stored one only when the record's "from" matches a
        // loaded notice and the stored note ends in a truncation marker.
        val note = if (fromCls != null && CUT_RE.containsMatchIn(r.str("note"))) fullNote(fromCls)
                   else r.str("note")
        val id = r.str("id")
        // For personal items the key and the id are the same string. hidden is always false, so
        // all() never filters them out. rep is kept only when MemoCore.repName gives it a
        // non-empty name.
        return Item(
            key = id, id = id, type = r.str("kind").takeIf { it in MINE_KINDS } ?: "个人",
            title = r.str("subject").ifBlank { "（没写标题）" },
            summary = "", day = when_?.day ?: "", time = when_?.time ?: "",
            location = r.str("location"), prepare = "", original = "", note = note,
            done = r.optBoolean("done"), hidden = false, mine = true, course = false, local = r.optBoolean("local"),
            list = MemoCore.listOf(r),
            rep = if (MemoCore.repName(r.str("rep")).isEmpty()) "" else r.str("rep"),
            reps = r.optInt("reps", 0), pin = r.optBoolean("pin")
        )
    }

    /** 把早间、晚间时段和课表里的课物化成课程类 Item，日期区间 [a, b]，最多 400 天 */
    fun lessonsAsItems(a: String, b: String): List<Item> {
        // Ordinary lessons are generated only when the "courses" feature is on and a course table
        // exists.
        val showDay = Store.feat("courses") && Courses.has()
        // The morning and evening sessions each depend only on an "on" flag in their own Kv
        // object, not on the courses feature.
        val eveningPinned = (Kv.get("evening_v1") as? JSONObject)?.optBoolean("on") == true
        val mop = Kv.get("morning_v1") as? org.json.JSONObject
        val morningPinned = mop?.optBoolean("on") == true
        // With all three sources off, the loop is skipped entirely.
        if (!showDay && !eveningPinned && !morningPinned) return emptyList()
        val out = ArrayList<Item>()
        var d = a
        // A failure while reading the adjustment list is treated as having no adjustments, so
        // morning and evening sessions are still produced.
        val adj = try { Courses.adjList() } catch (e: Exception) { emptyList() }
        var guard = 0
        // Day keys are compared as strings, and guard caps the loop at 400 days; for example a
        // equal to b yields exactly one day.
        while (d <= b && guard++ < 400) {
            if (morningPinned) Island.morning(d, adj = adj).forEach { les ->
                val endTxt = if (les.study) " · 自习时间" else ""
                out += Item(key = "mor_$d", id = "", type = "课程", title = "🌅 ${les.name}",
                    summary = "${les.t0}-${les.t1}$endTxt${if (les.location.isNotEmpty()) " · ${les.location}" else ""}",
                    day = d, time = les.t0, location = les.location, prepare = "", original = "", note = "",
                    done = false, hidden = false, mine = false, course = true, color = 0xFFF08A24.toInt(), endTime = les.t1)
            }
            if (eveningPinned) Island.evening(d, adj = adj).forEach { les ->
                val endTxt = if (les.study) " · 写作业时间" else ""
                out += Item(key = "eve_$d", id = "", type = "课程", title = "🌙 ${les.name}",
                    summary = "${les.t0}-${les.t1}$endTxt${if (les.location.isNotEmpty()) " · ${les.location}" else ""}",
                    day = d, time = les.t0, location = les.location, prepare = "", original = "", note = "",
                    done = false, hidden = false, mine = false, course = true, color = 0xFF7C5CFF.toInt(), endTime = les.t1)
            }
            if (showDay) Courses.on(d).forEach { l ->
                val title = "${l.name}${if (l.add) "（加课）" else if (l.from.isNotEmpty()) "（调课）" else ""}"
                val w = if (l.t0.isNotEmpty()) " ${l.t0}-${l.t1}" else ""
                val body = "第${l.start}-${l.end}节$w${if (l.location.isNotEmpty()) " · ${l.location}" else ""}"
                // The key combines lesson name, start period and day, so the same course at two
                // different periods on one day gets two distinct keys.
                out += Item(key = "crs_${l.name}_${l.start}_$d", id = "", type = "课程", title = title,
                    summary = body, day = d, time = l.t0,
                    location = l.location, prepare = "", original = "",
                    note = "", done = false, hidden = false, mine = false, course = true,
                    color = Courses.color(l.name), endTime = l.t1)
            }
            // The loop advances one day at a time until it passes b or reaches the cap.
            d = T.addDays(d, 1)
        }
        return out
    }

    /** 合并两类来源；showHidden 为 false 时去掉隐藏项，给了 courses 区间时再并入该区间的课程。 */
    fun all(showHidden: Boolean = false, courses: Pair<String, String>? = null): List<Item> {
        val map = marks()
        val classNotices = Store.items.map { fromClass(it, map) }
        // Keyed exactly like Item.key of a notice, so fromMine can look up a record's "from" value
        // directly.
        val classNames = Store.items.associateBy { "c" + it.opt("id") }
        val mineItems = mine().map { fromMine(it, classNames) }
        return (classNotices + mineItems).let { if (showHidden) it else it.filter { x -> !x.hidden } } +
            (courses?.let { lessonsAsItems(it.first, it.second) } ?: emptyList())
    }

    /** 把日期项按天分组，天内按时间升序（无时间排首）。 */
    fun byDay(list: List<Item>): Map<String, List<Item>> =
        list.filter { it.dated }.groupBy { it.day }.mapValues { (_, v) -> v.sortedWith(byTime) }

    /**
     * Each call rebuilds the whole list, including hidden items but without courses, so course
     * keys are never found here.
     */
    fun find(key: String): Item? = all(showHidden = true).firstOrNull { it.key == key }
    fun hideDone(): Boolean = Kv.bool("app_hide_done", false)

    /**
     * hwLeft is filled by agenda with the open homework of the next 14 days plus the overdue
     * count.
     */
    class Agenda(
        val overdue: List<Item>, val days: List<Day>,
        val undatedMine: List<Item>, val undatedCls: List<Item>,
        val todayCount: Int, val hwLeft: Int, val say: String, val doneCount: Int,
        /** 置顶项：未完成的个人置顶事项 */
        val pins: List<Item> = emptyList()
    )

    /** 日程：过去 7 天没交的作业、今后 14 天按天分组、没日期的事项和一句提示。 */
    fun agenda(): Agenda {
        val today = T.todayKey()
        val hide = hideDone()
        // The course range of today to today+13 matches the 14-day loop below. When the hide-done
        // setting is on, done items are dropped before grouping.
        val all = all(courses = today to T.addDays(today, 13))
            .filter { !(hide && it.done) }
        val byDay = byDay(all)

        val overdue = mutableListOf<Item>()
        // Only the seven days before today are checked, so homework due earlier today is not
        // counted as overdue here.
        for (off in -7..-1) {
            for (h in byDay[T.addDays(today, off)] ?: emptyList())
                if (h.hw && !h.done) overdue.add(h)
        }

        val days = mutableListOf<Day>()
        var hwLeft = 0
        var todayCount = 0
        // Every one of the 14 days adds its open homework to hwLeft, even a day that gets no
        // section.
        for (i in 0..13) {
            val day = T.addDays(today, i)
            val allItems = byDay[day] ?: emptyList()
            val cur = allItems.filter { !it.done && !it.course }
            hwLeft += cur.count { it.hw }
            // todayCount adds today's open non-course items to all of today's courses.
            if (i == 0) todayCount = cur.size + allItems.count { it.course }
            // Today always gets a section, even when empty; later days appear only if they have
            // items.
            if (allItems.isEmpty() && i != 0) continue
            // The !! assumes that every key produced by T.addDays parses back into a date.
            val date = T.date(day)!!
            // Day offsets 0, 1 and 2 get fixed names; later days use T.dayName.
            val name = when (i) { 0 -> "今天"; 1 -> "明天"; 2 -> "后天"; else -> T.dayName(day) }
            val sub = "${T.md(date)} ${T.wk(date)}" +
                if (cur.isNotEmpty()) " · ${cur.size} 项" else ""
            days.add(Day(day, name, sub, allItems))
        }

        val allUndated = all.filter { !it.dated && (!hide || !it.done) }
        val undatedMine = allUndated.filter { it.mine }
        val undatedCls = allUndated.filter { !it.mine }

        val todayItems = byDay[today] ?: emptyList()
        val hwToday = todayItems.count { it.hw && !it.done }
        // Only one message is shown, in this order of priority: overdue homework, then homework
        // due today, then the count of today's items, then the idle text.
        val say = when {
            overdue.isNotEmpty() -> "有 ${overdue.size} 项作业已经过期了，快去看看！"
            hwToday > 0 -> "今天有 $hwToday 项作业要交，别忘啦～"
            todayCount > 0 -> "今天有 $todayCount 件事，一件件来"
            else -> "今天没有要交的作业，喘口气吧～"
        }

        // This count goes into Agenda.hwLeft.
        val overdueAndUnfinished = hwLeft + overdue.size
        val doneCount = all.count { it.done && !it.course }

        // Pins include undated and far-off personal items, because they are taken from the whole
        // list rather than the 14-day window.
        val pins = all.filter { it.mine && it.pin && !it.done }
        return Agenda(overdue, days, undatedMine, undatedCls, todayCount, overdueAndUnfinished, say, doneCount, pins)
    }

    // ---- 作业页 ----

    class HwAll(val groups: List<Group>, val done: List<Item>, val left: Int, val weekDone: Int, val weekTotal: Int)
    /**
     * key is a fixed group id such as "late" or "today", and sub is the line shown under the
     * title.
     */
    class Group(val key: String, val title: String, val sub: String, val items: List<Item>)

    /** 作业页：按期限分组（已过期/今天/明天/这周/下周/以后/时间待定），另给已完成列表和本周进度。 */
    fun homeworkAll(): HwAll {
        /**
         * Hidden notices are excluded because all() is called without showHidden.
         */
        val all = all().filter { it.hw }
        val today = T.todayKey()
        val tomorrow = T.addDays(today, 1)
        /**
         * weekStart(0) is this Monday, so adding 6 gives this Sunday.
         */
        val weekEnd = T.addDays(weekStart(0), 6)  // 周日
        val nextWkEnd = T.addDays(weekEnd, 7)
        /**
         * An empty time sorts as "99", which comes after any HH:mm string, so within a day timed
         * homework comes first.
         */
        val by = compareBy<Item>({ it.day }, { if (it.time.isEmpty()) "99" else it.time })
        // 未完成的作业；有日期的只看最近 30 天内
        val open = all.filter { !it.done && (!it.dated || T.dayDiff(it.day) >= -30) }
        /**
         * Only dated items go into these groups; undated ones are added afterwards as their own
         * group.
         */
        fun grp(key: String, title: String, sub: String, pred: (Item) -> Boolean): Group? {
            val list = open.filter { it.dated && pred(it) }.sortedWith(by)
            return if (list.isEmpty()) null else Group(key, title, sub, list)
        }

        /**
         * The late and today groups split today's homework by its exact deadline. For example, an
         * item due today at 08:00 goes to late after 08:00 and to today before then, and an
         * untimed one stays in today. On a Sunday, tomorrow is already past weekEnd, so the week
         * group is empty.
         */
        val groups = listOfNotNull(
            grp("late", "已过期", "还没做完的") { it.day < today || (it.day == today && it.time.isNotEmpty() && it.at() < System.currentTimeMillis()) },
            grp("today", "今天截止", "${T.md(today)} ${T.wk(today)}") { it.day == today && (it.time.isEmpty() || it.at() >= System.currentTimeMillis()) },
            grp("tomorrow", "明天截止", "${T.md(tomorrow)} ${T.wk(tomorrow)}") { it.day == tomorrow },
            grp("week", "这周", "到 ${T.md(weekEnd)} 周日") { it.day > tomorrow && it.day <= weekEnd },
            grp("next", "下周", "${T.md(T.addDays(weekEnd, 1))} – ${T.md(nextWkEnd)}") { it.day > weekEnd && it.day <= nextWkEnd },
            grp("later", "以后", "下周之后") { it.day > nextWkEnd },
        ).toMutableList()

        /**
         * Undated open homework always forms the last group.
         */
        open.filter { !it.dated }.takeIf { it.isNotEmpty() }?.let {
            groups.add(Group("undated", "时间待定", "去群里核实一下截止时间", it))
        }

        // 已完成：按完成日志里的日期倒序
        val log = Kv.obj(DONE_LOG)
        /**
         * Done homework uses the same 30-day window as the open list and is sorted newest first by
         * the logged done day.
         */
        val doneAll = all.filter { it.done && (!it.dated || T.dayDiff(it.day) >= -30) }
            .sortedByDescending { log.str(it.key) }
        // 本周进度：本周一到周日的全部作业
        val monday = weekStart(0)
        /**
         * Weekly progress counts every dated homework from Monday to Sunday, with no 30-day
         * window.
         */
        val week = all.filter { it.dated && it.day >= monday && it.day <= weekEnd }
        /**
         * left is the total open count, undated items included.
         */
        return HwAll(groups, doneAll, open.size, week.count { it.done }, week.size)
    }

    // ---- 按周查看作业 ----
    class Week(val title: String, val range: String, val todo: List<Item>, val done: List<Item>,
               val overdue: List<Item>, val undated: List<Item>)

    /** 相对本周偏移 offset 周的那一周的周一 */
    fun weekStart(offset: Int): String {
        /**
         * dayOfWeek.value runs from 1 for Monday to 7 for Sunday. For a Wednesday (3) the code
         * goes back 2 days to Monday, and an offset of -1 then moves one more week back.
         */
        val today = T.today()
        val mondayDist = (today.dayOfWeek.value - 1).toLong()  // 1=周一..7=周日
        return T.key(today.minusDays(mondayDist).plusWeeks(offset.toLong()))
    }

    /** 作业周页：过期和没日期的只在本周（offset 0）带出 */
    fun homework(offset: Int): Week {
        // Both open and done homework are included; the week page splits them itself.
        val all = all().filter { it.hw }
        val start = weekStart(offset)
        val end = T.addDays(start, 6)
        val by = compareBy<Item>({ it.day }, { if (it.time.isEmpty()) "99" else it.time })
        val inW = all.filter { it.dated && it.day >= start && it.day <= end }.sortedWith(by)
        val overdue = if (offset == 0) all.filter { it.dated && !it.done && it.day < start && T.dayDiff(it.day) >= -30 }.sortedWith(by)
                      else emptyList()
        // Offsets -1, 0 and 1 get fixed titles; any other week is titled by its Monday.
        val name = when (offset) { -1 -> "上周作业"; 0 -> "本周作业"; 1 -> "下周作业"; else -> "${T.md(start)}这周" }
        return Week(name, "${T.md(start)} – ${T.md(end)}",
            inW.filter { !it.done }, inW.filter { it.done },
            overdue, if (offset == 0) all.filter { !it.dated } else emptyList())
    }

    /** 到期状态 + 紧急度 0-3 */
    fun due(r: Item): Pair<String, Int> {
        // The checks run in order, so an undated item reports "时间待定" even when it is done.
        if (!r.dated) return "时间待定" to 0
        if (r.done) return "已完成" to 0
        // For example, diff 2 gives "还剩 2 天" with urgency 1, while diff 5 gives urgency 0.
        val diff = T.dayDiff(r.day)
        return when {
            diff < 0 -> "已过期 ${-diff} 天" to 3
            diff == 0L -> "今天截止" to 2
            diff == 1L -> "明天截止" to 1
            diff <= 3 -> "还剩 $diff 天" to 1
            else -> "还剩 $diff 天" to 0
        }
    }

    /** 有时间的非作业事项还有多久开始：(文字, 紧急度 0-3)；已结束返回 null，无结束时间按 1 小时算。 */
    fun startIn(r: Item, nowMs: Long = System.currentTimeMillis()): Pair<String, Int>? {
        // Returns null for homework, courses, done, undated or untimed items, and for anything
        // Island.isDue accepts based on its type and text.
        if (r.hw || r.course || r.done || !r.dated || r.time.isEmpty() || Island.isDue(r.type, "${r.title} ${r.summary} ${r.original}")) return null
        val start = r.at()
        // The end time is used only when it parses and falls after the start; otherwise the item
        // counts as lasting one hour.
        val end = T.min(r.endTime)?.let { T.epoch(r.day, it) }?.takeIf { it > start } ?: (start + 60 * 60_000L)
        if (nowMs >= end) return null
        if (nowMs >= start) return "进行中" to 3
        val ms = start - nowMs
        // Rounds up to whole minutes, so 90 seconds left reports as 2 minutes.
        val mins = Math.ceil(ms.toDouble() / 60_000).toLong()
        val diff = T.dayDiff(r.day)
        // 一小时内按分钟报
        return when {
            // Anything under an hour is reported in minutes, whatever the day; for example, 00:30
            // tomorrow seen at 23:50 gives "40 分钟后开始".
            mins < 60 -> "$mins 分钟后开始" to 2
            // Later the same day, the T.left text has its trailing "后" removed before "后开始" is
            // added.
            diff == 0L -> (T.left(ms).removeSuffix("后") + "后开始") to 1
            diff == 1L -> "明天 ${r.time} 开始" to 1
            diff == 2L -> "后天 ${r.time} 开始" to 0
            else -> "$diff 天后开始" to 0
        }
    }

    /** 单条状态：(文字, 紧急度 -1..3) */
    fun state(r: Item, nowMs: Long = System.currentTimeMillis()): Pair<String, Int>? {
        // Courses ignore the done flag, so they always go on to the time-based checks.
        if (r.done && !r.course) return "已完成" to -1
        // Homework and untimed items have no start state; due() handles deadlines instead.
        if (!r.dated || r.time.isEmpty() || r.hw) return null
        // Island.isDue 认定的事项这里不报状态
        if (!r.course && Island.isDue(r.type, "${r.title} ${r.summary} ${r.original}")) return null
        val start = r.at()
        // 无结束时间时：课按 45 分钟、其他按 60 分钟算
        val end = T.min(r.endTime)?.let { T.epoch(r.day, it) }?.takeIf { it > start }
            ?: (start + (if (r.course) 45 else 60) * 60_000L)
        // Urgency -1 marks items that are finished; pending() uses it.
        if (nowMs >= end) return (if (r.course) "已上完" else "已结束") to -1
        // 课只报今天 3 小时内的
        if (!r.course) return startIn(r, nowMs)
        if (nowMs >= start) return "上课中" to 3
        val ms = start - nowMs
        val mins = Math.ceil(ms.toDouble() / 60_000).toLong()
        // A course is reported only if it is today and starts within 180 minutes; for example, one
        // 200 minutes away returns null.
        if (T.dayDiff(r.day) != 0L || mins > 180) return null
        val label = if (mins < 60) "$mins 分钟后上课" else "${T.left(ms).removeSuffix("后")}后上课"
        return label to (if (mins < 60) 2 else 1)
    }

    /**
     * A null state counts as 0, so homework and untimed items stay pending until they are done.
     */
    fun pending(r: Item, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (r.done) return false
        return (state(r, nowMs)?.second ?: 0) >= 0
    }

    /** 待处理作业：未完成，有日期的只看最近 7 天内。 */
    fun pendingHomework(): List<Item> {
        // Sorted with dated items first, then by day and time; undated items keep their relative
        // order at the end.
        val all = all()
        return all.filter { it.hw && !it.done && (!it.dated || T.dayDiff(it.day) >= -7) }
            .sortedWith(compareBy({ if (it.dated) 0 else 1 }, { it.day }, { if (it.time.isEmpty()) "99" else it.time }))
    }

    /** 下一件事：待办和今天的课一起打分，取正在上的课或分数最高的一张；
     *  没有或只剩远期的，改报下一节课。 */
    fun next(): Next? {
        val now = T.now()
        val today = T.todayKey()
        val nowMs = System.currentTimeMillis()
        // cur is the number of minutes since midnight, compared against lesson m0 and m1 below.
        val cur = now.hour * 60 + now.minute
        // Late night runs from 23:00 to 04:59.
        val lateNight = now.hour >= 23 || now.hour < 5

        // 候选卡：分数、卡片内容、是否远期
        class Cue(val score: Double, val n: Next, val far: Boolean)
        val cand = ArrayList<Cue>()

        for (it in all()) {
            if (it.done) continue
            val blob = "${it.title}${it.summary}"
            /**
             * The exam match is checked before the type, so an exam-like homework is weighted 1.7
             * rather than 1.45.
             */
            val w = when {
                EXAM.containsMatchIn(blob) -> 1.7
                it.type == "个人" -> 1.05
                it.type == "作业" -> 1.45
                it.type == "会议" -> 1.15
                it.type == "通知" -> 0.8
                else -> 1.0
            }
            /**
             * Undated items score at most 4 × 1.7 = 6.8 and always count as far.
             */
            if (!it.dated) {  // 没日期：低分，且算远期
                cand.add(Cue(4 * w, Next("没定日子", it.title, "时间待定", 0L, false, it.key, false), true)); continue
            }
            /**
             * heat is the number of minutes from now until the item's time; it is negative once
             * that time has passed.
             */
            val heat = (it.at() - nowMs) / 60000.0   // 距开始的分钟数，负数表示已过
            val s: Double
            val label: String
            var hw = false
            /**
             * Past items: for example, homework one day late with weight 1.45 has stale = 8 and
             * scores (150 − 8) × 1.45 = 205.9, which is above any upcoming item of the same
             * weight.
             */
            if (heat < 0) {
                if (T.dayDiff(it.day) < -7) continue
                // Past non-homework items remain only for 120 minutes after their time.
                if (!it.hw && heat < -120) continue   // 非作业过了 2 小时就不再出现
                val base = if (it.hw) 150.0 else 60.0
                val stale = 8.0 * minOf(-heat / 1440, 7.0)   // 过去越久分数越低，最多按 7 天算
                s = (base - stale) * w
                label = if (it.hw) "过期了" else "接下来"
                hw = it.hw
            } else {
                // 越临近分数越高
                val urgency = 100.0 / (1 + heat / 60 / 12)
                s = urgency * w
                // hot is set only for homework due within the next 6 hours.
                hw = heat <= 360 && it.hw
                label = when {
                    EXAM.containsMatchIn(it.title) -> "考试"
                    it.hw -> "先做这个"
                    else -> "接下来"
                }
            }
            val sub = listOf(
                if (it.time.isNotEmpty()) "${T.dayName(it.day)} ${it.time}" else T.dayName(it.day),
                if (it.location.isNotEmpty()) "📍 ${it.location}" else ""
            ).filter { part -> part.isNotEmpty() }.joinToString(" · ")
            /**
             * at is 0 for untimed items, which the late-night rule below treats as having no near
             * time.
             */
            cand.add(Cue(s, Next(label, it.title, sub, if (it.time.isNotEmpty()) it.at() else 0L,
                hw, it.key, false),
                far = heat > 48 * 60  // 两天以后的算远期
            ))
        }

        // 今天的课也进候选（live=正在上课）
        if (Store.feat("courses")) for (l in Courses.on(today)) {
            val m0 = l.m0 ?: continue
            val m1 = l.m1 ?: (m0 + 45)
            if (m1 <= cur) continue   // 这节已经下课
            val live = m0 <= cur
            val heat = m0 - cur        // 距开课分钟
            val s = when {
                live -> 96.0
                // Scores for upcoming lessons: heat 0 gives 110, heat 60 gives 55, heat 180 gives
                // 27.5. A live lesson is fixed at 96.
                heat <= 180 -> 110.0 / (1 + heat / 60.0)  // 3 小时内才参与
                else -> 0.0
            }
            if (s <= 0) continue
            val lbl = if (live) "正在上" else "下一节"
            // A live lesson's at is its end time and an upcoming one's is its start. live also
            // sets hot, and the key is empty because lessons are not stored items.
            cand.add(Cue(s, Next(lbl, l.name,
                "${l.t0}-${l.t1}" + if (l.location.isNotEmpty()) " · " + "📍 ${l.location}" else "",
                T.epoch(today, if (live) m1 else m0), live, "", live,
                // 晚间的课不带日期
                if (l.evening) "" else today, l.start), far = false))
        }

        cand.sortByDescending { it.score }
        // Only lesson candidates can be live, so a lesson in progress wins over any higher-scoring
        // item.
        val top = cand.firstOrNull { it.n.live } ?: cand.firstOrNull()
        // When there is nothing on top or only a far item, the next lesson is shown instead if one
        // exists, even though a far item would otherwise be available.
        if (top == null || top.far) {
            nextLesson()?.let { (day, l) ->
                val tom = day != today
                val lbl = when {
                    // The next lesson is labeled "早点睡" late at night, or when it is tomorrow and
                    // it is already past 21:00.
                    lateNight || (tom && now.hour >= 21) -> "早点睡"
                    else -> "下一节"
                }
                return Next(lbl, l.name, (if (tom) "明天 " else "") + l.t0 +
                    if (l.location.isNotEmpty()) " · 📍 ${l.location}" else "",
                    T.epoch(day, l.m0 ?: 0), false, "", false,
                    // 晚间的课不带日期
                    if (l.evening) "" else day, l.start)
            }
            // top is null only when there are no candidates and no next lesson.
            if (top == null) return null
        }
        var res = top!!.n
        // 深夜且最近 6 小时内没有要紧事：提示早点睡
        if (lateNight && !res.hot && !res.live && (res.at == 0L || res.at - nowMs > 6 * 3600_000L))
            res = Next("早点睡", res.title, res.sub, res.at, false, res.key, false)
        return res
    }
    /**
     * cday and cstart identify a lesson's day and start period; cday is left empty for evening
     * lessons.
     */
    class Next(val label: String, val title: String, val sub: String, val at: Long, val hot: Boolean,
               val key: String, val live: Boolean, val cday: String = "", val cstart: Int = 0)

    /** 找此刻之后最近一节课：今天剩余优先，否则看接下来 7 天 */
    fun nextLesson(): Pair<String, Lesson>? {
        if (!Store.feat("courses") || !Courses.has()) return null
        val now = T.now(); val cur = now.hour * 60 + now.minute
        val today = T.todayKey()
        Courses.on(today).filter { (it.m0 ?: -1) > cur }.minByOrNull { it.m0 ?: 0 }?.let { return today to it }
        for (off in 1..7) {
            val d = T.addDays(today, off)
            Courses.on(d).filter { it.m0 != null }.minByOrNull { it.m0 ?: 0 }?.let { return d to it }
        }
        return null
    }

    /** 没日期的记录：按文本找下一节对应的课，把那节课的日期和时间填进去；找不到时原样返回。 */
    fun withLesson(q: Memo.Row, text: String): Memo.Row {
        // Rows that already have a day are returned unchanged, as are rows for which
        // Courses.resolveNext finds no lesson.
        if (q.day.isNotEmpty()) return q
        val l = Courses.resolveNext(text) ?: return q
        // If stripping the lesson reference leaves the subject empty, the original subject is
        // kept.
        return Memo.Row(Courses.stripNext(q.subject).ifEmpty { q.subject }, l.day, l.time, q.place, q.note, q.done, true)
    }

    /** 完成态（班级通知→marks；个人事项→结构化记录），返回新完成态 */
    fun toggleDone(key: String): Boolean {
        // 先取快照：撤销时也要记下原来的类型和时间
        val snap = try { find(key) } catch (e: Exception) { null }
        var done = false
        // Keys of "c" followed by digits toggle the local mark; every other key is looked up as a
        // personal record id.
        if (key.matches(Regex("^c\\d+$"))) {
            val map = marks(); val m = map.optJSONObject(key) ?: JSONObject()
            val wasDone = m.optBoolean("done")
            done = !wasDone
            // The mark object is written back to Kv under MARK.
            m.put("done", done); map.put(key, m); Kv.set(MARK, map)
            // For a notice that was done, the growth log is sent as an undo.
            growth(key.removePrefix("c"), wasDone)
            Level.log("done", key.removePrefix("c"), wasDone)
        } else {
            val arr = Kv.arr(MINE); var ok = false
            // 循环项打卡：MemoCore.complete 给出下一轮的字段，合并回原记录
            var rolled: JSONObject? = null
            // Completing an undone repeating record merges the next round's fields from
            // MemoCore.complete and reports done as true. Otherwise the record's done flag is
            // simply flipped.
            arr.objs().forEach { r ->
                if (r.str("id") == key) {
                    rolled = if (!r.optBoolean("done")) MemoCore.complete(r, T.todayKey()) else null
                    val next = rolled
                    if (next != null) {
                        next.keys().forEach { r.put(it, next.get(it)) }
                        done = true
                    } else { done = !r.optBoolean("done"); r.put("done", done) }
                    ok = true
                }
            }
            // An unknown personal id returns false with nothing written, logged or emitted.
            if (!ok) return false
            Kv.set(MINE, arr)
            val roll = rolled
            if (roll != null) {
                // A roll-over is logged under key@today, so each completed round gets its own
                // entry.
                lastRoll = roll.str("event_time").take(10)
                Level.log("mine", key + "@" + T.todayKey(), false)
            } else Level.log("mine", key, !done)
        }
        val log = Kv.obj(DONE_LOG)
        // The done log keeps only the latest done day per key and is cleared on undo.
        if (done) log.put(key, T.todayKey()) else log.remove(key)
        Kv.set(DONE_LOG, log)
        // The Coach event records the new state, the key, and the type and time from the snapshot.
        Coach.record(Coach.Ev(System.currentTimeMillis(), if (done) "done" else "undo",
            key, snap?.type ?: "", snap?.let { if (it.dated) it.at() else 0L } ?: 0L))
        // Every change path above ends here, emitting "data" so listeners refresh.
        Bus.emit("data")
        return done
    }

    /** 切换个人事项清单里第 i 项的完成态，返回新清单 */
    fun toggleListItem(id: String, i: Int): List<MemoCore.Li> {
        // If the id matches nothing, the result is an empty list. An out-of-range index leaves the
        // list unchanged, but it is still written back and "data" is emitted.
        var out = listOf<MemoCore.Li>()
        val arr = Kv.arr(MINE)
        for (r in arr.objs()) {
            if (r.str("id") != id) continue
            out = MemoCore.listOf(r).toMutableList().mapIndexed { index, li ->
                if (index == i) MemoCore.Li(li.t, !li.d) else li
            }
            r.put("list", MemoCore.toJson(out))
        }
        Kv.set(MINE, arr)
        Bus.emit("data")
        return out
    }

    /** 切换个人事项的置顶，返回新状态 */
    fun togglePin(id: String): Boolean {
        // "pin" is stored only while true and removed when cleared; for an unknown id the result
        // is false.
        var now = false
        val arr = Kv.arr(MINE)
        for (r in arr.objs()) {
            if (r.str("id") != id) continue
            now = !r.optBoolean("pin")
            // Removing the field when unpinned matches the optional-field cleanup done in
            // saveMine.
            if (now) r.put("pin", true) else r.remove("pin")
        }
        Kv.set(MINE, arr)
        Bus.emit("data")
        return now
    }

    /** 全库搜索（含已完成、含隐藏）：各文字字段和清单项拼起来交给 MemoCore.match，最多 80 条。 */
    fun search(q: String): List<Item> {
        // Hidden and done items are searched too; the text is all fields plus every checklist
        // entry, separated by spaces.
        val all = all(showHidden = true).filter {
            MemoCore.match(listOf(it.title, it.summary, it.note, it.location, it.prepare, it.original, it.type)
                .joinToString(" ") + " " + it.list.joinToString(" ") { li -> li.t }, q)
        }
        // Open items come before done ones. Dated items sort by day plus time, with "00" standing
        // in for no time. Undated items use "9", which puts them after day keys that start with a
        // digit. At most 80 results are returned.
        return all.sortedWith(compareBy({ it.done }, { if (it.dated) it.day + (if (it.time.isEmpty()) "00" else it.time) else "9" })).take(80)
    }

    /** 强制目标完成态 */
    fun setDone(key: String, done: Boolean) { if (find(key)?.let { it.done == done } == false) toggleDone(key) }

    /** 班级通知勾完成/撤销时向服务端登记成长记录；老师账号或没开 rank 时不报 */
    private fun growth(id: String, undo: Boolean) {
        // Without a class, on a teacher account, or with the rank feature off, nothing is sent.
        val cls = Store.cls ?: return
        if (cls.optBoolean("is_teacher") || !Store.feat("rank")) return
        // The request runs on Bg and any exception is dropped, so local toggling never waits on or
        // fails because of the server.
        Bg.run {
            try {
                Api.rpc("growth_log", jsonOf("cid" to cls.str("id"), "k" to "done", "r" to id, "undo" to undo))
            } catch (e: Exception) {
            }
        }
    }

    /** 合并写入单条标记 */
    fun setMark(key: String, patch: JSONObject) {
        // Fields in the patch overwrite only those keys; other fields of the mark are kept.
        val m = marks(); val cur = m.optJSONObject(key) ?: JSONObject()
        patch.keys().forEach { cur.put(it, patch.get(it)) }
        m.put(key, cur); Kv.set(MARK, m)
        Bus.emit("data")
    }

    /** 个人事项入库：同 id 合并覆盖；新事项追加 */
    fun saveMine(rec: JSONObject) {
        // Records with the same id get rec's fields merged in; a new id is appended unchanged at
        // the end.
        val arr = Kv.arr(MINE); val out = JSONArray(); var found = false
        for (r in arr.objs()) {
            if (r.str("id") == rec.str("id")) {
                rec.keys().forEach { r.put(it, rec.get(it)) }; found = true
            }
            // 去掉取默认值的可选字段
            if (r.has("local") && r.optBoolean("local") == false) r.remove("local")
            if (r.has("kind") && r.str("kind").isEmpty()) r.remove("kind")
            if (r.has("rep") && r.str("rep").isEmpty()) r.remove("rep")
            if (r.has("pin") && !r.optBoolean("pin")) r.remove("pin")
            if (r.optJSONArray("list")?.length() == 0) r.remove("list")
            out.put(r)
        }
        // Each save rewrites the whole array under MINE and then emits "data".
        if (!found) out.put(rec)
        Kv.set(MINE, out)
        Bus.emit("data")
    }

    /** 删除个人事项；从班级通知转来的，同时取消源通知的隐藏标记。 */
    fun deleteMine(id: String) {
        // Deleting a record copied from a notice clears that notice's hidden mark, so the notice
        // shows again.
        val arr = Kv.arr(MINE); val keep = JSONArray()
        arr.objs().forEach { r ->
            if (r.str("id") == id) {
                // setMark emits "data" itself, and the final write emits again.
                if (r.str("from").isNotEmpty()) setMark(r.str("from"), jsonOf("hidden" to false))
            } else keep.put(r)
        }
        Kv.set(MINE, keep); Bus.emit("data")
    }

    /** 移除已完成的个人事项，返回移除条数。 */
    fun clearDoneMine(): Int {
        // The return value is the number of records removed; it is 0 when none are done.
        val arr = Kv.arr(MINE).objs()
        val keep = arr.filter { !it.optBoolean("done") }
        Kv.set(MINE, JSONArray(keep)); Bus.emit("data")
        return arr.size - keep.size
    }

    /** 按 id 找个人事项记录。 */
    fun mineRecord(id: String): JSONObject? = mine().firstOrNull { it.str("id") == id }

    // ---- 班委发布 ----

    /** 发布或修改一条班级通知，返回记录 id。
     *  有日期且没勾「不确定」时直接生效，否则 need_confirm。 */
    fun publish(id: String?, type: String, title: String, summary: String,
                day: String, time: String, location: String, prepare: String,
                unsure: Boolean = false): String? {
        // Throws ApiError when there is no current class.
        val cls = Store.cls ?: throw ApiError(0, "还没有班级")
        // event_time is "day time", just day, or "" when no day is given; a time without a day is
        // dropped.
        val eventTime = if (day.isEmpty()) "" else day + (if (time.isEmpty()) "" else " $time")
        val rec = jsonOf(
            "msg_type" to type, "subject" to title.trim(), "summary" to summary.trim(),
            "event_time" to eventTime, "location" to location.trim(), "prepare" to prepare.trim(),
            "need_confirm" to if (day.isNotEmpty() && !unsure) false else true
        )
        // An empty representation after PATCH means no row changed, which is reported as a
        // permission error.
        val res = if (id != null) {
            val r = Api.rest("class_info?id=eq.$id", "PATCH", rec, mapOf("Prefer" to "return=representation"), true)
            if ((r as? JSONArray)?.length() ?: 0 == 0) throw ApiError(403, "没有修改权限")
            id
        } else {
            // New notices get the class id, today's date and a "（由…手动发布）" original, which origOf
            // ignores when expanding text.
            rec.put("class_id", cls.str("id"))
            rec.put("publish_date", T.todayKey())
            rec.put("original", "（由${Store.me?.str("display_name")?.takeIf { it.isNotBlank() } ?: "班委"}手动发布）")
            val r = Api.rest("class_info", "POST", rec, mapOf("Prefer" to "return=representation"), false) as? JSONArray
            // The new id is read from the first returned row; it can be null if the server returns
            // no row.
            r?.optJSONObject(0)?.opt("id")?.toString()
        }
        // Items are reloaded from Store after both edits and inserts.
        Store.loadItems()
        return res
    }

    /** 同一条通知一次发到多个班级。 */
    fun sendMany(cids: List<String>, type: String, title: String, summary: String,
                 day: String, time: String, location: String, prepare: String, unsure: Boolean,
                 aud: JSONObject): JSONObject {
        // The record is built the same way as in publish, except that the fallback name is "老师"
        // and there is no class id.
        val eventTime = if (day.isEmpty()) "" else day + (if (time.isEmpty()) "" else " $time")
        val rec = jsonOf(
            "msg_type" to type, "subject" to title.trim(), "summary" to summary.trim(),
            "event_time" to eventTime, "location" to location.trim(), "prepare" to prepare.trim(),
            "need_confirm" to if (day.isEmpty() || unsure) true else false,
            "publish_date" to T.todayKey(),
            "original" to "（由${Store.me?.str("display_name")?.takeIf { it.isNotBlank() } ?: "老师"}手动发布）",
        )
        // Errors that mention the missing class_item_send function are turned into a readable
        // message; every other error is rethrown unchanged.
        val r = try {
            Api.rpcObj("class_item_send", jsonOf("cids" to JSONArray(cids), "rec" to rec, "aud" to aud))
        } catch (e: Exception) {
            // 服务端还没有 class_item_send 时，换成可读的提示
            if (Regex("class_item_send|PGRST202|Could not find", RegexOption.IGNORE_CASE).containsMatchIn(e.message ?: ""))
                throw ApiError(0, "数据库还没执行 7.3 的 SQL：现在只能发给当前班级的全班")
            throw e
        }
        Store.loadItems()
        return r
    }

    /** 删除一条班级通知。 */
    fun deleteClassItem(id: String) {
        // An empty representation means no row was deleted, which is reported as a permission
        // error before any reload.
        val r = Api.rest("class_info?id=eq.$id", "DELETE", null, mapOf("Prefer" to "return=representation"))
        if ((r as? JSONArray)?.length() ?: 0 == 0) throw ApiError(403, "没有删除权限")
        Store.loadItems()
    }
}
