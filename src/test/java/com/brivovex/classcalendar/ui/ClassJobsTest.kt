/*
 * Runs class features end to end through Main against AppTest's server. It covers joining by code
 * and approval, monitor rights, the members page, creating, switching and leaving classes, class
 * management, the heat map on a user page, password reset, and the teacher's overview of homework
 * and viewers. Tests mix UI clicks with direct Api calls for setup, switch accounts with signIn,
 * and check results in server.rows. top(a) is the page on top of Main's stack, and dialog() is the
 * latest dialog's root view.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Classes, their management, members and user pages, and the teacher's overview, run from Main. */
class ClassJobsTest : AppTest() {
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Expects exactly one membership row per class and user, and single throws otherwise.
     */
    private fun member(cid: String, w: Who) = server.rows("class_members").single { it.str("class_id") == cid && it.str("user_id") == w.uid }

    @Test fun aStudentJoinsByCodeAndTheTeacherApproves() {
        val t = signUp("teacher", "李老师")
        val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        val s = signUp("student", "王同学")
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "还没加入")
        inputs(top(a))[0].setText(k.str("code"))
        click(top(a), "加入")
        waitFor("request sent") { ShadowDialog.getLatestDialog()?.isShowing == true && shows(dialog(), "申请已提交") }
        assertTrue(shows(top(a), "等待批准") && shows(top(a), "计科2501"))
        // The membership stays pending until the teacher approves it.
        assertEquals("pending", member(k.str("id"), s).str("status"))

