package com.brivovex.classcalendar.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun startsSignedOutOnTheLogin() {
        val a = Robolectric.buildActivity(Main::class.java).setup().get()
        val shown = texts(a.rootView)
        assertTrue(shown.toString(), "登录" in shown && shown.any { it.contains("网络检测") })
    }
}
