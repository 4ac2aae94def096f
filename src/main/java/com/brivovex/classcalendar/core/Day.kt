package com.brivovex.classcalendar.core

/** 一天的日程 */
class Day(val key: String, val label: String, val sub: String, val items: List<Item>)
