/*
 * Runs check-in flows end to end through the Main activity against AppTest's server. A teacher
 * creates a check-in, students sign in by GPS position, by a projected four-digit code or by
 * camera photo, and the teacher works the roster, marks an absent student and closes the check-in.
 * Each test builds a class with klass, which leaves the teacher signed in. Position comes from a
 * faked last known GPS fix, and checks read both on-screen text and the server's rows.
 */
package com.brivovex.classcalendar.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.ApiError
import com.brivovex.classcalendar.core.Checkin
import com.brivovex.classcalendar.core.Geo
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Class check-in (CheckinPage) run from Main: create, sign by place, code and photo, projection, roster, mark, close. */
class CheckinJobsTest : AppTest() {
    private lateinit var cid: String

    /**
     * Checkin.peek keeps its 25 s limit and Checkin.open in an object, and each fresh server gives the
     * same class id: without this the banners show the last test's check-in.
     */
    @Before fun unthrottlePeek() {
        // Reflection sets the static openAt to 0, so the next peek is not held back by its 25 s
        // limit.
        Checkin::class.java.getDeclaredField("openAt").apply { isAccessible = true }.setLong(null, 0L)
        Checkin.open = null
    }

    /** A teacher's class with approved students [names]: the teacher, then the students; the teacher is signed in. */
    private fun klass(vararg names: String): List<Who> {
        val t = signUp("teacher", "王老师")
        // The returned object supplies the class id and the join code used below.
        val k = Api.rpcObj("create_class", jsonOf("cname" to "计科2501"))
        // Store.join runs right after each signUp, so it acts as that student.
        val ss = names.map { n -> signUp(name = n).also { Store.join(k.str("code")) } }
        signIn(t)
        // Approval runs as the teacher, after signIn(t).
        ss.forEach { Api.rpc("review_member", jsonOf("cid" to k.str("id"), "uid" to it.uid, "approve" to true)) }
        cid = k.str("id")
        return listOf(t) + ss
    }

    /** The phone's position as Geo.once reads it: a fresh, accurate last known GPS fix. */
    private fun standAt(a: Main, lat: Double, lng: Double) {
        // Location permission must be granted for the faked fix to be read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = a.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    /** The page card's mark (with the time after it); the banners say "✓ 已签到" and "✓ 已签到「…」". */
    private val signedCard = "✓ 已签到 "

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Clicks the last view whose text is exactly [s] (a button, not the texts that merely contain it). */
    private fun press(v: View, s: String) {
        // findAll also matches texts that merely contain s, hence the exact filter.
        findAll(v, s).last { (it as TextView).text.toString() == s }.performClick()
        // settle lets the work started by the click run before the next step.
        settle(300)
    }

    @Test fun aTeacherStartsALocationCheckinWhereSheStands() {
        klass("李雷")
        val a = launch()
        standAt(a, 31.2304, 121.4737)
        a.selectTab(2)
        click(a.tabArea, "班级位置签到")
        click(a.rootView, "＋ 发起")
        val form = dialog()
        inputs(form)[0].setText("周三高数课"); inputs(form)[1].setText("教三 201")
        // The 200 米 choice is stored as a radius of 200.
        click(form, "200 米")
        click(form, "保存")
        waitFor("the new check-in on the page") { shows(a.rootView, "周三高数课") }
        // The stored check-in is centered on the teacher's faked position.
        val ck = server.rows("checkins").single()
        assertEquals(31.2304, ck.getDouble("lat"), 1e-9)
        assertEquals(121.4737, ck.getDouble("lng"), 1e-9)
        assertEquals(200, ck.getInt("radius"))
        assertEquals("geo", ck.str("mode"))
        // The class has one approved student, so 0 of 1 have signed.
        assertTrue(shows(a.rootView, "进行中") && shows(a.rootView, "已签 0/1"))
    }

    @Test fun aStudentSignsFromTheHomeBannerOnlyInsideTheRadius() {
        val (_, s) = klass("李雷")
        // Set up directly through Checkin.create while the teacher is signed in, centered on the
        // spot the student later stands near.
        Checkin.create(cid, "周三高数课", "教三 201", Geo.Pos(31.2304, 121.4737, 5), 100, 10)
        signIn(s)
        val a = launch()
        // 0.01° of latitude is about 1.11 km.
        standAt(a, 31.2404, 121.4737)   // about 1.1 km north
        click(a.tabArea, "去签到")
        waitFor("the server's refusal") { ShadowDialog.getLatestDialog()?.let { shows(it.window!!.decorView, "走近些再签") } == true }
        assertTrue(shows(dialog(), "没签上"))
        click(dialog(), "知道了")
        assertTrue(server.rows("signs").isEmpty())
        // 0.0003° of latitude is about 33 m, hence the 25 to 40 range on dist below.
        standAt(a, 31.2307, 121.4737)   // about 33 m
        press(a.rootView, "签到")
        waitFor("signed in place") { shows(a.rootView, signedCard) }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("+5 经验"))
        val sign = server.rows("signs").single()
        assertEquals(s.uid, sign.str("uid"))
        assertTrue(sign.getInt("dist") in 25..40)
        // The check-in's experience points land in the xp table under k = "checkin".
        assertEquals(5, server.rows("xp").single { it.str("uid") == s.uid && it.str("k") == "checkin" }.getInt("pts"))
    }

