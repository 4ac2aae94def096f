package com.brivovex.classcalendar.ui

import android.view.View

/** 加到手机日历（只有页头，完整页面由它自己的任务补上） */
class FeedPage(a: Main) : Page(a) {
    override fun build(): View = scaffold("加到手机日历") { }
}
