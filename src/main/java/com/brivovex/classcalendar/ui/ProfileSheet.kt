/*
 * Shows a scrollable dialog for editing the signed-in user's gender, cover and bio. The local
 * variables gender, cover, applyPal and busy are captured by the segment control, the cover tiles
 * and the save button, so every control reads and writes the same state. Saving sends one
 * profile_update RPC. On success it copies the returned fields into Store.me, optionally stores a
 * gender palette and recreates the activity, then closes the dialog and calls done.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.Color
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str

object ProfileSheet {
    fun open(a: Main, g0: String, cover0: String, bio0: String, done: () -> Unit) {
        val root = a.col(); root.pad(20, 18, 20, 18)
        // Any value other than "m" or "f" becomes "x", so segGens.indexOf(gender) below always
        // finds an index.
        var gender = if (g0 == "m" || g0 == "f") g0 else "x"
        var cover = cover0
        var applyPal = true
        var busy = false
        // This is assigned only at the end of open() and read only inside the save callback, which
        // cannot run before the dialog is shown.
        lateinit var d: Dialog

        root.addView(a.text("编辑资料", 18f, C.text, BOLD))
        root.add(a.text("姓名：${Store.name()}（姓名要改的话请找老师）", 13f, C.sub), 4)

        root.add(a.text("性别", 14f, C.text, SEMI), 14)
        val segGens = listOf("m", "f", "x")
        val coverRow = a.row()
        // Redraws the cover choices; with no explicit cover the gender's default one is marked.
        fun paintCovers() {
            coverRow.removeAllViews()
            val sel = if (cover.isEmpty()) CK.defaultCover(gender) else cover
            for ((key, value) in CK.COVERS) {
                val b = a.text(value.first, 11.5f, Color.WHITE, BOLD)
                b.gravity = Gravity.CENTER
                val bg = CK.cover(key, "")
                bg.cornerRadius = a.dp(10).toFloat()
                if (key == sel) bg.setStroke(a.dp(3), C.text)
                b.background = bg
                // Each tap rebuilds the whole row so the stroke moves to the new tile. Once a
                // cover is chosen, changing gender no longer moves the marker.
                b.tap { cover = key; paintCovers() }
                coverRow.addView(b, LinearLayout.LayoutParams(a.dp(58), a.dp(40)).apply { rightMargin = a.dp(8) })
            }
        }
        root.add(Seg(a, listOf("👦 男生", "👧 女生", "🤫 保密"), segGens.indexOf(gender)) {
            gender = segGens[it]; paintCovers()
        }, 8)
        root.add(Toggle(a, "改了性别顺便换成对应的配色", "", applyPal) { applyPal = it }, 6)

        root.add(a.text("主页封面", 14f, C.text, SEMI), 12)
        paintCovers()
        root.add(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(coverRow) }, 8)

        root.add(a.text("个性签名（最多 60 字）", 14f, C.text, SEMI), 14)
        val bioEt = a.input("比如：今日事今日毕 ✨", bio0)
        // LengthFilter counts UTF-16 chars, so an emoji can use two of the 60.
        bioEt.filters = arrayOf(InputFilter.LengthFilter(60))
        root.add(bioEt, 8)

        val err = a.text("", 13f, C.red).apply { visibility = View.GONE }
        root.add(err, 8)
        root.add(a.button("保存") {
            // This guard drops repeated taps while a request is in flight. Both the success and
            // the failure path clear it.
            if (busy) return@button; busy = true
            val p = jsonOf("p_gender" to gender, "p_bio" to bioEt.text.toString().trim())
            // With no explicit choice, p_cover is left out of the request entirely.
            if (cover.isNotEmpty()) p.put("p_cover", cover)
            Bg.load({ Api.rpcObj("profile_update", p) }) { meObj, e ->
                busy = false
                // If e is null, the message ends right after the colon.
                if (meObj == null) { err.text = "保存失败：${e?.message ?: ""}"; err.visibility = View.VISIBLE; return@load }
                // The cache takes the server's returned values, not the local ones. If Store.me is
                // null, nothing is cached.
                Store.me?.apply {
                    put("gender", str(meObj, "gender")); put("bio", str(meObj, "bio")); put("cover", str(meObj, "cover"))
                }
                // A changed gender may also switch the palette; the activity is recreated to apply it.
                val g2 = gender
                // For example, g0 "x" changed to "f" with the toggle on stores the sakura palette.
                // Choosing "x", or keeping the same gender, never touches the palette.
                if ((g2 == "m" || g2 == "f") && g2 != g0 && applyPal) {
                    Kv.set("ui_palette_v1", if (g2 == "f") jsonOf("id" to "sakura", "p" to "#ff5f8f", "s" to "#ffb03b")
                    else jsonOf("id" to "navy", "p" to "#2457d6", "s" to "#ffb020"))
                    Bg.later(300L) { a.recreate() }
                }
                Dialogs.hideKeyboard(root); d.dismiss()
                toast(a, "已保存")
                done()
            }
        }, 12)

        val scr = ScrollView(a).apply { addView(root) }
        d = Dialogs.show(a, scr, true)
    }
}
