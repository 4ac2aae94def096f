/*
 * Builds the home screen of the app as one vertical list. The list holds a header, the class bar,
 * a hero block, a check-in banner, a coach card, an agenda with search, and more cards. render()
 * clears nothing itself: it first touches view so build() has created body, then appends every
 * section again in a fixed order. A timer repaints either the whole page or only the hero block,
 * and onShow also starts a one-by-one queue of important notices. The agenda methods share
 * nextRow, agManual, agendaAutoAt and agendaScrollY, so that the inner list can jump to the next
 * pending item or keep the user's own scroll position across rebuilds.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Checkin
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Level
import com.brivovex.classcalendar.core.Popup
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str

import kotlin.math.max

import org.json.JSONObject

/**
 * Home tab page. The owning Main supplies context, navigation (push, selectTab) and data refresh.
 */
class HomePage(a: Main) : Page(a) {
    private lateinit var body: LinearLayout
    private lateinit var pullScroll: PullScroll
    /**
     * Added to by dayBlock with the number of rows listed.
     */
    private var shown = 0
    private var capped = false
    /**
     * Counts timer runs, so that every second run does a full render and the others only refresh
     * the hero.
     */
    private var ticks = 0
    /**
     * Set while the notice queue is loading or showing, so a second popups() call does nothing
     * until the queue ends.
     */
    private var popping = false
    /**
     * Runs 30000 ms after being posted and then re-posts itself. Run 1 calls fillHero and run 2
     * calls render, so the full page is rebuilt about once a minute. A full render is skipped in
     * favour of fillHero while InnerScroll.busy is true.
     */
    private val tick = object : Runnable {
        override fun run() {
            ticks++
            if (ticks % 2 == 0 && !InnerScroll.busy) render() else fillHero()
            Bg.main.postDelayed(this, 30000)
        }
    }

    /**
     * Extra home cards, appended after the agenda at the end of render.
     */
    private val cards = HomeCards(this)
    /**
     * Agenda search text. It is kept on the page, so the query and its results survive every
     * render.
     */
    var agQ = ""
    // 用户自己滚过待办列表后，就不再自动滚到下一项
    private var agManual = false
    // 行上存放“滚动时顶部留白”的 tag 键
    private val headTagKey = 0x7F0A1001

    /**
     * Creates the pull-to-refresh container whose content column becomes body. A pull calls
     * a.refreshSoon(true) and then ends the spinner and toasts success or Store.error. It also
     * registers the floating add button with addMenu as its menu source.
     */
    override fun build(): View {
        val f = FrameLayout(ctx).apply { setBackgroundColor(C.bg) }
        // done must be called to end the pull indicator, so it is called inside the refresh
        // callback, not right away.
        val sv = PullScroll(ctx) { done ->
            a.refreshSoon(true) {
                done()
                toast(a, if (Store.error.isEmpty()) "已更新" else "刷新失败：${Store.error}")
            }
        }
        sv.content.pad(18, 10, 18, 110)
        body = sv.content
        pullScroll = sv
        f.addView(sv, FrameLayout.LayoutParams(-1, -1))
        a.fabs.add(Fab(a, f) { addMenu() })
        return f
    }

    /**
     * Animates the outer page scroll back to the top.
     */
    fun scrollTop() {
        pullScroll.scroll.smoothScrollTo(0, 0)
    }

    // 逐条弹出待确认的重要通知
    private fun popups() {
        // Guard against overlapping queues. popping is cleared when the list is empty or showPop
        // runs past its end.
        if (popping) return
        popping = true
        // Loads pending notices off the UI thread; a null or empty result ends the queue at once.
        Bg.load({ Popup.pending() }) { arr, _ ->
            if (arr == null || arr.isEmpty()) {
                popping = false
                return@load
            }
            showPop(arr, 0)
        }
    }

