/*
 * Lists a class's check-ins and lets a student sign one, chaining location, camera and code
 * prompts before a background sign call. Organisers can also create a check-in, and tapping a card
 * opens CheckinDetail. CheckinDetail loads signed and unsigned members, marks members by hand and
 * closes the check-in. CheckinScreen is the full-screen projector view, where a runnable that
 * reposts itself polls the code and new photo thumbnails every three seconds while the view is
 * shown. Each page loads through Bg.load on a background thread and rebuilds its view in render
 * from the result.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Checkin
import com.brivovex.classcalendar.core.Geo
import com.brivovex.classcalendar.core.Level
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONObject

/**
 * Index-aligned with the four 签到方式 labels in create, so a segment index picks the mode sent to the
 * server.
 */
private val MODES = listOf("geo", "code", "both", "photo")
/**
 * create starts at index 1 of this list and of MINUTES, so the defaults are 100 metres and 10
 * minutes.
 */
private val RADII = listOf(50, 100, 200, 500)
private val MINUTES = listOf(5, 10, 20, 45)

/** 签到：同学按位置 / 动态码 / 拍照签到；老师、班委发起，进名单补签、结束、投屏。 */
class CheckinPage(a: Main, private val id: Long = 0) : Page(a) {
    private lateinit var body: LinearLayout
    // Null until the first successful load; after a failed reload the previous list stays and err
    // is shown above it.
    private var list: List<JSONObject>? = null
    private var err = ""
    /** Opened from the home banner: go straight to signing that check-in, once. */
    private var straight = id != 0L

    override fun build(): View {
        // The create button exists only when Checkin.mgr() is true.
        val add = if (Checkin.mgr()) ctx.text("＋ 发起", 14f, C.accent, BOLD).also {
            it.pad(12, 8); it.press(C.selected, 12); it.tap { create() }
        } else null
        return scaffold("签到", add, { done -> load(done) }) { body = it }
    }

    override fun onShow() {
        load()
        // straight is cleared before the lookup, so the banner jump runs on the first show only
        // and not on every return to this page.
        if (!straight) return
        straight = false
        Bg.load({ Checkin.get(id) }) { x, e ->
            when {
                x == null -> a.toast(e?.message ?: "没找到这个签到")
                canSign(x) -> sign(x)
                // A check-in that is closed or not signable, and that this user has not signed,
                // gets no message.
                x.optJSONObject("mine") != null -> a.toast("你已经签过到了")
            }
        }
    }

    private fun load(done: (() -> Unit)? = null) {
        // Without a class id there is nothing to fetch, so the refresh callback is released and
        // the page renders as it is.
        val cid = Store.cls?.str("id") ?: run { done?.invoke(); render(); return }
        Bg.load({ Checkin.list(cid) }) { xs, e ->
            done?.invoke()
            if (xs == null) err = e?.message ?: "加载失败" else {
                list = xs; err = ""
                // The home and growth banners read Checkin.open, so it follows what this page saw.
                Checkin.open = xs.firstOrNull { it.optBoolean("open") }
            }
            render()
        }
    }

    override fun render() {
        view; body.keepScroll()
        if (CK.gate(this, body)) return
        // While list is null, the body shows either the loading text or the error in red.
        val xs = list ?: run { body.add(ctx.text(err.ifEmpty { "加载中…" }, 14f, if (err.isNotEmpty()) C.red else C.sub), 14); return }
        if (err.isNotEmpty()) body.add(ctx.text(err, 13f, C.red), 8)
        if (xs.isEmpty()) body.add(ctx.empty("📋", "还没有签到",
            if (Checkin.mgr()) "点右上角「＋ 发起」，同学到了现场就能签" else "老师或班委发起后，这里就能签"), 12)
        xs.forEach { body.add(card(it), 12) }
    }

    private fun canSign(x: JSONObject) = x.optBoolean("open") && x.optJSONObject("mine") == null && Checkin.signable(x)

