/*
 * Holds one timetabled lesson, with its times kept as strings and converted to minute values only
 * when m0 or m1 is read.
 */
package com.brivovex.classcalendar.core

// 一节课
data class Lesson(val name: String, val start: Int, val end: Int, val t0: String, val t1: String,
                  val location: String, val teacher: String, val week: Int, val add: Boolean = false,
                  val from: String = "", val evening: Boolean = false,
                  val study: Boolean = false) {
    /**
     * When m0 is null and t1 also gives null, m1 is null.
     */
    val m0: Int? get() = T.min(t0)
    // 无结束时间按开始后 45 分钟计
    val m1: Int? get() = T.min(t1) ?: m0?.plus(45)
}
