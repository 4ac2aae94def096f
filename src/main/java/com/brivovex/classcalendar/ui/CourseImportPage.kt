/*
 * Turns a photographed or picked class timetable into saved courses. compress shrinks and rotates
 * the image into a Base64 JPEG, run uploads it and polls a recognition job, and take turns the
 * result into editable draft JSONObjects in rows. render rebuilds the whole page from shared
 * state: while rows is null it shows the picker card, otherwise the draft list with the week-one
 * date and the replace toggle. edit changes one draft in place and re-renders; save uploads the
 * checked drafts, then pushes the image with them. busy blocks overlapping saves and swaps the
 * picker buttons for progress text.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.CourseShot
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 拍课表导入：选图或拍照 → 压缩上传 → 轮询识别结果 → 逐门核对 → 保存（替换或加在后面）。 */
class CourseImportPage(private val host: Main) : Page(host) {
    /**
     * Assigned by the scaffold callback in build, so render must touch view before using it.
     */
    private lateinit var body: LinearLayout
    /**
     * Set by run and save and cleared in their result callbacks.
     */
    private var busy = false
    private var rows: MutableList<JSONObject>? = null   // 识别出的课程，null 表示还没选图
    /**
     * Period time strings from period 1 up to the needed count, or null when the recognized times
     * fail validation in take.
     */
    private var times: List<String>? = null
    /**
     * Volatile because run writes it on the background side and save reads it on the UI side; it
     * keeps the last compressed image even after "重新选一张".
     */
    @Volatile private var lastB64 = ""
    /**
     * Key of the Monday of week one; the date dialog snaps any picked day back to Monday.
     */
    private var week1 = T.key(Courses.week1())
    /**
     * True uploads only the kept drafts; false puts the existing Courses.list() before them.
     */
    private var replace = true
    private var status = ""                              // busy 时进度文案
    /**
     * Newline-joined notes built by take and shown above the draft list.
     */
    private var warn = ""

    override fun build(): android.view.View = scaffold("拍课表导入") { body = it }

