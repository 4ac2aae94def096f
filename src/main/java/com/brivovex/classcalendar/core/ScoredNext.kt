/*
 * Pairs a next-up entry with its ranking score and a far flag.
 */
package com.brivovex.classcalendar.core

data class ScoredNext(val score: Double, val n: Items.Next, val far: Boolean)
