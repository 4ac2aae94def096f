/*
 * Collects group-chat text into one editable box, either by pasting from the clipboard, reading
 * documents, or running server-side OCR on screenshots. The text then goes either to MemoPage,
 * which splits it on the device, or to a cloud job that turns it into class items. Every status
 * change goes through say(), which sets status and bad and then calls render(). render() copies
 * the current draft into a fresh EditText, so typed text survives each redraw. The three
 * background flows share busy: docs and ocr set it to "ocr", cloudRun sets it to "cloud", and each
 * clears it inside Bg.ui when its work ends.
 */
package com.brivovex.classcalendar.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.DocxText
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

class IngestPage(a: Main) : Page(a) {
    override val autoRender = false
    private lateinit var body: LinearLayout
    private var input: EditText? = null
    private var status = ""
    /**
     * Picks the red danger styling for the status box instead of the accent styling.
     */
    private var bad = false
    /**
     * Empty means idle. While it is non-empty, the screenshot and document buttons and cloudRun
     * ignore taps, but the paste button still works.
     */
    private var busy = ""

    override fun build(): View = scaffold("整理群消息") { body = it }

    /**
     * Users without can_ingest get the personal wording and never see the cloud button.
     */
    private val personal get() = !Store.can("can_ingest")

    override fun render() {
        view // 确保页面已构建
        keepScroll(body)
        if (CK.gate(this, body)) return
        // Read before input is replaced below, so a redraw keeps whatever the user typed.
        val draft = input?.text?.toString() ?: ""
        val cloud = !personal && Store.feat("ingest_cloud")
        body.addView(ctx.text(if (personal) "整理到你自己的「我的事项」，只有你自己看得到" else "交给 AI 整理成「${Store.cls!!.str("name")}」的班级事项，全班都能看到", 13.5f, C.sub).also { it.pad(4, 0, 4, 10) })
        val et = ctx.input("把群里的消息粘贴到这里（可以一次贴很多条）", draft, true)
        et.minLines = 8
        et.maxLines = 16
        input = et
        body.addView(et)
        body.addView(row(ctx).also { r ->
            r.margins(0, 10)
            r.addView(ctx.soft("📋 粘贴") {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val t = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                    ?.coerceToText(ctx)?.toString() ?: ""
                // Adds clipboard text after the existing text with a blank line between. With an
                // empty box the outer trim removes the leading separator, so "\n\nhi" becomes
                // "hi".
                if (t.isBlank()) toast(a, "剪贴板是空的") else et.setText((et.text.toString().trim() + "\n\n" + t).trim())
            }, LinearLayout.LayoutParams(0, dp(42), 1f))
            r.addView(ctx.soft(if (busy == "ocr") "识别中…" else "📷 截图识别") {
                if (busy.isEmpty()) Media.pickImages(a, true) { paths -> ocr(paths) }
            }, LinearLayout.LayoutParams(0, dp(42), 1f).apply { leftMargin = dp(10) })
            r.addView(ctx.soft("📄 文档") {
                if (busy.isEmpty()) Media.pickDocs(a) { paths -> docs(paths) }
            }, LinearLayout.LayoutParams(0, dp(42), 1f).apply { leftMargin = dp(10) })
        })
        if (status.isNotEmpty()) body.add(ctx.text(status, 13.5f, if (bad) C.red else C.accent).also {
            it.bg(if (bad) C.dangerBg else C.selected, 10)
            it.pad(12, 8)
        }, 12)
        if (cloud) body.add(ctx.button(if (busy == "cloud") "AI 正在整理…" else "✨ 交给 AI 整理成班级事项") { cloudRun() }, 14)
        body.add(ctx.button(if (cloud) "先在手机上拆一拆，自己确认" else "拆成待办，自己确认",
            if (cloud) C.selected else C.accent,
            if (cloud) C.accent else 0xFFFFFFFF.toInt()) {
            val t = et.text.toString().trim()
            // This path makes no network call and only hands the trimmed text to MemoPage.
            if (t.isEmpty()) say("先粘贴群消息", true) else a.push(MemoPage(a, t))
        }, 10)
        body.add(ctx.text("截图识别要联网，AI 整理大约半分钟到一分钟。整理好的事项会出现在首页和日历里。",
            12.5f, C.sub).also { it.setLineSpacing(0f, 1.3f) }, 12)
    }

    private fun say(s: String, b: Boolean = false) { status = s; bad = b; render() }

    // 最多读 5 个文档：txt/md/csv 按 UTF-8 读，其余交给 DocxText
    private fun docs(uris: List<Uri>) {
        if (uris.isEmpty()) return
        busy = "ocr"
        say("正在读文档…")
        Bg.run {
            val texts = ArrayList<String>(); var lastErr = ""
            // At most five files are read. A failing file only records lastErr and the loop moves
            // on, and that message is shown only if no file gave any text.
            for (uri in uris.take(5)) try {
                val name = Media.name(ctx, uri)
                val t = ctx.contentResolver.openInputStream(uri)!!.use { ins ->
                    if (Regex("""\.(txt|md|csv)$""", RegexOption.IGNORE_CASE).containsMatchIn(name))
                        String(ins.readBytes(), Charsets.UTF_8) else DocxText.read(ins)
                }
                if (t.isNotBlank()) texts.add(t.trim())
            } catch (e: Exception) { lastErr = e.message ?: "读不了这个文件" }
            Bg.ui {
                busy = ""
                if (texts.isEmpty()) say(lastErr.ifEmpty { "文档里没读到文字" }, true)
                else {
                    input?.let { et ->
                        val cur = et.text?.toString()?.trim() ?: ""
                        // The joined result, including text already in the box, is cut to 20,000
                        // characters, so any excess is lost from the end.
                        et.setText((if (cur.isEmpty()) texts.joinToString("\n\n")
                            else "$cur\n\n${texts.joinToString("\n\n")}").take(20_000))
                    }
                    // Counts non-blank lines across all texts that were read, not across the whole
                    // box.
                    val n = texts.joinToString("\n").lines().count { it.isNotBlank() }
                    say("读到 $n 行文字，检查一下再整理")
                }
            }
        }
    }

