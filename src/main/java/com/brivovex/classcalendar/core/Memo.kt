/*
 * Turns free-form memo or timetable text into calendar rows. parse walks the text line by line: it
 * flags checked items, strips bullet prefixes, takes the first date from findDate and the first
 * time from findTime, cuts that matched text out, and keeps the rest as the subject. A line that
 * holds only a date, or a date plus a filler word, becomes a header whose day and time carry onto
 * later lines until a blank line or a heading clears the day. quick runs the same extraction on
 * one sentence and also pulls out a place.
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate

/**
 * 本地备忘录解析器。
 *
 * 把备忘 / 课表文本里的事项批量解析成日历条目：
 *  - 逐行解析，只含日期 / 时间的行作为头，顺延给同段落后续各行；空行、Markdown 标题、【标题】、短冒号行会清除顺延的日期。
 *  - 行内日期：X月X日、YYYY-MM-DD、M/D、今明后天、大后天、周X、下周五。
 *  - 行内时间：HH:MM、中文「上午/下午/晚上 X点(半/一刻/三刻|X分)」、am/pm。
 *  - clean()：去掉首尾的空白与标点，并把连续空白合并为一个空格。
 */
object Memo {
    /** 一条已解析事项 */
    class Row(
        val subject: String,
        val day: String,    // 日期键，无日期时为 ""
        val time: String,   // "HH:mm" 或 ""
        val place: String,
        val note: String,
        val done: Boolean,
        val homework: Boolean,
    )

    /**
     * re holds the exact matched source text, so callers can cut that fragment out of the line.
     */
    class Found(val day: LocalDate, val re: String)
    class FoundT(val time: String, val re: String)

