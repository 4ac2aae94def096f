/*
 * Lists the attachments of one item and lets the user open them, add them (images, PDF or Office
 * files) or delete them. onShow starts load once, load fetches file_list in the background and
 * stores the rows in list, and render rebuilds the body from list, err, status and busy. Uploads
 * go through file_begin, then one file_part per chunk, then file_end and an optional file_thumb,
 * with progress shown through say. Opening fetches every part with file_get, writes the bytes to
 * the cache directory and reuses that file on later opens.
 */
package com.brivovex.classcalendar.ui

import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// 附件页（图片 / PDF / Office），分块上传与下载
// （对接 API：file_list / file_begin / file_part / file_end / file_thumb / file_get / file_del）。
//
// key: 以 "c" 开头时附件挂到班级（全班可见），其余只有自己能看到。
class FilesPage(a: Main, private val key: String) : Page(a) {

    /**
     * This page draws itself by calling render() on its own: after load, after each say message
     * and when an upload starts or ends.
     */
    override val autoRender = false

    private lateinit var body: LinearLayout
    /**
     * Null means the list has not loaded yet. render then shows the loading line and onShow keeps
     * retrying, so a failed first load is retried on the next show.
     */
    private var list: List<JSONObject>? = null
    private var err = ""
    private var status = ""
    private var busy = false
    private val chunkSize = 614400      // 每段 600 KB（BASE64 后约 819 KB）

    /**
     * The map is kept only for the life of this page. An entry is used only while its file still
     * exists on disk.
     */
    private val cache = HashMap<String, File>()        // 已下载的文件缓存（按附件 id）

    override fun build(): View {
        return scaffold("附件", body = { c -> body = c })
    }

    override fun onShow() {
        if (list == null) load()
    }

    // key 以 "c" 开头时取当前班级 id，否则为 null
    private val cid: String?
        get() = if (key.startsWith("c")) Store.cls?.str("id") else null

    // key 去掉开头的 "c" 就是要附到的事项
    private val itemRef: String
        get() = if (key.startsWith("c")) key.substring(1) else key

    /**
     * Write access comes from any one of three things: the item is the user's own, the user has
     * the can_edit permission, or a store item with the same id was created by the current uid. If
     * the item is not found, the user cannot write, so there is no add button and long-press
     * delete does nothing.
     */
    private fun canWrite(): Boolean {
        val it = Items.find(key) ?: return false
        if (it.mine) return true
        if (Store.can("can_edit")) return true
        return Store.items.any { obj -> obj.opt("id").toString() == it.id && obj.str("created_by") == Api.uid }
    }

    private fun load() {
        // A response that is not a JSON array is treated as an empty list.
        Bg.load({ (Api.rpc("file_list", jsonOf("cid" to cid, "item" to itemRef)) as? JSONArray)?.objs() ?: emptyList() }) { r, e ->
            if (r == null) err = e?.message ?: "加载失败" else { list = r; err = "" }
            render()
        }
    }