    /**
     * Shows notice i of arr as a dialog. Each answer records ack or later for its id and schedules
     * notice i + 1 after 250 ms, so dialogs never stack. When i reaches arr.size, or the activity
     * is finishing, popping is reset.
     */
    private fun showPop(arr: List<JSONObject>, i: Int) {
        if (i >= arr.size || a.isFinishing) {
            popping = false
            return
        }
        val p = arr[i]
        // The id is read as a string and parsed to Long.
        val pid = p.opt("id").toString().toLong()
        // Per-dialog flag that lets ack run only once for this notice.
        var shown = false
        val body = ctx.col().apply { pad(22, 22, 22, 16) }
        body.addView(
            ctx.text("📣 重要" + p.str("msg_type").ifEmpty { "通知" }, 13f, C.red, HEAVY).apply {
                pad(12, 4)
                background = round(C.dangerBg, dp(14))
            }, LinearLayout.LayoutParams(-2, -2)
        )
        body.add(ctx.text(p.str("subject").ifEmpty { p.str("summary").ifEmpty { "通知" } }, 20f, C.text, HEAVY).apply {
            setLineSpacing(0f, 1.25f)
        }, 12)
        // Info line built from up to three parts, with empty parts dropped. Time appears only when
        // event_time has at least 10 characters; chars 11..15 (the HH:mm of "yyyy-MM-dd HH:mm")
        // are added when its length is at least 16. Example: "2024-05-06 08:30" gives the day name
        // plus " 08:30".
        val tl = listOf(
            if (p.str("event_time").take(10).length == 10) "🕘 ${T.dayName(p.str("event_time").take(10))}" +
                    (if (p.str("event_time").length >= 16) " " + p.str("event_time").substring(11, 16) else "") else "",
            if (p.str("location").isNotEmpty()) "📍 " + p.str("location") else "",
            if (p.str("prepare").isNotEmpty()) "🎒 " + p.str("prepare") else ""
        ).filter { it.isNotEmpty() }.joinToString("　")
        if (tl.isNotEmpty()) body.add(ctx.text(tl, 13.5f, C.sub), 6)
        if (p.str("summary").isNotEmpty() && p.str("summary") != p.str("subject")) {
            // 长通知放进可滚动的区域
            body.add(ScrollView(ctx).apply { addView(ctx.text(p.str("summary"), 15f, C.text).apply { setLineSpacing(0f, 1.45f) }) }, 12)
        }
        lateinit var dlg: Dialog
        // Both buttons and the dismiss listener end up here. dlg.dismiss() fires the dismiss
        // listener, which calls ack(false) again; the shown flag makes that second call return, so
        // a notice answered with "我知道了" is not also marked as later.
        fun ack(done: Boolean) {
            if (shown) return
            shown = true
            Bg.run { if (done) Popup.ack(pid) else Popup.later(pid) }
            dlg.dismiss()
            Bg.main.postDelayed({ showPop(arr, i + 1) }, 250)
        }
        val row = ctx.row().apply { margins(top = 20) }
        // The counter " · 2/3" appears only when more than one notice is queued.
        row.addView(ctx.text((Store.cls?.str("name") ?: "") + if (arr.size > 1) " · ${i + 1}/${arr.size}" else "", 12f, C.sub, lines = 1), LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(ctx.text("稍后再看", 14f, C.sub, SEMI).apply { pad(12, 10); tap { ack(false) } })
        row.addView(ctx.button("我知道了", h = 42) { ack(true) }, LinearLayout.LayoutParams(-2, dp(42)).apply { leftMargin = dp(6) })
        body.addView(row)
        // dlg must be set before any tap can run ack, because ack calls dlg.dismiss().
        dlg = Dialogs.show(ctx, body)
        // Closing the dialog any other way counts as "稍后再看".
        dlg.setOnDismissListener { ack(false) }
    }

    override fun onShow() {
        // Notices are checked 1200 ms after the page shows.
        Bg.main.postDelayed({ popups() }, 1200)
        // Removing first keeps repeated onShow calls from starting several timer loops.
        Bg.main.removeCallbacks(tick); Bg.main.postDelayed(tick, 30000)
    }

    override fun onHide() {
        Bg.main.removeCallbacks(tick)
    }

    /**
     * Rebuilds all sections into body. The order of calls is the top-to-bottom order on screen.
     */
    override fun render() {
        // 确保页面已经建好
        view
        // Called before the sections are rebuilt.
        body.keepScroll()
        head(); classBar()
        // Stale-data notice when an earlier load succeeded. Otherwise, if the signed-in user never
        // loaded, it shows a connect error. With no error, neither appears.
        if (Store.error.isNotEmpty() && Store.itemsAt > 0) body.add(notice("网络不太好，显示的是上次的数据：${Store.error}"), 4)
        else if (Store.error.isNotEmpty() && Store.me == null) body.add(notice("连不上服务器：${Store.error}。下拉可以重试"), 4)
        hero()
        checkinBanner()
        CoachCard.build(a, body) { render() }
        // The same agenda object feeds both the agenda section and the cards.
        val ag = Items.agenda(); agenda(ag)
        cards.build(body, ag)
    }

    /**
     * Adds the location check-in card when Checkin.open is set. peek is passed render as its
     * callback, and the level refresh is throttled with levelFetchAt.
     */
    private fun checkinBanner() {
        Checkin.peek { render() }
        // 等级信息最多每 5 分钟刷新一次
        if (Store.me != null && System.currentTimeMillis() - levelFetchAt > 5 * 60 * 1000) {
            levelFetchAt = System.currentTimeMillis()
            Level.refresh { Bus.emit("xp") }
        }
        val c = Checkin.open ?: return
        // A present "mine" object means the user has already checked in; this switches the card to
        // green and "✓ 已签到".
        val done = c.optJSONObject("mine") != null
        val card = ctx.row().apply {
            pad(14, 12); margins(top = 12)
            background = round(C.alpha(if (done) C.green else C.c("#ff7a45"), 0.1f),
                dp(16), if (done) C.alpha(C.green, 0.45f) else C.alpha(C.c("#ff7a45"), 0.5f), dp(1))
        }
        card.addView(ctx.text("📍", 22f))
        card.addView(ctx.col().apply {
            pad(10, 0)
            addView(ctx.text(c.str("title").ifEmpty { "位置签到" }, 15f, C.text, BOLD, 1))
            addView(ctx.text("${c.str("place")} · 还剩 ${Checkin.leftText(c)}", 12.5f, C.sub, lines = 1))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(
            ctx.text(
                if (done) "✓ 已签到" else "去签到 ›", 13.5f,
                if (done) C.green else C.c("#d4561e"), BOLD
            )
        )
        // Opens the check-in page for this check-in's id.
        card.tap { a.push(CheckinPage(a, c.optLong("id"))) }
        body.addView(card)
    }

    /**
     * Time in ms of the last Level.refresh call, used only by checkinBanner's throttle.
     */
    private var levelFetchAt = 0L
    /**
     * Red notice on the danger background by default; with error = false it uses accent text on
     * the selected background.
     */
    private fun notice(s: String, error: Boolean = true) = ctx.text(s, 13.5f, if (error) C.red else C.accent).apply {
        bg(if (error) C.dangerBg else C.selected, 14); pad(14, 11); margins(bottom = 12)
    }

    /**
     * Title row with a slogan that depends on Store.work(), an optional level chip (opens tab 2),
     * and a round avatar (opens tab 4).
     */
    private fun head() {
        val row = ctx.row().apply { pad(2, 6, 2, 8) }
        val col = ctx.col()
        col.addView(ctx.text(if (Store.work()) "高效工作，也好好生活" else "每一天都值得认真", 11.5f, C.sub, SEMI).apply { letterSpacing = 0.08f })
        col.addView(ctx.text("", 26f, C.text, HEAVY).apply {
            // 末尾的句点用主题色
            val s = "${if (Store.work()) "工作台" else "学习工作台"}."
            val sp = SpannableString(s)
            sp.setSpan(ForegroundColorSpan(C.accent), sp.length - 1, sp.length, 0)
            this.text = sp
            margins(top = 4)
        })
        // The level chip appears only once Level.me() has data.
        val me = Level.me()
        if (me != null) {
            val chip = LevelUi.chip(ctx, me.level)
            chip.tap { a.selectTab(2) }
            col.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
        }
        row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        // The avatar shows the first character of the name, or "?" when the name is empty. Its
        // gradient is pink when the user's gender is "f" and accent-based otherwise.
        val avatar = ctx.text(Store.name().take(1).ifEmpty { "?" }, 15f, -1, BOLD).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, if (Store.me?.str("gender") == "f")
                intArrayOf(C.c("#ff9ac1"), C.c("#ff5f8f")) else intArrayOf(C.mix(C.accent, -1, 0.25f), C.accent)
            ).apply { cornerRadius = dp(11).toFloat() }
            tap { a.selectTab(4) }
        }
        row.addView(avatar, LinearLayout.LayoutParams(dp(38), dp(38)))
        body.addView(row)
    }

    /**
     * With no class, adds a prompt card: a pending request, nothing at all when signed out, or a
     * join or create hint. With a class, adds the class header and a row of tappable chips.
     */
    private fun classBar() {
        val cls = Store.cls
        if (cls == null) {
            val empty = ctx.card(16, 18).apply { margins(top = 6, bottom = 16); when {
                Store.pending.isNotEmpty() -> {
                    addView(ctx.text(
                        "⏳ 已申请加入「${Store.pending[0].str("name")}」", 15f, C.text, BOLD
                    ))
                    addView(
                        ctx.text(
                            "等老师批准后，这里就会显示班级的作业和通知。先用右下角「＋」记自己的事吧。",
                            13f, C.sub
                        ).apply { margins(top = 4) }
                    )
                }

                // apply is inline, so this return leaves classBar itself and no card is added when
                // there is no user.
                Store.me == null -> return
                else -> {
                    addView(ctx.text(if (Store.work()) "还没加入团队" else "还没加入班级", 16f, C.text, BOLD))
                    addView(
                        ctx.text(
                            if (Store.isTeacherRole()) "创建一个班级，把班级码发给学生就能用了"
                            else "问老师或班委要 6 位班级码，加入后作业、通知自动出现在这里",
                            13f, C.sub
                        ).apply { margins(top = 4) }
                    )
                    // Every role is sent to ClassPage; only the label differs for teachers.
                    addView(ctx.soft(if (Store.isTeacherRole()) "创建 / 加入班级 ›" else "输入班级码 ›") { a.push(ClassPage(a)) }
                        .apply { margins(top = 12) },
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = this@HomePage.dp(12) })
                }
            } }
            body.addView(empty); return
        }
        val row = ctx.row().apply { margins(top = 2, bottom = 16) }
        val n = cls.str("name")
        row.addView(ctx.text(n.take(1), 18f, C.text, HEAVY).apply { gravity = Gravity.CENTER; bg(C.mint, 12) }, LinearLayout.LayoutParams(dp(44), dp(44)))
        row.addView(ctx.col().apply {
            addView(ctx.row().apply {
                addView(ctx.text(n, 17f, C.text, HEAVY, 1))
                // The switch marker and tap handler exist only when the user belongs to more than
                // one class.
                if (Store.classes.size > 1) addView(ctx.text(" ⇅", 13f, C.sub))
                if (Store.classes.size > 1) tap { switchClass() }
            })
            if (cls.str("nickname").isNotEmpty()) addView(ctx.text("「${cls.str("nickname")}」", 12.5f, C.sub, lines = 1).apply { margins(top = 2) })
            if (cls.str("motto").isNotEmpty()) addView(ctx.text("“${cls.str("motto")}”", 12.5f, C.sub, lines = 1).apply { margins(top = 4) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
        // 班级名下面一行可点的小标签：周次、今天的课、作业
        val box = ctx.col().apply { margins(top = 2, bottom = 16) }
        // Margins move from row to box, so the spacing is not doubled.
        row.margins(top = 0, bottom = 0)
        box.addView(row)
        val chips = ctx.row().apply { margins(top = 10) }
        // Any exception from Courses only leaves out the week and today chips; the rest of the bar
        // still renders.
        try {
            if (Courses.has()) {
                val wn = Courses.weekNow()
                // A week number of 0 or less hides the week chip.
                if (wn > 0) classBarG(
                    chips,
                    this,
                    "📅 第 $wn 周",
                    false
                ) { a.push(CalendarPage(a, true)) }
                val td = Courses.on(T.todayKey()).size
                classBarG(
                    chips,
                    this,
                    if (td > 0) "📚 今天 $td 节课" else "📚 今天没课",
                    false
                ) { a.push(CoursePage(a)) }
            }
        } catch (ignored: Exception) {
        }
        if (Store.feat("homework")) {
            val pnd = try {
                // Counts unfinished homework that is undated or due on or after T.todayKey(). A
                // failure counts as 0, which reads as "all handed in".
                Items.pendingHomework().count { !it.dated || it.day >= T.todayKey() }
            } catch (e: Exception) {
                0
            }
            classBarG(
                chips, this,
                if (pnd > 0) "📝 ${pnd} 项作业没交" else "📝 作业都交了", pnd > 0
            ) { a.selectTab(1) }
        }
        // The chips row is wrapped in a horizontal scroller only when at least one chip was added.
        if (chips.childCount > 0) box.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        })
        body.addView(box)
    }

    // 班级栏里的一个可点标签，w 为 true 时用醒目的红色
    private fun classBarG(r: LinearLayout, page: HomePage, t: String, w: Boolean, on: () -> Unit) { r.addView(page.ctx.text(t, 12.5f, if (w) C.red else C.text, SEMI).apply { bg(if (w) C.dangerBg else C.card, 12, if (w) 0 else C.line); pad(10, 5); tap { on() } }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = page.dp(8) }) }

    /**
     * Lists Store.classes, with a check mark on the one whose id matches the current class. The
     * chosen index maps back into the same list to find the id to switch to. A failure is shown as
     * a toast.
     */
    private fun switchClass() {
        val list = Store.classes
        Dialogs.sheet(
            ctx, "切换班级",
            list.map { (if (it.str("id") == Store.cls?.str("id")) "✓ " else "") + it.str("name") }
        ) { idx ->
            Bg.load(
                { Store.switchClass(list[idx].str("id")) },
                { _, e -> if (e != null) toast(a, e.message ?: "切换失败") })
        }
    }

    // 顶部 hero 区块
    private var heroBox: LinearLayout? = null
    /**
     * Agenda row scrolled to as "next". agenda resets it and dayBlock sets it.
     */
    private var nextRow: View? = null
    /**
     * Creates a new hero container, appends it to body, and fills it.
     */
    private fun hero() {
        val box = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; pad(20, 22, 20, 20) }
        heroBox = box
        body.addView(box)
        fillHero()
    }

