package com.brivovex.classcalendar.ui

import android.view.View

/** 班级情况（只有页头，完整页面由它自己的任务补上） */
class OverviewPage(a: Main) : Page(a) {
    override fun build(): View = scaffold("班级情况") { }
}