    private const val NUM = "(\\d{1,2}|[一二三四五六七八九十两]{1,3})"
    private val CN = mapOf('零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3,
        '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9, '十' to 10)
    private val WD = mapOf('一' to 1, '二' to 2, '三' to 3, '四' to 4, '五' to 5,
        '六' to 6, '日' to 7, '天' to 7, '末' to 6)

    private val BULLET = Regex("^\\s*(?:[-*•·◦●○▪▫■□☐☑✅✔✓√×✗]|\\[\\s?[xX✓ ]?\\s?\\]|\\d{1,3}[.、)）](?!\\d)|[（(]\\d{1,3}[)）])\\s*")
    private val DONE = Regex("^\\s*(?:[-*]?\\s*\\[[xX✓]\\]|☑|✅|✔|✓|√)")
    private val HW = Regex("作业|习题|练习册|报告|论文|提交|交到|上交|ddl|截止", RegexOption.IGNORE_CASE)

    /**
     * Digit strings parse directly. Tens forms compute a*10+b, so "二十三" gives 23 and "十五" gives
     * 15. A single character is looked up in CN, and any other form, such as "一二", gives null.
     */
    fun cnNum(s: String): Int? {
        if (s.matches(Regex("^\\d+$"))) return s.toInt()
        if (s == "十") return 10
        Regex("^([一二三四五六七八九两]?)十([一二三四五六七八九]?)$").find(s)?.let {
            val a = it.groupValues[1]; val b = it.groupValues[2]
            return (if (a.isEmpty()) 1 else CN[a[0]]!!) * 10 + (if (b.isEmpty()) 0 else CN[b[0]]!!)
        }
        return if (s.length == 1) CN[s[0]] else null
    }

    /**
     * Patterns are tried in a fixed order and the first valid result wins, so a full year date
     * beats month-day, which beats slash form, relative words and weekdays.
     */
    fun findDate(t: String, today: LocalDate): Found? {
        val y = today.year
        // 2026-07-15 / 2026.7.15 / 2026年7月15日
        Regex("(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})[日号]?").find(t)?.let {
            // An impossible day such as the 30th of February throws inside LocalDate.of.
            // runCatching turns that into null, so the search falls through to the next pattern.
            runCatching { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
                .getOrNull()?.let { d -> return Found(d, it.value) }
        }
        // X月X日/号
        Regex("$NUM\\s*月\\s*$NUM\\s*[日号]?").find(t)?.let {
            val mo = cnNum(it.groupValues[1]); val d = cnNum(it.groupValues[2])
            if (mo != null && d != null) fixDate(y, today, mo, d)?.let { dt -> return Found(dt, it.value) }
        }
        // 7/15、7.15（排除版本号、用时、时间；允许紧贴中文字但不得紧跟小时/kg 等单位）
        Regex("(^|[^\\d./])(\\d{1,2})[./](\\d{1,2})(?![\\d./])(?!\\s*(?:小时|分钟|天|元|块|个|%|倍|斤|公里|米|km|kg|h\\b|g\\b))", RegexOption.IGNORE_CASE).find(t)?.let {
            val d = fixDate(y, today, it.groupValues[2].toInt(), it.groupValues[3].toInt())
            // Group 1 can consume one preceding character, so that prefix is dropped from re.
            if (d != null) return Found(d, it.value.substring(it.groupValues[1].length))
        }
        // 相对词：大后天 > 后天 > 明天 > 今天
        Regex("大后天").find(t)?.let { return Found(today.plusDays(3), it.value) }
        Regex("后天").find(t)?.let { return Found(today.plusDays(2), it.value) }
        Regex("明天|明日|明早|明晚").find(t)?.let { return Found(today.plusDays(1), it.value) }
        Regex("今天|今日|今晚|今早").find(t)?.let { return Found(today, it.value) }
        // （下下/下/这/本）周X
        Regex("(下下|下|这|本)?\\s*(?:周|星期|礼拜)([一二三四五六日天末])").find(t)?.let {
            val want = WD[it.groupValues[2][0]]!!; val cur = today.dayOfWeek.value  // 1=Mon..7=Sun
            val diff = want - cur
            // Example: today is Wednesday (cur 3) and the text says 周一 (want 1), so diff is -2.
            // Bare gives (5)%7=5, 下 gives 5, 下下 gives 12, and 这/本 gives -2, the Monday already
            // past. A bare weekday equal to today gives 0.
            val off: Long = when (it.groupValues[1]) {
                "下" -> (diff + 7).toLong(); "下下" -> (diff + 14).toLong()
                "这", "本" -> diff.toLong(); else -> ((diff + 7) % 7).toLong()
            }
            return Found(today.plusDays(off), it.value)
        }
        return null
    }

    /**
     * A month-day that lies more than 60 days before today moves to next year. An invalid day such
     * as 4/31 throws and yields null.
     */
    private fun fixDate(y: Int, today: LocalDate, mo: Int, d: Int): LocalDate? {
        if (mo !in 1..12 || d !in 1..31) return null
        return try {
            val dt = LocalDate.of(y, mo, d)
            if (dt.isBefore(today.minusDays(60))) LocalDate.of(y + 1, mo, d) else dt
        } catch (e: Exception) { null }
    }

    private fun fixTime(per: String, h0: Int, mi: Int, re: String): FoundT? {
        var h = h0
        // 晚上 also contains 晚, so 晚上8点 becomes 20:00. For 中午, only hours below 6 shift: 中午12点 stays
        // 12:00, and 中午1点 becomes 13:00.
        if (Regex("下午|傍晚|晚").containsMatchIn(per) && h < 12) h += 12
        if (per == "中午" && h < 6) h += 12
        if (h > 23 || mi > 59) return null
        return FoundT("%02d:%02d".format(h, mi), re)
    }

    fun findTime(t: String): FoundT? {
        // HH:MM
        Regex("(上午|早上|早晨|中午|下午|傍晚|晚上|晚)?\\s*(\\d{1,2})[:：](\\d{2})(?!\\s*[aApP][mM]\\b)").find(t)?.let {
            return fixTime(it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3].toInt(), it.value)
        }
        // 中文「X点/時/时(半|一刻|三刻|X分)」
        Regex("(上午|早上|早晨|中午|下午|傍晚|晚上|晚)?\\s*(\\d{1,2}|[一二三四五六七八九十两]{1,3})\\s*[点時时](半|一刻|三刻|(\\d{1,2}|[一二三四五六七八九十两]{1,3})\\s*分?)?").find(t)?.let {
            // return@let leaves only this block, so an unreadable numeral falls through to the
            // am/pm pattern.
            val h = cnNum(it.groupValues[2]) ?: return@let
            // Example: "晚上八点半" gives h 8 and m 30, which fixTime turns into 20:30.
            val m = when (it.groupValues[3]) { "" -> 0; "半" -> 30; "一刻" -> 15; "三刻" -> 45
                else -> cnNum(it.groupValues[4]) ?: return@let }
            return fixTime(it.groupValues[1], h, m, it.value)
        }
        // 5pm / 10:30am
        Regex("(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)\\b", RegexOption.IGNORE_CASE).find(t)?.let {
            var h = it.groupValues[1].toInt(); val m = (it.groupValues[2].ifEmpty { "0" }).toInt()
            if (it.groupValues[3].equals("pm", true) && h < 12) h += 12
            // 12pm stays 12 and 12am becomes 0.
            if (it.groupValues[3].equals("am", true) && h == 12) h = 0
            if (h > 23 || m > 59) return null
            return FoundT("%02d:%02d".format(h, m), it.value)
        }
        return null
    }

    private fun clean(s: String): String =
        s.replace(Regex("^[\\s,，;；:：、\\-–—]+|[\\s,，;；:：、\\-–—]+$"), "").replace(Regex("\\s{2,}"), " ")

    /**
     * 解析整段文本。
     * @param today 基准日（默认今日）
     */
    fun parse(text: String, today: LocalDate = T.today()): List<Row> {
        // seen holds subject|day keys, so a repeated subject on the same day is kept only once.
        val out = ArrayList<Row>(); val seen = HashSet<String>()
        var day: LocalDate? = null; var time = ""

        for (raw in text.replace("\r", "").split("\n")) {
            // A blank line ends the paragraph and clears the carried day. The carried time stays,
            // but it is used only while a day is set.
            if (raw.isBlank()) { day = null; continue }
            var line = raw
            val done = DONE.containsMatchIn(line)
            // Up to three prefixes are removed in turn. For example, "- [x] 1. " loses the dash,
            // then the box, then the number. done was already read from the raw line before this.
            repeat(3) { if (BULLET.containsMatchIn(line)) line = line.replaceFirst(BULLET, "") else return@repeat }
            line = line.trim()
            if (line.isEmpty()) continue

            val dm = findDate(line, today)
            val tm = findTime(line)
            var rest = if (tm != null) line.replaceFirst(tm.re, " ") else line
            if (dm != null) rest = if (rest.contains(dm.re)) rest.replaceFirst(dm.re, " ")
                                   else rest.replaceFirst(Regex("(^|\\s)[明今]\\s"), " ")
            rest = rest.replace(Regex("[（(]\\s*[)）]"), "")
            // This drops a leftover leading 前-type word, so "周五前交报告" ends with the subject "交报告".
            rest = clean(rest.replaceFirst(Regex("^\\s*(之前|以前|前)(?=\\S)"), ""))

            if (dm != null && (rest.isEmpty() ||
                    rest.matches(Regex("^(要做的|待办|安排|计划|事项|todo)$", RegexOption.IGNORE_CASE)))) {
                day = dm.day; time = tm?.time ?: ""
                continue
            }

            // 标题行（Markdown 标题、【标题】、以冒号结尾的短行）清除顺延的日期
            val trimmed = raw.trim()
            // The heading check uses the raw line because bullet stripping does not remove #. A
            // dateless colon line of at most 12 characters also counts as a heading.
            val standalone = Regex("^#{1,6}\\s").containsMatchIn(trimmed) || Regex("^【[^】]{1,12}】$").matches(line)
            val lineHeader = line.endsWith(":") || line.endsWith("：")
            if (standalone || (lineHeader && dm == null && line.length <= 12)) {
                day = null; continue
            }

            val eDay = dm?.day ?: day
            // The carried time applies only to lines without their own date. A dated line with no
            // time gets "".
            val eTime = tm?.time ?: (if (dm == null && day != null) (time) else "")
            var subject = rest.ifEmpty { line }
            val note = if (subject.length > 40) subject else ""
            // Subjects longer than 40 characters keep the full text as the note and are cut to 30
            // characters plus an ellipsis.
            if (subject.length > 40) subject = subject.take(30) + "…"

            // The key uses the truncated subject, so long lines that share their first 30
            // characters collapse into one.
            val key = subject + "|" + (eDay?.let { T.key(it) } ?: "")
            if (!seen.add(key)) continue
            out.add(Row(subject, eDay?.let { T.key(it) } ?: "", if (eDay != null) eTime else "",
                "", note, done, HW.containsMatchIn(line)))
            // Output is capped at 300 rows.
            if (out.size >= 300) break
        }
        return out
    }

    /** 一句话速记解析：提取日期、时间与地点，其余文字作为事项名 */
    fun quick(text: String, today: LocalDate = T.today()): Row {
        var line = text.trim().replace("\n", " ")
        var place = ""
        // The @ place is removed from the line. A 在…上课 place is only read and stays in the subject
        // text.
        Regex("[@＠]\\s*([^\\s@＠]{1,20})").find(line)?.let { place = it.groupValues[1]; line = line.replace(it.value, " ") }
        Regex("在([^\\s，,。]{2,12}?)(?:上课|开会|集合|见面|考试)").find(line)?.let { if (place.isEmpty()) place = it.groupValues[1] }
        val dm = findDate(line, today)
        val tm = findTime(line)
        var rest = if (tm != null) line.replaceFirst(tm.re, " ") else line
        if (dm != null) rest = if (rest.contains(dm.re)) rest.replaceFirst(dm.re, " ")
                               else rest.replaceFirst(Regex("(^|\\s)[明今]\\s"), " ")
        rest = rest.replace(Regex("[（(]\\s*[)）]"), "")
        rest = clean(rest.replaceFirst(Regex("^\\s*(之前|以前|前)(?=\\S)"), ""))
        // A time with no date is assigned to today. No time and no date gives "".
        val day = dm?.day ?: if (tm != null) today else null   // 有时间无日期→今天
        val subject = rest.ifEmpty { line.trim() }.take(60)
        return Row(subject, day?.let { T.key(it) } ?: "", tm?.time ?: "", place, "", false, HW.containsMatchIn(line))
    }
}
