/*
 * Sorts items in descending order of the date string logged under each key, using the item's own
 * day when none is logged.
 */
package com.brivovex.classcalendar.core

import org.json.JSONObject

class HomeworkAllComparator(private val log: JSONObject) : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int {
        val dateB = log.optString(b.key).ifEmpty { b.day }
        val dateA = log.optString(a.key).ifEmpty { a.day }
        return dateB.compareTo(dateA)
    }
}