    @Test fun aCodeCheckinTakesTheProjectedCodeAndRefusesAWrongOne() {
        val (_, s) = klass("李雷")
        val a = launch()
        a.selectTab(4)
        click(a.tabArea, "我的班级")
        click(a.rootView, "发起位置 / 动态码签到")
        click(a.rootView, "＋ 发起")
        inputs(dialog())[0].setText("班会")
        click(dialog(), "动态码")
        click(dialog(), "保存")
        waitFor("the new check-in") { shows(a.rootView, "班会") }
        assertEquals("code", server.rows("checkins").single().str("mode"))
        click(a.rootView, "名单 · 补签 · 投屏")
        press(a.rootView, "投屏")
        // The projection shows the live code as exactly four digits.
        waitFor("the projected code") { texts(a.rootView).any { it.matches(Regex("\\d{4}")) } }
        val code = texts(a.rootView).first { it.matches(Regex("\\d{4}")) }
        click(a.rootView, "退出投屏")
        // Three backs leave the projection and the class pages.
        repeat(3) { a.onBackPressed() }

        signIn(s)
        a.selectTab(2)
        click(a.tabArea, "班级位置签到")
        press(a.rootView, "签到")
        // Adding 5000 mod 10000 always gives a different four-digit code: 1234 becomes 6234 and
        // 7000 becomes 2000.
        inputs(dialog())[0].setText("%04d".format((code.toInt() + 5000) % 10000))
        click(dialog(), "确定")
        waitFor("the server's refusal") { shows(dialog(), "动态码不对或已经过期") }
        click(dialog(), "知道了")
        press(a.rootView, "签到")
        inputs(dialog())[0].setText(code)
        click(dialog(), "确定")
        waitFor("signed with the code") { shows(a.rootView, signedCard) }
        assertEquals(s.uid, server.rows("signs").single().str("uid"))
    }

    @Test fun theTeacherMarksAnAbsentStudentThenClosesAndLateSigningIsRefused() {
        val (_, li, han) = klass("李雷", "韩梅梅")
        // The id from the returned row is used later to sign directly through Checkin.sign.
        val id = Checkin.create(cid, "周三高数课", "", Geo.Pos(31.2304, 121.4737, 5), 100, 10).optLong("id")
        val a = launch()
        a.selectTab(2)
        click(a.tabArea, "班级位置签到")
        click(a.rootView, "名单 · 补签 · 投屏")
        // Two approved students and no signs yet, so two are unsigned.
        waitFor("the roster") { shows(a.rootView, "没签 2") }
        click(a.rootView, "李雷")
        click(dialog(), "标记为已签（补签）")
        waitFor("the mark") { shows(a.rootView, "没签 1") }
        val mark = server.rows("signs").single()
        // The mark is stored as a sign row for that student with marked set.
        assertTrue(mark.str("uid") == li.uid && mark.optBoolean("marked"))
        press(a.rootView, "结束签到")
        click(dialog(), "结束")
        waitFor("closed") { shows(a.rootView, "已结束") }
        // Once closed, the close button is gone.
        assertFalse(shows(a.rootView, "结束签到"))

        signIn(han)
        // Signing after the close is refused, and the server's message comes through as the
        // ApiError message.
        val e = assertThrows(ApiError::class.java) { Checkin.sign(id, Geo.Pos(31.2304, 121.4737, 5)) }
        assertEquals("签到已经结束了", e.message)
    }

    @Test fun aPhotoCheckinSendsTheCameraShotToTheWall() {
        val (t, s) = klass("李雷")
        // A photo check-in needs no position, so the position is null.
        Checkin.create(cid, "实验课", "", null, 100, 10, "photo")
        signIn(s)
        val a = launch()
        a.selectTab(2)
        click(a.tabArea, "班级位置签到")
        press(a.rootView, "签到")
        // The sign button starts the camera for a result.
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // Writes a small JPEG into the file PhotoProvider gives the camera, as the capture would.
        FileOutputStream(PhotoProvider.file(a)).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Hands the result back with RESULT_OK, which starts the upload.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitFor("signed with a photo") { shows(a.rootView, signedCard) }
        val sign = server.rows("signs").single()
        // Both the full photo and its thumbnail are sent as JPEG data URLs.
        assertTrue(sign.str("photo").startsWith("data:image/jpeg;base64,") && sign.str("thumb").startsWith("data:image/jpeg;base64,"))
        a.onBackPressed()

        signIn(t)
        click(a.tabArea, "班级位置签到")
        click(a.rootView, "名单 · 补签 · 投屏")
        press(a.rootView, "投屏")
        // The teacher's projection shows the photo wall with the count and the student's name.
        waitFor("the photo wall") { shows(a.rootView, "已有 1 人拍照签到") }
        assertTrue(shows(a.rootView, "李雷"))
    }
}
