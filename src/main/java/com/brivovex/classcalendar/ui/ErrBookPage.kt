/*
 * Shows an error-question notebook in one of two modes, picked by whether the page was given a
 * book id: a two-column shelf of all books, or one book's notes as cards with keyword search and a
 * mastered filter. Every render rebuilds the body from ErrBook data, and any exception is shown
 * inside the page. Notes and books are changed in dialog panels (edit and bookEdit) that write
 * through ErrBook and then re-render, push a new page or close this one. The search keyword and
 * filter are page fields, so they survive each re-render.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.ErrBook
import com.brivovex.classcalendar.core.Local
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/** 错题本：书架 → 某一本的错题列表（卡片）→ 录题/编辑面板。 */
class ErrBookPage(a: Main, private val bookId: String? = null) : Page(a) {
    /**
     * Set only by the scaffold callback in build, so shelf and book can run only after the view
     * exists; render reads view first for this reason.
     */
    private lateinit var body: LinearLayout
    /**
     * q is applied only when the keyboard search action fires. filter is the segment index: 0
     * shows all notes, 1 shows pending notes, 2 shows mastered notes.
     */
    private var q = ""; private var filter = 0

    override fun build(): View {
        val add = ctx.text("＋ 收录", 14f, C.accent, BOLD).apply {
            pad(12, 8); press(C.selected, 12)
            tap { edit(null) }
        }
        return scaffold("错题本", add) { body = it }
    }
    override fun render() {
        // 先取一次 view，让页面建好
        view
        keepScroll(body)
        // Errors from reading ErrBook data or from building views end up in the body through err
        // instead of escaping render.
        try {
            if (bookId == null) shelf() else book()
        } catch (e: Exception) {
            err(body, e)
        }
    }