    override fun render() {
        view // 先确保页面已经建好，body 才有值
        keepScroll(body)
        val d = rows
        if (d == null) {
            body.addView(ctx.card(20, 22).apply {
                addView(ctx.text("📷", 40f).apply { gravity = Gravity.CENTER })
                add(ctx.text("拍一张课表，自动变成课程表", 18f, C.text, BOLD).apply { gravity = Gravity.CENTER }, 8)
                add(ctx.text("教务系统里的整周课表截图最好认；纸质课表请拍正、拍全、光线亮一点。识别完可以逐条核对再保存。", 13.5f, C.sub).apply { gravity = Gravity.CENTER }, 6)
                if (busy) add(ctx.text(status, 14f, C.accent, SEMI).apply { gravity = Gravity.CENTER; bg(C.selected, 12); pad(12, 10) }, 16)
                else {
                    add(ctx.button("🖼 从相册选截图") { pick() }, 18)
                    add(ctx.button("📷 拍照", C.selected, C.accent) { camera() }, 10)
                }
            })
            if (Courses.has()) body.add(ctx.text("你已经有 ${Courses.list().size} 门课。导入后可以选择替换原来的，还是加在后面。", 12.5f, C.sub).apply { gravity = Gravity.CENTER }, 12)
            return
        }
        if (warn.isNotEmpty()) body.addView(ctx.text(warn, 13f, C.text).apply { bg(C.noteBg, 12); pad(12, 10) })
        body.addView(ctx.card(4, 18).apply {
            margins(top = 12)
            // Snaps to Monday by subtracting dayOfWeek.value - 1 days, e.g. a Thursday (value 4)
            // moves back 3 days.
            addView(ctx.cell("🗓", "第一周的周一", "${T.md(week1)} ${T.wk(week1)} · 用来算现在是第几周", "改") { Dialogs.pickDate(ctx, week1) { k ->
                week1 = T.key(T.date(k)!!.let { it.minusDays((it.dayOfWeek.value - 1).toLong()) }); render() } })
            if (Courses.has()) {
                addView(ctx.hline())
                addView(Toggle(ctx, "替换原来的 ${Courses.list().size} 门课", "关掉就是加在原来的后面", replace) { replace = it }.apply { pad(14, 10) })
            }
        })
        // Drafts without an _on key count as checked, matching the default used by save.
        val on = d.count { it.optBoolean("_on", true) }
        body.addView(ctx.section("认出 ${d.size} 门课", "点一门可以改，标黄的不太确定"))
        body.addView(ctx.card(4, 18).apply {
            d.forEachIndexed { i, c ->
                if (i > 0) addView(ctx.hline())
                addView(ctx.row().apply {
                    pad(8, 10)
                    val checked = c.optBoolean("_on", true)
                    // Flips from the captured value and re-renders, which rebuilds the checkbox in
                    // its new state.
                    addView(check(host, checked) { c.put("_on", !checked); render() }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(10) })
                    addView(ctx.col().apply {
                        addView(ctx.text(str(c, "name"), 15f, if (checked) C.text else C.mutedText, SEMI, 1))
                        // Clamping to 0..6 keeps the WEEK lookup in range even for a bad day
                        // value.
                        val day = T.WEEK[c.optInt("day").coerceIn(0, 6)]
                        addView(ctx.text("周$day 第${c.optInt("start")}-${c.optInt("end")}节 · ${str(c, "weeks").ifEmpty { "1-16" }}周" +
                                (if (str(c, "location").isNotEmpty()) " · ${str(c, "location")}" else ""), 12.5f, C.sub, lines = 1))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Unsure rows get the note background until edit clears the flag.
                    if (c.optBoolean("_unsure")) background = round(C.noteBg, dp(10))
                    tap { edit(c) }
                })
            }
        })
        body.add(ctx.button("保存 $on 门课到课程表") { save() }, 18)
        // Returns to the picker; times and warn stay until the next take overwrites them.
        body.add(ctx.text("重新选一张", 14f, C.sub, SEMI).apply { gravity = Gravity.CENTER; pad(12) }.also { it.tap { rows = null; render() } }, 4)
    }

    private fun pick() {
        // OPENABLE asks for a Uri whose stream compress can open repeatedly.
        val i = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        host.startForResult(Intent.createChooser(i, "选一张课表截图")) { res, data ->
            if (res == Activity.RESULT_OK) data?.data?.let { run(it) }
        }
    }

    /** 拍照：先删掉旧照片，拍完后走跟相册一样的 run(uri) 链路。 */
    private fun camera() {
        // Deleting first lets the photo.length() > 0 check in the callback tell whether the camera
        // really wrote a new file.
        val photo = PhotoProvider.file(ctx); photo.delete()
        val u = PhotoProvider.uri(ctx)
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, u)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Passes the local file Uri to run instead of the provider Uri given to the camera.
        host.startForResult(i) { res, _ ->
            if (res == Activity.RESULT_OK && photo.length() > 0) run(Uri.fromFile(photo))
        }
    }

    /** 压缩后上传识别，每 1.2 秒查一次进度，最多等 160 秒。 */
    fun run(uri: Uri) {
        // Rendering before Bg.load shows the first status at once.
        busy = true; status = "正在压缩图片…"; render()
        Bg.load({
            val b64 = compress(ctx, uri); lastB64 = b64
            Bg.ui { status = "上传中…"; render() }
            val jid = str(Api.rpcObj("course_ocr_start", jsonOf("img" to b64)), "job_id")
            if (jid.isEmpty()) throw ApiError(0, "上传失败，请重试")
            val t0 = System.currentTimeMillis(); var jr: JSONObject? = null
            // Sleeps 1.2 s before each query, so the 160 s budget allows about 133 polls; a failed
            // query yields null and polling continues.
            while (System.currentTimeMillis() - t0 < 160_000) {
                Thread.sleep(1200)
                jr = try { Api.rpcObj("course_ocr_status", jsonOf("jid" to jid)) } catch (e: Exception) { null }
                val sec = (System.currentTimeMillis() - t0) / 1000
                val pct = jr?.optInt("progress") ?: 0
                Bg.ui { status = "识别中… ${if (pct > 0) "$pct%，" else ""}$sec 秒（一般 5~15 秒）"; render() }
                // Stops on any non-empty status other than running, whether done or not.
                if (jr != null && str(jr, "status").let { it.isNotEmpty() && it != "running" }) break
            }
            // Only the last poll counts: if it failed, the timeout message is raised even when
            // earlier polls succeeded.
            jr ?: throw ApiError(0, "识别超时了，请稍后再试")
            // Any final status other than done, or a missing result, raises the server message or
            // the timeout text.
            if (str(jr, "status") != "done" || jr.optJSONObject("result") == null)
                throw ApiError(0, str(jr, "message").ifBlank { "识别超时了，请稍后再试" })
            jr.getJSONObject("result")
        }) { jr, err ->
            busy = false
            // On failure status is cleared so the picker buttons come back.
            if (jr == null) { status = ""; render(); Dialogs.alert(ctx, "没识别成功", err?.message ?: "请换一张更清楚的图片试试") }
            else take(jr)
        }
    }

