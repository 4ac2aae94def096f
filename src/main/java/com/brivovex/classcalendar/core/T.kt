/*
 * Date and time helpers for a class calendar, all pinned to Beijing time, so "now" and "today"
 * never follow the device zone. Days travel as "yyyy-MM-dd" string keys: key() builds them, date()
 * parses them back, and the arithmetic and Chinese display helpers (day names, countdowns,
 * greetings, "ago" labels) build on that pair. Times within a day are handled as minute counts,
 * which epoch() turns into epoch milliseconds.
 */
package com.brivovex.classcalendar.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/**
 * 时间工具（北京时区 / 全 java.time）。
 */
object T {

    val BJ: ZoneId = ZoneId.of("Asia/Shanghai")
    private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * Indexed by dayOfWeek.value - 1, so Monday (1) maps to index 0 and Sunday (7) to index 6.
     */
    val WEEK = arrayOf("一", "二", "三", "四", "五", "六", "日")

    fun now(): LocalDateTime = LocalDateTime.now(BJ)
    fun today(): LocalDate = LocalDate.now(BJ)
    fun todayKey(): String = key(today())

    fun key(d: LocalDate): String = d.format(DAY)

    fun date(k: String?): LocalDate? =
        try {
            // Only the first 10 characters are parsed, so a key followed by a time suffix still
            // yields its date. Shorter or unparseable input gives null.
            k?.takeIf { it.length >= 10 }?.substring(0, 10)?.let { LocalDate.parse(it) }
        } catch (e: Exception) {
            null
        }

    /**
     * Throws on an unparseable key, because of the !!.
     */
    fun addDays(k: String, n: Long): String = key(date(k)!!.plusDays(n))
    fun addDays(k: String, n: Int): String = addDays(k, n.toLong())

    /**
     * Positive when k is later than base; tomorrow's key against the default base gives 1.
     */
    fun dayDiff(k: String, base: String = todayKey()): Long =
        ChronoUnit.DAYS.between(date(base), date(k))

    fun wk(d: LocalDate): String = "周" + WEEK[d.dayOfWeek.value - 1]
    fun wk(k: String): String = date(k)?.let { wk(it) } ?: ""

    fun md(d: LocalDate): String = "${d.monthValue}月${d.dayOfMonth}日"
    fun md(k: String): String = date(k)?.let { md(it) } ?: ""

    fun hm(t: LocalTime): String = String.format("%02d:%02d", t.hour, t.minute)

    /** 把 "HH:mm" 转成当日分钟数，不合法返回 null */
    fun min(hm: String?): Int? {
        // Only the start of the string is matched, so "8:30" and "08:30:15" both give 8 * 60 + 30
        // = 510.
        val m = Regex("^(\\d{1,2}):(\\d{2})").find(hm ?: "") ?: return null
        return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }

    /** 某日 + 当日分钟 → 触发时刻（epoch ms，北京时间） */
    fun epoch(day: String, minutes: Int): Long =
        date(day)!!.atStartOfDay(BJ).plusMinutes(minutes.toLong()).toInstant().toEpochMilli()

    fun nowMs(): Long = System.currentTimeMillis()

    /** 任意日期 → 人话：今天/明天/周三/下周三/6月26日 */
    fun dayName(k: String): String {
        val diff = dayDiff(k)
        if (diff == 0L) return "今天"
        if (diff == 1L) return "明天"
        if (diff == 2L) return "后天"
        if (diff == -1L) return "昨天"
        val d = date(k)!!
        // Monday of the current week. floorDiv makes days before it negative weeks: last Sunday is
        // -1 day, floorDiv(-1, 7) = -1, giving "上周日".
        val monday = today().minusDays((today().dayOfWeek.value - 1).toLong())
        val weekOff = Math.floorDiv(ChronoUnit.DAYS.between(monday, d), 7L)
        return when (weekOff) {
            0L -> wk(d)              // 周X
            1L -> "下" + wk(d)       // 下周X
            -1L -> "上" + wk(d)      // 上周X
            else -> md(d)            // 6月26日（无年）
        }
    }

    /** 问候语（按北京时间） */
    fun greet(): String {
        val h = now().hour
        return when {
            h < 5 -> "夜深了"
            h < 9 -> "早上好"
            h < 12 -> "上午好"
            h < 14 -> "中午好"
            h < 18 -> "下午好"
            else -> "晚上好"
        }
    }

    /** "n 分钟后" / "n 小时 m 分后" / "刚过 x 分钟" */
    fun left(ms: Long): String {
        // More than a minute in the past. Elapsed minutes are truncated: -150000 ms gives m = 2,
        // so "刚过 2 分钟".
        if (ms < -60_000) {
            val m = -ms / 60_000
            return when {
                m < 60 -> "刚过 $m 分钟"
                m < 24 * 60 -> "已过 ${m / 60} 小时"
                else -> "过期 ${m / (24 * 60)} 天"
            }
        }
        // Anything within one minute either side counts as now.
        if (ms <= 60_000) return "就是现在"
        // Rounds up: 61000 ms becomes 2 minutes, and 90 minutes becomes "1 小时 30 分后".
        val min = ceil(ms / 60_000.0).toLong()
        if (min < 60) return "$min 分钟后"
        if (min < 24 * 60) {
            val h = min / 60
            val m = min % 60
            return "$h 小时" + (if (m > 0) " $m 分" else "") + "后"
        }
        return "${Math.round(min / (24 * 60.0))} 天后"
    }

    /** "刚刚 / 5 分钟前 / 今天 08:00 / 昨天 08:00 / 6月26日" */
    fun ago(ms: Long): String {
        // Non-positive timestamps are treated as unset and render as empty.
        if (ms <= 0) return ""
        // Elapsed seconds. A future timestamp gives a negative value and falls into "刚刚".
        val diff = (System.currentTimeMillis() - ms) / 1000
        if (diff < 60) return "刚刚"
        if (diff < 3600) return "${diff / 60} 分钟前"
        val dt = Instant.ofEpochMilli(ms).atZone(BJ).toLocalDateTime()
        return when (dt.toLocalDate()) {
            today() -> "今天 ${hm(dt.toLocalTime())}"
            today().minusDays(1) -> "昨天 ${hm(dt.toLocalTime())}"
            else -> md(dt.toLocalDate())
        }
    }
}
