package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

/** 全屏笔记（只有页头，完整页面由它自己的任务补上） */
class NotePage(a: Main, private val id: String?, private val kind: String = "") : Page(a) {
    override fun build(): View = scaffold("笔记") { }

    /** 笔记里的一个文字块：光标在开头按退格时回调 onBackAtStart */
    class BlockEdit(ctx: Context) : EditText(ctx) {
        var onBackAtStart: (() -> Unit)? = null

        override fun onCreateInputConnection(info: EditorInfo): InputConnection? =
            super.onCreateInputConnection(info)?.let { BlockEditInputConnection(it, this) }
    }
}
