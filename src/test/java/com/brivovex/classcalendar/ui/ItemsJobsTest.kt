/*
 * Robolectric tests for items across Main: the home and homework tabs, item detail, editing and
 * publishing, quick add, memo import and the month calendar. Personal items are seeded through
 * Items.saveMine, and class items through Items.publish or the class_item_send RPC. Each test then
 * drives the UI by text, taps or synthetic gestures, and checks Items, Store.items and the
 * server's rows. Several tests switch users with signIn, so what one account sent is checked from
 * the other account's view. tick, drag and find reach rows, scroll views and custom grids that a
 * text lookup alone cannot.
 */
package com.brivovex.classcalendar.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Popup
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Home, homework, item detail, new and edited items, quick add, memo import and the calendar, run from Main. */
class ItemsJobsTest : AppTest() {
    /**
     * Today's day key; other days come from T.addDays on it, and stored event times are compared
     * against these keys.
     */
    private val today = T.todayKey()

    /**
     * Saves a personal item that is not done; kind 作业 makes it homework.
     */
    private fun mine(id: String, subject: String, day: String, kind: String = "") =
        Items.saveMine(jsonOf("id" to id, "subject" to subject, "event_time" to day, "kind" to kind, "done" to false))

    /**
     * Decor view of the latest dialog, whether shown or dismissed.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The tick box at the start of the item row that shows [title]. */
    private fun tick(root: View, title: String) {
        // Walks up from the first view showing the title to the nearest ancestor with a click
        // listener, taken as the row; it throws if there is none.
        val row = generateSequence(findAll(root, title).first()) { it.parent as? View }.first { it.hasOnClickListeners() } as ViewGroup
        // The row's first child is the tick box.
        row.getChildAt(0).performClick()
        settle(300)
    }