    private fun card(x: JSONObject): View = ctx.card(16, 18).apply {
        val open = x.optBoolean("open"); val mine = x.optJSONObject("mine")
        addView(ctx.row().apply {
            addView(ctx.text(x.str("title").ifEmpty { "签到" }, 16f, C.text, BOLD, 1), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.chip(if (open) "进行中" else "已结束", if (open) C.red else C.sub, if (open) C.dangerBg else C.mutedBg, 12f))
        })
        // Joins the mode text and the place with a dot, dropping whichever one is empty.
        add(ctx.text(listOf(Checkin.modeText(x), x.str("place")).filter { it.isNotEmpty() }.joinToString(" · "), 13f, C.sub), 4)
        // The count shows only when the server sends signed/total with the check-in.
        add(ctx.text((if (open) "还剩 ${Checkin.leftText(x)}" else "${Checkin.hm(x.str("ends_at"))} 截止") +
            (if (x.has("total")) " · 已签 ${x.optInt("signed")}/${x.optInt("total")}" else ""), 13f, C.sub), 2)
        if (mine != null) add(ctx.text("✓ 已签到 ${Checkin.hm(mine.str("at"))}", 14f, C.green, SEMI), 8)
        // The map link appears only for location modes that carry a latitude; if no app can open
        // the map, the startActivity exception becomes a toast.
        if (Checkin.needGeo(x) && !x.isNull("lat")) add(ctx.text("🗺 在地图上看签到地点 ›", 13.5f, C.accent, SEMI).apply {
            tap {
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Checkin.amap(x)))) }
                catch (_: Exception) { a.toast("这台手机上没有能打开地图的应用") }
            }
        }, 8)
        if (canSign(x)) add(ctx.button("签到") { sign(x) }, 12)
        if (Checkin.mgr()) {
            add(ctx.text("名单 · 补签 · 投屏 ›", 13.5f, C.accent, SEMI), 8)
            // For organisers the whole card is tappable and opens the member list.
            press(C.card, 18, C.line); tap { a.push(CheckinDetail(a, x)) }
        }
    }

    /** Locate, then take the photo, then ask for the code last (it rotates), then send. */
    private fun sign(x: JSONObject) {
        val ckId = x.optLong("id")
        // Both JPEGs are built inside the background work from the same camera file: 1280 px at
        // quality 80, and a 240 px thumbnail at quality 70.
        fun send(pos: Geo.Pos?, shot: Boolean, code: String?) {
            a.toast("正在签到…")
            Bg.load({ Checkin.sign(ckId, pos, code, if (shot) jpeg(1280, 80) else null, if (shot) jpeg(240, 70) else null) }) { r, e ->
                if (r == null) { Dialogs.alert(ctx, "没签上", e?.message ?: ""); return@load }
                // For example, dist 35 and points 5 give the toast 签到成功，离签到点 35 米 +5 经验.
                a.toast("签到成功" + (if (!r.isNull("dist")) "，离签到点 ${r.optInt("dist")} 米" else "") +
                    if (r.optInt("points") > 0) " +${r.optInt("points")} 经验" else "")
                // The xp event is sent from the Level.refresh callback, and the list reloads to
                // show this sign-in.
                Level.refresh { Bus.emit("xp") }
                load()
            }
        }
        // An empty code stops the flow with a toast instead of sending.
        fun code(pos: Geo.Pos?, shot: Boolean) =
            if (!Checkin.needCode(x)) send(pos, shot, null)
            else Dialogs.prompt(ctx, "输入动态码", "", "看老师投屏上的数字") { if (it.isEmpty()) a.toast("没输动态码") else send(pos, shot, it) }
        fun photo(pos: Geo.Pos?) {
            // Without a photo requirement, the chain skips straight to the code step with shot
            // false.
            if (!Checkin.needPhoto(x)) return code(pos, false)
            // Deleted first, so a non-empty file after the camera returns is the new photo.
            val f = PhotoProvider.file(ctx); f.delete()
            val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.uri(ctx))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The code step runs only on RESULT_OK with a non-empty file; otherwise the user is
            // told that a photo is required.
            a.startForResult(i) { res, _ -> if (res == Activity.RESULT_OK && f.length() > 0) code(pos, true) else a.toast("没拍到照片，签到要拍一张") }
        }
        // Location comes first, and the located position is passed down the chain to the sign
        // call.
        if (Checkin.needGeo(x)) { a.toast("正在定位…"); a.locate { photo(it) } } else photo(null)
    }

    /** The camera's photo as a JPEG data URL, longest side [side] (background thread). */
    private fun jpeg(side: Int, q: Int) = "data:image/jpeg;base64," +
        Base64.encodeToString(Media.jpeg(ctx, Uri.fromFile(PhotoProvider.file(ctx)), side, q), Base64.NO_WRAP)

    private fun create() {
        val cid = Store.cls?.str("id") ?: return
        lateinit var title: EditText
        lateinit var place: EditText
        // Form choices are held as indexes and are mapped through MODES, RADII and MINUTES only on
        // submit.
        var mode = 0; var photo = false; var radius = 1; var minutes = 1
        a.formSheet("发起签到", { c ->
            title = ctx.input("名称，比如 周三高数课"); c.add(title, 14)
            place = ctx.input("地点，比如 教三 201（可不填）"); c.add(place, 10)
            fun seg(label: String, opts: List<String>, sel: Int, pick: (Int) -> Unit) {
                c.add(ctx.text(label, 13f, C.sub), 12); c.add(Seg(ctx, opts, sel, pick), 6)
            }
            seg("签到方式", listOf("位置", "动态码", "位置+码", "拍照"), mode) { mode = it }
            seg("范围（位置签到用）", RADII.map { "$it 米" }, radius) { radius = it }
            seg("多久结束", MINUTES.map { "$it 分钟" }, minutes) { minutes = it }
            c.add(Toggle(ctx, "同时拍一张现场照", "同学签到时要拍照，投屏时能看到", photo) { photo = it }, 4)
        }) {
            val t = title.text.toString().trim()
            // error throws IllegalStateException with this text, which ends the submit before any
            // request is made.
            if (t.isEmpty()) error("先写一下名称")
            val m = MODES[mode]
            val go = { pos: Geo.Pos? ->
                Bg.load({ Checkin.create(cid, t, place.text.toString().trim(), pos, RADII[radius], MINUTES[minutes], m, photo) }) { x, e ->
                    if (x == null) Dialogs.alert(ctx, "没发起成功", e?.message ?: "") else { a.toast("签到已发起"); load() }
                }
            }
            // The centre of a location check-in is where the organiser stands now.
            if (Checkin.needGeo(jsonOf("mode" to m))) { a.toast("正在定位签到地点…"); a.locate { go(it) } } else go(null)
        }
    }
}

