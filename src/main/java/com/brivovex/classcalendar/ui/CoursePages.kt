/*
 * Builds the lower sections of the course page as extension functions on CoursePage: adjustments
 * and holidays, morning and evening study sessions, the class-shared timetable, settings, and a
 * PNG export of one week. Each section function takes the page body, adds a section header, then
 * adds a card of rows through group. A row's tap opens a form, dialog or sheet, and most changes
 * go through job, which receives the work plus a block that builds the message. Study settings are
 * the exception: they are written to Kv directly and then announced with Bus.emit("data").
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Lesson
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.io.File
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/*
 * 课程表页下半部分的几块：调课 / 放假、早晚自习（Island.morning / evening 读的 Kv）、班级课表、设置，
 * 以及把这周的课表导出成图片。
 */

private const val MORNING = "morning_v1"
/**
 * Keys for the two study sessions. studyName compares only against EVENING, so any other key is
 * labelled as the morning session.
 */
private const val EVENING = "evening_v1"

private fun dayText(k: String) = "${T.md(k)} ${T.wk(k)}"

/** 卡片里一组设置行，行间加分隔线 */
private fun CoursePage.group(body: LinearLayout, rows: List<View>) {
    val card = ctx.card(4, 18)
    // Separators go only between rows because index 0 gets none, so three rows yield two separator
    // lines.
    rows.forEachIndexed { i, v -> if (i > 0) card.addView(ctx.hline()); card.addView(v) }
    body.addView(card)
}

/**
 * Lists every stored adjustment as a row whose tap asks to delete it. A cleanup row is added only
 * when at least one entry's date key sorts before today's key.
 */
internal fun CoursePage.adjSection(body: LinearLayout) {
    val list = Courses.adjList()
    val today = T.todayKey()
    body.addView(ctx.section("调课 / 放假", "放假、调休、临时停课加课").apply {
        addView(View(ctx), lp(0, 1, 1f))
        addView(ctx.text("＋ 添加", 14f, C.accent, BOLD).apply { pad(8, 2); tap { adjForm() } })
    })
    // With no entries, only the header and its add link are shown, and no empty card is added.
    if (list.isEmpty()) return
    group(body, list.map { x ->
        ctx.cell("", dayText(x.str("date")), Courses.adjText(x), "删除") {
            Dialogs.confirm(ctx, "删除这条调课？", Courses.adjText(x), "删除", true) {
                job({ Courses.delAdj(x.str("id")) }) { "已删除" }
            }
        }
    } + listOfNotNull(if (list.none { it.str("date") < today }) null else ctx.cell("🧹", "清掉已经过去的", "", "") {
        // Date keys are compared as strings, so this keeps exactly the entries that fail the test
        // which made this row appear.
        job({ Courses.setAdj(list.filter { it.str("date") >= today }) }) { "已清掉" }
    }))
}