    private fun ocr(uris: List<Uri>) {
        if (uris.isEmpty()) return
        busy = "ocr"
        say("正在识别 ${uris.size} 张截图…")
        Bg.run {
            val texts = ArrayList<String>(); var lastErr = ""
            // Images are processed one at a time. An error aborts only the current image, and
            // errors mentioning chat_ocr, PGRST202 or Could not find are shown as the backend not
            // being upgraded yet.
            for ((i, uri) in uris.withIndex()) try {
                val b64 = Base64.encodeToString(Media.jpeg(ctx, uri, 1800, 85), Base64.NO_WRAP)
                val job = Api.rpcObj("chat_ocr_start", jsonOf("img" to b64))
                val t0 = System.currentTimeMillis()
                // Polls every 1.2 s for up to 150 s per image. A timeout ends the loop quietly,
                // adding no text and no error for that image.
                while (System.currentTimeMillis() - t0 < 150_000) {
                    Thread.sleep(1200)
                    // A failed status poll is swallowed and retried on the next tick until the
                    // time limit.
                    val st = try { Api.rpcObj("course_ocr_status", jsonOf("jid" to job.str("job_id"))) }
                    catch (e: Exception) { null }
                    if (st == null) continue
                    when (st.str("status")) {
                        "done" -> { st.optJSONObject("result")?.optString("text")?.takeIf { it.isNotBlank() }?.let { texts.add(it.trim()) }; break }
                        "failed" -> throw ApiError(0, st.str("message").ifEmpty { "识别失败" })
                        else -> Bg.ui { say("正在识别第 ${i + 1}/${uris.size} 张截图… ${st.optInt("progress")}%") }
                    }
                }
            } catch (e: Exception) { lastErr = if (e.message.orEmpty().contains(Regex("chat_ocr|PGRST202|Could not find"))) "后台还没升级，暂时不能识别截图" else (e.message ?: "") }
            Bg.ui {
                busy = ""
                if (texts.isEmpty()) say(if (lastErr.isNotEmpty()) "没认出来：$lastErr" else "没认出文字，换一张清晰些的截图试试", true)
                else {
                    input?.let { et ->
                        val cur = et.text?.toString()?.trim() ?: ""
                        // OCR results are capped at 8000 characters, lower than the 20,000 limit
                        // for documents.
                        et.setText((if (cur.isEmpty()) texts.joinToString("\n\n")
                            else "$cur\n\n${texts.joinToString("\n\n")}").take(8000))
                    }
                    val n = texts.joinToString("\n").lines().count { it.isNotBlank() }
                    say("认出 $n 行文字，检查一下再整理")
                }
            }
        }
    }

    private fun cloudRun() {
        val text = input?.text?.toString()?.trim().orEmpty()
        // Guards against a second submission while any flow is running.
        if (busy.isNotEmpty()) return
        if (text.isEmpty()) return say("先粘贴群消息", true)
        busy = "cloud"
        say("已提交，AI 正在整理，大约需要半分钟到一分钟…")
        val cid = Store.cls!!.str("id")
        val msg = text // AI 整理是异步 RPC：提交 → 轮询 → 同步
        Bg.run {
            try {
                val job = Api.rpcObj("ingest_class_messages",
                    jsonOf("cid" to cid, "msg" to msg, "pub_date" to T.todayKey()))
                val t0 = System.currentTimeMillis()
                var res: JSONObject? = null
                // Polls every 3 s for up to 450 s. Unlike OCR, an error from a status poll aborts
                // the whole job through the outer catch.
                while (System.currentTimeMillis() - t0 < 450_000) {
                    Thread.sleep(3000)
                    val st = Api.rpcObj("ingest_job_status", jsonOf("jid" to job.str("job_id")))
                    when (st.str("status")) {
                        "done" -> { res = st; break }
                        "failed" -> throw ApiError(0, st.str("message").ifEmpty { "整理失败" })
                        else -> {
                            val s = (System.currentTimeMillis() - t0) / 1000
                            // Reports elapsed seconds, for example about 9 after the third poll.
                            // It sets status directly, so bad keeps its earlier value.
                            Bg.ui { status = "AI 正在整理，已等待 $s 秒…"; render() }
                        }
                    }
                }
                // If the loop ran out of time, res is still null, and the user is told to refresh
                // later.
                if (res == null) throw ApiError(0, "等太久了，稍后下拉刷新看看是否已加入日历")
                // A failed reload is ignored so the job result is still reported.
                try { Store.loadItems() } catch (_: Exception) {}
                val added = res.optInt("added")
                Bg.ui {
                    // The box is cleared only on success. On failure the text stays for another
                    // try.
                    busy = ""; input?.setText("")
                    say(if (added > 0) "整理完成，新增 $added 条事项 ✓"
                        else "整理完成，没有发现需要记录的事项")
                }
            } catch (e: Exception) { Bg.ui { busy = ""; say("整理失败：${e.message}", true) } }
        }
    }
}
