/*
 * Turns items into one iCalendar text: fixed header lines, then one VEVENT for each item whose day
 * parses. Every line goes through fold and gets CRLF from the local line helper. Text values are
 * escaped by esc before folding, so the added backslashes count toward the fold width.
 */
package com.brivovex.classcalendar.ui

import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.T
import java.time.Instant
import java.time.ZoneOffset

// 导出 .ics：标题带【需确认】与[类型]标签，描述含摘要/准备/备注/原文；
// 无时刻的事项导成全天事件，有时刻的导成1小时事件（UTC，不超过当天结束）。UID 由事项 id 生成
object Ics {
    private const val NL = "\r\n"

    /**
     * Backslashes are doubled first so the backslashes added for semicolons and commas are not
     * doubled again; any kind of line break becomes a literal backslash-n.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(Regex("\r\n|\r|\n"), "\\\\n")

    private fun fold(line: String): String {
        val limit = 75
        val sb = StringBuilder(); var len = 0; var lim = limit
        for (ch in line) {
            // Width is counted in UTF-8 bytes, not chars, so a CJK character counts as 3.
            // A surrogate pair is 4 bytes, all counted on its high half, so a fold never splits it.
            val n = if (ch.isHighSurrogate()) 4 else if (ch.isLowSurrogate()) 0 else ch.toString().toByteArray(Charsets.UTF_8).size
            if (len + n > lim) {
                // Continuation lines begin with a space that takes one byte, so their limit drops
                // to 74; e.g. 30 CJK characters put 25 (75 bytes) on the first line and the last 5
                // on the next.
                sb.append(NL).append(' '); len = 0; lim = limit - 1
            }
            sb.append(ch); len += n
        }
        return sb.toString()
    }

    private fun utc(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)
        return "%04d%02d%02dT%02d%02d%02dZ".format(t.year, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second)
    }

    private fun ymd(day: String, add: Long = 0): String {
        // The !! relies on callers passing a day T.date can parse, and build skips the others
        // first; add = 1 gives the exclusive end date of an all-day event.
        val d = T.date(day)!!.plusDays(add); return "%04d%02d%02d".format(d.year, d.monthValue, d.dayOfMonth)
    }

    fun build(items: List<Item>, name: String): String {
        val stamp = utc(System.currentTimeMillis())
        val out = StringBuilder()
        fun line(s: String) {
            out.append(fold(s)).append(NL)
        }
        line("BEGIN:VCALENDAR"); line("VERSION:2.0"); line("PRODID:-//example-dev//class-calendar//CN"); line("CALSCALE:GREGORIAN"); line("METHOD:PUBLISH"); line("X-WR-CALNAME:" + esc(name)); line("X-WR-TIMEZONE:Asia/Shanghai")
        for (it in items) {
            if (it.day.isEmpty() || T.date(it.day) == null) continue
            val tag = it.type.ifEmpty { "通知" }
            val conf = if (it.needConfirm) "【需确认】" else ""
            val title = it.title.ifEmpty { it.summary.ifEmpty { tag } }
            val deadly = if (tag == "作业" && it.time.isNotEmpty()) "（截止）" else ""
            val summary = "${conf}[${tag}] ${title}${deadly}"
            val sub = listOf(
                if (it.summary != it.title) it.summary else "",
                if (it.prepare.isNotEmpty()) "需准备：${it.prepare}" else "",
                if (it.note.isNotEmpty()) "备注：${it.note}" else "",
                if (it.original.isNotEmpty() && it.original != it.summary) "原文：${it.original.take(2000)}" else ""
            ).filter { s -> s.isNotBlank() }.joinToString("\n")
            val vev = mutableListOf("BEGIN:VEVENT")
            // The prefix keeps a personal item and a class item with the same id from sharing a
            // UID.
            vev.add("UID:${if (it.mine) "mine-" else "class-"}${it.id}@class-calendar")
            vev.add("DTSTAMP:$stamp")
            val mn = T.min(it.time)
            if (mn != null) {
                // End is one hour after start but capped at the day's minute-0 epoch plus 24
                // hours, so a start 30 minutes before that cap gets a 30-minute event.
                val st = T.epoch(it.day, mn); val end = (st + 60L * 60_000).coerceAtMost(T.epoch(it.day, 0) + 24 * 3600_000L)
                vev.add("DTSTART:${utc(st)}"); vev.add("DTEND:${utc(end)}")
            } else {
                vev.add("DTSTART;VALUE=DATE:${ymd(it.day)}"); vev.add("DTEND;VALUE=DATE:${ymd(it.day, 1)}"); vev.add("TRANSP:TRANSPARENT")
            }
            vev.add("SUMMARY:" + esc(summary))
            if (sub.isNotEmpty()) vev.add("DESCRIPTION:" + esc(sub))
            if (it.location.isNotEmpty()) vev.add("LOCATION:" + esc(it.location))
            vev.add("END:VEVENT")
            for (l in vev) line(l)
        }
        line("END:VCALENDAR")
        return out.toString()
    }
}
