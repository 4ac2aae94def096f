package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Local
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.NoteCore
import com.brivovex.classcalendar.core.NoteCore.Op
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * 全屏备忘录：标题 + 一行一块（文字 / 清单 / 列表 / 编号），图片、手写和分割线各占一块。
 * 边写边存（停笔一会、离开页面、切到后台、返回时），新建的空备忘不留记录。
 */
class NotePage(a: Main, id: String?, private val kind: String = "") : Page(a) {
    private var id = id

    /** 一块：文字块带行属性（list）和载入时的原样 runs（文字没改就原样写回）；图片块带 op；hr 是分割线 */
    private class Blk(var attrs: Map<String, Any?> = emptyMap(), val img: Op? = null, val hr: Boolean = false,
                      val runs: List<NoteCore.Run> = emptyList()) {
        var ed: BlockEdit? = null; var mark: TextView? = null; lateinit var v: View
        val list get() = attrs["list"]?.toString() ?: ""
    }

    private val blocks = mutableListOf<Blk>()
    private var files = LinkedHashMap<String, String>()      /* 图片 key -> 云端文件 id（rich.f） */
    private val todo = mutableListOf<Pair<ImageView, String>>()  /* 本机没有、要下载的图片 */
    private lateinit var title: EditText
    private lateinit var box: LinearLayout
    private var cur: Blk? = null
    private var saved = ""       /* 上次载入 / 保存时的样子，没变就不存 */
    private var lastSig = ""     /* 记录的文字签名加标题，回到页面时看有没有在别处改过 */
    private var made = false     /* 记录是这页新建的 */
    private var gone = false
    private val saver = Runnable { save() }

    override val autoRender get() = false

    override fun build(): View {
        val more = ctx.text("⋯", 22f, C.text, BOLD).apply { pad(14, 2); press(0, 10); tap { menu() } }
        val root = scaffold("备忘录", more) { b ->
            title = plain(EditText(ctx), 21f).apply { hint = "标题"; typeface = BOLD; setSingleLine(true) }
            title.addTextChangedListener(watch { soon() })
            b.addView(title)
            box = ctx.col(); b.add(box, 4)
            // 点空白处接着最后一块写
            b.addView(View(ctx).apply { tap { blocks.lastOrNull { it.ed != null }?.ed?.let { focus(it, it.length()) } } }, lp(h = dp(200)))
        } as LinearLayout
        val bar = ctx.row().apply { pad(6, 4); setBackgroundColor(C.card) }
        listOf("清单" to { setList("unchecked") }, "列表" to { setList("bullet") }, "编号" to { setList("ordered") },
            "分割线" to { insert(Blk(hr = true)) }, "图片" to { pickImages() }, "手写" to { ink() }).forEach { (t, fn) ->
            bar.addView(ctx.text(t, 14f, C.text, SEMI).apply { gravity = Gravity.CENTER; pad(0, 10); press(0, 10); tap { fn() } }, lp(0, WRAP, 1f))
        }
        root.addView(ctx.hline()); root.addView(bar)
        return root
    }

    override fun onShow() {
        val rec = id?.let { Items.mineRecord(it) }
        // Changed elsewhere (EditPage) while this page was hidden: load again.
        if (blocks.isEmpty() || NoteStore.sig(rec) + (rec?.str("subject") ?: "") != lastSig) load()
    }
    override fun onHide() {
        save()
        // 这页新建、最后又删空了的备忘不留
        val r = id?.let { Items.mineRecord(it) } ?: return
        if (made && r.str("subject").isEmpty() && NoteStore.noteOf(r).isEmpty() && NoteStore.rawList(r).isEmpty()) {
            Items.deleteMine(r.str("id")); id = null; made = false; saved = ""
        }
    }
    override fun onAppPause() = save()
    override fun onBack(): Boolean { save(); return false }

    /** 记录 -> 一行一块 */
    private fun load() {
        val rec = id?.let { Items.mineRecord(it) }
        val ld = NoteStore.load(rec)
        files = NoteStore.fmap(rec); lastSig = NoteStore.sig(rec) + (rec?.str("subject") ?: "")
        title.setText(rec?.str("subject") ?: "")
        blocks.clear(); box.removeAllViews(); cur = null
        for (ln in NoteCore.lines(ld.ops)) {
            val txt = ln.runs.filter { it.img == null && !it.hr }
            if (txt.isNotEmpty() || ln.runs.isEmpty()) add(Blk(ln.attrs, runs = txt), txt.joinToString("") { it.t })
            ln.runs.forEach { r -> if (r.img != null) add(Blk(img = r.img)) else if (r.hr) add(Blk(hr = true)) }
        }
        if (blocks.lastOrNull()?.ed == null) add(Blk())
        paint(); fetch()
        // A stale rich part was rebuilt from the plain text: an empty snapshot makes the next save write it back.
        saved = if (ld.fresh) "" else snap(ops())
        if (rec == null) blocks[0].ed?.let { focus(it, 0); Dialogs.showKeyboard(it) }
    }

