/*
 * Compares a notice's source text with the finished entry's location and event time. It splits the
 * source into segments tagged time "t", keyword "k", location "l" or plain "" for highlighting. It
 * also collects notes where the time or location is not found in the source, or where a weekday in
 * the source disagrees with the date. check gathers matches from both regexes through addMatches
 * plus literal occurrences of the location, then lays them out left to right.
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate

/** 溯源校验：对比原文和成品，找出成品拍脑袋填的部分，标出来。 */
object SrcCheck {

    // 原文里的时间表达。
    private val SRC_T = Regex("""(?:大?后天|明天|明早|明晚|今天|今晚|今早|(?:下下|下|这|本)?(?:周|星期|礼拜)[一二三四五六日天末]|\d{4}[-/.年]\d{1,2}[-/.月]\d{1,2}[日号]?|\d{1,2}\s*月\s*\d{1,2}\s*[日号]?|\d{1,2}[./]\d{1,2}(?![\d./])|(?:上午|早上|中午|下午|傍晚|晚上|晚)?\s*\d{1,2}[:：]\d{2}|(?:上午|早上|中午|下午|傍晚|晚上|晚)?\s*[\d一二三四五六七八九十两]{1,3}\s*[点时](?:半|一刻|三刻|\d{1,2}分?)?)""")
    private val SRC_K = Regex("""截止|之前|以前|前交|前提交|ddl|deadline|务必|必须|带上|携带""", RegexOption.IGNORE_CASE)

    // 短日期（3/15、04.10）。
    private val SHORT_DATE = Regex("""^\d{1,2}[./]\d{1,2}$""")

    class Seg(val t: String, val c: String)  // "t"时间 "k"关键词 "l"地点 ""普通
    class Result(val segs: List<Seg>, val notes: List<String>) {
        val note: String get() = notes.joinToString("；")
    }

    // 以（由 开头的 original 是占位，不是原文，剔除。
    fun origOf(original: String): String = if (original.isEmpty() || original.startsWith("（由")) "" else original

    // srcText 为空则回落 original（占位剔除）；location 可带 📍 前缀。
    fun check(srcText: String, original: String, location: String, eventTime: String): Result? {
        // 没原文就没的比。
        val orig = srcText.ifEmpty { origOf(original) }.trim(); if (orig.isEmpty()) return null
        val ms = mutableListOf<Match>()
        addMatches(orig, ms, SRC_T, "t")
        addMatches(orig, ms, SRC_K, "k")
        val loc = location.removePrefix("📍").trim()
        // Locations shorter than 2 chars are not highlighted. Occurrences are found without
        // overlap, each search resuming after the previous hit.
        if (loc.length >= 2) { var i = 0; while (true) { val j = orig.indexOf(loc, i); if (j < 0) break; ms.add(Match(j, j + loc.length, "l")); i = j + loc.length } }
        // Sorting by start and then longest first means that at equal starts the longer match
        // wins.
        ms.sortWith(compareBy<Match>({ it.start }).thenByDescending { it.end })

        val segs = mutableListOf<Seg>(); var cur = 0; var hasT = false
        // Matches starting inside an already emitted segment are dropped. For example, with a time
        // at 0..4 and a keyword at 2..4, only the time is kept. hasT counts only kept time
        // segments.
        for (m in ms) { if (m.start < cur) continue; if (m.start > cur) segs.add(Seg(orig.substring(cur, m.start), "")); segs.add(Seg(orig.substring(m.start, m.end), m.kind)); cur = m.end; if (m.kind == "t") hasT = true }
        if (cur < orig.length) segs.add(Seg(orig.substring(cur), ""))

        val notes = mutableListOf<String>()
        if (eventTime.isNotEmpty() && !hasT) notes.add("原文没写时间，日期是捞捞推测的")
        // This still fires for a 1-char location that appears in no segment.
        if (loc.isNotEmpty() && !orig.contains(loc)) notes.add("地点是按以前的说法推测的")

        // "周X"跟日期对不上
        val mw = Regex("""(?:周|星期|礼拜)([一二三四五六日天])""").find(orig); val d = eventTime.take(10)
        // Only the first weekday mention is checked, and only when eventTime starts with a
        // yyyy-MM-dd date.
        if (mw != null && d.matches(Regex("""^\d{4}-\d{2}-\d{2}$"""))) {
            // Example: 周五 gives ci 5 and 周天 maps to 日, giving 7.
            val dw = mw.groupValues[1]; val ci = "一二三四五六日".indexOf(if (dw == "天") "日" else dw) + 1  // 周一=1..周日=7
            // An unparseable date gives 0, which suppresses the note.
            val realDow = try { LocalDate.parse(d).dayOfWeek.value } catch (_: Exception) { 0 }
            if (ci > 0 && realDow > 0 && ci != realDow) notes.add("原文写的是周$dw，但这个日期是周${"一二三四五六日"[realDow - 1]}，请核对")
        }
        return Result(segs, notes)
    }

    private class Match(val start: Int, val end: Int, val kind: String)

    private fun addMatches(s: String, ms: MutableList<Match>, re: Regex, kind: String) {
        // 空匹配推进一格；非空命中从末尾后继续找。
        var i = 0
        while (i <= s.length) {
            val m = re.find(s, i) ?: break
            val st = m.range.first
            // An empty match moves the search one char past its start so the loop cannot stall.
            if (m.value.isEmpty()) { i = st; i++; continue }
            // 短日期紧跟在数字或点后面，是更长数字串的一部分，不算时间。
            if (kind == "t" && SHORT_DATE.matches(m.value) && st > 0 && (s[st - 1].isDigit() || s[st - 1] == '.')) { i = st + 1; continue }
            ms.add(Match(st, m.range.last + 1, kind))
            i = m.range.last + 1
        }
    }
}