/** 一次签到的名单：没签 / 已签，补签、改成没签、看照片、复制名单、结束、投屏。 */
private class CheckinDetail(a: Main, private val x: JSONObject) : Page(a) {
    private val id = x.optLong("id")
    private lateinit var body: LinearLayout
    private var d: JSONObject? = null
    private var err = ""
    private var tab = 0

    /**
     * The projector gets the latest check-in from the loaded detail, falling back to the one this
     * page was opened with.
     */
    override fun build(): View = scaffold(x.str("title").ifEmpty { "签到" }, ctx.text("投屏", 14f, C.accent, BOLD).also {
        it.pad(12, 8); it.press(C.selected, 12); it.tap { a.push(CheckinScreen(a, d?.optJSONObject("ck") ?: x)) }
    }, { done -> load(done) }) { body = it }

    override fun onShow() = load()

    private fun load(done: (() -> Unit)? = null) = Bg.load({ Checkin.detail(id) }) { r, e ->
        done?.invoke()
        // A failed load keeps any earlier detail.
        if (r == null) err = e?.message ?: "加载失败" else { d = r; err = "" }
        render()
    }

    override fun render() {
        view; body.keepScroll()
        val d = d ?: run { body.add(ctx.text(err.ifEmpty { "加载中…" }, 14f, if (err.isNotEmpty()) C.red else C.sub), 14); return }
        val ck = d.optJSONObject("ck") ?: x
        // Missing arrays count as empty.
        val signed = d.optJSONArray("signed")?.objs().orEmpty()
        val un = d.optJSONArray("unsigned")?.objs().orEmpty()
        val open = ck.optBoolean("open")
        body.addView(HeroBox(ctx).apply {
            pad(20, 18)
            addView(ctx.text(Checkin.modeText(ck) + if (open) " · 还剩 ${Checkin.leftText(ck)}" else " · 已结束", 12.5f, C.sub, SEMI))
            // The total is signed plus unsigned: 12 signed and 8 not signed gives 12 / 20.
            addView(ctx.text("${signed.size} / ${signed.size + un.size}", 34f, C.heroText, HEAVY))
            addView(ctx.text("已签 / 应签", 13f, C.sub))
        })
        // Switching tab re-renders from the loaded data without another request.
        body.add(Seg(ctx, listOf("没签 ${un.size}", "已签 ${signed.size}"), tab) { tab = it; render() }, 12)
        val xs = if (tab == 0) un else signed
        if (xs.isEmpty()) body.add(ctx.empty("🎉", if (tab == 0) "全都签到了" else "还没有人签到"), 12)
        else {
            val box = ctx.card(4, 18); box.margins(top = 12)
            xs.forEachIndexed { i, m -> if (i > 0) box.addView(ctx.hline()); box.addView(person(m, tab == 1)) }
            body.addView(box)
            body.add(ctx.button(if (tab == 0) "复制没签名单，去群里 @ 提醒" else "复制已签名单") {
                // Names are separated by spaces, with @ before each one on the unsigned tab, for
                // example @A @B.
                CK.copy(ctx, xs.joinToString(" ") { (if (tab == 0) "@" else "") + name(it) }, "已复制 ${xs.size} 人")
            }, 14)
        }
        if (open) body.add(ctx.button("结束签到", C.red) {
            Dialogs.confirm(ctx, "结束签到？", "结束后同学就签不了了，这里还能补签。", "结束", true) {
                // After closing, the detail reloads so that the open state, the hero line and this
                // button all update.
                Bg.load({ Checkin.close(id) }) { _, e -> if (e != null) a.toast(e.message ?: "没结束成功") else { a.toast("签到已结束"); load() } }
            }
        }, 10)
    }