    override fun render() {
        view
        val b = body
        keepScroll(b)
        val it = Items.find(key)
        b.addView(ctx.text(it?.title ?: "附件", 17f, C.text, BOLD, 2))
        add(b, ctx.text(if (cid != null) "全班都能看到" else "只有你自己能看到", 12.5f, C.sub), top = 4)

        if (status.isNotEmpty()) add(b, ctx.text(status, 13f, C.accent).also { it.bg(C.selected, 10); it.pad(12, 8) }, top = 10)
        if (err.isNotEmpty()) add(b, ctx.text(err, 13f, C.red), top = 10)

        val l = list
        // While the list is loading, render returns early, so the add button is not shown.
        if (l == null) {
            add(b, ctx.text("加载中…", 14f, C.sub), top = 14)
            return
        } else if (l.isEmpty()) {
            b.addView(empty(ctx, "📎", "还没有附件", if (canWrite()) "可以加图片、PDF、Word、Excel、PPT，单个最多 20MB" else ""))
        } else {
            val card = ctx.card(padDp = 4, radius = 18).also { it.margins(top = 12) }
            l.forEachIndexed { i, o ->
                if (i > 0) card.addView(hline(ctx))
                val mime = o.str("mime")
                val ico = when {
                    mime.startsWith("image/") -> "🖼"
                    mime.contains("pdf") -> "📕"
                    mime.contains("word") || mime.contains("document") -> "📘"
                    mime.contains("sheet") || mime.contains("excel") -> "📗"
                    mime.contains("presentation") || mime.contains("powerpoint") -> "📙"
                    else -> "📄"
                }
                card.addView(cell(ctx, ico, o.str("name"),
                    Media.size(o.optLong("size")) + (if (o.str("by_name").isNotEmpty()) " · " + o.str("by_name") else ""),
                    "打开") { open(o) }.also { row ->
                    row.setOnLongClickListener {
                        // After the user confirms, the delete runs in the background and a
                        // successful delete reloads the list.
                        if (canWrite()) Dialogs.confirm(ctx, "删除附件「" + o.str("name") + "」？", "", "删除", true) {
                            Bg.load({ Api.rpc("file_del", jsonOf("fid" to o.str("id"))) }) { _, e2 ->
                                if (e2 != null) toast(a, e2.message ?: "") else { toast(a, "已删除"); load() }
                            }
                        }
                        // Returning true consumes the long press.
                        true
                    }
                })
            }
            b.addView(card)
            if (canWrite()) add(b, ctx.text("长按附件可以删除", 12f, C.mutedText).also { it.gravity = Gravity.CENTER }, top = 8)
        }

        if (canWrite()) {
            add(b, ctx.button(if (busy) "正在上传…" else "📎 添加图片 / 文件") {
                // Taps are ignored while an upload is in progress.
                if (!busy) Media.pickFiles(a) { uris -> upload(uris) }
            }, top = 16)
        }
    }

    // 逐个上传，进度写在 status 上
    private fun upload(uris: List<Uri>) {
        // An empty selection returns here, so busy is never set.
        if (uris.isEmpty()) return
        busy = true; render()
        Bg.run {
            var ok = 0
            for (uri in uris) {
                // A generic name, or one without an extension, is replaced by a .jpg name made
                // from today's key without dashes and the last four digits of the current millis
                // (0 to 9999).
                val nameIn = Media.name(ctx, uri).let { if (it == "文件" || !it.contains('.')) "图片" + T.todayKey().replace("-", "") + "_" + (System.currentTimeMillis() % 10000) + ".jpg" else it }
                val err = try {
                    val isImageName = Media.mimeOf(nameIn).startsWith("image/") || ctx.contentResolver.getType(uri)?.startsWith("image/") == true
                    // A GIF is sent as it is; other images are re-encoded as JPEG and named so.
                    val recode = isImageName && !nameIn.endsWith(".gif")
                    val data = if (recode) Media.jpeg(ctx, uri, 2400, 85) else Media.bytes(ctx, uri)
                    // The size limit is checked after re-encoding. continue skips this file
                    // without counting it in ok.
                    if (data.size > 20 * 1024 * 1024) { say("「" + nameIn + "」太大了（单个最多 20MB）"); continue }
                    // This is ceiling division, and an empty file still gets one part. Example:
                    // 1,500,000 bytes gives (1,500,000 + 614,399) / 614,400 = 3 parts.
                    val nParts = maxOf(1, (data.size + chunkSize - 1) / chunkSize)
                    say("正在上传「" + nameIn + "」…")
                    // 开始
                    val name2 = if (recode && !Regex(".*\\.(jpe?g)\$").matches(nameIn.lowercase())) nameIn.substringBeforeLast('.') + ".jpg" else nameIn
                    val fid = Api.rpcObj("file_begin", jsonOf("cid" to cid, "item" to itemRef, "fname" to name2, "fmime" to Media.mimeOf(name2), "fsize" to data.size, "nparts" to nParts)).str("id")
                    // 一段一段传
                    for (n in 0 until nParts) {
                        // Here a is the byte offset and shadows the page's a. Example: part n = 2
                        // covers bytes 1,228,800 up to min(size, 1,843,200).
                        val a = n * chunkSize
                        val seg = data.copyOfRange(a, minOf(data.size, a + chunkSize))
                        Api.rpc("file_part", jsonOf("fid" to fid, "n" to n, "b64" to Base64.encodeToString(seg, Base64.NO_WRAP)))
                        // With 3 parts the progress reads 33%, 66% and then 100%.
                        say("正在上传「" + name2 + "」… " + ((n + 1) * 100 / nParts) + "%")
                    }
                    Api.rpc("file_end", jsonOf("fid" to fid))
                    // If the thumbnail fails, the error is ignored, so the file still counts as
                    // uploaded.
                    if (isImageName) try { Api.rpc("file_thumb", jsonOf("fid" to fid, "b64" to Base64.encodeToString(Media.jpeg(ctx, uri, 360, 55), Base64.NO_WRAP))) } catch (_: Exception) { }
                    ok++; say("「" + name2 + "」上传好了 ✓"); null
                } catch (e: Exception) { e }
                if (err != null) say("「" + nameIn + "」上传失败：" + err.message)
            }
            // The list is reloaded only if at least one file uploaded. Otherwise the page only
            // redraws to clear the busy label.
            Bg.ui { busy = false; if (ok > 0) load() else render() }
        }
    }

