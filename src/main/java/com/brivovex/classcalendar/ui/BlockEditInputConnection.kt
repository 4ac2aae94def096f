/*
 * Wraps a soft-keyboard input connection so that a backspace with the caret at position 0 of a
 * BlockEdit calls its onBackAtStart callback instead of reaching the editor, while all other edits
 * pass through.
 */
package com.brivovex.classcalendar.ui

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

// 拦截 BlockEdit 的退格
// 软键盘按退格且光标在开头时，触发 onBackAtStart（并返回 true 不再往下传）
internal class BlockEditInputConnection(
    connection: InputConnection,
    private val edit: NotePage.BlockEdit
) : InputConnectionWrapper(connection, true) {

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (beforeLength > 0 && edit.selectionStart == 0 && edit.selectionEnd == 0) {
            edit.onBackAtStart?.invoke()
            return true
        }
        return super.deleteSurroundingText(beforeLength, afterLength)
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DEL &&
            edit.selectionStart == 0 &&
            edit.selectionEnd == 0
        ) {
            // Both down and up events are consumed at the start, but the callback fires only on
            // ACTION_DOWN, so one key press triggers it once.
            if (event.action == KeyEvent.ACTION_DOWN) {
                edit.onBackAtStart?.invoke()
            }
            return true
        }
        return super.sendKeyEvent(event)
    }
}