    private fun name(m: JSONObject) = m.str("name").ifEmpty { m.str("account") }

    private fun person(m: JSONObject, signed: Boolean): View = ctx.row().apply {
        pad(14, 10); press(0, 12)
        addView(CK.avatar(ctx, name(m), 34), LinearLayout.LayoutParams(dp(34), dp(34)))
        addView(ctx.text(name(m), 15f, C.text).apply { pad(12, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        // Shows the time, the distance, a photo mark and 补签 for hand-marked sign-ins, each only
        // when present.
        if (signed) addView(ctx.text(listOfNotNull(Checkin.hm(m.str("at")),
            if (m.isNull("dist")) null else "${m.optInt("dist")} 米", if (m.optBoolean("photo")) "📷" else null,
            if (m.optBoolean("marked")) "补签" else null).joinToString(" · "), 12f, C.sub))
        tap { act(m, signed) }
    }

    private fun act(m: JSONObject, signed: Boolean) {
        // Unsigned members get only the hand-mark option; signed members get 看照片 when a photo
        // exists, then 改成没签.
        val opts = if (!signed) listOf("标记为已签（补签）") else listOfNotNull(if (m.optBoolean("photo")) "看照片" else null, "改成没签")
        // For signed members the set holds the index of the last option, 改成没签. The chosen action
        // is recognised by its label, and mark gets the opposite of the current state.
        Dialogs.sheet(ctx, name(m), opts, if (signed) setOf(opts.size - 1) else emptySet()) { i ->
            if (opts[i] == "看照片") Bg.load({ Checkin.photos(id, m.str("uid")) }) { ps, e ->
                ps?.firstOrNull()?.str("photo")?.let { Media.preview(a, it) } ?: a.toast(e?.message ?: "没有照片")
            } else Bg.load({ Checkin.mark(id, m.str("uid"), !signed) }) { _, e -> if (e != null) a.toast(e.message ?: "没改成") else load() }
        }
    }
}

/** 投屏：大字动态码（每 3 秒问一次）和拍照签到的照片墙；深色沉浸、屏幕常亮。 */
private class CheckinScreen(a: Main, private val ck: JSONObject) : Page(a) {
    private val id = ck.optLong("id")
    private val dark = C.c("#0f172a")
    private val grey = C.c("#94a3b8")
    private lateinit var code: TextView
    private lateinit var count: TextView
    private lateinit var wall: LinearLayout
    /**
     * Every thumbnail received so far, in the order the polls returned them.
     */
    private val shots = mutableListOf<JSONObject>()
    /**
     * The at of the last thumbnail received, passed to the next thumbs request; it is null before
     * any thumbnail arrives.
     */
    private var since: String? = null
    /**
     * Set while a poll is in flight, so a slow response does not stack another poll on top of it.
     */
    private var busy = false
    /**
     * Starts a poll, then reposts itself every 3000 ms until onHide removes it.
     */
    private val tick = object : Runnable { override fun run() { poll(); Bg.main.postDelayed(this, 3000) } }

    override fun build(): View = ctx.col().apply {
        setBackgroundColor(dark); pad(24, 20)
        addView(ctx.row().apply {
            addView(ctx.text(ck.str("title").ifEmpty { "签到" }, 24f, Color.WHITE, HEAVY, 1), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.text("退出投屏", 14f, grey, SEMI).apply { pad(12, 8); tap { close() } })
        })
        addView(ctx.text(listOf(ck.str("place"), Checkin.modeText(ck)).filter { it.isNotEmpty() }.joinToString(" · "), 15f, grey))
        code = ctx.text("····", 96f, Color.WHITE, HEAVY).apply {
            gravity = Gravity.CENTER; letterSpacing = 0.15f
            visibility = if (Checkin.needCode(ck)) View.VISIBLE else View.GONE
        }
        addView(code)
        count = ctx.text(if (Checkin.needCode(ck)) "打开 App →「签到」，输入上面的动态码（会自动换）" else "打开 App →「签到」就能签", 15f, grey)
        count.gravity = Gravity.CENTER
        addView(count)
        wall = ctx.col()
        addView(ScrollView(ctx).apply { addView(wall, FrameLayout.LayoutParams(-1, -2)) },
            LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(16) })
    }

    override fun onShow() {
        a.immersive(true, dark, dark); a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The loop starts only when there is a code or photos to show.
        if (Checkin.needCode(ck) || Checkin.needPhoto(ck)) Bg.main.post(tick)
    }

    override fun onHide() {
        a.immersive(false); a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without this, the runnable would keep polling after the page is left.
        Bg.main.removeCallbacks(tick)
    }

    /** One poll at a time: the current code, and the photos that came in since the last one. */
    private fun poll() {
        if (busy) return
        busy = true
        Bg.load({
            (if (Checkin.needCode(ck)) Checkin.code(id) else null) to (if (Checkin.needPhoto(ck)) Checkin.thumbs(id, since) else emptyList())
        }) { r, _ ->
            busy = false
            // A failed poll is dropped, and the next tick tries again.
            val (c, new) = r ?: return@load
            // A code response whose open is false shows 已结束 instead of a code.
            if (c != null) code.text = if (c.has("open") && !c.optBoolean("open")) "已结束" else c.str("code")
            // since moves to the last new item's at, and that time is passed to the next thumbs
            // call.
            if (new.isNotEmpty()) { shots += new; since = new.last().str("at"); paint() }
        }
    }

    private fun paint() {
        count.text = "已有 ${shots.size} 人拍照签到"
        wall.removeAllViews()
        // Newest first, four to a row; empty cells keep the columns even.
        shots.reversed().chunked(4).forEach { four ->
            wall.addView(ctx.row().apply {
                four.forEach { s ->
                    addView(ctx.col().apply {
                        gravity = Gravity.CENTER_HORIZONTAL; pad(4)
                        addView(ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; Media.show(this, s.str("thumb"), 320) },
                            LinearLayout.LayoutParams(-1, dp(110)))
                        addView(ctx.text(s.str("name"), 13f, Color.WHITE, lines = 1))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }
                // Filler views with the same weight keep the cells aligned: 6 photos give a row of
                // 4 and a row of 2 plus 2 fillers.
                repeat(4 - four.size) { addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f)) }
            })
        }
    }
}