/** 放假 / 调课（上另一天的课）/ 停一节 / 加课 */
private fun CoursePage.adjForm() {
    // A pair's index is both its Seg position and the index of the matching entry in parts below,
    // so the two orders must agree.
    val types = listOf("off" to "放假", "swap" to "调课", "cancel" to "停一节", "add" to "加课")
    // from starts equal to date, and a swap is refused on save until another day is picked.
    var date = T.todayKey(); var from = date; var type = 0
    var cancel: Lesson? = null; var cancelTv: TextView? = null
    lateinit var note: EditText; lateinit var name: EditText; lateinit var loc: EditText
    lateinit var se: Pair<EditText, EditText>
    // Changing the day clears any lesson picked for cancellation and resets its label, because
    // that lesson came from the old day's list. cancelTv is set only once the cancel picker has
    // been opened.
    a.formSheet("调课 / 放假", { f ->
        f.add(a.pickRow("哪天", dayText(date)) { tv ->
            Dialogs.pickDate(ctx, date) { date = it; tv.text = dayText(it); cancel = null; cancelTv?.text = "选一节" }
        }, 14)
        // The name, period range and location fields share one container, so the whole add form
        // shows and hides as a single part.
        val addBox = ctx.col()
        name = nameField(addBox, "")
        se = range(addBox, 1, 1)
        loc = ctx.input("上课地点（可不填）").also { addBox.add(it, 10) }
        val parts = listOf(
            ctx.input("说明，比如 国庆节（可不填）").also { note = it },
            a.pickRow("上哪天的课", dayText(from)) { tv -> Dialogs.pickDate(ctx, from) { from = it; tv.text = dayText(it) } },
            a.pickRow("停哪节课", "选一节") { tv ->
                cancelTv = tv
                // Lessons are looked up for the date selected when the picker is opened, not for
                // the date selected when the form was built.
                val ls = Courses.on(date)
                if (ls.isEmpty()) a.toast("${dayText(date)}没有课")
                else Dialogs.sheet(ctx, dayText(date), ls.map { "第${it.start}节 ${it.name}" }) { cancel = ls[it]; tv.text = ls[it].name }
            },
            addBox)
        // Shows only the part whose index equals type and sets the rest to GONE. For example, type
        // 2 shows just the lesson picker.
        fun show() = parts.forEachIndexed { i, v -> v.visibility = if (i == type) View.VISIBLE else View.GONE }
        f.add(Seg(ctx, types.map { it.second }, 0) { type = it; show() }, 10)
        parts.forEach { f.add(it, 10) }
        // Initial call, so the sheet opens showing only the note field for type 0.
        show()
    }) {
        // Every record carries the date and the type code, and the when adds the type-specific
        // fields. Any ApiError thrown here stops the block before addAdj is reached.
        val x = jsonOf("date" to date, "type" to types[type].first)
        // For an added lesson, start is raised to at least 1 while end is stored as entered. A
        // start of 0 therefore becomes 1.
        when (type) {
            0 -> x.put("note", note.text.toString().trim())
            // takeIf yields null when from equals date, and that null triggers the throw. So a
            // swap with the same day is never stored.
            1 -> x.put("from", from.takeIf { it != date } ?: throw ApiError(0, "选另一天：这天上那天的课"))
            // A cancellation stores the picked lesson's name and start period.
            2 -> (cancel ?: throw ApiError(0, "选一下停哪节课")).let { x.put("name", it.name).put("start", it.start) }
            else -> x.put("name", name.text.toString().trim().ifEmpty { throw ApiError(0, "请填写课程名称") })
                .put("start", num(se.first).coerceAtLeast(1)).put("end", num(se.second))
                .put("location", loc.text.toString().trim())
        }
        job({ Courses.addAdj(x) }) { "已记下：${Courses.adjText(x)}" }
    }
}

/**
 * Adds one row per session key. A missing value, or one that is not an object, shows the default
 * name and 没开.
 */
internal fun CoursePage.studySection(body: LinearLayout) {
    body.addView(ctx.section("早晚自习", "开了会排进首页和每天的安排"))
    group(body, listOf(MORNING to "🌅", EVENING to "🌙").map { (k, icon) ->
        val o = Kv.get(k) as? JSONObject
        // Each stored day index is clamped into 0..6 before indexing WEEKDAYS. For example, [0, 2,
        // 9] renders the characters at indices 0, 2 and 6.
        val days = o?.optJSONArray("days")?.let { d -> (0 until d.length()).joinToString("") { WEEKDAYS[d.optInt(it).coerceIn(0, 6)].toString() } }
        ctx.cell(icon, o?.str("name").orEmpty().ifBlank { studyName(k) },
            if (o?.optBoolean("on") != true) "没开" else "${o.str("t0")}-${o.str("t1")} · 每周$days" +
                (if (o.str("location").isNotEmpty()) " · ${o.str("location")}" else "")) { studyForm(k) }
    })
}

private fun studyName(k: String) = if (k == EVENING) "晚自习" else "早自习"