    private fun add(b: Blk, text: String = "", at: Int = blocks.size): Blk {
        blocks.add(at, b)
        b.v = when {
            b.img != null -> ImageView(ctx).apply {
                adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER; minimumHeight = dp(48); bg(C.mutedBg, 10)
                showImg(this, b.img); tap { NoteStore.localFile(ctx, NoteCore.imgKey(b.img))?.let { Media.preview(a, it.path) } }
            }
            b.hr -> ctx.col().apply { pad(0, 14); addView(ctx.hline()) }
            else -> {
                val ed = plain(BlockEdit(ctx), 16f).apply {
                    setText(text)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    onBackAtStart = { back(b) }
                    setOnFocusChangeListener { _, f -> if (f) cur = b }
                }
                ed.addTextChangedListener(watch { s ->
                    val i = s.indexOf('\n')
                    // Enter (or a pasted line break) splits the block; deleting re-enters with no newline left.
                    if (i >= 0) { val rest = s.substring(i + 1); s.delete(i, s.length); split(b, rest) } else soon()
                })
                val mark = ctx.text("", 16f, C.accent, BOLD).apply {
                    pad(2, 6, 8, 6); tap { if (b.list == "checked" || b.list == "unchecked") line(b, if (b.list == "checked") "unchecked" else "checked") }
                }
                b.ed = ed; b.mark = mark
                ctx.row().apply { gravity = Gravity.TOP; addView(mark); addView(ed, lp(0, WRAP, 1f)) }
            }
        }
        if (b.ed == null) b.v.setOnLongClickListener { Dialogs.sheet(ctx, "", listOf("删除"), setOf(0)) { drop(b) }; true }
        box.addView(b.v, at)
        if (b.ed == null) b.v.margins(v = 4)
        return b
    }

    private fun <T : EditText> plain(e: T, sp: Float): T = e.apply {
        background = null; pad(2, 6); textSize = sp; setTextColor(C.text); setHintTextColor(C.mutedText)
    }

    private fun watch(fn: (Editable) -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable) = fn(s)
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun focus(e: EditText, at: Int) { e.requestFocus(); e.setSelection(at.coerceIn(0, e.length())) }

