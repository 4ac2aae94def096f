/*
 * Pins the date and time helpers in T and the free-text reading in Memo. T handles date keys,
 * minutes since midnight, epoch milliseconds, relative day names and countdown text. Memo reads
 * Chinese numerals, day and time words, one-line quick notes and multi-line memos into rows. Memo
 * calls take the reference date as an argument and are run against a fixed Wednesday, while
 * dayName reads the real today, so its checks are placed relative to it.
 */
package com.brivovex.classcalendar.core

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeRulesTest {
    private val wed = LocalDate.of(2026, 3, 11)   // a Wednesday

    @Test fun dateKeysMinutesAndEpoch() {
        assertEquals(LocalDate.of(2026, 7, 15), T.date("2026-07-15 08:00"))
        // T.date needs zero-padded fields and a real calendar day, so both of these give null.
        assertNull(T.date("2026-7-5"))
        assertNull(T.date("2026-02-30"))
        // 8 × 60 + 30 = 510.
        assertEquals(510, T.min("08:30"))
        assertNull(T.min("8点"))
        // The expected instant puts 08:30 local at 00:30 UTC, so epoch works at a fixed offset of
        // +8 hours.
        assertEquals(Instant.parse("2026-07-15T00:30:00Z").toEpochMilli(), T.epoch("2026-07-15", 510))
        // dayDiff is the first date minus the second: three days earlier gives -3.
        assertEquals(-3L, T.dayDiff("2026-03-08", "2026-03-11"))
    }

    @Test fun dayNamesCountFromTodayAndThisMonday() {
        val today = T.today()
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        fun name(d: LocalDate) = T.dayName(T.key(d))
        assertEquals(listOf("昨天", "今天", "明天", "后天"), (-1L..2L).map { name(today.plusDays(it)) })
        // A day of this week at least three days away keeps its bare weekday.
        if (today.dayOfWeek.value <= 4) assertEquals("周日", name(monday.plusDays(6)))
        else assertEquals("周一", name(monday))
        // Nine days after this Monday is next week's Wednesday.
        assertEquals("下周三", name(monday.plusDays(9)))
        assertEquals("上周三", name(monday.minusDays(5)))
        val far = monday.plusDays(21)
        // Three weeks out is past next week, so the name switches to month and day.
        assertEquals("${far.monthValue}月${far.dayOfMonth}日", name(far))
    }

    @Test fun countdownText() {
        // Future values round up to the minute: 61 s gives 2 minutes, 90 minutes splits into hours
        // and minutes, and 36 h rounds up to 2 days. 60 s or less reads as now.
        val want = mapOf(60_000L to "就是现在", 61_000L to "2 分钟后", 90 * 60_000L to "1 小时 30 分后",
            120 * 60_000L to "2 小时后", 36 * 3_600_000L to "2 天后", -5 * 60_000L to "刚过 5 分钟",
            -3 * 3_600_000L to "已过 3 小时", -2 * 86_400_000L to "过期 2 天")
        assertEquals(want, want.mapValues { T.left(it.key) })
    }

    @Test fun chineseNumbers() {
        // A digit-by-digit form such as 一二 is not accepted.
        val want = mapOf("二十三" to 23, "十五" to 15, "两" to 2, "一二" to null)
        assertEquals(want, want.mapValues { Memo.cnNum(it.key) })
    }

    @Test fun dateWords() {
        // Relative to the Wednesday fixture, the same weekday means today, a weekday already past
        // moves to next week, and a month and day more than 60 days back rolls into next year.
        val want = mapOf(
            "周五交" to "2026-03-13", "周三" to "2026-03-11" /* the same weekday is today */,
            "星期一" to "2026-03-16" /* already past: the coming one */, "下周五" to "2026-03-20",
            "这周一" to "2026-03-09", "下下周三" to "2026-03-25", "周末" to "2026-03-14",
            "大后天" to "2026-03-14", "后天" to "2026-03-13", "明晚" to "2026-03-12",
            "十二月二十五号" to "2026-12-25", "1月5日" to "2027-01-05" /* over 60 days back: next year */,
            "2月1日" to "2026-02-01" /* within 60 days: this year */, "7/15交" to "2026-07-15",
            "2026年7月15日" to "2026-07-15", "跑了3.5小时" to null)
        assertEquals(want, want.mapValues { Memo.findDate(it.key, wed)?.day?.toString() })
    }

    @Test fun timeWords() {
        // Without a word for the part of the day, 三点半 stays in the morning. 12am is midnight, and
        // hour 25 is rejected.
        val want = mapOf("下午3点" to "15:00", "下午3点20分" to "15:20", "晚上8点一刻" to "20:15", "三点半" to "03:30",
            "中午1点" to "13:00", "下午2:30" to "14:30", "5pm" to "17:00", "7:30pm" to "19:30", "12am" to "00:00", "25:00 集合" to null)
        assertEquals(want, want.mapValues { Memo.findTime(it.key)?.time })
    }

    private fun row(r: Memo.Row) = listOf(r.subject, r.day, r.time, r.place, r.homework)

    @Test fun quickNoteTakesDayTimeAndPlaceOutOfTheSentence() {
        // Day, time and place are found, but only the leading day and time words are removed from
        // the subject.
        assertEquals(listOf("在A302开会", "2026-03-12", "15:00", "A302", false), row(Memo.quick("明天下午3点在A302开会", wed)))
        // This phrasing is expected to be flagged as homework, with the @ part taken as the place
        // and removed from the subject.
        assertEquals(listOf("交实验报告", "2026-03-13", "", "图书馆", true), row(Memo.quick("周五前交实验报告 @图书馆", wed)))
        assertEquals(listOf("看电影", "2026-03-11", "20:00", "", false), row(Memo.quick("今晚8点看电影", wed)))
        // With no day word, the note falls on the reference day.
        assertEquals(listOf("打球", "2026-03-11", "16:00", "", false), row(Memo.quick("下午4点打球", wed)))
        // When nothing matches, day, time and place stay empty.
        assertEquals(listOf("买牛奶", "", "", "", false), row(Memo.quick("买牛奶", wed)))
    }

    @Test fun memoParseCarriesHeaderDateUntilABreak() {
        val text = """
            明天 下午2点
            - 数学作业
            - [x] 背单词
            作业：
            英语听写
            周五前交实验报告
            周五前交实验报告

            ## 周末
            3/20 体检 9:00
            ${"读".repeat(45)}
        """.trimIndent()
        val rows = Memo.parse(text, wed)
        // Expected rows: the first two lines take the header's day and time, and [x] marks the
        // second done. The line after 作业： carries neither. The repeated line appears once, and a
        // line with its own date and time keeps them. A subject over 30 characters is cut to 30
        // plus an ellipsis, with the full text kept in note.
        assertEquals(listOf(
            listOf("数学作业", "2026-03-12", "14:00", false, true),
            listOf("背单词", "2026-03-12", "14:00", true, false),
            listOf("英语听写", "", "", false, false),
            listOf("交实验报告", "2026-03-13", "", false, true),
            listOf("体检", "2026-03-20", "09:00", false, false),
            listOf("读".repeat(30) + "…", "", "", false, false),
        ), rows.map { listOf(it.subject, it.day, it.time, it.done, it.homework) })
        assertEquals("读".repeat(45), rows.last().note)
    }
}