        signIn(t)
        // Leaves the join page and visits another tab before tab 4, so the class tab is shown
        // again after the account change.
        a.onBackPressed(); a.selectTab(0); a.selectTab(4)
        click(a.tabArea, "班级管理")
        waitFor("the request") { shows(top(a), "等你批准") && shows(top(a), "王同学") }
        click(top(a), "批准")
        waitFor("approved") { member(k.str("id"), s).str("status") == "approved" && !shows(top(a), "等你批准") }
        // One member and no monitors after approval.
        assertTrue(shows(top(a), "1 人 · 班委 0 人"))
    }

    @Test fun aMonitorWithTheEditRightCanEditAClassItem() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        val cid = classOf(t, s)
        // publish returns the new item's id, and !! fails the test if it returns null.
        val id = Items.publish(null, "作业", "读第三章", "", "2030-05-01", "", "", "")!!
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "班级管理")
        waitFor("roster") { shows(top(a), "王同学") }
        click(top(a), "王同学")
        click(dialog(), "设为班委")
        waitFor("made monitor") { member(cid, s).str("member_role") == "monitor" && shows(top(a), "班委 1 人") }
        // Making a student a monitor here grants edit but not delete.
        assertTrue(member(cid, s).optBoolean("can_edit") && !member(cid, s).optBoolean("can_delete"))

        signIn(s)
        // The page key is the item id prefixed with c, the form used here for a class item.
        a.push(ItemPage(a, "c$id"))
        click(top(a), "修改（全班都会看到）")
        inputs(top(a))[0].setText("读第四章")
        click(top(a), "保存")
        // The edit reaches the class_info row on the server.
        waitFor("edited on the server") { server.rows("class_info").single().str("subject") == "读第四章" }
    }

    @Test fun thePeoplePageGroupsTeachersMonitorsAndStudents() {
        val t = signUp("teacher", "李老师"); val m = signUp("student", "赵班长")
        val s = signUp("student", "王同学"); val o = signUp("student", "钱同学")
        val cid = classOf(t, m, s, o)
        // Makes the first student a monitor with edit rights only and p_view off.
        Api.rpc("set_member", jsonOf("cid" to cid, "uid" to m.uid, "mrole" to "monitor", "p_ingest" to false,
            "p_edit" to true, "p_delete" to false, "p_view" to false))
        signIn(s)
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "班级成员")
        waitFor("people") { shows(top(a), "赵班长") }
        val x = texts(top(a))
        // Headings and names come in order: teachers, then monitors, then students, with the
        // viewer's own entry marked （我）.
        assertTrue(x.indexOf("老师") < x.indexOf("李老师") && x.indexOf("李老师") < x.indexOf("班委") &&
            x.indexOf("班委") < x.indexOf("赵班长") && x.indexOf("赵班长") < x.indexOf("同学") && x.indexOf("同学") < x.indexOf("王同学（我）"))
        // A student without view rights sees only teachers, monitors and themself, so the other
        // student is hidden.
        assertFalse(shows(top(a), "钱同学"))
        assertTrue(shows(top(a), "你只能看到老师、班委和自己"))
    }

    @Test fun aTeacherCreatesAndSwitchesClassesAndAStudentLeaves() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        val cid = classOf(t, s)
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "我的班级")
        inputs(top(a)).last().setText("软件2502")
        click(top(a), "创建")
        waitFor("created") { ShadowDialog.getLatestDialog()?.let { it.isShowing && shows(dialog(), "「软件2502」创建好了") } == true }
        // Creating a class also makes it the current class.
        assertEquals("软件2502", Store.cls!!.str("name"))
        click(top(a), "计科2501")
        click(dialog(), "成员名单")
        // The roster peek lists the one student.
        waitFor("roster peek") { shows(dialog(), "1 人") && shows(dialog(), "王同学") }
        click(top(a), "计科2501")
        click(dialog(), "切换到这个班级")
        // Switching sets Store.cls to the chosen class.
        waitFor("switched") { Store.cls?.str("id") == cid }

        signIn(s)
        a.selectTab(0); a.selectTab(4)
        click(a.tabArea, "我的班级")
        click(top(a), "计科2501")
        click(dialog(), "退出班级")
        click(dialog(), "退出")
        waitFor("left") { shows(top(a), "还没有班级") }
        // Leaving deletes the membership row, not just its status.
        assertTrue(server.rows("class_members").none { it.str("user_id") == s.uid })
    }

    @Test fun theTeacherChangesTheCodeNameAndSwitchesAndRemovesAMember() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        val cid = classOf(t, s)
        // The later waits read this same row object, so they rely on the server updating rows in
        // place.
        val klass = server.rows("classes").single()
        val code = klass.str("code")
        val a = launch()
        a.push(ClassManagePage(a, cid))
        waitFor("roster") { shows(top(a), "王同学") }
        click(top(a), "换一个班级码")
        click(dialog(), "重新生成")
        // The code must change and the new one must be shown.
        waitFor("new code") { klass.str("code") != code && shows(top(a), klass.str("code")) }
        click(top(a), "起昵称 / 口号")
        inputs(dialog())[1].setText("星河小分队")
        click(dialog(), "保存")
        waitFor("nickname") { shows(top(a), "计科2501（星河小分队）") }
        click(top(a), "全班同学都能添加、修改事项")
        waitFor("members can edit") { klass.optBoolean("members_can_edit") }
        // Clicks the first 学生 toggle, which turns the wall off for students.
        click(top(a), "学生")   // the first feature, the wall
        waitFor("wall off for students") { !klass.getJSONObject("_feats").getJSONObject("wall").optBoolean("student") }
        click(top(a), "王同学")
        click(dialog(), "移出班级")
        click(dialog(), "移出")
        waitFor("removed") { shows(top(a), "还没有同学入班") }
        assertTrue(server.rows("class_members").none { it.str("user_id") == s.uid })
    }

    /**
     * Native graphics mode draws real pixels, so the heat map can be read back from a bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aUserPageShowsTheDaysOnItsHeatMap() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        homeworkDone(t, s, classOf(t, s))
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "班级成员")
        waitFor("people") { shows(top(a), "王同学") }
        click(top(a), "王同学")
        waitFor("user page") { shows(top(a), "成长足迹") }
        assertTrue(shows(top(a), "完成 1 件事") && shows(top(a), "重置密码"))
        val map = views(top(a)).filterIsInstance<HeatMap>().single()
        val bmp = Bitmap.createBitmap(480, 210, Bitmap.Config.ARGB_8888)
        map.layout(0, 0, 480, 210); map.draw(Canvas(bmp))
        // Mirrors the heat map's grid of 16 weeks by 7 days with a gap of dp(3). At density 1, gap
        // 3 gives min((480 − 45) / 16, (210 − 18) / 7) = min(27.19, 27.43) = 27.19.
        val gap = a.dp(3); val cell = minOf((480 - gap * 15) / 16f, (210 - gap * 6) / 7f)
        // The pixel at the center of week w, day d.
        fun at(w: Int, d: Int) = bmp.getPixel((w * (cell + gap) + cell / 2).toInt(), (d * (cell + gap) + cell / 2).toInt())
        // The last column is the current week and rows run Monday = 0, so today's cell shows the
        // done item in the accent color.
        assertEquals(C.accent, at(15, T.today().dayOfWeek.value - 1))
        // The first column's Monday has no activity and keeps the muted background.
        assertEquals(C.mutedBg, at(0, 0))
    }

    @Test fun aTeacherResetsAStudentsPasswordFromTheUserPage() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        classOf(t, s)
        val a = launch()
        a.push(UserPage(a, s.uid))
        waitFor("user page") { shows(top(a), "重置密码") }
        click(top(a), "重置密码")
        click(dialog(), "重置")
        waitFor("temporary password") { shows(dialog(), "临时密码 ") }
        // The temporary password is the text after the label in the dialog.
        val temp = texts(dialog()).first { it.contains("临时密码 ") }.substringAfter("临时密码 ").trim()
        Api.signOut()
        // The old password, pw from AppTest, is refused after the reset.
        assertThrows(ApiError::class.java) { Api.signIn(s.acct, pw) }
        Api.signIn(s.acct, temp)
        // The temporary password signs in, but calls are refused until it is changed.
        assertEquals("请先修改临时密码", assertThrows(ApiError::class.java) { Api.rpc("my_classes") }.message)
    }

    @Test fun theOverviewShowsWhoHasHomeworkLeftAndLeadsToTheViewers() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学"); val o = signUp("student", "钱同学")
        homeworkDone(t, s, classOf(t, s, o))
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "我的班级")
        click(top(a), "班级情况")
        // Only the student who has not finished is listed, with one item left.
        waitFor("homework left") { shows(top(a), "谁还没做完") && shows(top(a), "1 项：读第三章") }
        assertTrue(shows(top(a), "钱同学") && !shows(top(a), "王同学"))
        click(top(a), "事项谁看了")
        click(top(a), "发布记录")
        // 1/2 means one of the class's two students viewed the item.
        waitFor("sent records") { shows(top(a), "读第三章") && shows(top(a), "1/2") }
        click(top(a), "读第三章")
        waitFor("viewers") { shows(top(a), "共 2 人 · 1 人看过") }
        // Filters the viewers to those who have not seen the item.
        click(top(a), "没看 1")
        assertTrue(shows(top(a), "钱同学") && !shows(top(a), "王同学"))
    }

    /**
     * Lists v and every descendant depth-first, parent before children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
