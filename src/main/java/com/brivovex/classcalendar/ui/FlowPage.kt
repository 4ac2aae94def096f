/*
 * Runs a full-screen focus session as a deck of cards, where a timed card must actually run out
 * before an upward swipe can move past it. build creates a root that catches upward drags and
 * tilts the current card. onShow loads the deck from Flow.deckNow and starts two self-reposting
 * runnables: a 250 ms tick and a one-minute study-room refresh. onHide stops both. The tick adds
 * elapsed time to acc and calls finish when the card's minutes are reached, which records the
 * minutes, pings the room and rolls for loot shown in an overlay. cards, cardIndex, acc, last,
 * done, note and overlay are shared by every handler, and next resets the per-card part before
 * repainting.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Coach
import com.brivovex.classcalendar.core.Flow
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str

import org.json.JSONObject

import kotlin.math.min

/** 刷任务式专注计时：一张张卡上划推进，计时卡要真的走完才算。 */
class FlowPage(a: Main, private val onlyBook: Boolean = false) : Page(a) {
    override val autoRender = false
    /**
     * Stops of the radial page background; BG0 and BG2 also tint the system bars in immersive
     * mode.
     */
    private val BG0 = 0xFF1E1B4BL.toInt(); private val BG1 = 0xFF0B1020L.toInt(); private val BG2 = 0xFF05070FL.toInt()
    private val PINK = 0xFFF472B6L.toInt(); private val VIOLET = 0xFFA78BFAL.toInt(); private val GOLD = 0xFFFBBF24L.toInt()

    private lateinit var root: FrameLayout
    private lateinit var stage: FrameLayout
    private lateinit var roomTv: TextView
    private lateinit var sparks: SparkView
    private lateinit var prog: ProgBar
    private lateinit var bagBtn: TextView
    /**
     * Mutable copy of the deck: a check card can insert a follow-up card after itself, and dropKey
     * removes later cards.
     */
    private var cards = arrayListOf<Flow.Card>()
    private var cardIndex = 0; private var cardView: View? = null
    /**
     * acc is milliseconds credited to the current card. last is the elapsedRealtime of the
     * previous tick, where 0 means no baseline, so the next tick only records the time. done is
     * set by finish.
     */
    private var acc = 0L; private var last = 0L; private var done = false
    /**
     * work sums the minutes of finished non-break cards this round; got counts loot drops. Both
     * feed the end card and the toast in onHide.
     */
    private var work = 0; private var got = 0
    /**
     * ring and noteTv point into the card view built by the latest paint, so they are replaced on
     * every repaint.
     */
    private var note = ""; private var ring: FlowRing? = null; private var noteTv: TextView? = null

    /**
     * Reposts itself every 250 ms until onHide removes it; step decides whether anything counts.
     */
    private val tick = object : Runnable { override fun run() { step(); Bg.main.postDelayed(this, 250) } }
    /**
     * Passing null makes room only read the study room without pinging, once a minute.
     */
    private val roomTick = object : Runnable { override fun run() { room(null, 0); Bg.main.postDelayed(this, 60_000) } }

