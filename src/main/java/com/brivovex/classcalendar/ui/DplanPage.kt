package com.brivovex.classcalendar.ui

import android.view.View

/** 学习计划（只有页头，完整页面由它自己的任务补上） */
class DplanPage(a: Main, private val kind: String) : Page(a) {
    override fun build(): View = scaffold("学习计划") { }
}
