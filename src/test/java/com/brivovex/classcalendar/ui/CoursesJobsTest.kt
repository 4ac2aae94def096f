/*
 * Robolectric tests that drive the timetable through Main. Each test signs up a user and seeds
 * lessons through Courses or through the page's own dialogs. It then taps views by their text or
 * at computed grid coordinates, and checks what is shown, what Courses holds and which rows the
 * test server recorded. today, dow and monday are fixed when the test instance is built, and every
 * lesson goes in today's column so the grid taps line up. touch needs the seven-day view, so
 * sevenDays or the weekend switch runs before any grid tap. Dialogs are read through the latest
 * one Robolectric recorded, whether open or closed.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.stub.fail
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The timetable (CoursePage), its photo import (CourseImportPage) and the lesson card (CourseView), run from Main. */
class CoursesJobsTest : AppTest() {
    /**
     * Read once per test instance; dow, monday and every date check below derive from it, so they
     * all refer to the same day.
     */
    private val today = T.today()
    /** Today's column: Monday is 0, as a course's "day". */
    private val dow = today.dayOfWeek.value - 1
    /**
     * This week's Monday: on a Thursday dayOfWeek.value is 4, so dow is 3 and monday lies 3 days
     * back; on a Monday dow is 0 and monday is today.
     */
    private val monday = today.minusDays(dow.toLong())

    /** AppTest wipes Kv between tests; the timetable's memory copy is dropped as sign-out does. */
    @Before fun noTimetableLeft() = Courses.clearLocal()

