/*
 * Runs notes, handwriting, attachments and backup through Main's pages, answering pickers the way
 * the system does. pick() takes the last activity-for-result request and returns RESULT_OK with a
 * file uri. png() writes a small image into the cache directory, and images() gathers every
 * ImageView under a view. Tests check the UI, the local records in NoteStore and Items, and the
 * rows in server.rows("files").
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Notes (list and full-screen note), attachments and backup, run from Main. */
class NotesJobsTest : AppTest() {

    /** Answers the picker that [a] started last with [uri], as the system picker does. */
    private fun pick(a: Main, uri: Uri) {
        val sa = shadowOf(a)
        // nextStartedActivityForResult consumes the pending request, so each pick answers one
        // picker.
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Gives the result handler time to read the uri and update the page.
        settle(300)
    }

    private fun png(name: String): Uri {
        val f = File(app.cacheDir, name)
        // A 40×30 image with one red pixel at (3, 3), written with ImageIO because the test runs
        // on the JVM.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0xff0000) }, "png", f)
        return Uri.fromFile(f)
    }

    /**
     * Depth-first over the view tree, returning image views in layout order.
     */
    private fun images(v: View): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A new note opened from the notes tool. */
    private fun newNote(a: Main) {
        // Tab 3 is the tools tab; the notes tool opens its list, and "新备忘" opens an empty note on
        // top.
        a.selectTab(3)
        click(a.tabArea, "备忘录")
        click(top(a), "新备忘")
    }

    @Test fun aNoteWithAChecklistAndAnImageIsSavedAndReopened() {
        signUp()
        val a = launch()
        newNote(a)
        val p = top(a)
        inputs(p)[0].setText("周末采购")
        click(p, "清单")
        // Each line of the checklist text becomes one item, giving two items here.
        inputs(p)[1].setText("买牛奶\n打印签到表")
        // Ticks the first checkbox, so the first item is done and the second is not, as asserted
        // below.
        click(p, "☐")
        click(p, "图片")
        pick(a, png("shot.png"))
        // An upload counts as finished once a files row is flagged _done.
        waitFor("image uploaded") { server.rows("files").any { it.optBoolean("_done") } }
        // Lets the note record the uploaded file id before back saves and closes it.
        settle(500)
        a.onBackPressed()
        val list = top(a)
        // The list row sums up the note: 1 of 2 items ticked and 1 image.
        assertTrue(shows(list, "周末采购") && shows(list, "☑ 1/2") && shows(list, "🖼 1"))
        val rec = NoteStore.memos().single()
        assertEquals(listOf("买牛奶" to true, "打印签到表" to false), NoteStore.rawList(rec).map { it.t to it.d })
        // The note's file map points at the one uploaded file's server id.
        assertEquals(server.rows("files").single().str("id"), NoteStore.fmap(rec).values.single())
        click(list, "周末采购")
        val q = top(a)
        assertTrue(shows(q, "☑") && shows(q, "打印签到表") && shows(q, "☐"))
        // Reopening must show the ticked box, the open item and a loaded image.
        assertTrue(images(q).any { it.drawable != null })
    }

    @Test fun handwritingIsKeptAsAnImageThatAnotherPhoneDownloads() {
        signUp()
        val a = launch()
        newNote(a)
        click(top(a), "手写")
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        // Walks the dialog's views one level at a time, taking the children of each ViewGroup and
        // stopping at an empty level, and picks the first view whose class is named Ink.
        val pad = generateSequence(listOf(d)) { vs -> vs.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.ifEmpty { null } }
            .flatten().first { it.javaClass.simpleName == "Ink" }
        val t = SystemClock.uptimeMillis()
        // A down at (10, 10) and a move to (60, 40) draw one stroke on the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60f, 40f, 0))
        click(d, "放进备忘")
        waitFor("uploaded") { server.rows("files").any { it.optBoolean("_done") } }
        settle(500)
        // The handwriting is uploaded as a PNG image.
        assertEquals("image/png", server.rows("files").single().str("mime"))
        a.onBackPressed()
        NoteStore.dir(app).listFiles()!!.forEach { it.delete() }   // the other phone has only the synced record
        // Tapping the image count in the list row opens the note.
        click(top(a), "🖼 1")
        val q = top(a)
        waitFor("downloaded") { images(q).any { it.drawable != null } }
        // Opening the note downloads the image back into the notes directory, leaving one file.
        assertEquals(1, NoteStore.dir(app).listFiles()!!.size)
        click(q, "⋯")
        // The first "删除" is the menu action and the second confirms it; the note and its list
        // entry are then gone.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "删除")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "删除")
        assertTrue(NoteStore.memos().isEmpty() && shows(top(a), "还没有备忘"))
    }