    /**
     * Clears and refills the current hero box. It does nothing before hero() has run. It reads the
     * time again on each call, so the date, greeting, mascot and timeline keep up with the clock.
     */
    private fun fillHero() {
        val hb = heroBox ?: return
        hb.removeAllViews()
        val d = T.today()
        val week = Courses.weekNow()
        hb.addView(ctx.row().apply {
            addView(ctx.text(
                "${d.monthValue}月${d.dayOfMonth}日 ${T.wk(d)}" + if (week > 0) " · 第 $week 周" else "",
                12.5f, C.accent, SEMI
            ).apply { bg(C.alpha(C.card, 0.6f), 8); pad(9, 4) })
        })
        val line = ctx.row().apply { gravity = Gravity.TOP; margins(top = 18) }
        line.addView(
            ctx.col().apply {
                val name = Store.name()
                addView(
                    ctx.text(
                        T.greet() + if (name.isNotEmpty()) "，$name" else "",
                        28f, C.heroText, BOLD, 2
                    ))
                // A failure in Items.agenda() just leaves the subtitle empty.
                val say = try {
                    Items.agenda().say.orEmpty()
                } catch (e: Exception) {
                    ""
                }
                addView(
                    ctx.text(say, 13f, C.alpha(C.heroText, 0.72f)).apply {
                        margins(top = 8)
                    })
            }, LinearLayout.LayoutParams(0, -2, 1f)
        )
        // Night hours run from 23:00 through 04:59. At 23:10 or 04:30 the sleep mascot shows; at
        // 05:00 the normal one shows.
        val late = T.now().hour >= 23 || T.now().hour < 5
        val mascot = ImageView(ctx).apply {
            setImageResource(if (late) R.drawable.mascot_sleep else R.drawable.mascot)
            rotation = 8f
            // Tapping swings the mascot from 8° to -8° and back to 8°, 160 ms each way.
            tap {
                it.animate().rotationBy(-16f).setDuration(160).withEndAction {
                    it.animate().rotation(8f).setDuration(160)
                        .start()
                }.start()
            }
        }
        line.addView(mascot, LinearLayout.LayoutParams(dp(84), dp(84)).apply { leftMargin = dp(6) })
        hb.addView(line)
        // 下一件事
        Items.next()?.let { hb.add(nextCard(it), 18) }
        // 今天（或明天）的时间线
        hb.add(timeline(), 20)
    }

