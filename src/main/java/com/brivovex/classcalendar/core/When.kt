/*
 * Splits a leading yyyy-MM-dd plus an optional HH:MM (after a space or T) into day and time, which
 * is "" when absent.
 */
package com.brivovex.classcalendar.core

/** 解析 "YYYY-MM-DD HH:MM" / "…T…" / 纯日期 → (day, time)。 */
data class When(val day: String, val time: String) {
    override fun toString() = if (time.isEmpty()) day else "$day $time"

    companion object {
        private val RE = Regex("^(\\d{4}-\\d{2}-\\d{2})(?:[ T](\\d{2}:\\d{2}))?")
        fun of(s: String?): When? {
            val m = RE.find((s ?: "").trim()) ?: return null
            return When(m.groupValues[1], m.groupValues[2])
        }
    }
}