    /**
     * DOWN at y0, then MOVE and UP at y1, 50 ms apart, all under one down time.
     */
    private fun View.drag(x: Float, y0: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to y0, MotionEvent.ACTION_MOVE to y1, MotionEvent.ACTION_UP to y1).forEachIndexed { i, (act, y) ->
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, act, x, y, 0))
        }
        settle(300)
    }

    /**
     * Depth-first, starting with the view itself: returns the first view of class c, or null.
     */
    private fun <V : View> View.find(c: Class<V>): V? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }

    // ---- Home and homework tabs ----

    @Test fun homeShowsTodaysItemsAndTheOverdueCount() {
        signUp()
        mine("p_read", "读完第三章", today)
        // Homework due two days ago is the overdue one; the item due today is not overdue.
        mine("p_lab", "交实验报告", T.addDays(today, -2), "作业")
        val a = launch()
        assertTrue(shows(a.tabArea, "读完第三章") && shows(a.tabArea, "已过期") && shows(a.tabArea, "交实验报告"))
        assertTrue(shows(a.tabArea, "有 1 项作业已经过期了"))
        assertEquals(1, Items.agenda().overdue.size)
    }

    @Test fun pullingHomeDownBringsInAClassItemSentMeanwhile() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        val cid = classOf(t, s)
        signIn(s)
        val a = launch()
        // Switches only the API session to the teacher, leaving the launched UI as the student,
        // and switches back after sending.
        Api.signIn(t.acct, pw)   // the teacher sends from their own phone
        Api.rpc("class_item_send", jsonOf("cids" to JSONArray().put(cid), "aud" to jsonOf("kind" to "all"),
            "rec" to jsonOf("msg_type" to "作业", "subject" to "高数习题", "event_time" to today)))
        Api.signIn(s.acct, pw)
        // The item was sent after launch, so home does not show it until a refresh.
        assertFalse(shows(a.tabArea, "高数习题"))
        // Pulls the home scroll view down from y 100 to 500 to trigger a refresh.
        a.tabArea.find(ScrollView::class.java)!!.drag(100f, 100f, 500f)
        waitFor("refreshed") { shows(a.tabArea, "高数习题") }
    }

    @Test fun aClassPopupShowsOnAStudentsHomeUntilAcknowledged() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        val cid = classOf(t, s)
        // The true flag turns the popup on for this class item.
        Popup.set(cid, Items.publish(null, "通知", "周五停课", "全校停课一天", today, "", "", "")!!, true)
        // Popup keeps a 60 s per-class throttle for the whole process; an earlier test may have used this class id.
        Popup::class.java.getDeclaredField("refreshedAt").apply { isAccessible = true }.setLong(null, 0L)
        signIn(s)
        launch()
        waitFor("popup") { ShadowDialog.getLatestDialog()?.isShowing == true && shows(dialog(), "周五停课") }
        assertTrue(shows(dialog(), "全校停课一天"))
        click(dialog(), "我知道了")
        // Acknowledging writes a popup_acks row for the student.
        waitFor("acknowledged") { server.rows("popup_acks").any { it.str("user_id") == s.uid } }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun tickingHomeworkOnTheHomeworkTabMarksItDone() {
        signUp()
        // Homework due tomorrow.
        mine("p_hw", "数学练习册", T.addDays(today, 1), "作业")
        val a = launch()
        a.selectTab(1)
        assertTrue(shows(a.tabArea, "还有 1 项没做") && shows(a.tabArea, "明天截止"))
        tick(a.tabArea, "数学练习册")
        assertTrue(Items.find("p_hw")!!.done)
        assertTrue(shows(a.tabArea, "都做完了") && shows(a.tabArea, "已完成 1"))
    }

    // ---- Item detail ----

    @Test fun itemPageTogglesDoneAndPinAndDeletesAPersonalItem() {
        signUp()
        mine("p_read", "读完第三章", today)
        val a = launch()
        click(a.tabArea, "读完第三章")
        val p = top(a)
        assertTrue(shows(p, "事项详情"))
        click(p, "✓ 完成")
        // Each toggle updates both the stored item and the button label.
        assertTrue(Items.find("p_read")!!.done && shows(p, "已完成 · 点这里取消"))
        click(p, "置顶")
        assertTrue(Items.find("p_read")!!.pin && shows(p, "取消置顶"))
        click(p, "删除")
        // The confirm dialog has its own delete button.
        click(dialog(), "删除")
        assertEquals(null, Items.find("p_read"))
        assertFalse(shows(a.rootView, "事项详情"))
    }

    @Test fun aStudentsNoteAndHideOnAClassItemStayTheirOwn() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        classOf(t, s)
        // publish returns the item id; the student's copy is found as c plus that id.
        val id = Items.publish(null, "作业", "高数习题", "第三章习题", today, "18:00", "A201", "")!!
        signIn(s)
        val a = launch()
        click(a.tabArea, "高数习题")
        val p = top(a)
        // A student sees neither delete nor the read list on a class item.
        assertFalse(shows(p, "删除") || shows(p, "已读名单"))
        click(p, "加备注")
        inputs(dialog())[0].setText("做到第5题")
        click(dialog(), "确定")
        assertTrue(shows(top(a), "做到第5题"))
        click(top(a), "隐藏")
        // The note and the hidden flag sit on the student's own copy.
        assertEquals("做到第5题" to true, Items.find("c$id")!!.let { it.note to it.hidden })
        assertFalse(shows(a.rootView, "高数习题"))
        // Opening the item records it as seen for the student.
        waitFor("seen") { server.rows("item_seen").any { it.str("user_id") == s.uid } }
    }

    @Test fun anItemsSourceTextIsMarkedAndAWrongWeekdayFlagged() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        val cid = classOf(t, s)
        val day = T.addDays(today, 2)
        // dayOfWeek.value % 7 picks the following weekday: a Wednesday (3) gives 四 and a Sunday
        // (7) gives 一, so the original text always names the wrong day.
        val wrong = "一二三四五六日"[T.date(day)!!.dayOfWeek.value % 7]
        Api.rpc("class_item_send", jsonOf("cids" to JSONArray().put(cid), "aud" to jsonOf("kind" to "all"),
            "rec" to jsonOf("msg_type" to "会议", "subject" to "班会", "event_time" to "$day 14:00", "location" to "A201",
                "original" to "周${wrong}下午2点在A201开班会，务必带上笔记本")))
        signIn(s)
        val a = launch()
        click(a.tabArea, "班会")
        val p = top(a)
        assertTrue(shows(p, "原文") && shows(p, "原文写的是周$wrong"))
        val src = findAll(p, "务必带上笔记本").map { (it as TextView).text }.filterIsInstance<Spanned>()
            .first { it.getSpans(0, it.length, ForegroundColorSpan::class.java).isNotEmpty() }
        val marked = src.getSpans(0, src.length, ForegroundColorSpan::class.java).map { src.subSequence(src.getSpanStart(it), src.getSpanEnd(it)).toString() }
        // The marked pieces in order: the weekday, the time, the place and the two emphasis words.
        assertEquals(listOf("周$wrong", "下午2点", "A201", "务必", "带上"), marked)
    }

    // ---- New and edited items ----

    @Test fun editingAPersonalItemSavesTheNewTitleAndDay() {
        signUp()
        mine("p_read", "读完第三章", today)
        val a = launch()
        click(a.tabArea, "读完第三章")
        click(top(a), "编辑")
        val p = top(a)
        inputs(p)[0].setText("读完第四章")
        // Sets the day to tomorrow.
        click(p, "明天")
        click(p, "保存")
        val r = Items.find("p_read")!!
        assertEquals("读完第四章" to T.addDays(today, 1), r.title to r.day)
        assertTrue(shows(top(a), "读完第四章"))
    }

    /** EditPage for a new class item, opened from the Home button, with its title typed. */
    private fun classItemPage(a: Main, title: String): View {
        // The home + button offers the class-item option.
        click(a.tabArea, "+")
        click(a.rootView, "发布班级事项")
        inputs(top(a))[0].setText(title)
        return top(a)
    }

    @Test fun aClassItemSentToStaffOnlyIsNotSeenByAStudent() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        classOf(t, s)
        val a = launch()
        val p = classItemPage(a, "班委会")
        click(p, "只发班委")
        click(p, "弹窗提醒全班")
        click(p, "发布给全班")
        waitFor("sent") { Store.items.any { it.str("subject") == "班委会" } }
        val row = server.rows("class_info").single()
        // The staff-only audience and the popup flag are stored on the class_info row.
        assertEquals("staff" to true, row.str("_aud") to row.optBoolean("_popup"))
        signIn(s)
        // The student, who is not staff, gets no items.
        assertTrue(Store.items.isEmpty())
    }

    @Test fun aClassItemSentToChosenPeopleReachesOnlyThem() {
        val t = signUp("teacher", "王老师"); val s1 = signUp(name = "小明"); val s2 = signUp(name = "小红")
        classOf(t, s1, s2)
        val a = launch()
        val p = classItemPage(a, "来办公室")
        click(p, "指定的人")
        waitFor("people") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Names as listed by the dialog's adapter, so the pick below goes by index.
        val names = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // Checks 小明 in the list before confirming.
        d.listView.performItemClick(null, names.indexOf("小明"), 0)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(300)
        assertTrue(shows(p, "已选 1 人：小明"))
        click(p, "发布给全班")
        waitFor("sent") { server.rows("class_info").isNotEmpty() }
        signIn(s2)
        // s2 was not picked and gets nothing.
        assertTrue(Store.items.isEmpty())
        signIn(s1)
        assertEquals(listOf("来办公室"), Store.items.map { it.str("subject") })
    }

    @Test fun aTeacherTurnsOnAClassItemsPopupAndDeletesItFromItsPage() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        classOf(t, s)
        Items.publish(null, "作业", "高数习题", "", today, "18:00", "", "")
        val a = launch()
        click(a.tabArea, "高数习题")
        click(top(a), "修改（全班都会看到）")
        val p = top(a)
        inputs(p)[0].setText("高数习题二")
        click(p, "弹窗提醒全班")
        click(p, "保存", 1)
        waitFor("edited") { Store.items.any { it.str("subject") == "高数习题二" } }
        // Editing kept a single row and switched its popup on.
        assertTrue(server.rows("class_info").single().optBoolean("_popup"))
        assertTrue(shows(top(a), "高数习题二"))
        click(top(a), "删除（全班）")
        click(dialog(), "删除")
        // Deleting from the item page removes the class row and closes the page.
        waitFor("deleted") { server.rows("class_info").isEmpty() }
        assertTrue(Store.items.isEmpty() && !shows(a.rootView, "事项详情"))
    }

    // ---- Quick add ----

    @Test fun quickAddFromTheHomeButtonSavesADatedItem() {
        signUp()
        val a = launch()
        click(a.tabArea, "+")
        click(a.rootView, "一句话记事")
        val d = dialog()
        inputs(d)[0].setText("明天下午3点 @实验楼 交物理报告")
        // The preview already shows the place taken from the @ mark.
        assertTrue(shows(d, "实验楼"))
        click(d, "记下")
        val r = Items.mine().single()
        // 明天下午3点 becomes tomorrow at 15:00, @实验楼 becomes the location, and the rest becomes the
        // subject.
        assertEquals(listOf("交物理报告", T.addDays(today, 1) + " 15:00", "实验楼"),
            listOf(r.str("subject"), r.str("event_time"), r.str("location")))
        assertTrue(shows(a.tabArea, "交物理报告"))
    }

    @Test fun quickAddFromTheWidgetOpensMoreOptionsOnTheSavedItem() {
        signUp()
        // go=quick opens the quick-add dialog at launch.
        val a = launch(Intent(app, Main::class.java).putExtra("go", "quick"))
        inputs(dialog())[0].setText("后天 交物理报告")
        // More options saves first, then opens the editor on the saved item.
        click(dialog(), "更多选项")
        val r = Items.mine().single()
        // 后天 is two days on; with no time given, event_time is just the day.
        assertEquals("交物理报告" to T.addDays(today, 2), r.str("subject") to r.str("event_time"))
        assertTrue(shows(top(a), "编辑") && inputs(top(a))[0].text.toString() == "交物理报告")
    }

    // ---- Memo import ----

    @Test fun memoImportTurnsPastedLinesIntoItems() {
        signUp()
        val a = launch()
        click(a.tabArea, "+")
        click(a.rootView, "导入备忘录")
        val p = top(a)
        inputs(p)[0].setText("明天 交英语作文\n买笔记本")
        click(p, "识别")
        assertTrue(shows(p, "认出 2 件"))
        click(p, "导入 2 件")
        val got = Items.mine().associate { it.str("subject") to it.str("event_time") }
        // A line with no date gets an empty event_time.
        assertEquals(mapOf("交英语作文" to T.addDays(today, 1), "买笔记本" to ""), got)
        // Importing closes the page.
        assertFalse(shows(a.rootView, "认出 2 件"))
    }

    @Test fun memoImportPublishesTheLinesToTheClass() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        classOf(t, s)
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, "导入备忘录 / 作业")
        val p = top(a)
        inputs(p)[0].setText("数学：练习册 P23\n明天 英语听写")
        click(p, "识别")
        click(p, "发布给全班")
        click(p, "发布 2 条给全班")
        waitFor("published") { server.rows("class_info").size == 2 }
        // Both lines are typed as homework; only the second carries a date.
        assertEquals(listOf("作业" to "", "作业" to T.addDays(today, 1)),
            server.rows("class_info").map { it.str("msg_type") to it.str("event_time") })
        signIn(s)
        assertEquals(2, Store.items.size)
        // The student receives both lines as class items and has no personal items.
        assertTrue(Items.mine().isEmpty())
    }

    // ---- Month calendar ----

    @Test fun calendarListsTheDayPickedOnTheGridAndAddsAnItemThere() {
        signUp()
        val day = T.addDays(today, 3)
        mine("p_trip", "春游", day)
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, "日历")
        val p = top(a)
        // Not listed until its day is picked on the grid.
        assertFalse(shows(p, "春游"))
        val grid = p.find(MonthGrid::class.java)!!
        // The grid's first cell is the Monday on or before the 1st; a month starting on a
        // Wednesday begins two days earlier.
        val start = T.date(today)!!.withDayOfMonth(1).let { it.minusDays((it.dayOfWeek.value - 1).toLong()) }
        // Cell index of the seeded day, counted from that Monday.
        val i = ChronoUnit.DAYS.between(start, T.date(day)!!).toInt()
        // Centre of that cell in a 7×6 grid: i = 10 is column 3, row 1, at x = 3.5w/7 and y =
        // 1.5h/6.
        val (x, y) = (i % 7 + 0.5f) * grid.width / 7f to (i / 7 + 0.5f) * grid.height / 6f
        val t0 = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle(300)
        assertTrue(shows(top(a), "春游"))
        click(top(a), "＋ 记一件事")
        inputs(top(a))[0].setText("带水壶")
        click(top(a), "保存")
        // The new item is dated to the picked day.
        assertEquals(day, Items.mine().first { it.str("subject") == "带水壶" }.str("event_time"))
        assertTrue(shows(top(a), "带水壶") && shows(top(a), "春游"))
    }
}
