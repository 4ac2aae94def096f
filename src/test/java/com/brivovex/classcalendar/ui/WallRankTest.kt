/*
 * Runs the class wall and the rank boards through Main with several accounts in one class. It
 * switches the signed-in account with signIn and pushes a new page each time, so every view is
 * loaded for that user. Results are checked on screen, through top(a) and the newest dialog, and
 * in the fake server's rows. One test swaps a server RPC handler to make the wall's load fail.
 */
package com.brivovex.classcalendar.ui

import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.stub.fail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The class wall and the rank boards, run from Main with two or three accounts. */
class WallRankTest : AppTest() {
    /**
     * Looked up on every call, so it always returns the dialog opened most recently.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test fun aPostIsCommentedReportedAndHiddenByTheTeacher() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学"); val o = signUp("student", "钱同学")
        classOf(t, s, o)
        signIn(s)
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, "班级墙")
        click(top(a), "想对全班说点什么？")
        inputs(dialog())[0].setText("周五一起去图书馆吗")
        click(dialog(), "发布")
        waitFor("posted") { shows(top(a), "周五一起去图书馆吗") }

        signIn(o)
        // A wall that failed to load says so and does not load again by itself.
        val reports = server.rpcs.getValue("wall_my_reports")
        var calls = 0
        // The original handler is kept and replaced by one that counts calls and fails. The count
        // staying at 1 after a second of settling shows the wall does not reload on its own.
        server.rpcs["wall_my_reports"] = { calls++; fail("服务器忙") }
        a.push(WallPage(a))
        waitFor("the error") { shows(top(a), "班级墙加载失败：服务器忙") }
        settle(1000)
        assertEquals(1, calls)
        // The saved handler is put back before the next load, which then succeeds.
        server.rpcs["wall_my_reports"] = reports
        a.push(WallPage(a))
        waitFor("the post") { shows(top(a), "周五一起去图书馆吗") }
        click(top(a), "💬 评论")
        inputs(dialog())[0].setText("我去")
        click(dialog(), "确定")
        waitFor("comment") { shows(top(a), "钱同学：我去") }
        click(top(a), "⋯")
        // Reporting runs through a chain of dialogs: the menu, then a reason, then a confirmation.
        click(dialog(), "举报")
        click(dialog(), "广告 / 刷屏")
        click(dialog(), "确定")
        waitFor("reported") { shows(dialog(), "已提交举报") }

        signIn(s)
        a.push(WallPage(a))
        waitFor("the comment") { shows(top(a), "钱同学：我去") }
        click(top(a), "钱同学：我去")
        click(dialog(), "回复 钱同学")
        inputs(dialog())[0].setText("好，三点见")
        click(dialog(), "确定")
        waitFor("reply") { shows(top(a), "王同学 回复 钱同学：好，三点见") }

        signIn(t)
        a.push(WallPage(a))
        // Once signed in, the teacher sees the pending report and its reason above the wall.
        waitFor("the report") { shows(top(a), "待处理的举报") && shows(top(a), "广告 / 刷屏") }
        click(top(a), "隐藏")
        waitFor("hidden") { server.rows("wall_posts").single().optBoolean("hidden") }

        signIn(o)
        a.push(WallPage(a))
        // A hidden post disappears for other students.
        waitFor("wall without the post") { shows(top(a), "还没有人发言") }
        signIn(s)
        a.push(WallPage(a))
        // The hidden post stays visible to its author, marked as hidden by the teacher.
        waitFor("the author still sees it") { shows(top(a), "已被老师隐藏，只有你能看到") }
    }

    @Test fun aTeacherPinsANoticeEditsAndDeletesIt() {
        val t = signUp("teacher", "李老师")
        classOf(t)
        val a = launch()
        a.push(WallPage(a))
        click(top(a), "发通知、发文章")
        click(dialog(), "作为通知")
        inputs(dialog())[0].setText("明天停课")
        click(dialog(), "发布")
        waitFor("notice") { shows(top(a), "明天停课") && shows(top(a), "📢 通知") }
        click(top(a), "⋯")
        click(dialog(), "置顶")
        waitFor("pinned") { shows(top(a), "📌 置顶") }
        click(top(a), "⋯")
        click(dialog(), "编辑")
        inputs(dialog())[0].setText("明天上午停课")
        click(dialog(), "保存")
        waitFor("edited") { shows(top(a), "明天上午停课") && shows(top(a), "（已编辑）") }
        click(top(a), "⋯")
        click(dialog(), "删除")
        // The first 删除 is the menu entry; the second confirms it in the next dialog.
        click(dialog(), "删除")
        waitFor("deleted") { shows(top(a), "还没有人发言") }
        assertTrue(server.rows("wall_posts").isEmpty())
    }

    @Test fun theRankPageSyncsDoneHomeworkAndShowsThePoints() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学")
        val cid = classOf(t, s)
        // Published while the teacher is signed in, before switching to the student. The non-null
        // assertion requires an id back.
        val id = Items.publish(null, "作业", "读第三章", "", "2030-05-01", "", "", "")!!
        signIn(s)
        Items.setMark("c$id", jsonOf("done" to true))   // ticked where no growth was logged
        val a = launch()
        a.selectTab(2)
        click(a.tabArea, "班级成长排行榜")
        // Opening the board syncs the done mark, so the student has 10 points even though no
        // growth was logged.
        waitFor("my points") { shows(top(a), "我：第 1 名 · 10 成长值") }
        assertTrue(shows(top(a), "王同学（我）") && shows(top(a), "✓ 作业 1"))
        // The sync writes exactly one growth row for this item.
        assertEquals(1, server.rows("growth").count { it.str("cid") == cid && it.str("r") == id })
    }

    @Test fun anAnonymousStudentShowsAsAnonymousOnBothBoards() {
        val t = signUp("teacher", "李老师"); val s = signUp("student", "王同学"); val o = signUp("student", "钱同学")
        val id = homeworkDone(t, s, classOf(t, s, o))
        signIn(s)
        // Logs the done item's growth so the student has a place on the board.
        Api.rpc("xp_log", jsonOf("k" to "done", "r" to id, "undo" to false))
        val a = launch()
        a.push(RankPage(a))
        waitFor("board") { shows(top(a), "我：第 1 名") }
        click(top(a), "匿名")
        // The anonymous choice is stored on the student's class_members row as _rank "anon".
        waitFor("anonymous") { server.rows("class_members").single { it.str("user_id") == s.uid }.str("_rank") == "anon" }

        signIn(o)
        a.push(RankPage(a))
        waitFor("growth board") { shows(top(a), "匿名同学") }
        assertFalse(shows(top(a), "王同学"))
        // The level board hides the name as well.
        click(top(a), "⭐ 等级")
        waitFor("level board") { shows(top(a), "匿名同学") && shows(top(a), "Lv.") }
        assertFalse(shows(top(a), "王同学"))
    }
}
