package com.brivovex.classcalendar.widget

/**
 * Today-schedule widget provider; all behaviour is inherited from BaseWidget.
 */
class TodayWidget : BaseWidget()