    private fun shelf() {
        toolHead(body, "错过的题，是最好的老师",
            "按学科整理错题，题目可以直接拍照，复习时一道道标记掌握。")
        val books = ErrBook.books(); val notes = ErrBook.notes()
        // unfiled 本只在有散题时才出现
        val shown = books.filter { b -> b.str("id") != "unfiled" || notes.any { it.str("bookId") == "unfiled" } }
        // The totals cover every note, including notes in the unfiled book; pending means not
        // marked mastered.
        body.add(ctx.text("${shown.size} 本 · ${notes.size} 道错题 · 待复习 ${notes.count { !it.optBoolean("mastered") }} 道",
            13f, C.sub), 10)
        // Holds the current two-cover row. Even indices start a new row and odd indices join it,
        // so five books give rows of 2, 2 and 1.
        var row: LinearLayout? = null
        shown.forEachIndexed { i, b ->
            if (i % 2 == 0) {
                val r = ctx.row()
                row = r
                body.addView(r, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            }
            // Per-book counts: a book with 5 notes, 2 of them mastered, shows "5 道 · 待复习 3".
            val its = notes.filter { it.str("bookId") == b.str("id") }
            val mastered = its.count { it.optBoolean("mastered") }
            val cover = ctx.col().apply {
                pad(14, 14)
                press(C.c(ErrBook.colour(b)), 16)
                tap { a.push(ErrBookPage(a, b.str("id"))) }
                addView(ctx.text(b.str("subject"), 12f, C.c("#3c4650"), SEMI))
                addView(ctx.text(b.str("name"), 16f, C.c("#1e2a32"), BOLD, 2).apply { margins(t = 4) })
                addView(ctx.text("${its.size} 道 · 待复习 ${its.size - mastered}", 12f,
                    C.c("#4b5660")).apply { margins(t = 8) })
            }
            // row is non-null here because index 0 always creates it before any cover is added.
            // Only the right-hand cover gets the gap margin.
            row!!.addView(cover, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i % 2 == 1) leftMargin = dp(10)
            })
        }
        // With an odd count, a blank weight-1 view fills the last row so the single cover keeps
        // half width.
        if (shown.size % 2 == 1) row?.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(10) })
        // Passing null opens the panel in create mode; saving there pushes a page for the new
        // book.
        body.add(ctx.button("＋ 新建一本错题本", C.selected, C.accent)
            { bookEdit(null) }, 16)
        body.add(ctx.text("错题和图片只保存在这台手机上。", 12f, C.mutedText)
            .also { it.gravity = Gravity.CENTER }, 10)
    }

    private fun book() {
        // If the book no longer exists, only an empty state is shown and nothing else is built.
        val b = ErrBook.books().firstOrNull { it.str("id") == bookId } ?: run {
            body.addView(ctx.empty("📚", "这本错题本不在了")); return
        }
        val allNotes = ErrBook.notes().filter { it.str("bookId") == bookId }
        // 本的色带卡头
        val head = ctx.col().apply {
            pad(16, 14)
            bg(C.c(ErrBook.colour(b)), 16)
        }
        head.addView(ctx.text(b.str("subject"), 12f, C.c("#3c4650"), SEMI))
        head.addView(ctx.text(b.str("name"), 19f, C.c("#1e2a32"), HEAVY))
        head.addView(ctx.text("收录 ${allNotes.size} 道 · 已掌握 ${allNotes.count { it.optBoolean("mastered") }} 道",
            12.5f, C.c("#4b5660")).apply { margins(t = 4) })
        // The unfiled book gets no edit link, so it cannot be renamed or removed from here.
        if (bookId != "unfiled") {
            head.add(ctx.text("整理这本 ›", 13f, C.c("#2d3a8c"), SEMI).apply {
                tap { bookEdit(b) }
            }, 6)
        }
        body.addView(head)
        val search = ctx.input("搜题干、答案、错因", q).also {
            // 按回车时才按关键字重绘
            it.setOnEditorActionListener { _, _, _ ->
                q = it.text.toString(); render(); true
            }
            it.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
        }
        body.add(search, 12)
        // Changing the segment keeps the current keyword, because q is a field.
        body.add(Seg(ctx, listOf("全部", "待复习", "已掌握"), filter) { filter = it; render() }, 10)
        // A note passes when filter is 0, or when its mastered flag equals (filter == 2), so
        // filter 1 keeps unmastered notes. Its four text fields are joined and matched
        // case-insensitively; a blank q matches everything. The result is shown in the reverse of
        // the stored order.
        val notes = allNotes.filter { n ->
            (filter == 0 || (filter == 2) == n.optBoolean("mastered")) &&
            listOf("question", "answer", "reason", "analysis").joinToString(" ") { k -> n.str(k) }
                .lowercase().contains(q.trim().lowercase())
        }.reversed()
        // The message differs between a book with no notes at all and a keyword or filter that
        // matches none.
        if (notes.isEmpty()) {
            body.addView(ctx.empty("📝",
                if (allNotes.isEmpty()) "这本还等着第一道题" else "没有匹配的错题",
                if (allNotes.isEmpty()) "点右上角「收录」，题目照片也能直接放进来。" else ""))
            return
        }
        // At most 60 cards are built per render; matching notes past that are not shown.
        for (n in notes.take(60)) {
            val card = ctx.card(14, 18).apply { margins(t = 10) }
            // 头：掌握状态 + 时间 + 更多
            val top = ctx.row().apply {
                addView(ctx.chip(if (n.optBoolean("mastered")) "已掌握" else "待复习",
                    if (n.optBoolean("mastered")) C.green else C.red,
                    C.alpha(if (n.optBoolean("mastered")) C.green else C.red, 0.12f), 12f)
                    .apply { pad(8, 2) })
                addView(ctx.text(n.str("createTime"), 12f, C.sub).apply { pad(8, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ctx.text("⋯", 20f, C.sub).apply { pad(8, 0)
                    tap {
                        Dialogs.sheet(ctx, "",
                            listOf(if (n.optBoolean("mastered")) "改为待复习" else "标记掌握", "编辑", "删除"),
                            setOf(2)) { i ->
                            when (i) {
                                // Index 0 flips the mastered flag at once; delete asks for
                                // confirmation first. Both re-render the page so counts and
                                // filters update.
                                0 -> { ErrBook.toggleMastered(n.opt("id").toString()); render() }
                                1 -> edit(n)
                                else -> Dialogs.confirm(ctx, "删除这道错题和它的图片？", "", "删除", true) {
                                    ErrBook.delNote(n.opt("id").toString()); render()
                                }
                            }
                        }
                    }
                })
            }
            card.addView(top)
            // A note with an empty question still gets a title line.
            card.add(ctx.text(n.str("question").ifEmpty { "图片错题" }, 15.5f, C.text, SEMI)
                .apply { setTextIsSelectable(true) }, 8)
            // 图片横滑
            val imgs = n.optJSONArray("images")?.objs() ?: emptyList()
            if (imgs.isNotEmpty()) {
                val strip = ctx.row()
                // At most six thumbnails are shown, and images whose stored photo data is empty
                // are skipped.
                for (m in imgs.take(6)) {
                    val src = ErrBook.photo(m.str("id"))
                    if (src.isEmpty()) continue
                    val iv = ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        bg(C.mutedBg, 10)
                        clipToOutline = true
                        Media.show(this, src, 400)
                        setOnClickListener { Media.preview(a, src) }
                    }
                    strip.addView(iv, LinearLayout.LayoutParams(dp(88), dp(88)).apply { rightMargin = dp(6) })
                }
                card.add(HorizontalScrollView(ctx).apply { addView(strip) }, 8)
            }
            // Each field appears only when it is non-empty, as a bold label followed by the plain
            // value.
            listOf("answer" to "答案", "reason" to "错误原因", "analysis" to "解析与笔记").forEach { (k, t) ->
                if (n.str(k).isEmpty()) return@forEach
                val line = SpannableStringBuilder()
                // The bold span covers only the label and colon, not the value appended after it.
                line.append("$t：", StyleSpan(Typeface.BOLD), 0)
                line.append(n.str(k))
                card.add(ctx.text(line, 14f, C.text).apply { setTextIsSelectable(true) }, 6)
            }
            body.addView(card)
        }
    }

    /** 录题/编辑面板：本子、题干、答案/原因/笔记、图片缩略图条。 */
    private fun edit(x: JSONObject?) {
        // Builds a dialog panel that edits a copy of the note's state (sel, mastered, imgs) and
        // writes it to ErrBook only when save succeeds; cancelling leaves storage untouched.
        val books = ErrBook.books()
        val defaultBook = x?.str("bookId") ?: bookId
        // The default book is the note's own book, then this page's book, then the first book.
        // indexOfFirst gives -1 when nothing matches, and maxOf clamps that to 0.
        var sel = maxOf(0, books.indexOfFirst { it.str("id") == (defaultBook ?: books[0].str("id")) })
        var mastered = x?.optBoolean("mastered") == true
        // Existing images keep their stored ids; images picked here get fresh ids from Local.id.
        val imgs = (x?.optJSONArray("images")?.objs() ?: emptyList())
            .map { it.str("id") to ErrBook.photo(it.str("id")) }.toMutableList() // id → 图片数据
        val box = ctx.col().apply { pad(20, 18, 20, 18) }
        // Assigned at the end by Dialogs.show; the save handler uses it only after the dialog is
        // showing.
        lateinit var dlg: Dialog
        box.addView(ctx.text(if (x == null) "收录一道错题" else "编辑这道错题", 18f, C.text, BOLD))

        // 放进哪本：点击弹本子列表切换
        val bookPick = ctx.text("", 15f, C.text, SEMI).apply {
            pad(14, 12); bg(C.mutedBg, 12)
            fun paint() { text = "📚 ${books[sel].str("name")}  ⌄" }
            paint()
            // Choosing a book changes only sel and the label; the note moves only when it is
            // saved.
            setOnClickListener { Dialogs.sheet(ctx, "放进哪本", books.map { it.str("name") }) { sel = it; paint() } }
        }
        box.add(bookPick, 12)

        val question = ctx.input("题干（也可以只放图片）", x?.str("question") ?: "", true)
        val answer = ctx.input("答案", x?.str("answer") ?: "", true).apply { minLines = 2 }
        val reason = ctx.input("错误原因", x?.str("reason") ?: "")
        val analysis = ctx.input("解析与笔记", x?.str("analysis") ?: "", true).apply { minLines = 2 }
        // The inputs are created in advance but added in display order around the thumbnail strip.
        box.add(question, 10)

        // 图片缩略图条：点图片移除，点「＋」添加
        val thumbs = ctx.row()
        // Rebuilds the whole strip, including the add tile, after every addition or removal.
        fun paintThumbs() {
            thumbs.removeAllViews()
            for (m in imgs) {
                val iv = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    bg(C.mutedBg, 10)
                    clipToOutline = true
                    Media.show(this, m.second, 300)
                    setOnClickListener {
                        Dialogs.confirm(ctx, "移除这张图片？", "", "移除", true) {
                            // Removes the exact pair this thumbnail was built from.
                            imgs.remove(m); paintThumbs()
                        }
                    }
                }
                thumbs.addView(iv, LinearLayout.LayoutParams(dp(70), dp(70)).apply { rightMargin = dp(6) })
            }
            val plus = ctx.text("＋\n图片", 13f, C.accent, SEMI).apply {
                gravity = Gravity.CENTER
                bg(C.selected, 10)
                tap {
                    // Stops the picker from opening once six images are attached.
                    if (imgs.size >= 6) {
                        toast(a, "一题最多 6 张图片")
                        return@tap
                    }
                    Media.pickImages(a, true) { uris ->
                        Bg.load({
                            // 读取并转换选中的图片，最多补足 6 张
                            uris.take(6 - imgs.size).map { Local.id("img") to Media.dataUrl(ctx, it) }
                        }) { r, e ->
                            if (r == null) toast(a, e?.message.orEmpty())
                            else { imgs += r; paintThumbs() }
                        }
                    }
                }
            }
            thumbs.addView(plus, LinearLayout.LayoutParams(dp(70), dp(70)))
        }
        paintThumbs()
        box.add(HorizontalScrollView(ctx).apply { addView(thumbs) }, 10)

        box.add(answer, 10)
        box.add(reason, 10)
        box.add(analysis, 10)
        box.add(Toggle(ctx, "已经掌握", "", mastered) { mastered = it }, 6)
        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        box.add(err, 6)

        // New notes pass a null id. Any exception, such as a save rejected by ErrBook, is shown in
        // the red line, and the dialog stays open with the entered text.
        box.add(ctx.button("保存") {
            try {
                ErrBook.saveNote(x?.opt("id")?.toString(), books[sel].str("id"), question.text.toString(),
                    answer.text.toString(), reason.text.toString(), analysis.text.toString(), mastered, imgs)
                Dialogs.hideKeyboard(box); dlg.dismiss(); toast(a, "保存好了"); render()
            } catch (e: Exception) { err.text = e.message; err.visibility = View.VISIBLE }
        }, 10)
        dlg = Dialogs.show(ctx, ScrollView(ctx).apply { addView(box) }, true)
    }

    /** 本子编辑：学科、名称、封面色；已有的本子可以移走（错题转入「未分类」）。 */
    private fun bookEdit(b: JSONObject?) {
        val box = ctx.col().apply { pad(20, 18, 20, 18) }
        lateinit var dlg: Dialog
        // Falls back to "sky" when the book has no colour or an empty one.
        var color = b?.str("color")?.ifEmpty { null } ?: "sky"
        box.addView(ctx.text(if (b == null) "新建一本错题本" else "整理这本错题本", 18f, C.text, BOLD))
        val subject = ctx.input("学科，比如 数学", b?.str("subject") ?: "")
        val name = ctx.input("本子名称（可不填）", b?.str("name") ?: "")
        box.add(subject, 12)
        // 常用学科快捷填入
        val chips = ctx.row()
        // Each subject chip only fills the subject field; it can still be edited afterwards.
        for (s in ErrBook.SUBJECTS) {
            chips.addView(ctx.text(s, 13f, C.text).apply {
                pad(10, 6); bg(C.mutedBg, 12)
                tap { subject.setText(s) }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
        }
        box.add(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        }, 8)
        box.add(name, 10)
        // 封面色，选中的打勾并描边
        val strip = ctx.row()
        fun paintStrip() {
            strip.removeAllViews()
            // The selected swatch gets a check mark and a 2dp border in the text colour; the
            // others get a zero border colour.
            for ((key, _, hex) in ErrBook.COLOURS) {
                val sw = ctx.text(if (key == color) "✓" else "", 14f, C.c("#1e2a32"), BOLD).apply {
                    gravity = Gravity.CENTER
                    val c = C.c(hex)
                    background = round(c, this.dp(18), if (key == color) C.text else 0, this.dp(2))
                    tap { color = key; paintStrip() }
                }
                strip.addView(sw, LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(8) })
            }
        }
        paintStrip()
        box.add(strip, 12)
        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        box.add(err, 6)
        box.add(ctx.button("保存") {
            try {
                // saveBook returns the book's id. A new book opens in its own page, while an
                // edited book re-renders the current page.
                val id = ErrBook.saveBook(b?.str("id"), subject.text.toString(), name.text.toString(), color)
                Dialogs.hideKeyboard(box); dlg.dismiss(); toast(a, "本子保存好了")
                // 新建后打开这本；编辑则刷新当前页。
                if (b == null) a.push(ErrBookPage(a, id)) else render()
            } catch (e: Exception) { err.text = e.message; err.visibility = View.VISIBLE }
        }, 10)
        // Removal is offered only for an existing book, and bookEdit with a book is reached only
        // from a book page, so close() leaves that page.
        if (b != null) {
            box.add(ctx.text("移走这本（错题会转入「未分类」）", 13.5f, C.red).apply {
                gravity = Gravity.CENTER; pad(0, 12); tap {
                    Dialogs.confirm(ctx, "移走「${b.str("name")}」？", "其中的错题会转入「未分类」，图片保留。", "移走", true) {
                        // After removal this page's book is gone, so the dialog and the page are
                        // both closed instead of re-rendering.
                        ErrBook.removeBook(b.str("id")); dlg.dismiss(); close()
                    }
                }
            }, 4)
        }
        dlg = Dialogs.show(ctx, ScrollView(ctx).apply { addView(box) }, true)
    }
}
