/*
 * Runs a network diagnosis on demand and shows its progress line by line in a selectable text box
 * that can be copied to the clipboard. Tapping the start button calls run, which seeds the shared
 * lines list with device and route details plus a progress marker, then hands Net.diagnose a
 * callback that adds each reported line. The busy flag and lines list tie run to those callbacks,
 * and out must exist from build before run writes to it.
 */
package com.brivovex.classcalendar.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Net

/** 网络检测：点「开始检测」后在后台线程跑 Net.diagnose，结果一行行回填进来，可以复制整段发给我们。 */
class NetCheckPage(a: Main) : Page(a) {
    override fun build(): View = scaffold("网络检测") { b ->
        b.addView(ctx.text("登录一直超时的时候点「开始检测」，把结果截图发给我们。会分别连国内线路、海外线路和两个参照网站，看看是哪一步卡住。", 13.5f, C.sub).apply { setLineSpacing(0f, 1.35f) })

        b.add(ctx.button("开始检测") { run() }, 14)

        out = ctx.text("", 13.5f, C.text).apply {
            setTextIsSelectable(true)
            setLineSpacing(0f, 1.35f)
            bg(C.card, 14, C.line)
            pad(14, 12)
        }
        b.add(out, 14)

        b.add(ctx.soft("复制结果") {
            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("net", out.text))
            toast(a, "已复制")
        }, 10)
        out.text = "还没检测"
    }

    private val lines = mutableListOf<String>()
    /**
     * Set by run and cleared only in the block queued after Net.diagnose returns, so taps during a
     * check are ignored.
     */
    private var busy = false
    private lateinit var out: TextView

    private fun run() {
        if (busy) return
        busy = true
        lines.clear()
        lines += "手机：${Build.MANUFACTURER} ${Build.MODEL} · 安卓 ${Build.VERSION.RELEASE}"
        // The last-error note is added only when Net.lastError is non-empty; otherwise an empty
        // string is appended.
        lines += "现在用：${Net.routeName()}" + if (Net.lastError.isNotEmpty()) "；上次出错：${Net.lastError}" else ""
        lines += "检测中…（每一项最多 20 秒）"
        out.text = lines.joinToString("\n")
        Bg.run {
            Net.diagnose { line ->
                Bg.ui {
                    // 进度提示始终保持在最后一行
                    lines.remove("检测中…（每一项最多 20 秒）")
                    lines += line
                    lines += "检测中…（每一项最多 20 秒）"
                    out.text = lines.joinToString("\n")
                }
            }
            // Queued after Net.diagnose returns; it swaps the single progress marker for the
            // finished line and lets run start again.
            Bg.ui {
                busy = false
                lines.remove("检测中…（每一项最多 20 秒）")
                lines += "检测完了"
                out.text = lines.joinToString("\n")
            }
        }
    }
}
