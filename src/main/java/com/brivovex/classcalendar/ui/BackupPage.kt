/*
 * Builds the backup-and-restore page and moves the user's own events and completion/note marks in
 * and out of local storage. Backups are indented JSON holding a version, the stored event array
 * under "mine" and the stored marks object under "marks". Export writes that JSON to a cache file
 * and shares it through a content URI. Import reads text from a picked file or from the clipboard,
 * and restore() checks the shape of that text. After the user confirms, restore() overwrites both
 * stored keys, signals "data" on the bus and re-renders. build() must run before render(), because
 * body is assigned only inside build().
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.T
import java.io.File
import org.json.JSONObject

/** 备份/恢复：只备份「我的事项」和完成/备注标记——班级日历在云端，无需备份。 */
class BackupPage(a: Main) : Page(a) {

    /**
     * Assigned by the scaffold callback in build(); render() and two() both add views into it.
     */
    private lateinit var body: LinearLayout

    override fun build(): View {
        return scaffold("备份与恢复") { body = it }
    }

    /**
     * Produces the same shape restore() requires: "mine" as the stored array and "marks" as the
     * stored object, indented by two spaces.
     */
    private fun buildBackup(): String {
        return JSONObject()
            .put("version", 1)
            .put("mine", Kv.arr("personal_events_v1"))
            .put("marks", Kv.obj("personal_marks_v1"))
            .toString(2)
    }

    override fun render() {
        // 访问 view 以确保 build() 已执行、body 已就绪
        view
        val body = body
        keepScroll(body)

        // 说明
        body.addView(introCard(ctx, "🗄", "备份我的事项",
            "备份里是你自己的「我的事项」和完成、备注标记；班级事项在云端，不用备份。格式和网页、小程序一样，可以互相导。"
        ))

        // 当前数据统计
        val count = Kv.arr("personal_events_v1").length()
        // Counts the keys of the stored marks object, so each key shows as one mark.
        val marksCount = Kv.obj("personal_marks_v1").length()
        val section = ctx.section("备份", "$count 条我的事项 · $marksCount 个标记")
        body.addView(section)

        // 导出区
        two(
            tile("📤", "导出成文件", "发到微信、QQ 或存到手机") { exportFile() },
            tile("📋", "复制备份内容", "粘贴到备忘录里保存") { CK.copy(ctx, buildBackup(), "备份内容已复制") }
        )

        // 恢复区
        body.addView(ctx.section("恢复"))
        two(
            tile("📂", "从文件恢复", "选之前存的备份文件") { importFile() },
            tile("📥", "从剪贴板恢复", "") { importPaste() }
        )

        // 说明文字
        val hint = ctx.text("恢复会覆盖这台手机上的「我的事项」和标记，然后自动同步到账号。背景图片不在备份里。", 12f, C.sub)
        hint.setLineSpacing(0f, 1.3f)
        hint.gravity = Gravity.CENTER
        add(body, hint).margins(bottom = 16)
    }

    /**
     * The 2 passed for the description limits it to two lines; onTap runs when the card is tapped.
     */
    private fun tile(icon: String, title: String, desc: String, onTap: () -> Unit): LinearLayout {
        val tile = col(ctx)
        tile.pad(14, 16)
        tile.press(C.card, 18, C.line)
        springy(tile)
        tap(tile) { onTap() }
        tile.addView(ctx.text(icon, 26f))
        tile.addView(ctx.text(title, 15f, C.text, BOLD).apply { margins(top = 8) })
        tile.addView(ctx.text(desc, 12f, C.sub, null, 2).apply { margins(top = 2) })
        return tile
    }

    /**
     * Zero width with weight 1 on both views splits the row evenly, with a 10dp gap before the
     * second view.
     */
    private fun two(a: View, b: View) {
        val row = row(ctx)
        row.gravity = Gravity.TOP
        row.addView(a, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(row, 10) })
        add(body, row).margins(bottom = 10)
    }

    /** 导出：写到缓存目录，再通过内容提供者唤起系统分享面板。 */
    private fun exportFile() {
        val dir = File(ctx.cacheDir, "att")
        dir.mkdirs()
        // The file name carries today's date key, so a second export on the same day overwrites
        // the first.
        val file = File(dir, "我的日历备份-${T.todayKey()}.json")
        file.writeText(buildBackup())
        // The path must match the att subfolder written above; the read-grant flag lets the
        // receiving app open this URI.
        val uri = Uri.parse("content://${a.packageName}.photo/att/${Uri.encode(file.name)}")
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any exception while starting the chooser is reported as no app being able to receive the
        // file.
        try {
            a.startActivity(Intent.createChooser(send, "把备份文件发到…"))
        } catch (e: Exception) {
            toast(a, "这台手机上没有能接收文件的应用")
        }
    }

    /** 从选好的备份文件读取内容。 */
    private fun importFile() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        a.startForResult(Intent.createChooser(pick, "选择备份文件")) { code, data ->
            val uri = data?.data
            // A cancelled pick or a result without a URI ends the callback silently.
            if (code != Activity.RESULT_OK || uri == null) return@startForResult
            val text = try {
                // A null stream gives empty text, which restore() rejects because it cannot be
                // parsed as JSON.
                a.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (e: Exception) {
                toast(a, "没读到文件：${e.message}")
                return@startForResult
            }
            restore(text)
        }
    }

    /** 从剪贴板读取备份内容。 */
    private fun importPaste() {
        // Reads only the first clip item, coerced to text; an empty clipboard gives an empty
        // string.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
        // A quick check for the "mine" key before the full parse in restore().
        if (!clip.contains("\"mine\"")) {
            Dialogs.alert(ctx, "剪贴板里不是备份内容", "先把之前复制的备份内容再复制一次，然后点这里。")
            return
        }
        restore(clip)
    }

    /** 校验并恢复「我的事项」和标记。 */
    private fun restore(text: String) {
        val obj = try {
            val data = JSONObject(text.trimStart(*charArrayOf()))
            // Valid JSON still fails unless both the "mine" array and the "marks" object are
            // present; that case goes to the same alert as a parse error.
            if (data.optJSONArray("mine") != null && data.optJSONObject("marks") != null) data
            else throw Exception("")
        } catch (e: Exception) {
            Dialogs.alert(ctx, "恢复不了", "这不是悠悠课程表的备份文件（${e.message ?: ""}")
            return
        }
        val mine = obj.getJSONArray("mine")
        // Nothing is written until the user confirms; the title shows how many events will replace
        // the current ones.
        Dialogs.confirm(ctx, "${mine.length()} 条我的事项？", "会覆盖这台手机上的数据。", "恢复") {
            Kv.set("personal_events_v1", mine)
            Kv.set("personal_marks_v1", obj.getJSONObject("marks"))
            // Notifies other listeners that stored data changed; render() then refreshes this
            // page's counts.
            Bus.emit("data")
            toast(a, "已恢复")
            render()
        }
    }
}
