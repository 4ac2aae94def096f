/*
 * Shows a vocabulary page that loads the word library in the background, then draws either a
 * three-tab home view or a study session for a queue of words. The private fields hold all of the
 * page state. Each tap, chip or keyboard action changes them and then calls render() again, so
 * render() decides what appears from their current values. A session begins in start(), which
 * fills queue from Words.session. session() then draws queue[pos], and next() moves forward and
 * clears the per-card state. The session ends when pos passes the last word, when the user taps
 * exit, or when the user presses back, and each of these empties queue.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Words
import com.brivovex.classcalendar.core.str

class WordsPage(a: Main) : Page(a) {
    /**
     * Set to false because this page calls render() itself from onShow once the library load has
     * finished.
     */
    override val autoRender = false
    /**
     * 0 shows the today tab, 1 shows the library tab, and any other value shows the growth tab.
     */
    private var tab = 0
    /**
     * Filter key passed to Words.rows. The library chips set it to search, favorites, weak or
     * review, and the weak and favorites cells on the today tab also set it.
     */
    private var mode = "search"
    /**
     * Search text. It changes only when the keyboard's search action fires, not on every
     * keystroke.
     */
    private var q = ""
    /**
     * A non-empty queue means session() is drawn instead of home().
     */
    private var queue: List<String> = emptyList()
    /**
     * Index into queue of the word on screen.
     */
    private var pos = 0
    /**
     * Session kind given to start(): "new", "review" or "quiz".
     */
    private var sMode = ""
    /**
     * True once the meaning is shown for the current card in a new or review session.
     */
    private var revealed = false
    /**
     * Quiz option the user picked. It stays empty until an answer is chosen, and while it is set,
     * further option taps are ignored.
     */
    private var chosen = ""
    /**
     * Options for the current quiz word, cached so that a re-render does not generate a different
     * set. Examples of a re-render are a favorite tap or showing the answer. start() and next()
     * reset it to null.
     */
    private var quiz: List<Pair<String, String>>? = null
    /**
     * Correct answers in this quiz round, shown in the toast when the round ends.
     */
    private var correct = 0
    private var loading = true
    private var loadErr = ""
    private lateinit var body: LinearLayout

    override fun build(): View = scaffold("单词搭子") { root -> body = root }

    /**
     * If the library is already loaded, the page draws straight away. Otherwise Words.load runs
     * through Bg.load, and its callback clears loading on both success and failure, stores the
     * error message, then draws.
     */
    override fun onShow() {
        if (Words.loaded) { loading = false; render(); return }
        Bg.load({ Words.load(ctx) }) { _, e ->
            loading = false; loadErr = e?.message ?: ""; render()
        }
    }

    /**
     * Back is consumed only during a session, where it returns to the home view. Otherwise false
     * lets the back press go elsewhere.
     */
    override fun onBack(): Boolean {
        if (queue.isNotEmpty()) { queue = emptyList(); render(); return true }
        return false
    }

    override fun render() {
        // touch the page view before using body
        view
        // The header is drawn before the loading and error checks, so it appears in all three
        // states.
        body.keepScroll()
        toolHead(body, "每天一点点，积累会发生", "七本完整词书，学新词，也按自己的记忆节奏复习（3、7、15、30 天）。")
        if (loading) { body.add(ctx.text("正在准备词库…", 14f, C.sub).apply { gravity = Gravity.CENTER; pad(0, 40) }, 10); return }
        if (loadErr.isNotEmpty()) { body.add(ctx.text("词库准备失败：$loadErr", 13.5f, C.red), 10); return }
        // An exception from building the home or session view is passed to err, which gets the
        // body layout, so it does not escape render().
        try {
            if (queue.isNotEmpty()) session() else home()
        } catch (e: Exception) { err(body, e) }
    }

    private fun home() {
        // A single overview snapshot feeds every tab, including the book name, counts and stats.
        val ov = Words.overview()
        // 词书切换
        body.add(ctx.text("${ov.book.str("ico")} ${ov.book.str("name")} · ${ov.count} 词  ⌄", 15f, C.text, SEMI).apply {
            // Books are listed in the same order as books, so the sheet's index i selects the
            // matching entry by id.
            pad(14, 11); bg(C.card, 14, C.line); tap {
                val books = Words.books()
                Dialogs.sheet(ctx, "换一本词书", books.map { "${it.str("ico")} ${it.str("name")} · ${it.optInt("count")} 词" }) { i ->
                    Words.setBook(books[i].str("id")); render()
                }
            }
        }, 12)
        body.add(Seg(ctx, listOf("今天", "词库", "成长"), tab) { tab = it; render() }, 12)
        when (tab) {
            0 -> {
                val hero = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; pad(20, 18); margins(top = 12) }
                hero.addView(ctx.text("今天的新词计划", 12.5f, C.sub, SEMI))
                hero.addView(ctx.text("${ov.dailyDone} / ${ov.dailyTotal}", 32f, C.heroText, HEAVY))
                // Remaining words is dailyTotal minus dailyDone. For example, 20 and 7 gives 还有
                // 13. A result of zero or less shows the finished message instead.
                hero.addView(ctx.text(if (ov.dailyTotal - ov.dailyDone > 0) "还有 ${ov.dailyTotal - ov.dailyDone} 个新词，慢慢来就好" else "今天的新词清单已完成，也可以做一轮复习", 13f, C.sub))
                val actions = ctx.row().apply { margins(top = 12) }
                actions.addView(ctx.button("开始学新词") { start("new") }, LinearLayout.LayoutParams(0, dp(46), 1f))
                val review = ctx.button("复习 ${ov.due} 词", C.card, C.accent) { start("review") }
                review.background = round(C.card, review.dp(14), C.line, review.dp(1))
                actions.addView(review, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(10) })
                hero.addView(actions)
                body.addView(hero)
                val stats = ctx.row().apply { margins(top = 12) }
                listOf(ov.learned.toString() to "当前词书已学", ov.mastered.toString() to "已经掌握", ov.stats.optInt("streak").toString() to "连续学习 · 天").forEach { (n, l) ->
                    val box = ctx.col().apply {
                        pad(12, 12); bg(C.card, 14, C.line); gravity = Gravity.CENTER_HORIZONTAL
                        addView(ctx.text(n, 22f, C.text, HEAVY))
                        addView(ctx.text(l, 11.5f, C.sub))
                    }
                    // childCount is read before this box is added, so only the second and third
                    // boxes get the 8dp gap.
                    stats.addView(box, LinearLayout.LayoutParams(0, -2, 1f).apply { if (stats.childCount > 0) leftMargin = dp(8) })
                }
                body.addView(stats)
                val more = ctx.card(4, 18).apply { margins(top = 12) }
                more.addView(ctx.cell("📝", "来一轮 10 题小测", "从已学和今日词汇中练习，答错的进入薄弱词") { start("quiz") })
                more.addView(ctx.hline())
                // These cells jump to the library tab with the matching filter already chosen.
                more.addView(ctx.cell("🩹", "薄弱词", "${ov.weak} 个，需要再认识一次") { mode = "weak"; tab = 1; render() })
                more.addView(ctx.hline())
                more.addView(ctx.cell("⭐", "我的收藏", "${ov.favs} 个") { mode = "favorites"; tab = 1; render() })
                body.addView(more)
            }
            1 -> {
                val all = ctx.row()
                listOf("search" to "全部", "favorites" to "收藏", "weak" to "薄弱词", "review" to "到期复习").forEach { (k, l) ->
                    val chip = ctx.text(l, 13.5f, if (mode == k) Color.WHITE else C.text, SEMI).apply {
                        pad(12, 6); bg(if (mode == k) C.accent else C.card, 14, if (mode == k) 0 else C.line)
                        tap { mode = k; render() }
                    }
                    all.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
                }
                body.add(all, 12)
                body.add(ctx.input("搜索英文或中文释义，回车搜索", q).apply { imeOptions = EditorInfo.IME_ACTION_SEARCH
                    // Returning true consumes the search action after q is saved and the list is
                    // redrawn.
                    setOnEditorActionListener { v, _, _ -> q = v.text.toString(); render(); true } }, 10)
                // Rows come from Words.rows using both the active filter and the saved query.
                val rows = Words.rows(mode, q)
                if (rows.isEmpty()) body.addView(ctx.empty("🔍", "没有找到匹配的词"))
                else {
                    val list = ctx.card(4, 18).apply { margins(top = 10) }
                    rows.forEachIndexed { i, w ->
                        if (i > 0) list.addView(ctx.hline())
                        val line = ctx.row().apply { pad(14, 10); press(0, 14); tap { detail(w.word) } }
                        val texts = ctx.col()
                        texts.addView(ctx.text(w.word + "  ", 16f, C.text, BOLD).apply {
                            // The word's stage is appended in grey at three quarters of the text
                            // size.
                            append(SpannableString(w.stage).apply { setSpan(ForegroundColorSpan(C.sub), 0, length, 0); setSpan(RelativeSizeSpan(.75f), 0, length, 0) })
                        })
                        // Only the first line of the Chinese meaning is shown, and an empty
                        // meaning gives an empty line.
                        texts.addView(ctx.text(w.cn.lines().firstOrNull() ?: "", 13f, C.sub, maxLines = 1))
                        line.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
                        // The star toggles the favorite for this row and redraws so the icon
                        // updates.
                        line.addView(ctx.text(if (w.fav) "★" else "☆", 22f, C.c("#e0a526")).apply { pad(10, 0); tap { Words.favorite(w.word); render() } })
                        list.addView(line)
                    }
                    body.addView(list)
                }
                body.add(ctx.text("每次显示前 40 条，输入关键词可以更快定位。", 12f, C.mutedText), 8)
            }
            else -> {
                val hero = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; pad(20, 18); margins(top = 12) }
                hero.addView(ctx.text("累积学习经验", 12.5f, C.sub, SEMI))
                hero.addView(ctx.text("${ov.stats.optInt("xpTotal")} XP", 32f, C.heroText, HEAVY))
                body.addView(hero)
                val growth = ctx.card(4, 18).apply { margins(top = 12) }
                listOf("当前词书已学" to "${ov.learned} / ${ov.count}", "复习反馈" to "${ov.stats.optInt("reviews")} 次", "测验答对" to "${ov.stats.optInt("quizCorrect")} / ${ov.stats.optInt("quizTotal")}", "已经掌握" to "${ov.mastered} 词").forEach { (k, v) ->
                    if (growth.childCount > 0) growth.addView(ctx.hline()); growth.addView(ctx.cell("", k, "", v) {})
                }
                body.addView(growth)
            }
        }
    }

    private fun start(m: String) {
        val list = Words.session(m)
        // An empty session list leaves the home view in place and shows a toast, with one message
        // for review and another for new or quiz.
        if (list.isEmpty()) { a.toast(if (m == "review") "当前词书没有到期的词，去学几个新词吧" else "这份学习清单已经完成，可以查看词库或换一本词书"); return }
        // All per-session state is reset so that nothing carries over from an earlier round.
        queue = list; pos = 0; sMode = m; correct = 0; revealed = false; quiz = null; chosen = ""; render()
    }
    private fun next() { pos++; revealed = false; quiz = null; chosen = ""
        // Once pos moves past the last word, the toast reports the score, for example 本轮测验：7 / 10
        // 题答对. Emptying queue then makes render() draw the home view.
        if (pos >= queue.size) { a.toast(if (sMode == "quiz") "本轮测验：$correct / ${queue.size} 题答对" else "这一轮已完成，好好休息一下");queue = emptyList() }
        render()
    }

    private fun session() {
        // pos is always inside queue here, because next() empties queue as soon as pos reaches its
        // size.
        val word = queue[pos]; val w = Words.meaning(word)
        val top = ctx.row()
        top.addView(ctx.chip(if (sMode == "quiz") "小测验" else if (sMode == "review") "到期复习" else "学习时间", C.accent, C.selected, 12f).apply { pad(8, 3) })
        top.addView(ctx.text("  ${pos + 1} / ${queue.size}", 13f, C.sub), LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(ctx.text("退出", 14f, C.accent, SEMI).apply { tap { queue = emptyList(); render() } })
        body.add(top, 12)

        val head = ctx.card(20, 22).apply { gravity = Gravity.CENTER_HORIZONTAL; margins(top = 10) }
        head.addView(ctx.text(w.word, 34f, C.text, HEAVY).apply { gravity = Gravity.CENTER })
        head.addView(ctx.text("/${if (w.pron.isEmpty()) "暂无音标" else w.pron}/", 14f, C.sub).apply { gravity = Gravity.CENTER })
        head.add(ctx.text(if (w.fav) "★ 已收藏" else "☆ 收藏", 14f, C.c("#e0a526"), SEMI).apply { gravity = Gravity.CENTER; tap { Words.favorite(word); render() } }, 8)
        body.addView(head)

        if (sMode == "quiz") {
            // Options are created for a word only once and then reused from quiz.
            val qs = quiz ?: Words.quiz(word).also { quiz = it }
            qs.forEach { (opt, desc) ->
                val isRight = opt == word; val revealedOpt = chosen.isNotEmpty()
                // Each option shows at most the first two lines of its description, joined by a
                // Chinese semicolon.
                body.add(ctx.text(desc.lines().take(2).joinToString("；"), 14.5f, C.text).apply {
                    pad(14, 12); bg(if (revealedOpt && isRight) C.alpha(C.green, .18f) else if (revealedOpt && opt == chosen) C.dangerBg else C.card, 14, C.line)
                    // The chosen.isEmpty check means only the first tap records the result and can
                    // increase correct.
                    tap { if (chosen.isEmpty()) { chosen = opt; Words.recordQuiz(word, isRight); if (isRight) correct++; render() } } }, 8)
            }
            if (chosen.isNotEmpty()) { body.add(ctx.text(if (chosen == word) "答对了，继续保持" else "再记一次，下次就更熟悉了", 13.5f, if (chosen == word) C.green else C.red).apply { gravity = Gravity.CENTER }, 10); body.add(ctx.button("下一题") { next() }, 8) }
        } else if (!revealed) body.add(ctx.button("我想好了 · 查看释义") { revealed = true; render() }, 14)
        else {
            val meaning = ctx.card(16, 18).apply { margins(top = 12) }
            meaning.addView(ctx.text(w.cn, 15f, C.text).apply { setLineSpacing(0f, 1.3f) })
            if (w.en.isNotEmpty()) meaning.add(ctx.text(w.en, 12.5f, C.sub), 6)
            w.examples.take(3).forEach { (s1, s2) -> meaning.add(ctx.text("$s1\n$s2", 13f, C.text).apply { bg(C.mutedBg, 10)
                pad(12, 8) }, 8) }
            body.addView(meaning)
            val rating = ctx.row().apply { margins(top = 12) }
            // The code string is what Words.rate receives. The hint text is only shown on the
            // button.
            listOf(Triple("again", "没记住", "10 分钟"), Triple("hard", "有点难", "明天复习"), Triple("good", "记住了", "下一阶段")).forEach { (code, label, hint) ->
                val choice = ctx.col().apply { gravity = Gravity.CENTER; pad(8, 12); press(if (code == "good") C.accent else C.card, 14, if (code == "good") 0 else C.line)
                    // The word is rated before next() advances pos, so the rating applies to the
                    // card on screen.
                    tap { Words.rate(word, code); it.buzz(); next() }
                    addView(ctx.text(label, 15f, if (code == "good") Color.WHITE else C.text, BOLD))
                    addView(ctx.text(hint, 11.5f, if (code == "good") C.alpha(Color.WHITE, .8f) else C.sub))
                }
                // Every button except the first, again, gets an 8dp gap on its left.
                rating.addView(choice, LinearLayout.LayoutParams(0, -2, 1f).apply { if (code != "again") leftMargin = dp(8) })
            }
            body.addView(rating)
        }
    }

    /**
     * Opens a dialog showing the stage, Chinese meaning, the English meaning when present, up to
     * three examples and up to four phrases. The confirm button toggles the favorite, and its
     * label reflects the current favorite state.
     */
    private fun detail(w: String) {
        val card = Words.meaning(w)
        Dialogs.confirm(ctx, card.word + "  /" + card.pron + "/",
            card.stage + "\n\n" + card.cn + (if (card.en.isNotEmpty()) "\n\n" + card.en else "") +
                card.examples.take(3).joinToString("") { (s1, s2) -> "\n\n$s1\n$s2" } +
                card.phrases.take(4).joinToString("") { (s1, s2) -> "\n· $s1 $s2" },
            if (card.fav) "取消收藏" else "☆ 收藏", cancel = "关闭") { Words.favorite(w); render() }
    }
}
