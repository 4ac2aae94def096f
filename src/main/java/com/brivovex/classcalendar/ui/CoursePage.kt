package com.brivovex.classcalendar.ui

import android.view.View

/** 课程表（只有页头，完整页面由它自己的任务补上） */
class CoursePage(a: Main) : Page(a) {
    override fun build(): View = scaffold("课程表") { }
}
