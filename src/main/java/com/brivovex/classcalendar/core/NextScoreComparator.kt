/*
 * Sorts scored candidates so the highest score comes first.
 */
package com.brivovex.classcalendar.core

class NextScoreComparator : Comparator<ScoredNext> {
    override fun compare(a: ScoredNext, b: ScoredNext) = b.score.compareTo(a.score)
}