/** 早 / 晚自习设置：{on, name, t0, t1, days(周一 = 0), location, study} 存进 Kv，Island 读它 */
private fun CoursePage.studyForm(k: String) {
    val eve = k == EVENING
    val o = Kv.obj(k)
    // An empty stored object counts as switched on, so the first open starts enabled. After a
    // save, the stored on flag decides.
    var on = o.length() == 0 || o.optBoolean("on")
    var t0 = o.str("t0").ifEmpty { if (eve) "19:00" else "07:20" }
    var t1 = o.str("t1").ifEmpty { if (eve) "21:00" else "08:00" }
    // With no stored days, the default is indices 0..4. Keeping them in a set means each day
    // appears once.
    val days = (o.optJSONArray("days")?.let { d -> (0 until d.length()).map { d.optInt(it) } } ?: (0..4).toList()).toMutableSet()
    // study defaults to true only when the key is absent, so an explicitly saved false is kept.
    var study = !o.has("study") || o.optBoolean("study")
    lateinit var name: EditText; lateinit var loc: EditText
    a.formSheet(studyName(k), { f ->
        f.add(Toggle(ctx, "开启${studyName(k)}", "", on) { on = it }, 6)
        name = ctx.input("名字（不填就叫「${studyName(k)}」）", o.str("name")).also { f.add(it, 6) }
        f.add(a.pickRow("开始", t0) { tv -> Dialogs.pickTime(ctx, t0) { t0 = it; tv.text = it } }, 10)
        f.add(a.pickRow("结束", t1) { tv -> Dialogs.pickTime(ctx, t1) { t1 = it; tv.text = it } }, 10)
        val row = ctx.row()
        WEEKDAYS.forEachIndexed { i, ch ->
            row.addView(ctx.text(ch.toString(), 14f, C.text, SEMI).apply {
                gravity = Gravity.CENTER; pad(0, 8)
                // -1 is the packed ARGB value for opaque white. It is used for the text of
                // selected days drawn on the accent colour.
                fun paint() { setTextColor(if (i in days) -1 else C.sub); bg(if (i in days) C.accent else C.mutedBg, 10) }
                // remove returns false when the day was not selected, and then the day is added,
                // so each tap flips that day.
                paint(); tap { if (!days.remove(i)) days.add(i); paint() }
            }, lp(0, WRAP, 1f).apply { if (i > 0) leftMargin = dp(4) })
        }
        f.add(row, 10)
        loc = ctx.input("地点（可不填）", o.str("location")).also { f.add(it, 10) }
        f.add(Toggle(ctx, if (eve) "算作写作业时间" else "算作自习时间", "", study) { study = it }, 4)
    }) {
        // Checked only when on. A null from T.min counts as 0 on either side, so two unparseable
        // times compare equal and are rejected.
        if (on && (T.min(t1) ?: 0) <= (T.min(t0) ?: 0)) throw ApiError(0, "结束时间要晚于开始时间")
        if (on && days.isEmpty()) throw ApiError(0, "至少选一天")
        // A session that is switched off is still saved with its times and days, because the
        // checks above apply only when on.
        Kv.set(k, jsonOf("on" to on, "name" to name.text.toString().trim(), "t0" to t0, "t1" to t1,
            "days" to JSONArray(days.sorted()), "location" to loc.text.toString().trim(), "study" to study))
        Bus.emit("data")
    }
}

/** 班级课表：看班里发布的并加进自己的；老师和班委能发布、撤下 */
internal fun CoursePage.classSection(body: LinearLayout) {
    // The whole section is skipped when Store.cls is null.
    val cls = Store.cls ?: return
    val cid = cls.str("id")
    body.addView(ctx.section("班级课表", cls.str("name")))
    val rows = mutableListOf<View>(ctx.cell("🏫", "用班级课表", "看看班里发布的课表，合并或替换进自己的") {
        // A null result yields the "nothing published" message. Otherwise the preview dialog opens
        // and an empty message is returned.
        job({ Courses.classGet(cid) }) { r -> if (r == null) "班里还没有发布课表" else { classPreview(r); "" } }
    })
    // Publish and withdraw rows appear for teachers and for members whose role is monitor.
    // Everyone else sees only the import row.
    if (Store.isTeacher() || cls.str("member_role") == "monitor") {
        rows += ctx.cell("📤", "把我的课表发布给全班", "同学们点「用班级课表」就能导入") {
            // The title prompt is prefilled with the current semester name.
            Dialogs.prompt(ctx, "发布到「${cls.str("name")}」", Courses.semester(), "标题，比如 本学期课表") { t ->
                job({ Courses.classPublish(cid, t) }) { "已发布给全班" }
            }
        }
        rows += ctx.cell("🗑", "撤下班级课表", "") {
            Dialogs.confirm(ctx, "撤下班级课表？", "已经导入的同学不受影响。", "撤下", true) {
                job({ Courses.classClear(cid) }) { "已撤下" }
            }
        }
    }
    group(body, rows)
}

