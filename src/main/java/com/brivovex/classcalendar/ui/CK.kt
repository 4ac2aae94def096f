/*
 * Provides shared helpers for the class pages: role labels and permission checks read from Store's
 * current class and user, avatar and cover gradient drawables, timestamp parsing into Chinese
 * relative-time labels, clipboard copying, and a wall shown when no class is joined. ms feeds ago,
 * myRole feeds canPin, and defaultCover backs cover whenever a cover key is unknown. The
 * permission helpers and gate all read Store.cls, so they give their "no class" result while it is
 * null.
 */
package com.brivovex.classcalendar.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Shared constants and UI helpers used across the class pages.
 */
object CK {

    val ROLE = mapOf("teacher" to "老师", "monitor" to "班委", "admin" to "管理员")

    private val AV_COLORS = listOf(
        "#ff8a5b", "#4f9dff", "#34c38f", "#a66cff",
        "#ff5d8f", "#f5a623", "#22b8cf", "#7c8cff",
    )

    /**
     * Sums the character codes and takes the remainder modulo the eight colours, so a name always
     * maps to the same colour; for example "ab" sums to 97 + 98 = 195, and 195 % 8 = 3 selects
     * "#a66cff".
     */
    fun avColor(name: String): Int {
        var h = 0
        for (c in name) h += c.code
        return C.c(AV_COLORS[h % AV_COLORS.size])
    }

    fun avatar(ctx: Context, name: String, sizeDp: Int, gender: String = "", anon: Boolean = false): View {
        // An empty name shows "?", and the glyph size scales as 42% of sizeDp.
        return ctx.text(name.ifEmpty { "?" }.take(1), sizeDp * 0.42f, Color.WHITE, BOLD).apply {
            gravity = Gravity.CENTER
            // anon takes priority over gender, and gender takes priority over the name-derived
            // colour.
            val c = when {
                anon -> C.c("#9aa5b5")
                gender == "f" -> C.c("#ff6f9a")
                gender == "m" -> C.c("#4f8dff")
                else -> avColor(name)
            }
            // The gradient runs from a 25% white-mixed tint to the base colour, with corners at
            // 36% of the size.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(C.mix(c, Color.WHITE, 0.25f), c),
            ).apply { cornerRadius = ctx.dp(sizeDp * 0.36f).toFloat() }
        }
    }

    /** Parses a timestamp to epoch millis; 0 when it can't be parsed. */
    fun ms(ts: String): Long = try {
        val t = ts.replace(" ", "T")
        // A string ending in a bare hour offset such as "10:00:00+08" becomes "10:00:00+08:00",
        // because OffsetDateTime.parse needs the minutes part.
        val iso = if (Regex("[+-]\\d\\d$").containsMatchIn(t)) "$t:00" else t
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (e: Exception) {
        // The fallback parses the untouched string as an ISO instant, such as one ending in Z. A
        // result of 0 marks failure, and ago turns that into an empty string.
        try { Instant.parse(ts).toEpochMilli() } catch (e: Exception) { 0L }
    }

    fun ago(ts: String): String {
        val t = ms(ts); if (t == 0L) return ""
        // A future timestamp gives a negative s, so it falls into the "刚刚" case.
        val s = (System.currentTimeMillis() - t) / 1000
        if (s < 60) return "刚刚"
        if (s < 3600) return "${s / 60} 分钟前"
        if (s < 86400) return "${s / 3600} 小时前"
        // For example, 7200 s gives "2 小时前". From seven days on, the label becomes a month/day
        // date in the T.BJ zone.
        if (s < 86400 * 7) return "${s / 86400} 天前"
        val d = Instant.ofEpochMilli(t).atZone(T.BJ).toLocalDate()
        return "${d.monthValue}月${d.dayOfMonth}日"
    }

    /**
     * The first match wins: the class teacher flag, then the monitor member_role, then the
     * account-level admin role. The result is "" when no class is loaded.
     */
    fun myRole(): String {
        val c = Store.cls ?: return ""
        return when {
            c.optBoolean("is_teacher") -> "teacher"
            c.str("member_role") == "monitor" -> "monitor"
            Store.me?.str("role") == "admin" -> "admin"
            else -> "student"
        }
    }

    /**
     * Admins pass here only while a class is loaded, because myRole returns "" otherwise.
     */
    fun canPin() = myRole() in setOf("teacher", "monitor", "admin")
    /**
     * Unlike canPin, this excludes monitors and asks Store.isTeacher instead of the is_teacher
     * flag.
     */
    fun canModerate(): Boolean {
        if (Store.cls == null) return false
        return Store.isTeacher() || Store.me?.str("role") == "admin"
    }

    fun copy(ctx: Context, s: String, msg: String) {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("brivovex", s))
        toast(ctx, msg)
    }

    // Cover gradient presets [name, light, deep]
    val COVERS: LinkedHashMap<String, Triple<String, String, String>> = linkedMapOf(
        "sky" to Triple("天空", "#7cc8ff", "#6a5cff"),
        "sakura" to Triple("樱花", "#ffd1dc", "#ff5f8f"),
        "ocean" to Triple("深海", "#5ee7df", "#1d4fb8"),
        "sunset" to Triple("落日", "#ffd27a", "#e8487a"),
        "forest" to Triple("森林", "#c6f1a8", "#1f8a6e"),
        "galaxy" to Triple("星空", "#a18cff", "#1d1660"),
        "peach" to Triple("蜜桃", "#ffe3c2", "#ff7a8a"),
        "mono" to Triple("素白", "#f3f5f9", "#d9dee8"),
    )
    fun defaultCover(g: String): String = when (g) {
        "f" -> "sakura"; "m" -> "sky"; else -> "ocean"
    }
    fun cover(c: String, g: String): GradientDrawable {
        // An unknown key falls back to the gender default. The !! holds because every defaultCover
        // result is a key of COVERS.
        val cc = COVERS[c] ?: COVERS[defaultCover(g)]!!
        return GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(C.c(cc.second), C.c(cc.third)))
    }

    /**
     * Not-joined wall: adds a placeholder and a join button to [body] when no
     * class is joined. Returns true when the gate was shown (caller should stop).
     */
    fun gate(page: Page, body: LinearLayout): Boolean {
        // The label switches between team and class wording and is used by both the placeholder
        // and the button.
        val team = Store.work()
        val kind = if (team) "团队" else "班级"
        if (Store.cls != null) return false
        page.run {
            body.addView(
                empty(ctx, "🏫",
                    if (Store.pending.isNotEmpty()) "等老师批准中" else "还没加入$kind",
                    if (Store.pending.isNotEmpty()) "批准后就能看到" else "输入${kind}码加入后就能用")
            )
            body.add(ctx.button("去加入$kind") { a.push(ClassPage(a)) }, 14)
        }
        return true
    }
}