    /**
     * Status updates come from the upload's background thread, so they are posted to the UI thread
     * before render.
     */
    private fun say(s: String) { Bg.ui { status = s; render() } }

    // 分段下载 → 缓存到磁盘 → 打开
    private fun open(f: JSONObject) {
        toast(a, "正在打开…")
        Bg.load({
            val cached = cache[f.str("id")]
            if (cached != null && cached.exists()) return@load cached
            val out = ByteArrayOutputStream()
            // A missing or zero part count still fetches one part.
            val nParts = maxOf(1, f.optInt("parts"))
            for (n in 0 until nParts) {
                val resp = Api.rpc("file_get", jsonOf("fid" to f.str("id"), "n" to n))
                // Several response shapes are accepted: the first element of an array, an object
                // nested under "file_get", a plain string, or an object holding "data" or "b64".
                val one = (if (resp is JSONArray) resp.opt(0) else resp).let {
                    if (it is JSONObject && !it.has("data") && it.has("file_get")) it.opt("file_get") else it
                }
                val data = when (one) { is String -> one; is JSONObject -> one.optString("data").ifEmpty { one.optString("b64") }; else -> null } ?: ""
                // An empty part aborts the whole download, so a partial file is never written.
                if (data.isEmpty()) throw ApiError(0, "附件第 " + (n + 1) + " 段没有下载到，请重试")
                // Characters outside the base64 alphabet, such as line breaks, are removed before
                // decoding.
                out.write(Base64.decode(data.replace(Regex("[^A-Za-z0-9+/=]"), ""), Base64.DEFAULT))
            }
            if (out.size() == 0) throw ApiError(0, "附件是空的，请上传者重新上传")
            val dir = File(ctx.cacheDir, "att").also { it.mkdirs() }
            // The name is the first 8 characters of the id plus the attachment name, with runs of
            // path characters and whitespace turned into "_". For example, "my report.pdf" becomes
            // "…_my_report.pdf".
            val safe = f.str("id").take(8) + "_" + f.str("name").replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
            val file = File(dir, safe)
            file.writeBytes(out.toByteArray())
            cache[f.str("id")] = file
            file
        }) { file, e ->
            if (file == null) { Dialogs.alert(ctx, "打开失败", e?.message ?: "") }
            else {
                // If the server gave no mime type, it is guessed from the file name.
                val mime = f.str("mime").ifEmpty { Media.mimeOf(f.str("name")) }
                if (mime.startsWith("image/")) {
                    // Images are previewed through a data URI that holds the whole file; every
                    // other type is handed to Media.open.
                    Media.preview(a, "data:" + mime + ";base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                } else {
                    Media.open(a, file, mime)
                }
            }
        }
    }
}