/** 班级课表预览：按它自己的第一周和作息排出本周，下面 合并 / 替换 */
private fun CoursePage.classPreview(r: JSONObject) {
    // Layout comes from the published meta when present. Otherwise the user's own week1 and times
    // are used.
    val m = r.optJSONObject("meta") ?: JSONObject()
    // A stored week1 is moved back to the Monday of its week. dayOfWeek.value is 1 for Monday, so
    // a Wednesday (3) moves back 2 days.
    val w1 = T.date(m.str("week1"))?.let { it.minusDays(it.dayOfWeek.value - 1L) } ?: Courses.week1()
    // The published times are used only when they have at least four entries. A shorter list falls
    // back to Courses.times().
    val tm = m.optJSONArray("times")?.let { t -> (0 until t.length()).map { t.optString(it) } }?.takeIf { it.size >= 4 } ?: Courses.times()
    // floorDiv keeps dates before w1 at week 0 or below, and the clamp then raises them to 1. For
    // example, 15 days after w1 gives 15 / 7 = 2, which is week 3.
    val wk = (Math.floorDiv(ChronoUnit.DAYS.between(w1, T.today()), 7L) + 1).toInt().coerceIn(1, Courses.MAX_WEEK)
    // The seven dates of that week, starting from its Monday.
    val days = (0..6).map { w1.plusDays((wk - 1) * 7L + it) }
    val cc = Courses.classCourses(r)
    // lateinit because the button handlers refer to dlg before Dialogs.show assigns it at the end.
    // The buttons can only fire after the dialog is shown.
    lateinit var dlg: Dialog
    val box = ctx.col().apply { pad(18, 18, 18, 12) }
    box.addView(ctx.text("班级课表", 19f, C.text, HEAVY))
    box.add(ctx.text("${cc.size} 节课 · 第 $wk 周", 12.5f, C.sub), 4)
    val sc = ScrollView(ctx)
    // The grid is read-only because both tap callbacks do nothing. Today is highlighted only when
    // it falls inside the computed week.
    sc.addView(WeekGrid(ctx, days, days.map { Courses.onFor(cc, T.key(it), w1, tm) }, tm, days.contains(T.today()), { _, _ -> }, { _, _ -> }))
    // The scroll area is fixed at half the screen height.
    box.addView(sc, LinearLayout.LayoutParams(-1, (ctx.resources.displayMetrics.heightPixels * 0.5).toInt()).apply { topMargin = dp(10) })
    box.add(ctx.button("合并进我的课表") {
        // true means merge: the user's existing lessons are kept.
        dlg.dismiss(); job({ Courses.useClass(r, true) }) { n -> "加进来 $n 节课，原来的都还在" }
    }, 12)
    box.add(ctx.button("替换掉我的课表", C.selected, C.accent) {
        // The preview is closed before the confirmation appears. Cancelling the confirmation
        // leaves no dialog open.
        dlg.dismiss()
        Dialogs.confirm(ctx, "换成班级课表？", "你现在的课会被替换掉。", "替换", true) {
            job({ Courses.useClass(r, false) }) { n -> "已换成班级课表，共 $n 节课" }
        }
    }, 8)
    dlg = Dialogs.show(ctx, box)
}

internal fun CoursePage.settingsSection(body: LinearLayout) {
    val w1 = Courses.week1()
    val wn = Courses.weekNow()
    body.addView(ctx.section("设置"))
    // When no week1 is stored, the row says a computed date is assumed. The current week is
    // appended only when weekNow is positive.
    group(body, listOf(
        ctx.cell("1️⃣", "第一周周一", if (Courses.metaNow().str("week1").isEmpty()) "还没设置，先按 ${T.md(w1)} 算"
            else T.md(w1) + if (wn > 0) " · 现在是第 $wn 周" else "") {
            Dialogs.pickDate(ctx, T.key(w1)) { k ->
                job({ Courses.setWeek1(T.date(k)!!) }) { week = thisWeek(); "第一周从 ${T.md(Courses.week1())} 算起" }
            }
        },
        ctx.cell("⏰", "作息时间", when (Courses.mode()) { "winter" -> "冬季作息"; "summer" -> "夏季作息"; else -> "自定义" } +
            " · 每天 ${Courses.times().size} 节") { timesSheet() },
        ctx.cell("🎓", "学期名", Courses.semester().ifEmpty { "没填" }) {
            Dialogs.prompt(ctx, "学期名", Courses.semester(), "比如 2025 秋季学期") { s -> job({ Courses.setSemester(s) }) { "已保存" } }
        },
        ctx.cell("📷", "重新拍课表导入", "识别完可以选替换还是加在后面") { a.push(CourseImportPage(a)) },
        ctx.cell("🖼", "导出为图片", "把第 $week 周的课表存成图片发出去") { exportImage() },
        ctx.cell("🧹", "清空课程表", "") {
            // Clears every lesson after a destructive-style confirmation.
            Dialogs.confirm(ctx, "清空课程表？", "所有课都会删掉，网页和小程序里也一样。", "清空", true) {
                job({ Courses.clearAll() }) { "课程表已清空" }
            }
        }))
}