    /**
     * Decor view of the most recently created dialog, whether or not it is still showing; it
     * assumes some dialog has been shown.
     */
    private fun dlg(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * False both before any dialog and after the latest one is dismissed, which is how the tests
     * check that a tap opened nothing.
     */
    private fun dlgShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Main opened by an intent with go=course, as a notification or widget does. */
    private fun openCourses() = launch(Intent(app, Main::class.java).putExtra("go", "course"))

    /** The page's own choice of showing all seven days (kept in course_view_v1), as [touch] expects. */
    private fun sevenDays() = Kv.set("course_view_v1", jsonOf("days" to 7))

    /** This week is week 3; [name] on today's weekday, slots 1-2, weeks 1-16, saved through core. */
    private fun lessonToday(name: String) {
        // Comes first so touch's seven-column arithmetic matches the page.
        sevenDays()
        Courses.setWeek1(monday.minusWeeks(2))
        // dow puts the lesson in today's column, and slots 1-2 are what touch(a, dow, 1) and
        // touch(a, dow, 2) hit; week 3 lies inside 1-16.
        Courses.saveCourse(jsonOf("name" to name, "day" to dow, "start" to 1, "end" to 2, "weeks" to "1-16",
            "location" to "A101", "teacher" to "王老师"))
    }

    /** A fresh student with [name] today, on the timetable page. */
    private fun pageWithLesson(name: String): Main { signUp(); lessonToday(name); return openCourses() }

    /**
     * Depth-first, in child order: returns the first WeekGrid in the tree, or null when there is
     * none; it works on pages and on dialog decor views alike.
     */
    private fun grid(v: View): WeekGrid? = when (v) {
        is WeekGrid -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { grid(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Touches the seven-day week grid at column [col] and lesson slot [slot] (held when [long]).
     * The grid is drawn first: it finds its lessons by what it drew.
     */
    private fun touch(a: Main, col: Int, slot: Int, long: Boolean = false) {
        // Throws when nothing on screen holds a WeekGrid.
        val g = grid(a.rootView)!!
        // createBitmap throws on a zero width or height, so the grid must already be laid out.
        g.draw(Canvas(Bitmap.createBitmap(g.width, g.height, Bitmap.Config.ARGB_8888)))
        val d = g.resources.displayMetrics.density
        // Column centre past a 34 dp left margin, with the rest split in seven: at density 1 and
        // width 384 each column is 50 px, so col 2 gives x = 34 + 50 × 2.5 = 159.
        val x = 34 * d + (g.width - 34 * d) / 7 * (col + .5f)
        // Slot centre below a 46 dp header with 58 dp per slot: at density 1, slot 3 gives y = 46
        // + 58 × 2.5 = 191.
        val y = 46 * d + 58 * d * (slot - .5f)
        // DOWN and UP share this down time, so the view sees them as one gesture.
        val t = SystemClock.uptimeMillis()
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advances the main looper 1.5 s between DOWN and UP, so any delayed long-press callback
        // runs before the finger lifts.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        g.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // Lets the dialog or page that the tap opens come up before the caller inspects it.
        settle(300)
    }

    @Test fun aLessonAddedOnThePageShowsThisWeekOnTheGridAndOnHome() {
        signUp()
        val a = launch()
        // Tab 3 holds the entry that opens the timetable page.
        a.selectTab(3)
        click(a.tabArea, "课程表")
        // Turns on the weekend columns through the page, so touch's seven columns apply without
        // sevenDays.
        click(a.rootView, "显示周末")
        click(a.rootView, "第一周周一")
        // This week is week 16, the last one of the lesson's 1-16.
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            val w1 = monday.minusWeeks(15)
            // DatePicker months count from 0, hence monthValue - 1.
            updateDate(w1.year, w1.monthValue - 1, w1.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Waiting for the stored week 1 keeps the later week headers from racing the save.
        waitFor("week 1 set") { T.date(Courses.metaNow().str("week1")) == monday.minusWeeks(15) }
        // A long press on an empty slot opens the add form with that slot as both start and end,
        // as the next assertions check.
        touch(a, dow, 3, long = true)
        assertTrue(shows(dlg(), "添加课程"))
        // inputs gives the form's fields in order: name, start, end, weeks, location; the
        // destructuring takes the first five.
        val (name, start, end, weeks, loc) = inputs(dlg())
        assertEquals("3", start.text.toString()); assertEquals("3", end.text.toString())
        // Ending at 4 makes the lesson cover slots 3 and 4.
        name.setText("高等数学"); end.setText("4"); weeks.setText("1-16"); loc.setText("A101")
        click(dlg(), "保存")
        waitFor("lesson saved") { Courses.has() && shows(a.rootView, "第 16 周 · 本周") }

        // There is one courses row per user, holding the lesson array; single() also proves that
        // no second row was written.
        val c = server.rows("courses").single().getJSONArray("courses").getJSONObject(0)
        assertEquals(listOf("高等数学", dow, 3, 4, "A101"), listOf(c.str("name"), c.optInt("day"), c.optInt("start"), c.optInt("end"), c.str("location")))
        // Slot 4 lies inside the 3-4 lesson, yet the sheet's title names slot 3, the lesson's
        // start.
        touch(a, dow, 4)
        assertTrue(dlgShowing() && shows(dlg(), "高等数学 · ${T.wk(today)} 第3节"))
        click(dlg(), "取消")

        // Next week is week 17, outside 1-16, so the same slot is empty and the tap below opens
        // nothing.
        click(a.rootView, "›")
        assertTrue(shows(a.rootView, "第 17 周"))
        touch(a, dow, 3)
        assertFalse(dlgShowing())

        // Back leaves the timetable; home must list the lesson too.
        a.onBackPressed()
        a.selectTab(0)
        waitFor("home shows the lesson") { shows(a.tabArea, "高等数学") }
    }

    @Test fun aDayOffHidesThatDaysLessons() {
        val a = pageWithLesson("大学英语")
        touch(a, dow, 1)
        assertTrue(dlgShowing() && shows(dlg(), "大学英语"))
        click(dlg(), "取消")

        // Adds an adjustment; the saved row checked below shows it is dated today and typed as a
        // day off.
        click(a.rootView, "＋ 添加")
        assertTrue(shows(dlg(), "调课 / 放假"))
        // The first field is the note.
        inputs(dlg())[0].setText("运动会")
        click(dlg(), "保存")
        waitFor("day off shown") { shows(a.rootView, "📌") }

        assertTrue(shows(a.rootView, "放假 / 停课：运动会"))
        // Courses.on returns nothing for a day off, and the grid tap below likewise opens no
        // sheet.
        assertTrue(Courses.on(T.todayKey()).isEmpty())
        val adj = server.rows("courses").single().getJSONObject("meta").getJSONArray("adj").getJSONObject(0)
        assertEquals(listOf(T.todayKey(), "off", "运动会"), listOf(adj.str("date"), adj.str("type"), adj.str("note")))
        touch(a, dow, 1)
        assertFalse(dlgShowing())
    }

    @Test fun theEveningStudySetOnThePageShowsOnHome() {
        signUp()
        val a = openCourses()
        click(a.rootView, "晚自习")
        assertTrue(shows(dlg(), "开启晚自习"))
        // After these two taps the stored days are 0 to 6, Monday being 0 as for a course's day.
        click(dlg(), "六"); click(dlg(), "日")
        // The second field is the place.
        inputs(dlg())[1].setText("三楼自习室")
        click(dlg(), "保存")
        assertFalse(dlgShowing())

        assertTrue(shows(a.rootView, "19:00-21:00 · 每周一二三四五六日 · 三楼自习室"))
        assertEquals("[0,1,2,3,4,5,6]", (Kv.get("evening_v1") as JSONObject).getJSONArray("days").toString())
        a.onBackPressed()
        waitFor("home shows the evening study") { shows(a.tabArea, "🌙 晚自习") && shows(a.tabArea, "三楼自习室") }
    }

    @Test fun aTeachersPublishedTimetableIsUsedByAStudent() {
        val t = signUp("teacher", "李老师")
        // The returned object carries the class id and the join code used below.
        val k = Api.rpcObj("create_class", jsonOf("cname" to "高一3班"))
        val s = signUp("student", "小明")
        Store.join(k.str("code"))
        // Approval runs as the teacher, and lessonToday then fills the teacher's own timetable,
        // which is the one published below.
        signIn(t); Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to s.uid, "approve" to true))
        lessonToday("物理")

        val a = openCourses()
        click(a.rootView, "用班级课表")
        // Before anything is published, the class timetable button only raises this toast.
        waitFor("nothing published yet") { ShadowToast.getTextOfLatestToast() == "班里还没有发布课表" }
        click(a.rootView, "把我的课表发布给全班")
        inputs(dlg())[0].setText("本学期课表")
        click(dlg(), "确定")
        // Publishing stores the timetable on the class row under _schedule.
        waitFor("published") { server.rows("classes").any { it.optJSONObject("_schedule") != null } }

        a.onBackPressed()
        // Switches to the student; sevenDays runs again so the grid taps still line up for this
        // user.
        Store.logout(true); signIn(s); sevenDays()
        a.selectTab(3)
        click(a.tabArea, "课程表")
        assertFalse(Courses.has())
        click(a.rootView, "用班级课表")
        // The preview counts the one published lesson.
        waitFor("class timetable preview") { dlgShowing() && shows(dlg(), "1 节课") }
        click(dlg(), "合并进我的课表")
        waitFor("merged") { Courses.has() }
        assertEquals("物理", Courses.list().single().str("name"))
        // The merge is also saved to the student's own courses row.
        assertEquals("物理", server.rows("courses").single { it.str("uid") == s.uid }.getJSONArray("courses").getJSONObject(0).str("name"))
        touch(a, dow, 1)
        assertTrue(dlgShowing() && shows(dlg(), "物理"))
    }

    @Test fun thePhotoImportSaysTheStandInsOcrFailedAndStays() {
        signUp()
        val a = openCourses()
        click(a.rootView, "📷 拍课表导入")
        // Picking from the album starts a chooser for a result; the PNG is written before that
        // result is fed back.
        click(a.rootView, "从相册选截图")
        val png = File(app.cacheDir, "timetable.png")
        // A blank 800×600 bitmap written as PNG into cacheDir.
        png.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.action)
        // Answers the chooser as if the user had picked that file.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("the stand-in's answer") { dlgShowing() && shows(dlg(), "没识别成功") }

        assertTrue(shows(dlg(), "课表识别服务没有部署"))
        click(dlg(), "知道了")
        assertTrue(shows(a.rootView, "从相册选截图") && shows(a.rootView, "拍照"))
        // The recognition job is recorded on the server as failed, and nothing reaches the
        // timetable.
        assertTrue(server.rows("jobs").single().str("status") == "failed")
        assertFalse(Courses.has())
    }

    @Test fun theLessonCardOpensFromTheGrid() {
        val a = pageWithLesson("物理")
        // Slot 2 is the second slot of the 1-2 lesson.
        touch(a, dow, 2)
        click(dlg(), "课程详情")
        val card = dlg()
        assertTrue(shows(card, "第1-2节") && shows(card, "📍 A101") && shows(card, "👤 王老师") && shows(card, "在课表里"))
        // The card holds a WeekGrid of its own.
        assertTrue(grid(card) != null)
        click(card, "截图原图")
        waitFor("no photo yet") { shows(card, "还没有课表原图") }
        // Opening the timetable from the card closes the card.
        click(card, "打开课程表")
        assertFalse(dlgShowing())
        assertEquals(2, findAll(a.rootView, "调课 / 放假").size)
    }

    @Test fun theExportedImageIsSharedThroughThePhotoProvider() {
        val a = pageWithLesson("语文")
        click(a.rootView, "导出为图片")
        // The export goes out as a chooser that wraps a send intent whose stream is the image.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Week 3 follows from the week 1 that lessonToday set.
        assertEquals("/att/课程表-第3周.png", uri.path)
        // PhotoProvider serves att/<name> from cacheDir/att.
        assertTrue(File(File(app.cacheDir, "att"), uri.lastPathSegment!!).length() > 0)
    }

    @Test fun theLessonSheetEditsCancelsOneDayAndDeletesTheCourse() {
        val a = pageWithLesson("化学")
        touch(a, dow, 1)
        click(dlg(), "修改这门课")
        assertTrue(shows(dlg(), "修改课程"))
        // Index 4 is the location, in the same order as the add form.
        inputs(dlg())[4].setText("B202")
        click(dlg(), "保存")
        waitFor("edited") { Courses.list().single().str("location") == "B202" }
        // Editing replaces the lesson: the array still holds one course.
        assertEquals(1, server.rows("courses").single().getJSONArray("courses").length())

        touch(a, dow, 1)
        // Cancels only today's occurrence.
        click(dlg(), "这节不上")
        waitFor("cancelled today") { Courses.on(T.todayKey()).isEmpty() }
        assertTrue(shows(a.rootView, "「化学」第1节不上"))

        // Next week the course meets again, since the cancellation covered only today.
        click(top(a), "›")
        // A clear that the server refuses keeps the course here too.
        val clear = server.rpcs.getValue("courses_clear")
        server.rpcs["courses_clear"] = { fail("服务器忙") }
        touch(a, dow, 1)
        click(dlg(), "删除「化学」整门课")
        click(dlg(), "删除")
        // orEmpty covers the time before any toast exists.
        waitFor("refused") { ShadowToast.getTextOfLatestToast().orEmpty().contains("服务器忙") }
        assertTrue(Courses.has())
        server.rpcs["courses_clear"] = clear
        touch(a, dow, 1)
        click(dlg(), "删除「化学」整门课")
        click(dlg(), "删除")
        waitFor("deleted") { !Courses.has() }
        // The successful clear leaves no courses row at all.
        assertTrue(server.rows("courses").isEmpty())
    }

    @Test fun aLessonThatCannotBeSavedReopensTheFormWithWhatWasTyped() {
        signUp()
        sevenDays()
        val a = openCourses()
        // Slot 5 is empty, so the long press opens the add form.
        touch(a, dow, 5, long = true)
        val (name, _, _, weeks) = inputs(dlg())
        // Not a week pattern, so saving is rejected.
        name.setText("生物"); weeks.setText("下学期")
        click(dlg(), "保存")
        // Waits for a new form whose name field still holds what was typed.
        waitFor("form again") { dlgShowing() && inputs(dlg()).firstOrNull()?.text?.toString() == "生物" }
        assertEquals("上课周次不对，比如 1-16、1-8单、1,3,5", ShadowToast.getTextOfLatestToast())
        // The rejected weeks text is kept too, at index 3.
        assertEquals("下学期", inputs(dlg())[3].text.toString())
        assertTrue(server.rows("courses").isEmpty())
    }

    @Test fun theSettingsNameTheSemesterAndSwitchTheTimes() {
        val a = pageWithLesson("历史")
        click(a.rootView, "学期名")
        inputs(dlg())[0].setText("2025 秋季学期")
        click(dlg(), "确定")
        waitFor("semester in the header") { shows(a.rootView, "2025 秋季学期 · ") }
        // Picks whichever schedule is not current, so the switch always changes something.
        val other = if (Courses.mode() == "summer") "冬季" else "夏季"
        click(a.rootView, "作息时间")
        click(dlg(), other + "作息")
        waitFor("times switched") { shows(a.rootView, other + "作息 · 每天 10 节") }
        val meta = server.rows("courses").single().getJSONObject("meta")
        assertEquals("2025 秋季学期", meta.str("semester"))
        // Index 4 of the chosen preset is what the meta now stores.
        assertEquals((if (other == "夏季") Courses.SUMMER_T else Courses.WINTER_T)[4], meta.getJSONArray("times").getString(4))
    }
}