    override fun build(): View {
        // Root intercepts a move of more than 14 dp upward so a drag that starts on a button still
        // moves the card. This is skipped while an overlay is showing.
        root = object : FrameLayout(ctx) {
            private var dragging = false; private var y0 = 0f
            override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { y0 = e.y; dragging = false; false }
                    MotionEvent.ACTION_MOVE -> if (!dragging && y0 - e.y > dp(14) && this@FlowPage.overlay == null) { dragging = true; true } else false
                    else -> false
                }
            override fun onTouchEvent(e: MotionEvent): Boolean {
                val g = cardView
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> y0 = e.y
                    MotionEvent.ACTION_MOVE -> {
                        // Downward movement is clamped to 0. The card follows at half the finger
                        // distance and tilts in proportion: on a 2000 px root, a 400 px drag gives
                        // 6 degrees, capped at 18.
                        val dy = minOf(0f, e.y - y0)
                        g?.translationY = dy * 0.5f
                        g?.rotationX = (-dy / height * 30f).coerceAtMost(18f)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        val up = y0 - e.y; dragging = false
                        // Passing the 80 dp threshold only asks swipe to advance; swipe may still
                        // snap the card back.
                        if (up > dp(80)) swipe()
                        else g?.animate()?.translationY(0f)?.rotationX(0f)?.setDuration(220)?.setInterpolator(OvershootInterpolator())?.start()
                    }
                }
                // Returning true keeps the rest of the gesture coming to the root once it was
                // intercepted or began on empty space.
                return true
            }
        }
        root.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(BG0, BG1, BG2)).apply {
            // Gradient is centered at the top middle with a radius of 0.9 of the screen height.
            gradientType = GradientDrawable.RADIAL_GRADIENT; setGradientRadius(ctx.resources.displayMetrics.heightPixels * 0.9f); setGradientCenter(0.5f, 0f)
        }
        // Lets card tilts and spark effects draw past the page bounds.
        root.clipChildren = false

        val page = col(ctx)
        page.addView(row(ctx).apply {
            pad(16, 12, 16, 6)
            addView(circle("✕") { close() }, LinearLayout.LayoutParams(dp(38), dp(38)))
            prog = ProgBar(ctx); addView(prog, LinearLayout.LayoutParams(0, dp(6), 1f).apply { leftMargin = dp(12); rightMargin = dp(12) })
            // Placeholder label; paint replaces it with the owned/total loot count.
            bagBtn = ctx.text("🎁", 13f, Color.WHITE, SEMI).apply {
                gravity = Gravity.CENTER; pad(12, 7); background = round(0x1affffff, dp(18).toFloat())
                tap { book() }
            }
            addView(bagBtn)
        })
        roomTv = ctx.text("", 12.5f, 0xffc4b5fd.toInt()).apply { gravity = Gravity.CENTER; pad(16, 2) }
        page.addView(roomTv, LinearLayout.LayoutParams(-1, -2))
        // A large camera distance keeps the rotationX tilt of cards from looking strongly
        // distorted.
        stage = FrameLayout(ctx).apply { clipChildren = false; cameraDistance = 12_000 * ctx.resources.displayMetrics.density }
        page.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        page.addView(ctx.text("上划：下一张 · 每张都要真的计时走完才算", 11.5f, 0xff64748b.toInt()).apply {
            gravity = Gravity.CENTER; pad(0, 6, 0, 16)
        }, LinearLayout.LayoutParams(-1, -2))
        root.addView(page, FrameLayout.LayoutParams(-1, -1))
        // Sparks are added last so they draw above the page; reveal inserts its overlay just below
        // them.
        sparks = SparkView(ctx); root.addView(sparks, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    override fun onShow() {
        a.immersive(true, BG0, BG2); a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The deck is built only once. Returning to the page keeps the current card and its
        // progress, and starts again the ticks that onHide stopped.
        if (cards.isEmpty()) {
            if (onlyBook) { book(); return }                              // 只看收藏
            val deck = Flow.deckNow()
            // On an empty deck the message is toasted and close is posted, so it runs after onShow
            // returns.
            if (deck.cards.isEmpty()) { toast(a, deck.say); Bg.main.post { close() }; return }
            cards = ArrayList(deck.cards); cardIndex = 0
            paint(first = true)
        }
        // The book-only path returns before this, so no timer or room refresh runs in that mode.
        Bg.main.post(tick); Bg.main.post(roomTick)
    }
    override fun onHide() {
        a.immersive(false); a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Bg.main.removeCallbacks(tick); Bg.main.removeCallbacks(roomTick)
        // Tells the server the user left the study room, on a background thread; failures are
        // ignored.
        Store.cls?.str("id")?.let { cid -> Bg.run { try { Api.rpc("study_leave", jsonOf("p_cid" to cid)) } catch (e: Exception) {} } }
        // Summary appears only if at least one timed card was finished.
        if (work > 0) toast(a, "这次专注了 $work 分钟" + (if (got > 0) "，掉了 $got 样东西" else "") + " 👏")
    }

    // 离开前台后的计时补算
    private var hiddenAt = 0L
    /**
     * Clearing last stops the first tick after return from counting the gap. A non-zero hiddenAt
     * also makes step skip ticks while away.
     */
    override fun onAppPause() { hiddenAt = SystemClock.elapsedRealtime(); last = 0L }
    /**
     * Time away is credited by Flow.awayCredit, given the milliseconds away and the milliseconds
     * left. A negative result resets the card to zero and repaints it in place with a note. A
     * resume without a recorded pause does nothing.
     */
    override fun onAppResume() {
        if (hiddenAt == 0L) return
        val away = SystemClock.elapsedRealtime() - hiddenAt; hiddenAt = 0L
        val c = cards.getOrNull(cardIndex) ?: return
        if (c.min > 0 && !done) {
            val left = c.min * 60_000L - acc
            val v = Flow.awayCredit(away, left)
            if (v < 0) { acc = 0; note = "刚才离开太久了，这张从头开始"; paint(first = false, same = true) }
            else acc += v
        }
    }
    /**
     * Back closes an overlay and consumes the press; otherwise the caller handles it.
     */
    override fun onBack(): Boolean { if (overlay != null) { removeOverlay(); return true }; return false }

    /**
     * Badge prefix per card kind; an unknown kind shows no prefix.
     */
    private val KIND = mapOf("start" to "🚀 开头", "work" to "⏱ 专注", "review" to "📖 复习", "check" to "✅ 确认", "break" to "🍵 休息", "end" to "🎉 收工")

    private fun circle(s: String, fn: () -> Unit): TextView =
        ctx.text(s, 16f, Color.WHITE, BOLD).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x1affffff) }
            tap { fn() }
        }

    /**
     * kind "sm" is grey text without a background, "ok" a green-cyan gradient, "go" violet-pink,
     * and any other value a translucent rounded pill.
     */
    private fun pill(s: String, kind: String, fn: () -> Unit): TextView {
        val sm = kind == "sm"
        return ctx.text(s, if (sm) 13f else 15f, if (sm) 0xff94a3b8.toInt() else Color.WHITE, if (sm) SEMI else BOLD).apply {
            gravity = Gravity.CENTER
            pad(18, if (sm) 9 else 12)
            background = when (kind) {
                "sm" -> null
                "ok" -> GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xff10b981.toInt(), 0xff06b6d4.toInt())).apply { cornerRadius = dp(16).toFloat() }
                "go" -> GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xff8b5cf6.toInt(), 0xffec4899.toInt())).apply { cornerRadius = dp(16).toFloat() }
                else -> round(0x1fffffff, dp(16).toFloat())
            }
            if (kind == "go" || kind == "ok") {
                elevation = dp(6).toFloat()
                // Colored shadows are only set on API 28 and later, where outlineSpotShadowColor
                // exists.
                if (Build.VERSION.SDK_INT >= 28) outlineSpotShadowColor = if (kind == "go") 0xffec4899.toInt() else 0xff06b6d4.toInt()
            }
            tap { it.buzz(); fn() }
        }
    }

    /**
     * Counts real elapsed time but at most 2000 ms per tick, so a tick delayed by 5 s adds only 2
     * s. Nothing is counted for a finished or untimed card, or while the app is hidden.
     */
    private fun step() {
        val c = cards.getOrNull(cardIndex) ?: return
        if (done || c.min <= 0 || hiddenAt != 0L) return
        val now = SystemClock.elapsedRealtime()
        if (last > 0) acc += minOf(2000, now - last)
        last = now
        // The ring fraction is acc over the card's total milliseconds; 5 min into a 25-minute card
        // gives 0.2.
        if (acc >= c.min * 60_000L) finish() else ring?.set(acc / (c.min * 60_000f), left(c))
    }
    private fun left(c: Flow.Card): String {
        // Remaining seconds round up, so 1 ms short of the end still shows 0:01. Overshoot is
        // clamped to 0.
        val s = ((c.min * 60_000L - acc + 999) / 1000).coerceAtLeast(0)
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** 把当前卡画进 stage。first=进页；same=原地重画（不做进出场动画）。 */
    private fun paint(first: Boolean, same: Boolean = false) {
        val c = cards.getOrNull(cardIndex) ?: return
        // Every call rebuilds the card view, and refreshes the progress bar and loot count.
        prog.set(cards.size, cardIndex)
        bagBtn.text = "🎁 ${Flow.fullBag().owned()}/${Flow.LOOT.size}"

        val g = col(ctx).apply { gravity = Gravity.CENTER_HORIZONTAL; pad(22, 26, 22, 20) }
        g.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0x24ffffff, 0x0affffff)).apply {
            cornerRadius = dp(28).toFloat(); setStroke(dp(1), 0x2effffff)
        }
        g.elevation = dp(18).toFloat()
        if (Build.VERSION.SDK_INT >= 28) {
            g.outlineSpotShadowColor = VIOLET; g.outlineAmbientShadowColor = Color.BLACK
        }
        val isEnd = c.kind == "end"
        g.addView(ctx.text("${KIND[c.kind] ?: ""}${if (c.min > 0) " · ${c.min} 分钟" else ""}", 12f, 0xffe9d5ff.toInt(), SEMI).apply {
            pad(10, 4); background = round(0x1fffffff, dp(12).toFloat())
        })
        g.addView(ctx.text(c.title, 22f, Color.WHITE, HEAVY).apply { gravity = Gravity.CENTER; pad(0, 12, 0, 6) })
        // The end card shows the round summary instead of the card's step text.
        val says = if (isEnd) "这一轮专注了 $work 分钟" + (if (got > 0) "，掉了 $got 样东西" else "") + " 🎉 去玩吧，想继续可以再来一轮" else c.step
        g.addView(ctx.text(says, 15f, 0xffcbd5e1.toInt()).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.4f) })

        // Cleared first so step never updates the ring of a card view that was removed.
        ring = null
        // Timed cards offer one button: after finish it continues, before finish it skips without
        // counting minutes.
        if (c.min > 0) {
            ring = FlowRing(ctx).apply {
                label = (if (done) "完成 ✓" else if (c.kind == "break") "休息" else "计时中")
                set(if (done) 1f else acc / (c.min * 60_000f), if (done) "0:00" else left(c))
            }
            g.addView(ring, LinearLayout.LayoutParams(dp(196), dp(196)).apply { topMargin = dp(18); bottomMargin = dp(6) })
            g.addView(row(ctx).apply {
                gravity = Gravity.CENTER
                if (done) addView(pill("继续 ↑", "go") { next() })
                else addView(pill("跳过这张（不计时）", "sm") { next() })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        } else if (c.kind == "check") {
            g.addView(row(ctx).apply {
                gravity = Gravity.CENTER
                addView(pill("✓ 做完了", "ok") { yes(c) })
                addView(pill("还没，再来 10 分钟", "go") { cards.add(cardIndex + 1, Flow.more(c)); next() }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
            g.addView(pill("先放一放，换下一件", "sm") { Coach.skip(c.key); dropKey(c.key); next() }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        } else if (isEnd) {
            g.addView(ctx.text("🎉", 60f).apply { gravity = Gravity.CENTER; pad(0, 12) })
            g.addView(row(ctx).apply {
                gravity = Gravity.CENTER
                addView(pill("收工，去玩！", "ok") { close() })
                addView(pill("再来一轮", "") { again() }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        // noteTv is kept so setNote can change the text without a repaint.
        g.addView(ctx.text(note, 12.5f, GOLD).apply { gravity = Gravity.CENTER; pad(0, 8, 0, 0) }.also { noteTv = it })

        // Card width is screen width minus 32 dp, capped at 420 dp.
        val w = min(ctx.resources.displayMetrics.widthPixels - dp(32), dp(420))
        val lp = FrameLayout.LayoutParams(w, -2, Gravity.CENTER)
        val old = cardView
        // On a normal advance the old card flies up and fades, and is removed when the animation
        // ends. On first show or an in-place repaint it is removed at once.
        if (old != null && !first && !same) old.animate().translationY(-stage.height * 0.9f).rotationX(25f).scaleX(0.9f).scaleY(0.9f).alpha(0f)
            .setDuration(380).withEndAction { stage.removeView(old) }.start()
        else if (old != null) stage.removeView(old)
        stage.addView(g, lp); cardView = g
        // In-place repaints skip the entry animation so the card does not jump.
        if (same) return
        // New card starts below its spot, tilted back and transparent, then rises with a slight
        // overshoot.
        g.translationY = stage.height * 0.4f + dp(120); g.rotationX = -20f; g.scaleX = 0.92f; g.scaleY = 0.92f; g.alpha = 0f
        g.animate().translationY(0f).rotationX(0f).scaleX(1f).scaleY(1f).alpha(1f).setDuration(460).setInterpolator(OvershootInterpolator(1.1f)).start()
    }
    /**
     * Updates both the stored note, kept by the next paint, and the visible text.
     */
    private fun setNote(n: String) { note = n; noteTv?.text = n }

    private fun finish() {
        val c = cards[cardIndex]; done = true; note = ""; paint(first = false, same = true)        // 冻结在 100%
        // Break cards only chime and buzz: no minutes, record, room ping or loot.
        if (c.kind == "break") { Chime.play(ctx, 0); buzz(longArrayOf(0, 60)); return }
        work += c.min

        // The review key is recorded as an empty key.
        Coach.record(Coach.Ev(System.currentTimeMillis(), "flow", if (c.key == "review") "" else c.key, m = c.min))
        val nx = cards.getOrNull(cardIndex + 1)
        // The ping carries the next card's minutes if it is timed, otherwise 0, plus the minutes
        // just finished.
        room(if (nx != null && nx.min > 0) nx.min else 0, c.min)

        // The bag returned by the roll is saved whether or not anything dropped.
        val r = Flow.roll(Flow.myBag(), c.min); Flow.save(r.bag)
        val got = r.got
        // this.got is the page's drop counter; the local got is this roll's item.
        if (got != null) { this.got++; reveal(r) }
        else {
            Chime.play(ctx, 0); buzz(longArrayOf(0, 80)); sparks.burst(14, VIOLET, PINK, GOLD)
            if (r.cap) setNote("今天的掉落已经满了，明天再来；专注照样算数")
        }
    }

    // ===== 开奖 =====
    private var overlay: View? = null
    private fun reveal(r: Flow.Roll) {
        // item.r is the rarity index into Flow.RC and Flow.RARITY. Index 2 and up gets longer
        // vibration and rays, 3 and up confetti.
        val item = r.got ?: return; val rc = Flow.RC[item.r]
        Chime.play(ctx, 1 + item.r); buzz(if (item.r >= 2) longArrayOf(0, 60, 40, 60, 40, 160) else longArrayOf(0, 60, 40, 100))

        // Clickable so taps fall on the overlay, not on the card beneath.
        val o = FrameLayout(ctx).apply { setBackgroundColor(0xe605070f.toInt()); isClickable = true; clipChildren = false }
        if (item.r >= 2) {                                                // 高稀有度：旋转光芒
            val rays = RaysView(ctx, rc)
            o.addView(rays, FrameLayout.LayoutParams(dp(420), dp(420), Gravity.CENTER))
            // The identity interpolator gives constant speed: four full turns over 32 s.
            rays.animate().rotation(1440f).setDuration(32_000).setInterpolator { it }.start()
        }
        val g = col(ctx).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val emoji = ctx.text(item.e, 92f).apply { gravity = Gravity.CENTER; setShadowLayer(dp(18).toFloat(), 0f, 0f, rc) }
        g.addView(emoji)
        g.addView(ctx.text(item.name, 22f, Color.WHITE, HEAVY).apply { gravity = Gravity.CENTER; pad(0, 6, 0, 0) })
        g.addView(ctx.text(Flow.RARITY[item.r], 13f, 0xff0b1020.toInt(), BOLD).apply { pad(12, 3); background = round(rc, dp(12).toFloat()) },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        val line = (if (r.first) "今天第一张，必掉！" else "") + (if (r.dup) "已经有了 → 碎片 +${r.shard}" else "新收藏！") +
                (if (item.wear && !r.dup) " · 捞捞可以戴上它" else "")
        g.addView(ctx.text(line, 13f, 0xffcbd5e1.toInt()).apply { gravity = Gravity.CENTER; pad(0, 10, 0, 0) })
        g.addView(row(ctx).apply {
            gravity = Gravity.CENTER
            // Wear button only for a new wearable item; it saves the bag with the item worn and
            // moves on.
            if (item.wear && !r.dup) addView(pill("给捞捞戴上", "") {
                val b = Flow.myBag(); b.wear = item.id; Flow.save(b); toast(a, "捞捞戴上了 ${item.e}"); next()
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) })
            addView(pill("好耶 ↑", "go") { next() })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        o.addView(g, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        // Inserted at the sparks' index so the bursts stay on top. While overlay is set, the root
        // no longer intercepts drags, and swipe treats a swipe as "next".
        root.addView(o, root.indexOfChild(sparks), FrameLayout.LayoutParams(-1, -1)); overlay = o
        g.scaleX = 0.3f; g.scaleY = 0.3f; g.alpha = 0f
        g.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(600).setInterpolator(OvershootInterpolator(2.2f)).start()

        emoji.cameraDistance = 8000 * ctx.resources.displayMetrics.density
        // Emoji starts one and a half turns around the vertical axis and spins down to face front.
        emoji.rotationY = 540f
        emoji.animate().rotationY(0f).setDuration(1100).setInterpolator(DecelerateInterpolator(2f)).start()
        sparks.burst(if (item.r >= 2) 60 else 30, rc, Color.WHITE, PINK, GOLD)
        if (item.r >= 3) Confetti.burst(root)
    }
    private fun removeOverlay() { overlay?.let { root.removeView(it) }; overlay = null }

    // ===== 流转 =====
    private fun next() {
        // Any overlay is removed first, so on the last card this only dismisses it.
        removeOverlay()
        if (cardIndex >= cards.size - 1) return
        cardIndex++; acc = 0; last = 0; done = false; note = ""
        val nc = cards[cardIndex]
        // Room is pinged with the new card's minutes only for timed non-break cards.
        if (nc.min > 0 && nc.kind != "break") room(nc.min, 0)
        paint(first = false)
    }
    /**
     * With an overlay showing, a swipe acts like its continue button. An unfinished card snaps
     * back unless it is a break, and breaks can be swiped before their timer ends.
     */
    private fun swipe() {
        if (overlay != null) { next(); return }
        val c = cards.getOrNull(cardIndex) ?: return
        if (!done && c.kind != "break") {
            cardView?.animate()?.translationY(0f)?.rotationX(0f)?.setDuration(220)?.start()
            if (c.min > 0) setNote("这张还没走完；不想做可以点「跳过这张」")
            return
        }
        next()
    }
    /**
     * Keeps the current and earlier cards and removes later cards with key k. For [A, B(k), C(k)]
     * at index 1 this leaves [A, B], so cardIndex stays valid.
     */
    private fun dropKey(k: String) { cards = ArrayList(cards.filterIndexed { i, c -> i <= cardIndex || c.key != k }) }

    private fun yes(c: Flow.Card) {
        // toggleDone is called only when the item is not done yet.
        Items.find(c.key)?.let { if (!it.done) Items.toggleDone(it.key) }
        Chime.play(ctx, 2); buzz(longArrayOf(0, 40, 30, 80)); sparks.burst(40, 0xff10b981.toInt(), 0xff06b6d4.toInt(), GOLD, PINK)
        dropKey(c.key); next()
    }
    /**
     * Unlike next, this also resets the round totals work and got. An empty deck closes the page
     * directly.
     */
    private fun again() {
        val deck = Flow.deckNow()
        if (deck.cards.isEmpty()) { toast(a, deck.say); close(); return }
        cards = ArrayList(deck.cards); cardIndex = 0; acc = 0; last = 0; done = false; work = 0; got = 0; note = ""
        paint(first = false)
    }

    /**
     * Waveform with repeat index -1 plays once; any exception is ignored.
     */
    private fun buzz(p: LongArray) { try { (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(VibrationEffect.createWaveform(p, -1)) } catch (e: Exception) {} }

    // ===== 研讨室 ping =====
    private fun room(until: Int?, add: Int) {
        // Without a current class id nothing is sent and the label is left as it is.
        val cid = Store.cls?.str("id") ?: return
        Bg.load({
            if (until == null) Api.rpc("study_room", jsonOf("p_cid" to cid))
            else Api.rpc("study_ping", jsonOf("p_cid" to cid, "p_until_min" to until, "p_add" to add))
        }) { res, _ ->
            val room = res as? JSONObject
            roomTv.text = if (room == null) "" else "● " + Flow.roomLine(room.optInt("now"), room.optInt("today_min"), room.optInt("streak"))
            // When anyone is studying now, only the leading dot turns green.
            if ((room?.optInt("now") ?: 0) > 0) {
                val sp = SpannableString(roomTv.text)
                sp.setSpan(ForegroundColorSpan(0xff34d399.toInt()), 0, 1, 0); roomTv.text = sp
            }
        }
    }

    // ===== 掉落收藏 =====
    fun book() {
        removeOverlay()
        val bag = Flow.fullBag()
        val o = FrameLayout(ctx).apply { setBackgroundColor(0xb305070f.toInt()); tap { if (onlyBook) close() else removeOverlay() } }
        val g = col(ctx).apply {
            // The sheet is clickable so taps inside it do not reach the dismissing background.
            pad(16, 18, 16, 18); isClickable = true
            // cornerRadii takes x/y pairs clockwise from top-left, so only the top corners are
            // rounded.
            background = GradientDrawable().apply { setColor(0xff111827.toInt()); val r = dp(24).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
        }
        g.addView(row(ctx).apply {
            addView(ctx.text("🎁 捞捞的收藏", 18f, Color.WHITE, HEAVY))
            addView(ctx.text("  ${bag.owned()}/${Flow.LOOT.size}", 13f, 0xff94a3b8.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
            addView(pill("关闭", "sm") { if (onlyBook) close() else removeOverlay() })
        })
        g.addView(ctx.text("在「刷任务」里每走完一张卡都有机会掉一样（今天已掉 ${bag.dn}/${Flow.DAY_CAP}）。重复的变成碎片 🧩 ${bag.sh}，攒够了点灰色的格子就能换。带 👕 的可以给捞捞戴上。", 12.5f, 0xff94a3b8.toInt())
            .apply { setLineSpacing(0f, 1.4f); pad(0, 4, 0, 12) })

        val grid = GridLayout(ctx).apply { columnCount = 4 }
        // Cell width is the sheet width (screen capped at 560 dp), minus 32 dp padding and three 8
        // dp gaps, divided by four: a 360 dp screen gives 76 dp.
        val cellW = (min(ctx.resources.displayMetrics.widthPixels, dp(560)) - dp(32) - dp(8) * 3) / 4
        Flow.LOOT.forEachIndexed { i, l ->
            val owned = bag.own[l.id] ?: 0
            val cell = col(ctx).apply {
                gravity = Gravity.CENTER_HORIZONTAL; pad(4, 10, 4, 8)
                // The worn item gets a 2 dp pink border; others get a 1 dp border in their rarity
                // color at 60% alpha.
                background = round(0x0dffffff, dp(16).toFloat(), if (bag.wear == l.id) PINK else C.alpha(Flow.RC[l.r], 0.6f), dp(if (bag.wear == l.id) 2 else 1))
            }
            cell.addView(ctx.text(l.e, 28f).apply {
                gravity = Gravity.CENTER
                if (owned == 0) {
                    alpha = 0.25f
                    // Unowned items are faded and drawn through a hardware layer with saturation
                    // 0, so the emoji appears grey.
                    setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) })
                }
            })
            // Owned items show their name and count when above one; unowned ones show rarity and
            // shard cost.
            cell.addView(ctx.text(if (owned > 0) l.name + (if (owned > 1) " ×$owned" else "") else "${Flow.RARITY[l.r]} · ${Flow.COST[l.r]}🧩", 10.5f,
                if (owned > 0) 0xffcbd5e1.toInt() else 0xff64748b.toInt(), lines = 1).apply { gravity = Gravity.CENTER; pad(0, 3, 0, 0) })
            if (l.wear) cell.addView(ctx.text(if (bag.wear == l.id) "戴着" else "👕", 9.5f, 0xff94a3b8.toInt()).apply { gravity = Gravity.CENTER })
            cell.tap { it.buzz(); tapLoot(l) }
            grid.addView(cell, GridLayout.LayoutParams().apply {
                width = cellW; height = -2
                // Every cell gets a top margin; only cells after the first column get a left
                // margin.
                if (i % 4 != 0) leftMargin = dp(8); topMargin = dp(8)
            })
        }
        // The grid scrolls inside a height of 460 dp or 62% of the screen, whichever is smaller.
        g.addView(ScrollView(ctx).apply { addView(grid) },
            LinearLayout.LayoutParams(-1, min(dp(460), (ctx.resources.displayMetrics.heightPixels * 0.62).toInt())))

        o.addView(g, FrameLayout.LayoutParams(min(ctx.resources.displayMetrics.widthPixels, dp(560)), -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // Added on top of everything, above the sparks, unlike the reveal overlay.
        root.addView(o, FrameLayout.LayoutParams(-1, -1)); overlay = o
        g.translationY = dp(400).toFloat(); g.animate().translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
    }
    /**
     * An owned plain item only shows its name. An owned wearable toggles being worn, where an
     * empty string means nothing is worn. An unowned item tries Flow.redeem with the bag's shards.
     * Each change saves the bag and calls book again, which rebuilds the sheet.
     */
    private fun tapLoot(l: Flow.Loot) {
        val bag = Flow.fullBag(); val owned = (bag.own[l.id] ?: 0) > 0
        if (owned) {
            if (!l.wear) { toast(a, "${l.e} ${l.name}（${Flow.RARITY[l.r]}）"); return }
            bag.wear = if (bag.wear == l.id) "" else l.id; Flow.save(bag)
            toast(a, if (bag.wear.isNotEmpty()) "捞捞戴上了 ${l.e}" else "摘下来了"); book()
        } else if (!Flow.redeem(bag, l.id)) {
            // Shortfall is the rarity cost minus the shards held, read after the failed redeem.
            toast(a, "还差 ${Flow.COST[l.r] - bag.sh} 片碎片才能换「${l.name}」")
        } else {
            Flow.save(bag); Chime.play(ctx, 1 + l.r); toast(a, "换到了 ${l.e} ${l.name}"); book()
        }
    }
}