    /**
     * Card for Items.next(). With a key it shows the item and a check button that toggles it.
     * Without a key it opens the course.
     */
    private fun nextCard(n: Items.Next): View {
        val card = ctx.row().apply {
            gravity = Gravity.TOP
            bg(C.card, 14, C.alpha(C.accent, 0.16f))
            pad(12, 12, 12, 12)
        }
        // The "早点睡" label gets its own indigo colors; hot takes priority over it.
        val hot = n.hot; val sleep = n.label == "早点睡"
        card.addView(ctx.text(
            n.label, 12f, when {
                hot -> C.red; sleep -> C.c("#4338ca"); else -> C.accent
            }, BOLD
        )
            .apply { bg(if (hot) C.dangerBg else if (sleep) C.c("#ebeaff") else C.selected, 7); pad(7, 4) })
        card.addView(ctx.col().apply {
            addView(ctx.text(n.title, 14.5f, C.text, BOLD, 1))
            if (n.sub.isNotEmpty()) addView(ctx.text(n.sub, 12.5f, C.sub, lines = 1).apply { margins(top = 3) })
            // A countdown to n.at appears only when at > 0. For a live course, every "后" in the
            // T.left text is replaced with "下课".
            if (n.at > 0) addView(ctx.text(if (n.live) "还有 ${T.left(n.at - System.currentTimeMillis()).replace("后", "下课")}" else T.left(n.at - System.currentTimeMillis()), 13f, C.accent, BOLD).apply { margins(top = 4) })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10) })
        if (n.key.isNotEmpty()) {
            card.addView(ctx.text("✓", 16f, -1, HEAVY).apply {
                gravity = Gravity.CENTER
                press(C.accent, 9, ripple = C.alpha(-1, .3f))
                tap { v ->
                    buzz(v)
                    // Looks up the item by key at tap time and toggles it only if it still exists.
                    Items.find(n.key)?.let { a.toggle(it) }
                }
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER_VERTICAL })
            card.tap { a.push(ItemPage(a, n.key)) }
        } else card.tap {
            // 打开下一节课
            if (n.cday.isNotEmpty()) CourseView.open(a, n.cday, n.title, n.cstart)
            else a.push(CoursePage(a))
        }
        return card
    }

    // 当天/明天的时间线。晚上 9 点后今天已经没有剩下的课和事，就改看明天。
    private fun timeline(): View {
        // cm is minutes since midnight, for example 21:30 gives 1290.
        val now = T.now()
        val cm = now.hour * 60 + now.minute
        var day = T.todayKey()
        // Unfinished items whose time T.min can parse. Items with no such time are left out of the
        // timeline.
        val soon = Items.all().filter { !it.done && T.min(it.time) != null }
        var courses = if (Store.feat("courses")) Courses.on(day) else listOf()
        // Latest start minute of today's courses and timed items, or -1 when there are none.
        fun lastM1(): Int =
            (courses.mapNotNull { it.m1 } + soon.filter { it.day == day }.mapNotNull { T.min(it.time) }).maxOrNull()
                ?: -1

        // Switches to tomorrow only at 21:00 (1260) or later, and only when nothing starts after
        // now. At 21:30 with the last class at 20:00 (1200), it shows tomorrow; with an item at
        // 22:00 (1320), it stays on today.
        val tomorrow = cm >= 21 * 60 && lastM1() <= cm
        if (tomorrow) {
            day = T.addDays(day, 1); courses = if (Store.feat("courses")) Courses.on(day) else listOf()
        }
        val items = soon.filter { it.day == day }
        // Untimed, unfinished items for the chosen day; they are counted in the summary but not
        // drawn on the timeline.
        val anyDay = Items.all().count { it.day == day && !it.done && it.time.isEmpty() }
        return ctx.col().apply {
            addView(ctx.row().apply {
                gravity = Gravity.BOTTOM
                addView(ctx.text(
                    if (tomorrow) "明天" else "今天", 13f, if (tomorrow) C.accent else C.heroText, BOLD
                ))
                val p = ArrayList<String>()
                if (courses.isNotEmpty()) p.add("${courses.size} 节课")
                if (items.isNotEmpty()) p.add("${items.size} 件有时间点的事")
                if (anyDay > 0) p.add("$anyDay 件全天的事")
                addView(
                    ctx.text(
                        p.filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "没有课，也没有要做的事" },
                        12f, C.alpha(C.heroText, 0.68f)
                    ).apply { pad(8, 0, 0, 0) }
                )
            })
            // For tomorrow the current minute is passed as -1. Evening entries open the course
            // page and others open that course; the second callback picks the course page for
            // "course" and the calendar otherwise.
            add(
                Timeline(
                    ctx, courses, items, if (tomorrow) -1 else cm,
                    { if (it.evening) a.push(CoursePage(a)) else CourseView.open(a, T.date(day)!!, it) },
                    { a.push(if (it == "course") CoursePage(a) else CalendarPage(a, true)) }), 10
            )
        }
    }

    // 安排 / 待办
    private fun agenda(ag: Items.Agenda) {
        // Builds the agenda card: a header with a hide-done toggle, search, a scrollable list of
        // blocks, a floating "back to next" button and a footer. Results and list share one
        // section, and paintSearch shows one or the other.
        val sec = ctx.card(18, 22).apply {
            margins(top = 16)
        }
        sec.addView(ctx.row().apply {
            addView(
                ctx.col().apply {
                    addView(ctx.text("即将到来", 11.5f, C.sub, SEMI))
                    addView(ctx.text("接下来的安排", 18f, C.text, BOLD).apply { margins(top = 2) })
                }, LinearLayout.LayoutParams(0, -2, 1f)
            )
            if (ag.doneCount > 0) {
                val hideDone = Items.hideDone()
                addView(ctx.text(
                    if (hideDone) "显示已完成" else "隐藏已完成（${ag.doneCount}）", 12f, C.accent, SEMI
                ).apply {
                    pad(8, 6); press(0, 8); tap {
                        // Saves the flipped setting and clears agManual, so the rebuilt list
                        // scrolls to the next item again.
                        Kv.setQuiet("app_hide_done", !hideDone); agManual = false; render()
                    }
                })
            }
        })
        sec.add(ctx.hline(), 12)
        val search = ctx.input("🔍 搜索事项、备注、清单", agQ).apply {
            setSingleLine(true); textSize = 14f
        }
        sec.add(search, 0)
        val results = ctx.col(); sec.add(results, 4)
        val mainCol = ctx.col()
        // The next row is picked again on each build, from the blocks in the order they are added.
        nextRow = null
        val now0 = System.currentTimeMillis()
        if (ag.pins.isNotEmpty()) {
            // Pinned items are listed first, but nextRow is cleared afterwards so the auto-scroll
            // target is never a pin.
            dayBlock(mainCol, "📌 置顶", "${ag.pins.size} 项", ag.pins, now0, false, true); nextRow = null
        }
        // Overdue uses a red header and shows dates; its first pending row can become nextRow.
        if (ag.overdue.isNotEmpty()) dayBlock(mainCol, "已过期", "还没标记完成的作业", ag.overdue, now0, true, true)
        for (day in ag.days) {
            // A day with no items gets its header and an empty placeholder instead of a block.
            if (day.items.isEmpty()) {
                dayHead(mainCol, day.label, day.sub, false)
                val empty = ctx.col().apply {
                    gravity = Gravity.CENTER; pad(12, 18)
                    bg(C.mutedBg, 12)
                }
                empty.addView(
                    ctx.text("✓", 16f, C.green, BOLD).apply {
                        gravity = Gravity.CENTER; bg(0, 16, C.green)
                    }, LinearLayout.LayoutParams(empty.dp(30), empty.dp(30))
                )
                empty.addView(ctx.text("今天没有安排，轻松一下 ☕", 13f, C.sub).apply {
                    margins(top = 8)
                })
                mainCol.addView(empty)
                continue
            }
            dayBlock(mainCol, day.label, day.sub, day.items, now0)
        }
        if (ag.undatedMine.isNotEmpty()) dayBlock(
            mainCol, "待办", "没定日期的事 · ${ag.undatedMine.count { !it.done }} 项",
            ag.undatedMine, now0
        )
        if (ag.undatedCls.isNotEmpty()) dayBlock(
            mainCol, "时间待定", "请去群里核实", ag.undatedCls, now0
        )
        mainCol.setPadding(0, 0, 0, dp(12))
        // 下一项滚出视野时出现的“回到接下来”按钮
        val back = ctx.text("回到接下来", 13f, C.accent, BOLD).apply {
            gravity = Gravity.CENTER; pad(16, 7)
            background = round(
                C.selected,
                dp(16)
            ); visibility = View.GONE
        }
        val box = FrameLayout(ctx)
        // The list scrolls inside its own scroller, so agenda scrolling is separate from the page
        // scroll.
        val inner = InnerScroll(ctx, dp(440))
        inner.addView(mainCol)
        box.addView(inner, FrameLayout.LayoutParams(-1, -2))
        // An explicit jump brings back auto-scroll on later renders.
        back.tap { agManual = false; goNext(inner, true) }
        sec.add(box, 2)
        // 有搜索词时显示搜索结果并隐藏正常列表
        fun paintSearch() {
            results.removeAllViews()
            val q = agQ.trim()
            // A non-blank query hides the whole list box; clearing it shows the box and removes
            // the results.
            box.visibility = if (q.isEmpty()) View.VISIBLE else View.GONE
            if (q.isEmpty()) return
            val found = Items.search(q)
            if (found.isEmpty()) {
                results.add(ctx.text("没有找到「$q」相关的事项", 13.5f, C.sub).apply { pad(4, 14) }, 4)
                return
            }
            dayHead(results, "搜索结果", "${found.size} 条", false)
            found.forEachIndexed { i, it ->
                if (i > 0) results.addView(ctx.hline())
                results.addView(a.itemRow(it, true))
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                // Stores the raw text in agQ before repainting, so a render during typing rebuilds
                // the same query. Blank text counts as no search.
                agQ = e?.toString() ?: ""
                paintSearch()
            }

            override fun beforeTextChanged(x: CharSequence?, st: Int, n: Int, af: Int) {}

            override fun onTextChanged(x: CharSequence?, st: Int, b: Int, n: Int) {}
        })
        // Paints once at build so a query kept from before shows its results right away.
        paintSearch()
        sec.addView(back, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(8)
        })
        inner.setOnScrollChangeListener { _, _, sy, _, _ ->
            // 自动滚动刚发生过的不算用户手动滚动
            if (System.currentTimeMillis() - agendaAutoAt > 500) {
                agManual = true; agendaScrollY = sy
            }; paintBack(inner, back)
        }
        // Runs after layout, when row positions are known. It either jumps to the next item or
        // restores the saved position.
        inner.post { if (!agManual) goNext(inner, false) else inner.scrollTo(0, agendaScrollY); paintBack(inner, back) }
        val foot = "只显示今天起两周内的安排，更早或更晚的去「日历」里看" +
                if (Store.itemsAt > 0) "\n班级数据更新于 ${T.ago(Store.itemsAt)} · 下拉可以刷新" else ""
        sec.add(ctx.hline(), 8)
        sec.add(ctx.text(foot, 12f, C.sub).apply {
            setLineSpacing(0f, 1.4f); tap {
                a.push(CalendarPage(a, true))
            }
        }, 10)
        body.addView(sec)
    }

    // 把列表滚到下一件未完成的事
    private fun goNext(sc: InnerScroll, smooth: Boolean) {
        // Adds the top offsets of t and each ancestor up to sc, giving t's y inside the scrolled
        // content. It then subtracts the stored head margin, or 10 dp when no tag is set. Example:
        // y = 600 px and a tag of 120 px gives 480; results below 0 clamp to 0.
        val t = nextRow ?: return
        var y = 0; var v: View? = t
        while (v != null && v !== sc) {
            y += v.top; v = v.parent as? View
        }
        val sy = max(0, y - (t.getTag(headTagKey) as? Int ?: dp(10)))
        // The time is stamped before scrolling so the scroll listener does not count this as a
        // manual scroll.
        agendaAutoAt = System.currentTimeMillis()
        if (smooth) sc.smoothScrollTo(0, sy) else sc.scrollTo(0, sy)
        agendaScrollY = sy
    }

    // 下一件事不在可见范围内时才显示返回按钮
    private fun paintBack(sc: InnerScroll, back: TextView) {
        // Hidden when there is no next row or the list cannot scroll.
        val t = nextRow
        if (t == null || !sc.scrollable) {
            back.visibility = View.GONE; return
        }
        var y = 0; var v: View? = t
        while (v != null && v !== sc) {
            y += v.top; v = v.parent as? View
        }
        // The row's top in viewport terms. The button stays hidden while any part of the row is
        // visible above the bottom 30 dp strip. A negative top means the row is above the view, so
        // the arrow points up.
        val top = y - sc.scrollY
        if (top + t.height >= 0 && top <= sc.height - dp(30)) back.visibility =
            View.GONE else {
            back.text = if (top < 0) "↑ 回到接下来" else "↓ 回到接下来"
            // The fade-in plays only when switching from hidden, not on every scroll event.
            if (back.visibility != View.VISIBLE) {
                back.visibility = View.VISIBLE; back.alpha = 0f; back.animate().alpha(1f)
                    .setDuration(160).start()
            }
        }
    }

    /**
     * Time in ms of the last automatic scroll.
     */
    private var agendaAutoAt = 0L
    /**
     * Last agenda scroll y, restored after a rebuild while agManual is true.
     */
    private var agendaScrollY = 0
    /**
     * Adds a label and subtitle row to c and also returns it; late turns the label red.
     */
    private fun dayHead(
        c: LinearLayout, label: String, sub: String, late: Boolean
    ): View {
        return ctx.row().apply {
            gravity = Gravity.BOTTOM; margins(top = 16, bottom = 2)
            addView(
                ctx.text(label, 14f, if (late) C.red else C.text, BOLD)
            )
            addView(ctx.text(sub, 12f, C.sub).apply { pad(8, 0, 0, 0) })
            c.addView(this)
        }
    }

    // 一组事项；记下第一件还没完成的，作为“接下来”
    private fun dayBlock(
        c: LinearLayout,
        label: String,
        sub: String,
        list: List<Item>,
        now: Long,
        late: Boolean = false,
        showDate: Boolean = false
    ) {
        // now is the same now0 for every block in one build, so all blocks judge pending items
        // against one instant.
        dayHead(c, label, sub, late)
        list.forEachIndexed { i, it ->
            if (i > 0) c.addView(ctx.hline())
            val rr = a.itemRow(it, showDate)
            c.addView(rr)
            // Only the first pending row across all blocks becomes nextRow. Its head margin is 46
            // dp when it is first in its block, so the day header also shows, and 28 dp otherwise.
            if (nextRow == null && Items.pending(it, now)) {
                nextRow = rr; rr.setTag(headTagKey, dp(if (i == 0) 46 else 28))
            }
        }
        shown += list.size
    }

    // 加号按钮的菜单
    private fun addMenu(): List<FabItem> {
        // These four entries are always present; the others depend on permissions, features and
        // class membership.
        val list = mutableListOf(
            FabItem("✏️", "记一件事") {
                a.push(EditPage(a, null))
            },
            FabItem("💬", "一句话记事") { QuickAdd.open(a) },
            FabItem("📋", "导入备忘录 / 聊天记录") { a.push(MemoPage(a, "")) },
            FabItem("📷", "拍课表导入") { a.push(CourseImportPage(a)) },
        )
        if (Store.can("can_edit")) list.add(
            FabItem("📢", "发布班级事项") { a.push(EditPage(a, null, classMode = true)) })
        if (Store.cls != null && (Store.can("can_ingest") || Store.feat("ingest_local"))) list.add(FabItem("✨", "整理群消息") {
            a.push(IngestPage(a))
        })
        if (Store.cls != null && Store.feat("wall")) list.add(FabItem("📌", "发到班级墙") {
            a.push(WallPage(a))
        })
        // The check-in entry is always last and switches to tab 2.
        list.add(FabItem("🔥", "今日打卡") { a.selectTab(2) })
        return list
    }
}
