/*
 * Shows a user's profile page, fetched through the "user_page" RPC and built view by view. load()
 * runs the request off the main thread, stores either the result in profile or a failure text in
 * err, and then calls render(), which reads only those two fields. The page has a header card with
 * cover, avatar, identity line, bio and action buttons; four metric tiles and a heat map, shown
 * only for non-teachers; and a list of the user's wall posts. onShow loads only while profile is
 * null, and editing the profile clears it to force a fresh load.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import kotlin.math.max
import org.json.JSONObject

/** 个人主页：显示身份（同学/班委/老师）、成长数据和班级墙发言；有权限时显示「重置密码」。 */
class UserPage(a: Main, private val uid: String? = null) : Page(a) {

    private lateinit var body: LinearLayout
    /**
     * A null profile means nothing has loaded yet. err tells a failure apart from "still loading"
     * while profile is null.
     */
    private var profile: JSONObject? = null
    private var err = ""
    /**
     * render() is called from load()'s callback rather than automatically.
     */
    override val autoRender = false

    override fun build(): View = scaffold("个人主页", onRefresh = { load(it) }) { body = it }
    override fun onShow() { if (profile == null) load() }

    /**
     * done is the pull-to-refresh completion. It is invoked before render(), whether or not the
     * request succeeded.
     */
    private fun load(done: (() -> Unit)? = null) {
        // With no uid passed, the current user's Api.uid is used, so the page opens the caller's
        // own profile.
        Bg.load({ Api.rpcObj("user_page", jsonOf("uid" to (uid ?: Api.uid), "cid" to Store.cls?.str("id"))) }) { d, e ->
            done?.invoke()
            // A failure leaves any earlier profile in place. render() checks profile first, so a
            // failed refresh keeps showing the old data and the error text is not shown.
            err = if (d == null) "打不开这个主页：" + (e?.message ?: "") else { profile = d; "" }
            render()
        }
    }

