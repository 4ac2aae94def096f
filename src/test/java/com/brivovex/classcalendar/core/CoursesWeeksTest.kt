/*
 * Checks how Courses reads week text into a set of week numbers, prints such a set back compactly,
 * and how Courses.onFor picks the lessons shown on a given date. The printer's output must parse
 * back to the same set. Lessons carry either that text or a stored week list, and onFor filters
 * them by the week the date falls in, counted from the week-one Monday it is given.
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class CoursesWeeksTest {
    @Test fun weekStringsParse() {
        // An empty string means every week, and the full range here is weeks 1 to 16.
        assertEquals((1..16).toSet(), Courses.parseWeeks(""))
        assertEquals((1..16).toSet(), Courses.parseWeeks("1-16"))
        assertEquals(setOf(1, 3, 5, 7), Courses.parseWeeks("1-8单"))
        assertEquals(setOf(2, 4, 6, 8), Courses.parseWeeks("2-8（双）"))
        assertEquals(setOf(1, 3, 5, 10, 11, 12), Courses.parseWeeks("1,3，5 10-12"))
        // A reversed range is read as if its ends were swapped.
        assertEquals(setOf(7, 8, 9), Courses.parseWeeks("9-7"))
        // The expected result shows ranges clipped at 30, so 28-40 yields only 28, 29 and 30.
        assertEquals((28..30).toSet(), Courses.parseWeeks("28-40"))
        // Tokens that are not numbers, and numbers out of range such as 99, are skipped rather
        // than failing the whole string.
        assertEquals(setOf(3), Courses.parseWeeks("3,x,99"))
        assertEquals(emptySet<Int>(), Courses.parseWeeks("双"))
    }

    @Test fun weekSetsPrintCompactAndParseBack() {
        val cases = mapOf(setOf(1, 3, 5, 7) to "1-7单", setOf(2, 4, 6, 8) to "2-8双", setOf(3, 1) to "1,3",
            setOf(7, 1, 2, 3) to "1-3,7")
        for ((set, text) in cases) {
            assertEquals(text, Courses.weeksText(set))
            assertEquals(set, Courses.parseWeeks(text))
        }
        // Weeks 0 and 31 fall outside the printable range, so only 5 is printed.
        assertEquals("5", Courses.weeksText(setOf(0, 5, 31)))
        assertEquals("", Courses.weeksText(emptySet()))
    }

    @Test fun lessonsShowOnlyInTheirWeeks() {
        val w1 = LocalDate.of(2026, 9, 14)   // Monday of week 1
        val odd = jsonOf("name" to "高数", "day" to 0, "start" to 1, "end" to 2, "weeks" to "1-8单")
        val listed = jsonOf("name" to "体育", "day" to 0, "start" to 3, "end" to 3, "weeks" to "1-16", "wl" to JSONArray(listOf(2)))
        // on(week) passes the date of that week's Monday, so on(0) asks about the Monday before
        // week one.
        fun on(week: Long) = Courses.onFor(listOf(odd, listed), T.key(w1.plusWeeks(week - 1)), w1, Courses.WINTER_T)
        assertEquals(listOf(Triple("高数", "08:00", "09:50")), on(1).map { Triple(it.name, it.t0, it.t1) })
        // The stored list in wl wins over the text, so this lesson shows in week 2 but not in week
        // 1, which its text would otherwise allow.
        assertEquals(listOf("体育"), on(2).map { it.name })     // a stored week list beats the text
        // Week 9 is past the odd range 1-8 and not in the other lesson's stored list.
        assertEquals(emptyList<Lesson>(), on(9))
        assertEquals(emptyList<Lesson>(), on(0))
    }
}
