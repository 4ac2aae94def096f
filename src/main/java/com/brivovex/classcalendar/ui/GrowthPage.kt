/*
 * Builds the growth screen as one scrolling column, from top to bottom: today's progress rings,
 * focus-timer status, class rank and location check-in cards, pet and badge shortcuts, a 14-day
 * trend chart, habit rows with an add form and suggestions, and recently finished items. build
 * must run first, because it creates the pull-to-refresh scroll, keeps its content column in body
 * and registers the floating button with Main. render then adds every card to body and is called
 * again by most tap handlers and async callbacks after they change data. The draft habit name, the
 * chosen icon and the class rank survive re-renders in fields. Rank data is fetched in the
 * background at most once every five minutes.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Checkin
import com.brivovex.classcalendar.core.Farm
import com.brivovex.classcalendar.core.Growth
import com.brivovex.classcalendar.core.Island
import com.brivovex.classcalendar.core.Meta
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.Sync
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf

// 成长页：等级卡 + 今日环形进度 + 专注入口 + 排行 / 签到 + 云宠 / 徽章入口 + 趋势 + 习惯打卡 + 最近完成

class GrowthPage(a: Main) : Page(a) {
    /**
     * Icon for the next habit to be added; it starts at the first EMO entry, is highlighted in the
     * icon row and is passed to Growth.add.
     */
    private var picked = Growth.EMO[0]
    /**
     * Mirrors the name input through its TextWatcher so that each re-render can pre-fill the new
     * input with the draft text.
     */
    private var newName = ""
    /**
     * Input created by the latest render; it stays null until the first render, so the floating
     * button's "add a habit" item does nothing before then.
     */
    private var nameBox: EditText? = null
    /**
     * Start time in millis of the last rank request; 0 means none, so the first render with a
     * class always fetches.
     */
    private var rankAt = 0L
    /**
     * Stays null until a fetched board contains a row flagged "me".
     */
    private var rankMe: Pair<Int, Int>? = null          // (该周成长值, 名次)，0 名次 = 未上榜

    /**
     * Content column of the pull scroll; render reads view first so this lateinit is assigned
     * before use.
     */
    private lateinit var body: LinearLayout

    // 悬浮录入：习惯 / 专注 / 记事，build 时创建并登记到 Main
    lateinit var fab: Fab

    override fun build(): View {
        val v = FrameLayout(ctx)
        v.setBackgroundColor(C.bg)
        // Pulling down asks Main to refresh and ends the pull indicator once refreshSoon calls
        // back.
        val scroll = PullScroll(ctx) { done -> a.refreshSoon(true) { done() } }
        val pad = scroll.content
        pad.pad(18, 14, 18, 110)
        body = pad
        v.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // The item list is built lazily by the lambda, so the first item focuses whichever name
        // input the latest render created.
        this.fab = Fab(a, v) { listOf(
            FabItem("🔥", "添加一个习惯") { nameBox?.let { it.requestFocus(); Dialogs.showKeyboard(it); scroll.scroll.smoothScrollTo(0, it.top + 600) } },
            FabItem("🍅", "开始专注") { a.push(PlanPage(a, true)) },
            FabItem("✏️", "记一件事") { a.push(EditPage(a, null)) }
        ) }
        // Registered with Main's fabs list so Main can reach this page's button.
        a.fabs.add(fab)
        return v
    }

    /**
     * Adds every card to body from current store data; handlers below change state and call it
     * again to redraw.
     */
    override fun render() {
        // 访问一次 view，确保页面已 build
        view
        body.keepScroll()
        val b = body
        b.addView(ctx.text("每一天都在变好", 11.5f, C.sub, SEMI).apply { setLetterSpacing(0.08f) })
        b.addView(ctx.text("成长", 26.0f, C.text, HEAVY).apply { margins(0, 2) })

        // 等级卡 —— 登录了账号才显示
        if (Store.me != null) b.addView(LevelUi.card(a))

        // ─── 今日环形 ───
        val green2 = C.c(if (C.dark) "#82bea1" else "#39856a")
        // One ring per entry, each in a column with zero width and weight 1, so for example three
        // rings each take a third of the card.
        val rings = Growth.rings(C.red, C.accent, green2)
        val ringCard = ctx.card(14, 20)
        ringCard.orientation = LinearLayout.HORIZONTAL
        ringCard.margins(0, 14)
        for (r in rings) {
            val col = ctx.col()
            col.gravity = Gravity.CENTER_HORIZONTAL
            col.addView(RingView(ctx, r.done, r.total, r.color), LinearLayout.LayoutParams(dp(78), dp(78)))
            col.addView(ctx.text(r.label, 13f, C.text, BOLD).apply { gravity = Gravity.CENTER; margins(0, 8) })
            col.addView(ctx.text("${r.done} / ${r.total}", 12f, C.sub).apply { gravity = Gravity.CENTER })
            ringCard.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        }
        b.addView(ringCard)

        val f = Plan.pomo()
        val pomoCard = ctx.card(16, 18)
        pomoCard.orientation = LinearLayout.HORIZONTAL
        pomoCard.gravity = Gravity.CENTER_VERTICAL
        pomoCard.margins(0, 12)
        pomoCard.addView(ctx.text("🍅", 28f))
        val pcol = ctx.col()
        pcol.addView(ctx.text("规划与专注", 16f, C.text, BOLD))
        // Only the first component of Plan.left() is used, as the time remaining in the current
        // phase.
        val (left) = Plan.left()
        // Modes focus, break and paused show remaining time; any other mode shows today's and this
        // week's tomato counts instead.
        val status = when (f.mode) {
            "focus" -> "专注中 · 还剩 " + Plan.fmt(left)
            "break" -> "休息中 · " + Plan.fmt(left)
            "paused" -> "已暂停 · " + Plan.fmt(left)
            else -> {
                val today = Plan.today()
                val week = Plan.week()
                "今天 $today 个番茄 · 本周 $week 个 · 四象限排轻重"
            }
        }
        pcol.addView(ctx.text(status, 12.5f, if (f.mode == "focus") C.accent else C.sub).apply { margins(0, 2) })
        pomoCard.addView(pcol, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
        pomoCard.addView(ctx.text("›", 20f, C.mutedText))
        pomoCard.press(C.card, 18, C.line)
        pomoCard.tap { a.push(PlanPage(a)) }
        b.addView(pomoCard)

        // ─── 班级成长排行榜卡（入口 + 你的本周名次）───
        val cls = Store.cls
        // Both the rank card and the check-in card need a joined class with the "rank" feature
        // enabled.
        if (cls != null && Store.feat("rank")) {
            val rcard = ctx.card(16, 18)
            rcard.orientation = LinearLayout.HORIZONTAL
            rcard.gravity = Gravity.CENTER_VERTICAL
            rcard.margins(0, 12)
            rcard.addView(ctx.text("🏆", 28f))
            val rcol = ctx.col()
            rcol.addView(ctx.text("班级成长排行榜", 16f, C.text, BOLD))
            val me = rankMe
            // For example rankMe = (120, 2) gives "这周我第 2 名 · 120 成长值"; null or rank 0 falls back
            // to the hint text.
            val line = if (me != null && me.second > 0) "这周我第 ${me.second} 名 · ${me.first} 成长值" else "完成作业、打卡、番茄钟都能攒成长值"
            // Only ranks 1 to 3 are tinted with the accent color.
            val mineColor = if (me != null && me.second in 1..3) C.accent else C.sub
            rcol.addView(ctx.text(line, 12.5f, mineColor).apply { margins(0, 2) })
            rcard.addView(rcol, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
            rcard.addView(ctx.text("›", 20f, C.mutedText))
            rcard.press(C.card, 18, C.line)
            rcard.springy()
            rcard.tap { a.push(RankPage(a)) }
            b.addView(rcard)

            // ─── 位置签到卡 ───
            val cardCk = Checkin.open
            val ck = ctx.card(16, 18)
            ck.orientation = LinearLayout.HORIZONTAL
            ck.gravity = Gravity.CENTER_VERTICAL
            ck.margins(0, 12)
            ck.addView(ctx.text("📍", 28f))
            val ckCol = ctx.col()
            ckCol.addView(ctx.text("班级位置签到", 16f, C.text, BOLD))
            // A check-in is open when Checkin.open is non-null; a "mine" object inside it means
            // the user has already checked in.
            val ckLine = if (cardCk != null) {
                val done = cardCk.optJSONObject("mine") != null
                (if (done) "✓ 已签到「" else "🔴 正在签到「") + cardCk.optString("title") + "」· 还剩 " + Checkin.leftText(cardCk)
            } else "班委发起，到了现场才能签；签到 +5 经验"
            // Red is used only while a check-in is open and the user has not yet checked in.
            val ckColor = if (cardCk != null && cardCk.optJSONObject("mine") == null) C.red else C.sub
            ckCol.addView(ctx.text(ckLine, 12.5f, ckColor))
            ck.addView(ckCol, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
            ck.addView(ctx.text("›", 20f, C.mutedText))
            ck.press(C.card, 18, C.line)
            ck.tap { a.push(CheckinPage(a)) }
            b.addView(ck)
            // Hands render to Checkin.peek so the page is rebuilt whenever peek invokes it.
            Checkin.peek { render() }

            // 本周排行（后台拉一次，5 分钟节流）；只取自己那条
            if (System.currentTimeMillis() - rankAt > 300000) {
                rankAt = System.currentTimeMillis()
                Bg.load({
                    Api.rpcObj(
                        "growth_board",
                        jsonOf("cid" to cls.optString("id"), "period" to "week")
                    )
                }) { res, _ ->
                    val rows = res?.optJSONArray("rows")
                    // A missing rows array counts as length 0, so find returns null and nothing
                    // changes.
                    val mine = (0 until (rows?.length() ?: 0)).map { rows!!.getJSONObject(it) }.find { it.optBoolean("me") }
                    // Re-rendering here does not fetch again, because rankAt was just updated;
                    // without the user's own row, neither rankMe nor the page changes.
                    if (mine != null) {
                        rankMe = mine.optInt("points") to mine.optInt("rank")
                        Island.rankMe = rankMe  // 灵动岛面板也顺带更新
                        render()
                    }
                }
            }
        }

        // ─── 云宠 / 徽章 入口 ───
        val pets = ArrayList<Triple<String, String, () -> Unit>>()
        // The pet tile appears only when Farm is on and the badge tile always does, so the row
        // holds one or two equal-weight tiles, each after the first with an 8dp gap.
        if (Farm.on()) pets.add(Triple("🐣", "云宠 Lv." + Farm.state().optInt("level", 1)) { a.push(FarmPage(a)) })
        pets.add(Triple("🏅", "徽章 Lv." + Meta.stats().level) { a.push(MetaPage(a)) })
        val prow = ctx.row()
        prow.margins(0, 12)
        pets.forEachIndexed { i, p ->
            val t = ctx.row()
            t.gravity = Gravity.CENTER
            t.pad(6, 12)
            t.press(C.card, 16, C.line)
            t.tap { p.third() }
            t.addView(ctx.text(p.first, 18f))
            t.addView(ctx.text(" " + p.second, 13.5f, C.text, SEMI, 1))
            prow.addView(t, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) leftMargin = dp(8) })
        }
        b.addView(prow)

        // ─── 趋势 ───
        b.addView(ctx.section("最近 14 天", "每天完成了多少事、打了多少卡"))
        val trendCard = ctx.card(14, 18)
        trendCard.addView(ctx.row().apply {
            addView(View(ctx).apply { bg(C.accent, 2) }, LinearLayout.LayoutParams(dp(14), dp(4)))
            addView(ctx.text("完成事项", 12f, C.sub).apply { pad(6, 0, 14, 0) })
            addView(View(ctx).apply { bg(green2, 2) }, LinearLayout.LayoutParams(dp(14), dp(4)))
            addView(ctx.text("打卡", 12f, C.sub).apply { pad(6, 0, 0, 0) })
        })
        // The chart colors match the legend above: accent for finished items, green2 for
        // check-ins.
        trendCard.add(TrendChart(ctx, Growth.trend(14), C.accent, green2), 8)
        b.addView(trendCard)

        // ─── 习惯 ───
        b.addView(ctx.section("习惯打卡", "小目标，每天勾一下"))
        val habitCard = ctx.card(6, 18)
        habitCard.pad(12, 6, 12, 14)
        // Habits and the check-in log are read once here and shared by every row's streak and cell
        // lookups.
        val habits = Growth.habits()
        val log = Growth.log()
        // With no habits only this hint is shown; the add form and suggestions below are still
        // built.
        if (habits.isEmpty()) {
            habitCard.addView(ctx.text("还没有习惯。挑一个下面的建议，或者自己写一个。", 13.5f, C.sub).apply { pad(6, 12) })
        }
        habits.forEachIndexed { idx, hb ->
            if (idx > 0) habitCard.addView(ctx.hline())
            val hrow = ctx.row()
            hrow.pad(4, 12)
            hrow.addView(ctx.text(hb.icon, 24f).also { it.tap { more(hb) } })
            val hmid = ctx.col()
            hmid.tap { more(hb) }
            val nameRow = ctx.row()
            nameRow.addView(ctx.text(hb.name, 15f, C.text, BOLD, 1))
            val streak = Growth.streak(hb.id, log)
            if (streak > 0) nameRow.addView(ctx.chip("🔥 连续 $streak 天", C.red, C.dangerBg, 11f).apply { margins(0) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(6) })
            val bindPlace = Growth.place(hb.id)
            if (bindPlace != null) nameRow.addView(
                ctx.chip("📍 " + bindPlace.optString("name"),
                    C.c("#d4561e"),
                    C.alpha(C.c("#ff7a45"), 0.13f), 11f),
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(6) }
            )
            hmid.addView(nameRow)
            // 最近 14 天点阵（最后一格 = 今天）
            val cellRow = ctx.row()
            cellRow.margins(0, 6)
            // Expects 14 booleans, oldest first; index 13 is today and gets an accent outline.
            Growth.cells(hb.id, 14, log).forEachIndexed { ci, done ->
                cellRow.addView(View(ctx).apply {
                    bg(if (done) green2 else C.alpha(C.text, 0.09f), 3,
                        if (ci == 13) C.accent else 0)
                }, LinearLayout.LayoutParams(dp(9), dp(9)).apply { rightMargin = dp(3) })
            }
            hmid.addView(cellRow)
            hrow.addView(hmid, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10) })
            // Whether the habit is checked today decides the filled or outlined button style.
            val done = Growth.checked(hb.id)
            val btn = ctx.text(if (done) "✓ 已打卡" else "打卡", 13.5f, if (done) Color.WHITE else green2, BOLD).apply {
                gravity = Gravity.CENTER; pad(12, 7)
            }
            if (done) btn.press(green2, 16, 0, C.alpha(Color.WHITE, 0.3f)) else btn.press(0, 16, green2)
            btn.tap { v ->
                v.buzz()
                // The callback's flag is true after a check-in; the cheer recomputes the streak
                // without the cached log, so it includes today's new check-in.
                HabitPlace.toggle(a, hb.id) { now ->
                    if (now) Cheer.show(a, "habit",
                        "「" + hb.name + "」连续 ${Growth.streak(hb.id)} 天")
                    render()
                }
            }
            hrow.addView(btn)
            habitCard.addView(hrow)
        }
        // 加一个：图标 + 名字 + 按钮
        habitCard.add(ctx.hline(), 6)
        val emoRow = ctx.row()
        emoRow.margins(0, 10)
        val emoScroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(emoRow) }
        // Only the first ten icons are offered here; the icon sheet in more lists all of EMO.
        Growth.EMO.take(10).forEach { em ->
            val e = ctx.text(em, 20f).apply { gravity = Gravity.CENTER }
            if (em == picked) e.bg(C.selected, 10, C.accent) else e.bg(0, 10)
            // Storing the pick and re-rendering moves the highlight, while the typed name survives
            // through newName.
            e.tap { picked = em; render() }
            emoRow.addView(e, LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(4) })
        }
        habitCard.addView(emoScroll)
        val newRow = ctx.row()
        newRow.margins(0, 8)
        val nameBoxInternal = ctx.input("新习惯，比如：背 30 个单词", newName)
        // Names are capped at 16 characters.
        nameBoxInternal.filters = arrayOf(InputFilter.LengthFilter(16))
        nameBoxInternal.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b2: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { newName = s.toString() }
        })
        nameBox = nameBoxInternal
        newRow.addView(nameBoxInternal, LinearLayout.LayoutParams(0, -2, 1f))
        val add = ctx.text("添加", 15f, Color.WHITE, BOLD).apply { gravity = Gravity.CENTER; press(C.accent, 12); pad(16, 0) }
        // Rejects a blank trimmed name and any name Growth.add refuses as a duplicate; on success
        // it clears the draft so the next render shows an empty input.
        add.tap {
            val v = newName.trim()
            if (v.isEmpty()) { a.toast("写一下新习惯叫什么"); return@tap }
            if (!Growth.add(v, picked)) { a.toast("已经有「$v」了"); return@tap }
            newName = ""
            Dialogs.hideKeyboard(nameBoxInternal)
            a.toast("加好了")
            render()
        }
        newRow.addView(add, LinearLayout.LayoutParams(-2, dp(46)).apply { leftMargin = dp(8) })
        habitCard.addView(newRow)
        // 建议
        val sugg = Growth.SUGG.filter { s -> habits.none { it.name == s.second } }
        if (sugg.isNotEmpty()) {
            val srow = ctx.row()
            srow.margins(0, 10)
            val scroll2 = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(srow) }
            sugg.forEach { s ->
                val e = s.second
                val chipView = ctx.text("＋ $e", 12.5f, C.sub, SEMI)
                chipView.bg(C.mutedBg, 14); chipView.pad(10, 6)
                chipView.tap {
                    // The result of add is ignored, since the filter above already drops names
                    // that exist.
                    Growth.add(e, s.first)
                    render()
                }
                srow.addView(chipView, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
            }
            habitCard.addView(scroll2)
        }
        b.addView(habitCard)
        // Any Sync.state other than "off" shows the synced-to-account note.
        b.add(ctx.text(if (Sync.state != "off") "打卡和完成记录已同步到你的账号，网页、小程序也能看到。" else "打卡和完成记录保存在这台手机上。", 12f, C.sub).apply { gravity = Gravity.CENTER }, 16)

        // ─── 最近完成 ───
        val recent = Growth.recentDone(20)
        if (recent.isNotEmpty()) {
            b.addView(ctx.section("最近完成的", ""))
            val rc = ctx.card(14, 18)
            recent.forEachIndexed { di, (day, items) ->
                val left = T.dayDiff(day)
                // A day difference of 0 reads "today" and -1 reads "yesterday"; other days show
                // month-day plus weekday, and the first group has no top gap.
                rc.add(ctx.text(if (left == 0L) "今天" else if (left == -1L) "昨天" else T.md(day) + " " + T.wk(day), 12.5f, C.sub, BOLD), if (di == 0) 0 else 10)
                items.forEach { rc.add(ctx.text("✓ " + it.title, 14f, C.text, lines = 1), 4) }
            }
            b.addView(rc)
        }
    }

    /**
     * Opens the action sheet for one habit; the positions in items must match the when branches
     * below, with index 3 being delete.
     */
    private fun more(h: Growth.Habit) {
        val bound = Growth.place(h.id)
        val items = listOf(
            "换个图标", "改名字",
            if (bound != null) "📍 打卡地点：${bound.optString("name")}（改 / 解除）" else "📍 绑定打卡地点（到了才能打卡）",
            "删除这个习惯"
        )
        Dialogs.sheet(ctx, h.name, items, setOf(3)) { i ->
            when (i) {
                // The sheet returns an index into the full EMO list.
                0 -> Dialogs.sheet(ctx, "选一个图标", Growth.EMO) { e -> Growth.update(h.id, icon = Growth.EMO[e]) }
                // Blank names are ignored, so the old name stays.
                1 -> Dialogs.prompt(ctx, "改名字", h.name, "比如：背 30 个单词") { v -> if (v.isNotBlank()) Growth.update(h.id, v) }
                2 -> HabitPlace.menu(a, h)
                // Removal only happens after confirmation; the dialog warns that the habit's
                // check-in records are deleted too.
                3 -> Dialogs.confirm(ctx, "删除「${h.name}」？", "它的打卡记录也会一起删掉。", "删除", true) { Growth.remove(h.id) }
            }
        }
    }
}
