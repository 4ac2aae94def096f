/*
 * Holds one entry's fields, including optional checklist and repeat settings, and derives from
 * them a homework flag, a dated flag, a sortable instant and the secondary display line.
 */
package com.brivovex.classcalendar.core

// 事项
class Item(
    val key: String, val id: String, val type: String, val title: String, val summary: String,
    val day: String, val time: String, val location: String, val prepare: String,
    val original: String, val note: String, val done: Boolean, val hidden: Boolean, val mine: Boolean,
    val course: Boolean,
    val color: Int = 0, val needConfirm: Boolean = false, val local: Boolean = false,
    val endTime: String = "", val list: List<MemoCore.Li> = emptyList(),
    val rep: String = "", val reps: Int = 0, val pin: Boolean = false, val full: String = ""
) {
    /**
     * Only this exact type string marks an entry as homework.
     */
    val hw: Boolean get() = type == "作业"
    /**
     * An empty day makes at() return Long.MAX_VALUE, so undated entries sort last.
     */
    val dated: Boolean get() = day.isNotEmpty()
    // 无日期排最后；无时间按当天 23:59 计
    fun at(): Long = if (day.isEmpty()) Long.MAX_VALUE else T.epoch(day, T.min(time) ?: (23*60+59))
    // 副行：课显示摘要；否则摘要与标题不同且非空则显示摘要；再否则显示地点
    val sub: String get() =
        if (course) summary
        else if (title != summary && !summary.isBlank()) summary
        else if (location.isBlank()) "" else "📍 $location"
}
