package com.brivovex.classcalendar.ui

import android.view.View

/** 签到（只有页头，完整页面由它自己的任务补上） */
class CheckinPage(a: Main, private val id: Long = 0) : Page(a) {
    override fun build(): View = scaffold("签到") { }
}