    @Test fun anAttachmentIsUploadedInPartsListedOpenedAndDeleted() {
        signUp()
        Items.saveMine(jsonOf("id" to "p_read", "subject" to "读完第三章", "event_time" to "", "done" to false))
        val a = launch()
        click(a.tabArea, "读完第三章")
        click(top(a), "附件")
        val p = top(a)
        waitFor("empty list") { shows(p, "还没有附件") }
        // 1 300 000 bytes of a repeating pattern; that is about 1.24 MiB, which the list shows as
        // "1.2 MB".
        val buf = ByteArray(1_300_000) { (it * 7 % 251).toByte() }
        val f = File(app.cacheDir, "讲义.pdf").apply { writeBytes(buf) }
        click(p, "添加图片 / 文件")
        pick(a, Uri.fromFile(f))
        waitFor("listed") { shows(p, "1.2 MB") }
        // The server row records that the file was uploaded in 3 parts.
        assertEquals(3, server.rows("files").single().optInt("parts"))
        click(p, "讲义.pdf")
        waitFor("opened") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val open = shadowOf(a).nextStartedActivity.data!!
        // The opened copy sits in cacheDir/att, named by the uri's last segment, and must match
        // the original byte for byte.
        assertArrayEquals(buf, File(File(app.cacheDir, "att"), open.lastPathSegment!!).readBytes())
        // Climbs from the last view showing the name to the first long-clickable ancestor, and
        // long-clicks it to bring up the delete dialog.
        findAll(p, "讲义.pdf").last().let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.isLongClickable } }.performLongClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "删除")
        waitFor("deleted") { shows(p, "还没有附件") }
        assertTrue(server.rows("files").isEmpty())
    }

    @Test fun aClassAttachmentAddedByTheTeacherIsListedForAStudent() {
        val t = signUp("teacher", "王老师"); val s = signUp()
        // The teacher creates a class, the student asks to join with its code, and the teacher
        // approves, each call made under the matching signIn.
        signIn(t); val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        signIn(s); Store.join(k.str("code"))
        signIn(t); Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to s.uid, "approve" to true))
        // Published while signed in as the teacher; the returned id names the class item.
        val id = Items.publish(null, "作业", "高数习题", "", "", "", "", "")!!
        val a = launch()
        click(a.tabArea, "高数习题")
        click(top(a), "附件")
        val p = top(a)
        waitFor("empty list") { shows(p, "还没有附件") }
        click(p, "添加图片 / 文件")
        pick(a, png("题目.png"))
        waitFor("listed") { shows(p, "王老师") }
        // The uploaded PNG is listed as "题目.jpg" with the teacher's name and a note that the whole
        // class can see it.
        assertTrue(shows(p, "题目.jpg") && shows(p, "全班都能看到"))
        click(p, "题目.jpg")
        // Clicking an image attachment opens a preview dialog, which counts once it shows a loaded
        // image.
        waitFor("preview") { ShadowDialog.getLatestDialog()?.let { it.isShowing && images(it.window!!.decorView).any { v -> v.drawable != null } } == true }
        signIn(s)
        // As the student, the class item's attachments are opened by the key "c" plus the item id.
        a.push(FilesPage(a, "c$id"))
        val q = top(a)
        waitFor("student list") { shows(q, "题目.jpg") }
        // The student sees the file, but not the add button or the long-press delete hint.
        assertTrue(!shows(q, "添加图片") && !shows(q, "长按附件可以删除"))
    }

    @Test fun aBackupCopiedOutIsRestoredFromAFile() {
        signUp()
        Items.saveMine(jsonOf("id" to "p_read", "subject" to "读完第三章", "event_time" to "", "done" to false))
        // A mark is backed up together with personal items.
        Items.setMark("c9", jsonOf("done" to true))
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "备份与恢复")
        val p = top(a)
        // The page counts the personal items that the backup will hold.
        assertTrue(shows(p, "1 条我的事项"))
        // Copies the backup text to the clipboard; the test then writes that text to a file to
        // pick later.
        click(p, "粘贴到备忘录里保存")
        val f = File(app.cacheDir, "backup.json").apply {
            writeText((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        }
        // Clears the item and all marks so that the restore has something to bring back.
        Items.deleteMine("p_read"); Kv.set(Items.MARK, JSONObject())
        settle(300)
        assertTrue(shows(p, "0 条我的事项"))
        click(p, "选之前存的备份文件")
        pick(a, Uri.fromFile(f))
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        // Before restoring, the confirm dialog states how many items the file holds.
        assertTrue(shows(d, "1 条我的事项？"))
        click(d, "恢复")
        assertEquals("读完第三章", Items.find("p_read")!!.title)
        // The restore brings back marks as well as items, and the page count updates.
        assertTrue(Items.marks().getJSONObject("c9").getBoolean("done"))
        assertTrue(shows(p, "1 条我的事项"))
    }
}