    private fun take(jr: JSONObject) {
        // Normalizes each course: day clamped to 0..6, start at least 1, end defaulting to and at
        // least start, conf below 0.9 marked unsure, nameless drafts dropped; e.g. start 0 with no
        // end becomes 1-1.
        val drafts = (jr.optJSONArray("courses") ?: JSONArray()).objs().map { c ->
            val start = c.optInt("start", 1).coerceAtLeast(1)
            jsonOf("name" to str(c, "name"), "day" to c.optInt("day", 0).coerceIn(0, 6), "start" to start,
                "end" to c.optInt("end", start).coerceAtLeast(start), "weeks" to str(c, "weeks"),
                "location" to str(c, "location"), "teacher" to str(c, "teacher"),
                "_unsure" to (c.has("conf") && c.optDouble("conf", 1.0) < 0.9), "_box" to c.optJSONArray("box"))
        }.filter { str(it, "name").isNotBlank() }.toMutableList()
        // Largest week any draft covers, counting blank weeks as 1-16, but never under 16; e.g.
        // one draft with "1-18" gives 18, so blank drafts become "1-18".
        val maxW = drafts.flatMap { Courses.parseWeeks(str(it, "weeks").ifBlank { "1-16" }) }.maxOrNull()?.coerceAtLeast(16) ?: 16
        // Counted before the loop below fills blanks, which would make them non-blank.
        val noWeeks = drafts.count { str(it, "weeks").isBlank() }
        for (c in drafts) if (str(c, "weeks").isBlank()) { c.put("weeks", "1-$maxW"); c.put("_unsure", true) }
        // times：第 1 节到最后一节的时间全是 \d{2}:\d{2}-\d{2}:\d{2} 且至少 4 节才用，否则 null
        val t = jr.optJSONObject("times"); val periods = jr.optInt("periods")
        // Covers both the reported period count and the latest end; e.g. periods 12 and a course
        // ending at 13 needs 13 strings, and a missing key yields "" which fails the pattern and
        // sets times to null.
        val needed = maxOf(periods, drafts.maxOfOrNull { it.optInt("end") } ?: 0)
        times = if (t == null) null else (1..needed).map { t.optString(it.toString()) }
            .takeIf { it.all(fun(s: String): Boolean { if (!s.matches(Regex("^\\d{2}:\\d{2}-\\d{2}:\\d{2}$"))) return false; return true }) }
            ?.takeIf { it.size >= 4 }
        // Local notes come first, then each server warning string.
        warn = (listOfNotNull(
            "没认出课程。换一张更清楚、更完整的截图试试（教务系统里的整周课表最好）。".takeIf { drafts.isEmpty() },
            "有 $noWeeks 门课没认出周次，先按「1-$maxW」填了，请核对。".takeIf { noWeeks > 0 },
            "认出了每节课的上课时间，会一起保存。".takeIf { times != null }
        ) + ((0 until (jr.optJSONArray("warnings")?.length() ?: 0)).map { jr.optJSONArray("warnings")!!.optString(it) })).joinToString("\n")
        // An empty result keeps rows null so the picker stays, with an alert explaining why.
        rows = drafts.takeIf { it.isNotEmpty() }
        if (drafts.isEmpty()) Dialogs.alert(ctx, "没认出课程", "换一张更清楚、更完整的截图试试（教务系统里的整周课表最好）。")
        render()
    }

