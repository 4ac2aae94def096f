/*
 * Checks Items.due, which turns a homework item's deadline into a label and an urgency level
 * counted in days from today. Items are written straight into Kv under Items.MINE and read back
 * through Items.all, so Kv.init must run first.
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemsDueTest {
    @Test fun homeworkDueLevelsCountDaysFromToday() {
        Kv.init(RuntimeEnvironment.getApplication())
        val today = T.todayKey()
        fun hw(id: String, off: Int?, done: Boolean = false) = jsonOf("id" to id, "kind" to "作业", "subject" to id,
            "event_time" to off?.let { T.addDays(today, it) + " 08:00" }, "done" to done)
        Kv.set(Items.MINE, JSONArray(listOf(hw("late", -2), hw("today", 0), hw("tomorrow", 1), hw("soon", 3),
            hw("later", 4), hw("undated", null), hw("handed", -2, true))))
        // Expected levels are 3 when overdue, 2 when due today, 1 within one to three days, and 0
        // at four days or more, with no date, or when done. A done item shows done even when its
        // date has passed.
        assertEquals(mapOf(
            "late" to ("已过期 2 天" to 3), "today" to ("今天截止" to 2), "tomorrow" to ("明天截止" to 1),
            "soon" to ("还剩 3 天" to 1), "later" to ("还剩 4 天" to 0), "undated" to ("时间待定" to 0),
            "handed" to ("已完成" to 0)), Items.all().associate { it.key to Items.due(it) })
    }
}
