/*
 * Handles widget taps. A "done" extra toggles that item, shows a toast, refreshes the widgets and
 * runs Sync.finish through Bg.run without opening the app. Any other tap opens Main, forwarding
 * the item or go extra. In both cases the activity finishes at once with no transition animation.
 */
package com.brivovex.classcalendar.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.Sync
import com.brivovex.classcalendar.ui.Main

/** 桌面小组件的点击处理：作业打勾（不打开 App）、课程/整行跳回 App */
class WidgetTap : Activity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Store.init(this)
        val done = intent.getStringExtra("done")
        if (done != null) {
            val nowDone = Items.toggleDone(done)
            Toast.makeText(this, if (nowDone) "完成 ✓" else "已取消完成", Toast.LENGTH_SHORT).show()
            Widgets.update(this)
            Bg.run { Sync.finish() }
        } else {
            // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing Main instead of
            // stacking a new copy.
            startActivity(Intent(this, Main::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .also { i2 ->
                    intent.getStringExtra("item")?.let { i2.putExtra("item", it) }
                    intent.getStringExtra("go")?.let { i2.putExtra("go", it) }
                })
        }
        finish(); overridePendingTransition(0, 0)
    }
}