    /**
     * Nothing is written into the draft until "好了" is tapped, so dismissing the dialog leaves it
     * unchanged.
     */
    private fun edit(c: JSONObject) {
        val box = ctx.col().apply { pad(20, 20, 20, 12) }
        // lateinit because the tap handlers refer to dlg before Dialogs.show returns it.
        lateinit var dlg: Dialog
        box.addView(ctx.text("改一下", 18f, C.text, BOLD))
        val name = ctx.input("课程名", str(c, "name")); box.add(name, 12)
        val day = Seg(ctx, T.WEEK.toList(), c.optInt("day")) {}; box.add(day, 10)
        val row = ctx.row(); row.margins(top = 10)
        val sI = ctx.input("第几节开始", c.optInt("start").toString(), type = InputType.TYPE_CLASS_NUMBER)
        val eI = ctx.input("到第几节", c.optInt("end").toString(), type = InputType.TYPE_CLASS_NUMBER)
        row.addView(sI, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(ctx.text("—", 14f, C.sub).apply { pad(8, 0) })
        row.addView(eI, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(row)
        val wI = ctx.input("周次，比如 1-16、1-15单、2-16双", str(c, "weeks")); box.add(wI, 10)
        val lI = ctx.input("地点", str(c, "location")); box.add(lI, 10)
        box.addView(ctx.row().apply {
            gravity = Gravity.END; margins(top = 12)
            // Removes this draft object from rows and re-renders.
            addView(ctx.text("删掉这门", 15f, C.red, SEMI).apply { pad(14, 10); tap { dlg.dismiss(); rows?.remove(c); render() } })
            addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            addView(ctx.text("好了", 15f, C.accent, BOLD).apply {
                pad(16, 10); tap {
                    // Start is clamped to 1..16 and end to start..16; unparseable start becomes 1
                    // and end becomes start, e.g. start 3 with end 2 saves 3-3, end 20 saves 16.
                    val s = sI.text.toString().toIntOrNull()?.coerceIn(1, 16) ?: 1
                    val e = eI.text.toString().toIntOrNull()?.coerceIn(s, 16) ?: s
                    c.put("name", name.text.toString().trim()); c.put("day", day.sel); c.put("start", s)
                    c.put("end", e)
                    c.put("weeks", wI.text.toString().trim()); c.put("location", lI.text.toString().trim())
                    // Clearing _unsure drops the highlight for a reviewed draft.
                    c.put("_unsure", false); dlg.dismiss(); render()
                }
            })
        })
        dlg = Dialogs.show(ctx, box)
    }

    private fun save() {
        val d = rows ?: return
        // Also drops drafts whose name was blanked in edit.
        val kept = d.filter { it.optBoolean("_on", true) && str(it, "name").isNotBlank() }
        if (kept.isEmpty()) { toast(host, "至少选一门课"); return }
        // Checked after validation, so the empty-selection toast still appears while a save runs.
        if (busy) return
        busy = true
        val base = if (replace) emptyList() else Courses.list()
        Bg.load({ Courses.upload(base + kept, times, T.date(week1)) }) { _, err ->
            busy = false
            if (err != null) toast(host, "保存失败：${err.message}")
            else {
                toast(host, "课程表存好了，网页和小程序也能看到 🎉")
                // Sends the image only after a successful upload and only if compress ever
                // produced one.
                if (lastB64.isNotEmpty()) CourseShot.push(lastB64, kept)
                // Closes this page before pushing CoursePage.
                close(); host.push(CoursePage(host))
            }
        }
    }

    companion object {
        /** 长边超过 3600 先降采样，再缩到 1800 以内，按 EXIF 转正后压成 JPEG 85，返回 Base64。 */
        fun compress(ctx: Context, uri: Uri): String {
            // First pass reads only the dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // A non-positive size means the header could not be decoded.
            if (longest <= 0) throw ApiError(0, "读不了这张图片")
            var sample = 1
            // Doubles the sample until the long side fits in 3600; e.g. 8000 px tries 2 (4000, too
            // big) and ends at 4 (2000).
            while (longest / sample > 3600) sample *= 2
            val bitmap = ctx.contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: throw ApiError(0, "读不了这张图片")
            // 读不到 EXIF 就当作没有旋转
            val orientation = try {
                // A third stream is opened because the earlier ones were consumed; any EXIF
                // failure falls back to no rotation.
                ctx.contentResolver.openInputStream(uri).use { ExifInterface(it!!).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            } catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL }
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Caps the long side at 1800 and never enlarges; e.g. 2000x1500 gets 0.9 and becomes
            // 1800x1350, and rotation afterwards keeps that long side.
            val scale = minOf(1f, 1800f / maxOf(bitmap.width, bitmap.height))
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            if (degrees != 0f) matrix.postRotate(degrees)
            val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val stream = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            // NO_WRAP yields one line with no breaks, so it can go straight into the JSON request.
            return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        }
    }
}