    /** 清单勾选、列表圆点、编号（和 toPlain 一样数：清单行不打断编号，别的行从头数） */
    private fun paint() {
        var ord = 0
        for (b in blocks) {
            val l = b.list
            ord = when (l) { "ordered" -> ord + 1; "checked", "unchecked" -> ord; else -> 0 }
            val ed = b.ed ?: continue
            b.mark?.text = when (l) { "checked" -> "☑"; "unchecked" -> "☐"; "bullet" -> "•"; "ordered" -> "$ord."; else -> "" }
            b.mark?.visibility = if (b.mark?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            ed.paintFlags = if (l == "checked") ed.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else ed.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            ed.setTextColor(if (l == "checked") C.mutedText else C.text)
            ed.hint = if (blocks.size == 1) "写点什么…" else null
        }
    }

    private fun line(b: Blk, l: String) {
        b.attrs = b.attrs - "list" + (if (l.isEmpty()) emptyMap() else mapOf("list" to l)); paint(); soon()
    }

    /** 工具栏：当前块切到这种列表，已经是就取消 */
    private fun setList(l: String) {
        val b = cur?.takeIf { it in blocks } ?: blocks.first { it.ed != null }
        line(b, if (b.list == l || (l == "unchecked" && b.list == "checked")) "" else l)
    }

    private fun split(b: Blk, rest: String) {
        // Enter on an empty list line ends the list instead of adding another line.
        if (rest.isEmpty() && b.ed!!.length() == 0 && b.list.isNotEmpty()) { line(b, ""); return }
        val l = if (b.list == "checked") "unchecked" else b.list
        var at = blocks.indexOf(b); var last = b
        for (p in rest.split("\n")) last = add(Blk(if (l.isEmpty()) emptyMap() else mapOf("list" to l)), p, ++at)
        paint(); soon()
        last.ed?.let { focus(it, if ('\n' in rest) it.length() else 0) }
    }

    /** 光标在开头按退格：先去掉列表标记，再删上面的图片 / 分割线，否则并进上一块 */
    private fun back(b: Blk) {
        if (b.list.isNotEmpty()) { line(b, ""); return }
        val p = blocks.getOrNull(blocks.indexOf(b) - 1) ?: return
        val pe = p.ed ?: run { drop(p); return }
        val n = pe.length(); pe.append(b.ed!!.text); focus(pe, n); drop(b)
    }

    private fun drop(b: Blk) {
        blocks.remove(b); box.removeView(b.v); if (cur === b) cur = null
        if (blocks.none { it.ed != null }) add(Blk())
        paint(); soon()
    }

    /** 分割线、图片插在当前块后面；后面没有文字块就补一个接着写 */
    private fun insert(nb: Blk) {
        val at = (blocks.indexOf(cur).takeIf { it >= 0 } ?: blocks.lastIndex) + 1
        add(nb, at = at)
        if (blocks.getOrNull(at + 1)?.ed == null) add(Blk(), at = at + 1).ed?.let { focus(it, 0) }
        paint(); soon()
    }

    private fun pickImages() = Media.pickImages(a, true) { uris ->
        Bg.load({ uris.map { Media.jpeg(ctx, it, 1600, 85) to Media.jpeg(ctx, it, 320, 70) } }) { r, e ->
            r?.forEach { (b, t) -> addImage(b, "jpg", "image/jpeg", t) } ?: ctx.toast(e?.message ?: "读不了这张图片")
        }
    }

    /** 先存到本机并放进备忘，再在后台上传；传好后文件 id 记进 rich.f */
    private fun addImage(bytes: ByteArray, ext: String, mime: String, thumb: ByteArray?) {
        val k = Local.id("i"); val f = NoteStore.keep(ctx, k, ext, bytes)
        // Built through opsOf so the embed has the same shape as one read from a stored delta.
        insert(Blk(img = NoteStore.opsOf(JSONArray().put(jsonOf("insert" to jsonOf("image" to f.name),
            "attributes" to jsonOf("data-custom" to "k=$k")))).first()))
        save()
        val item = id ?: return
        Bg.load({ NoteStore.upload(item, f.name, mime, bytes, thumb) }) { fid, e ->
            if (fid == null) { ctx.toast("图片先存在这台手机上，上传没成功：${e?.message ?: ""}"); return@load }
            files[k] = fid
            NoteStore.patch(item) { r -> r.optJSONObject("rich")?.let { ri -> (ri.optJSONObject("f") ?: JSONObject().also { ri.put("f", it) }).put(k, fid) } }
        }
    }

    private fun showImg(iv: ImageView, op: Op) {
        val k = NoteCore.imgKey(op)
        NoteStore.localFile(ctx, k)?.let { Media.show(iv, it.path, 1400); return }
        (op.embed?.get("image") as? String)?.takeIf { it.startsWith("data:") }?.let { Media.show(iv, it, 1400); return }
        if (files.containsKey(k)) todo += iv to k
    }

    /** 本机没有的图片：一张张下载（共用一份 file_list），存到本机再显示 */
    private fun fetch() {
        val item = id ?: return; val jobs = todo.toList(); val fm = HashMap(files); todo.clear()
        if (jobs.isNotEmpty()) Bg.run {
            val fl = mutableListOf<JSONObject>()
            for ((iv, k) in jobs) try {
                val (b, m) = NoteStore.download(item, fm[k] ?: continue, fl) ?: continue
                val f = NoteStore.keep(ctx, k, if (m == "image/png") "png" else "jpg", b)
                Bg.ui { Media.show(iv, f.path, 1400) }
            } catch (_: Exception) {}
        }
    }

    /** 手写：一块画板，存成 PNG 当图片放进备忘 */
    private fun ink() {
        Dialogs.hideKeyboard(view)
        val pad = Ink(ctx).apply { bg(Color.WHITE, 12, C.line) }
        lateinit var d: Dialog
        val root = ctx.col().apply { pad(16, 18, 16, 12) }
        root.addView(ctx.text("手写", 17f, C.text, BOLD))
        root.addView(pad, lp(h = dp(300)).also { it.topMargin = dp(12) })
        val acts = ctx.row().apply { gravity = Gravity.END; margins(top = 8) }
        listOf("清空" to { pad.paths.clear(); pad.invalidate() }, "取消" to { d.dismiss() }, "放进备忘" to {
            d.dismiss(); if (pad.paths.isNotEmpty()) pad.shot().let { (png, jpg) -> addImage(png, "png", "image/png", jpg) }
        }).forEach { (t, fn) -> acts.addView(ctx.text(t, 15f, if (t == "放进备忘") C.accent else C.sub, BOLD).apply { pad(14, 10); press(0, 10); tap { fn() } }) }
        root.addView(acts)
        d = Dialogs.show(ctx, root, true)
    }

    /** 块 -> delta ops：每块一行，文字块的行属性放在它的换行上 */
    private fun ops(): List<Op> = blocks.flatMap { b ->
        val t = b.ed?.text?.toString() ?: ""
        val body = when {
            b.img != null -> listOf(b.img)
            b.hr -> listOf(Op(null, mapOf("divider" to true)))
            b.runs.isNotEmpty() && b.runs.joinToString("") { it.t } == t -> b.runs.map { Op(it.t, attrs = it.a ?: emptyMap()) }
            else -> listOfNotNull(t.takeIf { it.isNotEmpty() }?.let { Op(it) })
        }
        body + Op("\n", attrs = if (b.ed != null) b.attrs else emptyMap())
    }

    private fun snap(ops: List<Op>) = title.text.toString() + "\u0001" + ops.joinToString("") { NoteStore.opJson(it).toString() }

    private fun soon() { Bg.main.removeCallbacks(saver); Bg.main.postDelayed(saver, 1500) }

    private fun save() {
        Bg.main.removeCallbacks(saver)
        if (gone || blocks.isEmpty()) return
        val ops = ops(); val s = snap(ops); if (s == saved) return
        val p = NoteCore.toPlain(ops)
        // Without a title, the first written line (or list item) stands in, as in EditPage.
        val subj = title.text.toString().trim().ifEmpty {
            (p.note.lines() + p.list.map { it.t }).firstOrNull { it.isNotBlank() && it != "[图片]" }?.trim()?.take(60) ?: ""
        }
        if (id?.let { Items.mineRecord(it) } == null) {
            if (subj.isEmpty() && p.imgs.isEmpty()) return
            if (id == null) { id = Local.id("p"); made = true }
        }
        val f = jsonOf("subject" to subj, "note" to p.note, "rich" to jsonOf("s" to NoteCore.sigOf(p.note, p.list),
            "f" to JSONObject(files), "d" to NoteStore.toJson(ops)), "upd" to System.currentTimeMillis())
        // An absent list clears it (NoteStore.save drops list when f leaves it out).
        if (p.list.isNotEmpty()) f.put("list", MemoCore.toJson(p.list.map { MemoCore.Li(it.t, it.d) }))
        NoteStore.save(id!!, f, kind)
        saved = s; lastSig = NoteCore.sigOf(p.note, p.list) + subj
    }

    private fun menu() {
        save()
        val id = id ?: run { ctx.toast("先写点内容"); return }
        val rec = Items.mineRecord(id) ?: return
        val done = rec.optBoolean("done")
        Dialogs.sheet(ctx, "", listOf(if (rec.optBoolean("pin")) "取消置顶" else "置顶",
            if (done) "标成没完成" else "完成", "时间 / 类型", "删除"), setOf(3)) { i ->
            when (i) {
                0 -> ctx.toast(if (Items.togglePin(id)) "已置顶" else "已取消置顶")
                1 -> { NoteStore.patch(id) { it.put("done", !done) }; ctx.toast(if (done) "已标成没完成" else "已完成") }
                2 -> a.push(EditPage(a, id))
                else -> Dialogs.confirm(ctx, "删除这条备忘？", "", "删除", true) {
                    val keys = blocks.mapNotNull { b -> b.img?.let { NoteCore.imgKey(it) } }.filter { it.isNotEmpty() }
                    NoteStore.dir(ctx).listFiles()?.filter { f -> keys.any { f.name.startsWith("$it.") } }?.forEach { it.delete() }
                    Items.deleteMine(id); gone = true; ctx.toast("已删除"); close()
                }
            }
        }
    }

    /** 手写画板：手指画线，白底存图 */
    private class Ink(ctx: Context) : View(ctx) {
        val paths = mutableListOf<Path>()
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = ctx.dp(3).toFloat(); color = Color.BLACK
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }

        override fun onDraw(c: Canvas) { paths.forEach { c.drawPath(it, pen) } }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> paths += Path().apply { moveTo(e.x, e.y); lineTo(e.x + 0.5f, e.y) }
                MotionEvent.ACTION_MOVE -> paths.lastOrNull()?.lineTo(e.x, e.y)
            }
            invalidate(); return true
        }

        /** PNG of the strokes on white, and a small JPEG thumbnail of it */
        fun shot(): Pair<ByteArray, ByteArray> {
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(b).apply { drawColor(Color.WHITE); paths.forEach { drawPath(it, pen) } }
            fun enc(x: Bitmap, f: Bitmap.CompressFormat) = ByteArrayOutputStream().also { x.compress(f, 85, it) }.toByteArray()
            return enc(b, Bitmap.CompressFormat.PNG) to enc(Bitmap.createScaledBitmap(b, width / 3, height / 3, true), Bitmap.CompressFormat.JPEG)
        }
    }

    /** 笔记里的一个文字块：光标在开头按退格时回调 onBackAtStart */
    class BlockEdit(ctx: Context) : EditText(ctx) {
        var onBackAtStart: (() -> Unit)? = null

        override fun onCreateInputConnection(info: EditorInfo): InputConnection? =
            super.onCreateInputConnection(info)?.let { BlockEditInputConnection(it, this) }
    }
}