    override fun render() {
        view // 确保页面已 build，body 已赋值
        keepScroll(body)
        // While profile is null, a single centered line is drawn and render() returns. It reads
        // "loading" in the sub color when err is empty, and shows err in red otherwise.
        val d = profile ?: run {
            body.addView(ctx.text(if (err.isEmpty()) "加载中…" else err, 14f,
                if (err.isEmpty()) C.sub else C.red).apply { gravity = Gravity.CENTER; pad(0, 40) })
            return
        }
        val gender = d.str("gender")
        val me = d.optBoolean("me")
        val teacher = d.str("class_role") == "teacher"

        // 头部卡：封面 + 头像 + 名字，下面是身份信息、签名和操作行
        body.addView(ctx.col().apply {
            bg(C.card, 22, C.line); clipToOutline = true
            addView(FrameLayout(ctx).apply {
                addView(FrameLayout(ctx).apply {
                    background = CK.cover(d.str("cover"), gender)
                    if (me) {                                /* 仅自己主页可装扮 */
                        addView(ctx.text("🎨 装扮主页", 12.5f, Color.WHITE, SEMI).apply {
                            pad(10, 5); bg(C.alpha(Color.BLACK, 0.25f), 12)
                            tap { editProfile(d) }
                        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.TOP or Gravity.END; topMargin = dp(10); rightMargin = dp(10) })
                    }
                }, FrameLayout.LayoutParams(MATCH_PARENT, dp(96)))
                addView(CK.avatar(ctx, d.str("name"), 68, gender).apply {
                    elevation = dp(4).toFloat()
                    background = (background as GradientDrawable).apply { setStroke(dp(3), C.card) }
                }, FrameLayout.LayoutParams(dp(68), dp(68)).apply { leftMargin = dp(16); topMargin = dp(62) })
                addView(ctx.col().apply {
                    addView(ctx.text(d.str("name") + when (gender) { "m" -> " ♂"; "f" -> " ♀"; else -> "" }, 19f, C.text, HEAVY, 1))
                }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = dp(96); rightMargin = dp(16); topMargin = dp(102) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val role = when (d.str("class_role")) { "teacher" -> "老师"; "monitor" -> "班委"; "student" -> "同学"; else -> "" }
            // A missing or unparseable join time falls back to now, giving a span of 0 that max()
            // raises to 1 day. A join 36 hours ago gives 129,600,000 / 86,400,000 = 1 day by
            // integer division.
            val joined = CK.ms(d.str("joined")).takeIf { it > 0 } ?: System.currentTimeMillis()
            // Empty parts are filtered out before joining, so no stray " · " separators appear.
            addView(ctx.text(listOf(role, d.str("class_name").let { if (it.isNotEmpty()) "🏫 $it" else "" },
                d.str("account").let { if (it.isNotEmpty()) "@$it" else "" },
                "加入 ${max(1, (System.currentTimeMillis() - joined) / 86_400_000)} 天")
                .filter { it.isNotEmpty() }.joinToString(" · "), 12.5f, C.sub, maxLines = 2).apply { pad(16, 14, 16, 0) })
            addView(ctx.text("“ " + d.str("bio").ifEmpty { if (me) "写一句个性签名，让同学更了解你 ✍️" else "这个人很低调，还没有写签名" }, 14f,
                if (d.str("bio").isEmpty()) C.mutedText else C.text).apply { pad(16, 12, 16, 4) })
            /* 操作行：编辑资料 + 重置密码；都没有时只留一段空白 */
            val actions = ctx.row().apply {
                pad(16, 8, 16, 16)
                if (me) addView(ctx.soft("✏️ 编辑资料") { editProfile(d) }, LinearLayout.LayoutParams(0, dp(40), 1f))
                // The reset button gets a left margin only when the edit button sits before it in
                // the row.
                if (d.optBoolean("can_reset")) addView(ctx.soft("🔑 重置密码", C.dangerBg, C.red) { resetPw(d) },
                    LinearLayout.LayoutParams(0, dp(40), 1f).apply { if (me) leftMargin = dp(10) })
            }
            // When neither button applies, a 12-unit space replaces the empty row.
            addView(if (actions.childCount > 0) actions else ctx.space(12))
        })

        /* 非老师才显示数据指标 */
        if (!teacher) {
            // The four metrics fill a 2×2 grid through index rowI * 2 + i. The streak shows "—"
            // unless show_points is true. The last tile sums posts and comments, treating missing
            // counts as 0.
            listOf("⚡" to (d.vStr("week_points") to "本周成长值"), "🏆" to (d.vStr("total_points") to "累计成长值"),
                "🔥" to ((if (d.optBoolean("show_points")) d.vStr("streak") else "—") to "连续活跃天"),
                "💬" to ((d.optInt("post_count") + d.optInt("comment_count")).toString() to "发言和评论")
            ).let { metrics ->
                for (rowI in 0 until 2) body.addView(ctx.row().apply {
                    margins(top = 10)
                    for (i in 0 until 2) {
                        val (icon, pair) = metrics[rowI * 2 + i]
                        addView(ctx.col().apply {
                            pad(14, 12); bg(C.card, 16, C.line)
                            addView(ctx.text(icon, 18f))
                            addView(ctx.text(pair.first, 20f, C.text, HEAVY))
                            addView(ctx.text(pair.second, 12f, C.sub))
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (i == 1) leftMargin = dp(10) })
                    }
                })
            }
            /* 成长热力图，仅在 show_points 时显示 */
            if (d.optBoolean("show_points")) {
                body.addView(ctx.section("成长足迹", "最近 16 周"))
                body.addView(ctx.card(14, 18).apply {
                    // A missing "days" object becomes an empty JSONObject, so HeatMap always
                    // receives a non-null value.
                    addView(HeatMap(ctx, d.optJSONObject("days") ?: JSONObject()), LinearLayout.LayoutParams(MATCH_PARENT, dp(120)))
                    add(ctx.text("完成 ${d.optInt("done")} 件事 · 打卡 ${d.optInt("habits")} 次 · 专注 ${d.optInt("pomos")} 个番茄", 12.5f, C.sub), 8)
                })
            } else {
                body.add(ctx.text("TA 在排行榜里设置了不公开，成长记录只有自己和老师能看到 🔒", 13f, C.sub).apply {
                    bg(C.mutedBg, 12); pad(14, 10) }, 14)
            }
        }

        /* TA 在班级墙的发言——点一条就跳到墙上对应那条 */
        val posts = d.optJSONArray("posts")?.objs() ?: emptyList()
        // The count in the heading comes from post_count, not from the size of the returned posts
        // list.
        body.addView(ctx.section((if (me) "我" else if (teacher) "老师" else "TA") + "的班级墙", "${d.optInt("post_count")} 条发言"))
        // Tapping the empty-state text opens the wall without a target post.
        if (posts.isEmpty()) body.addView(ctx.text(if (me) "你还没在班级墙发过言，去打个招呼吧 👋" else "还没有发过言", 13.5f, C.sub).apply {
            bg(C.card, 14, C.line); pad(14, 14); tap { a.push(WallPage(a)) }
        })
        posts.forEach { post ->
            body.addView(ctx.card(14, 16).apply { margins(top = 8); tap { a.push(WallPage(a, post.optLong("id"))) }
                if (post.optBoolean("is_notice") || post.str("title").isNotEmpty())
                    addView(ctx.text((if (post.optBoolean("is_notice")) "📢 " else "") + post.str("title"), 15f, C.text, BOLD, 1))
                addView(ctx.text(post.str("body"), 14f, C.text, maxLines = 4).apply { margins(top = 4) })
                addView(ctx.text(CK.ago(post.str("created_at")) +
                    if (post.optInt("comments") > 0) " · 💬 ${post.optInt("comments")}" else "", 12f, C.sub).apply { margins(top = 6) })
            })
        }
    }

    /**
     * Returns "—" for absent keys or JSON null. Otherwise it returns the raw value's toString(),
     * so a numeric 12 shows as "12".
     */
    private fun JSONObject.vStr(k: String) = if (isNull(k) || !has(k)) "—" else opt(k).toString()

    /** 改性别、封面和签名——主页的「装扮」入口，改完重新加载。 */
    private fun editProfile(x: JSONObject) {
        // Clearing profile before load() makes render() show the loading line until the new data
        // arrives.
        ProfileSheet.open(a, x.str("gender"), x.str("cover"), x.str("bio")) { profile = null; load() }
    }

    private fun resetPw(x: JSONObject) {
        Dialogs.confirm(ctx, "给「${x.str("name")}」重置密码？",
            "会生成一个临时密码，TA 用临时密码登录后必须马上改成自己的新密码。原来的密码立刻失效。",
            "重置", true) {
            // The reset targets the profile's own "id" field. The confirm dialog's true flag comes
            // before this runs.
            Bg.load({ Api.rpcObj("pw_reset_by_staff", jsonOf("uid" to x.str("id"))) }) { d, e ->
                if (d == null) Dialogs.alert(ctx, "重置失败", e?.message ?: "") else {
                    // The account and temporary password are separated by an ideographic space,
                    // and the same msg text is what the copy button puts on the clipboard.
                    val msg = "账号 ${d.str("account")}\u3000临时密码 ${d.str("temp")}"
                    Dialogs.confirm(ctx, "临时密码", "已重置。把账号和临时密码告诉 ${d.str("name")}：\n\n$msg",
                        "复制", cancel = "关闭") { CK.copy(ctx, msg, "已复制") }
                }
            }
        }
    }
}