/** 作息：冬季 / 夏季两套，或一行一节自己填 */
private fun CoursePage.timesSheet() {
    // The explicit Unit type is needed because custom calls itself. The extra block passed to job
    // reopens the prompt with the text just entered, so the user does not retype it. Lines are
    // trimmed and blank lines are dropped before saving.
    fun custom(v: String): Unit = Dialogs.prompt(ctx, "自定义作息", v, "每行一节，比如 08:00-08:45", multi = true) { s ->
        job({ Courses.setTimes(s.lines().map { it.trim() }.filter { it.isNotEmpty() }) }, { custom(s) }) { "作息已保存" }
    }
    // Index 2 opens the custom editor prefilled with the current times, one per line. Indices 0
    // and 1 store the built-in winter or summer list.
    Dialogs.sheet(ctx, "作息时间", listOf("冬季作息（11月～4月）", "夏季作息（5月～10月）", "自定义每节时间…")) { i ->
        if (i == 2) custom(Courses.times().joinToString("\n"))
        else job({ Courses.setTimes(if (i == 0) Courses.WINTER_T else Courses.SUMMER_T) }) { "已换成${if (i == 0) "冬季" else "夏季"}作息" }
    }
}

/** 这周的课表画成 PNG（WeekGrid.forImage），放进 cacheDir/att，经 PhotoProvider 分享出去 */
private fun CoursePage.exportImage() {
    // With no lessons, nothing is drawn or written.
    if (!Courses.has()) { a.toast("还没有课，先导入或添加"); return }
    val days = days()
    val grid = WeekGrid(ctx, days, days.map { Courses.on(T.key(it)) }, Courses.times(), false, { _, _ -> }, { _, _ -> })
    grid.forImage = true
    // Width is 70 plus 170 per day, so 7 days give 1260 pixels. top reserves 96 pixels for the
    // title, whose baseline sits at 62.
    val w = 70 + 170 * days.size; val top = 96
    // Exact width with unspecified height lets the grid report its full height instead of a
    // screen-limited one. layout is required before draw because the grid is never attached to a
    // window.
    grid.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    grid.layout(0, 0, w, grid.measuredHeight)
    val bmp = Bitmap.createBitmap(w, top + grid.measuredHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(C.bg)
    // Empty parts are filtered out, so without a semester name the title is just the week.
    c.drawText(listOf(Courses.semester(), "第 $week 周").filter { it.isNotEmpty() }.joinToString(" · "), 28f, 62f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.text; textSize = 40f; typeface = BOLD })
    // Shifts the canvas so the grid is drawn below the title band.
    c.translate(0f, top.toFloat())
    grid.draw(c)
    // The att directory is created if missing. The file name holds the week number, so exporting
    // the same week again overwrites that file.
    val file = File(File(ctx.cacheDir, "att").apply { mkdirs() }, "课程表-第${week}周.png")
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The URI is built by hand from the package name plus ".photo" and the att path. It matches
    // only if a provider is set up for that authority and directory.
    val uri = Uri.parse("content://${a.packageName}.photo/att/${Uri.encode(file.name)}")
    try {
        // The read-grant flag lets the receiving app open the content URI. If starting the chooser
        // throws, a toast is shown instead.
        a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "把课表图片发到…"))
    } catch (_: Exception) { a.toast("这台手机上没有能接收图片的应用") }
}
