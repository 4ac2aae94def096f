/*
 * Shows one class's wall of posts, notices and articles, with moderation, reporting, comments and
 * a compose dialog. load fetches four things in one background call: posts, the caller's reported
 * post ids, the report queue and all comments. It stores them in fields and then calls render,
 * which rebuilds the body from those fields alone. UI toggles such as filter, open, expand and
 * unfold only change local state and call render again, while server actions go through act or
 * mod, which reload on success.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 班级墙：帖子、通知和文章，正文支持 **粗体** 与 `代码`。
 *
 * 顺序：置顶内容（未隐藏的）排在普通内容上面，按置顶时间倒序。
 * 举报满 3 次且未复核的帖对普通成员先折叠，点开才显示。
 */
class WallPage(a: Main, private val focus: Long = 0) : Page(a) {
    /**
     * Set to false; this class draws itself through explicit render calls from load and from its
     * tap handlers.
     */
    override val autoRender = false
    private lateinit var body: LinearLayout
    /**
     * True while load's background call runs; a second load in that time returns at once after
     * calling done, and render uses it to choose between a loading text and an empty one.
     */
    private var busy = false

    private var filter = 0 // 0 全部 1 通知 2 我发的
    private var posts: List<JSONObject>? = null
    /**
     * Kept as strings so they can be compared with p.opt("id").toString() in more and report; it
     * grows locally after a successful report, without a reload.
     */
    private var mine = emptySet<String>() // 我举报过的帖
    private var reports = emptyList<JSONObject>() // 待处理举报
    private var comments = emptyList<JSONObject>() // 本班全部评论，下面按帖分
    private var err = ""
    private val open = HashSet<Long>() // 评论展开
    private val expand = HashSet<Long>() // 长文已展开
    private val unfold = HashSet<Long>() // 被举报折叠后手动查看的帖
    /**
     * Class id of the data now in posts; onShow reloads when the current class id differs, so a
     * class switch does not keep showing the previous class's wall.
     */
    private var loadedFor = ""

    // 举报原因
    private val REASONS = listOf("不友善 / 人身攻击", "广告 / 刷屏", "信息不实", "泄露他人隐私", "其他")

    override fun build(): View {
        val root = FrameLayout(ctx).apply { setBackgroundColor(C.bg) }
        root.addView(ctx.col().apply {
            addView(header(
                "班级墙",
                ctx.text("👥 成员", 14f, C.accent, SEMI).apply {
                    pad(12, 8); press(C.selected, 12)
                    tap { a.push(PeoplePage(a)) }
                }
            ))
            // The pull callback's completion function is passed as done; load calls it on every
            // exit, including the early ones, so the pull indicator always ends.
            val scroll = PullScroll(ctx) { load { it() } }
            body = scroll.content.apply { pad(16, 4, 16, 110) }
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        }, FrameLayout.LayoutParams(-1, -1))
        // 没有班级时不给发帖入口
        a.fabs += Fab(a, root) {
            // Returns no items when Store.cls is null; the notice item is added only when
            // CK.canPin() is true.
            if (Store.cls == null) emptyList()
            else listOfNotNull(
                FabItem("💬", "说点什么") { compose(null, false, false) },
                FabItem("📝", "写一篇文章") { compose(null, true, false) },
                if (CK.canPin()) FabItem("📢", "发布通知") { compose(null, false, true) } else null,
            )
        }
        return root
    }

    /**
     * Loads when nothing has been loaded yet or the class changed since the last load; otherwise
     * no request is started here.
     */
    override fun onShow() { if (posts == null || loadedFor != Store.cls?.str("id")) load() }

    // 帖子、我的举报、举报队列、评论一次拉齐
    private fun load(done: (() -> Unit)? = null) {
        // Without a class there is nothing to fetch: render still runs and done is still called.
        val cls = Store.cls ?: run { render(); done?.invoke(); return }
        // Calls done at once when a load is already running, so a pull refresh during a load ends
        // without a second request.
        if (busy) { done?.invoke(); return }; busy = true
        val cid = cls.str("id")
        Bg.load({
            // Newest 300 posts by created_at; a result that is not a JSON array becomes an empty
            // list, while an exception here fails the whole load.
            val posts = (Api.rest(
                "wall_posts?select=id,class_id,author_id,author_name,author_role,title,body," +
                    "is_notice,pinned_at,hidden,report_count,reviewed,created_at,edited_at" +
                    "&class_id=eq.$cid&order=created_at.desc&limit=300") as? JSONArray)?.objs()
                ?: emptyList()
            // Each element is turned into a string with toString, matching the string form of
            // p.opt("id") used for lookups.
            val mine = (Api.rpc("wall_my_reports", jsonOf("cid" to cid)) as? JSONArray)
                ?.let { a -> (0 until a.length()).map { a.opt(it).toString() } } ?: emptyList()
            // The report queue is fetched only when CK.canModerate() is true; others get an empty
            // list.
            val reports = if (CK.canModerate())
                (Api.rpc("wall_report_list", jsonOf("cid" to cid)) as? JSONArray)?.objs() ?: emptyList()
            else emptyList()
            // 评论拉取失败只是没有评论区，不影响整面墙
            val comments = try { (Api.rpc("wall_comments_get", jsonOf("cid" to cid)) as? JSONArray)?.objs() ?: emptyList() }
                catch (e: Exception) { emptyList() }
            // The order here fixes the indices read back in the callback: 0 posts, 1 mine, 2
            // reports, 3 comments.
            arrayOf(posts, mine, reports, comments)
        }) { r, e ->
            busy = false; done?.invoke()
            // On failure the previous posts, reports and comments stay in place; only err is set,
            // and render shows it above them.
            if (r == null) { err = "班级墙加载失败：${e?.message ?: ""}"; render(); return@load }
            @Suppress("UNCHECKED_CAST")
            posts = r[0] as List<JSONObject>; mine = (r[1] as List<String>).toSet()
            reports = r[2] as List<JSONObject>; comments = r[3] as List<JSONObject>
            // err is cleared and loadedFor updated only after a successful load.
            err = ""; loadedFor = cid
            // 带焦点进来时直接展开那一条
            if (focus > 0) unfold += focus
            render()
        }
    }

    override fun render() {
        view // 确保布局已建好
        val b = body; b.keepScroll()
        // When the wall feature is off only the notice is shown, with the note from Store.feats if
        // there is one.
        if (!Store.feat("wall")) {
            b.addView(ctx.empty("⏸", "班级墙暂时用不了",
                Store.feats.optJSONObject("wall")?.str("note") ?: ""))
            return
        }
        // When CK.gate returns true nothing further is drawn.
        if (CK.gate(this, b)) return
        val cls = Store.cls!!
        val who = cls.str("nickname").ifEmpty { cls.str("name") }
        val role = CK.ROLE[CK.myRole()] ?: "同学"
        b.addView(ctx.text("$who · $role", 12.5f, C.sub, SEMI).apply { pad(4, 4, 4, 8) })

        // 发帖入口
        b.addView(ctx.row().apply {
            pad(12, 12); bg(C.card, 18, C.line)
            tap { compose(null, false, false) }
            addView(CK.avatar(ctx, Store.name(), 36, Store.me?.str("gender") ?: ""), LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(ctx.text(if (CK.myRole() == "student") "想对全班说点什么？" else "发通知、发文章，或者随便聊聊", 14.5f, C.mutedText).apply { pad(12, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        })

        // Changing the segment only changes filter and redraws from the loaded list; no request is
        // made.
        b.add(Seg(ctx, listOf("全部", "通知", "我发的"), filter) { filter = it; render() }, 12)
        if (err.isNotEmpty()) b.add(ctx.text(err, 13f, C.red).apply { bg(C.dangerBg, 10); pad(12, 8) }, 10)

        // 待处理的举报：只有管理者看得到
        if (CK.canModerate() && reports.isNotEmpty()) {
            b.addView(ctx.section("待处理的举报", "${reports.size} 条", C.red))
            for (r in reports) {
                val card = ctx.card(14, 16).apply { margins(0, 8) }
                // The title is wrapped in 「」 when present, otherwise 内容 is shown, and （已隐藏） is
                // appended for hidden posts.
                card.addView(ctx.text("${r.str("author_name")}：${r.str("title").takeIf { it.isNotEmpty() }?.let { "「$it」" } ?: "内容"}${if (r.optBoolean("hidden")) "（已隐藏）" else ""}", 14f, C.text, BOLD))
                card.add(ctx.text(r.str("body").take(120), 13f, C.sub), 4)
                r.optJSONArray("reports")?.objs()?.forEach { rr ->
                    // 举报人为空时显示"同学"
                    val who = rr.str("by").ifEmpty { "同学" }
                    card.add(ctx.text("· ${who}：${rr.str("reason")}", 12.5f, C.red), 4)
                }
                card.addView(ctx.row().apply {
                    margins(0, 10)
                    val pid = r.optLong("id")
                    addView(ctx.soft("保留") { mod(pid, "dismiss", "已保留，举报已处理") }, LinearLayout.LayoutParams(0, dp(38), 1f))
                    addView(ctx.soft(if (r.optBoolean("hidden")) "恢复显示" else "隐藏", C.dangerBg, C.red) {
                        mod(pid, if (r.optBoolean("hidden")) "unhide" else "hide",
                            if (r.optBoolean("hidden")) "已恢复显示" else "已隐藏")
                    }, LinearLayout.LayoutParams(0, dp(38), 1f).apply { leftMargin = dp(8) })
                    // 只展开这一条，并切回"全部"好让它出现在列表里
                    addView(ctx.soft("看原帖") { unfold += pid; filter = 0; render() }, LinearLayout.LayoutParams(0, dp(38), 1f).apply { leftMargin = dp(8) })
                })
                b.addView(card)
            }
        }

        // posts stays null until the first successful load.
        val all = posts ?: run {
            b.add(ctx.text(if (busy) "加载中…" else "", 14f, C.sub).apply { gravity = Gravity.CENTER; pad(0, 30) }, 10)
            // With no data and no load running, an empty placeholder is shown, and a load starts
            // unless the last one failed (pull to refresh retries then).
            if (!busy && err.isEmpty()) load(); return
        }
        val uid = Api.uid ?: ""
        // filter 1 keeps notices, 2 keeps posts whose author_id equals uid, and any other value
        // keeps all.
        val shown = when (filter) { 1 -> all.filter { it.optBoolean("is_notice") }; 2 -> all.filter { it.str("author_id") == uid }; else -> all }
        // A post counts as pinned only if pinned_at is non-empty and it is not hidden; pinned
        // posts are sorted descending by pinned_at compared as text.
        val top = shown.filter { it.str("pinned_at").isNotEmpty() && !it.optBoolean("hidden") }
            .sortedByDescending { it.str("pinned_at") } // 置顶的永远在上
        // Everything else keeps the server's created_at order, so a hidden post with pinned_at set
        // drops back among ordinary posts. Example: A pinned, B hidden and pinned, C plain gives A
        // first, then B and C by creation time.
        val list = top + shown.filterNot { it.str("pinned_at").isNotEmpty() && !it.optBoolean("hidden") }
        // Each filter has its own empty message, and nothing below is drawn.
        if (list.isEmpty()) { b.addView(ctx.empty("✍️", when (filter) { 1 -> "还没有通知"; 2 -> "你还没发过内容"; else -> "还没有人发言，来发第一条吧" })); return }
        // 评论按帖归组
        val byPost = comments.groupBy { it.optLong("post_id") }
        for (p in list) b.add(post(p, uid, byPost[p.optLong("id")] ?: emptyList()), 12)
    }

    private fun post(p: JSONObject, uid: String, cs: List<JSONObject>): View {
        // mineP decides edit and delete rights and exempts the author from report folding.
        val pid = p.optLong("id"); val mineP = p.str("author_id") == uid
        val canMod = CK.canModerate()
        val card = ctx.card(14, 18)
        // Same pinned rule as in render, so the 置顶 chip appears exactly on posts sorted into the
        // top group.
        val pinned = p.str("pinned_at").isNotEmpty() && !p.optBoolean("hidden")
        if (pinned || p.optBoolean("is_notice")) {
            card.addView(ctx.row().apply {
                if (pinned) addView(ctx.chip("📌 置顶", C.accent, C.selected, 12f).apply { pad(8, 2) })
                if (p.optBoolean("is_notice"))
                    addView(ctx.chip("📢 通知", C.red, C.dangerBg, 12f).apply { pad(8, 2) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = if (pinned) dp(6) else 0 })
            })
            card.addView(ctx.space(8))
        }

        // 作者行：头像、名字、身份徽章、时间
        card.addView(ctx.row().apply {
            val ava = CK.avatar(ctx, p.str("author_name"), 36)
            // The avatar tap does nothing when author_id is empty.
            ava.tap { if (p.str("author_id").isNotEmpty()) a.push(UserPage(a, p.str("author_id"))) }
            addView(ava, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(ctx.col().apply {
                pad(10, 0)
                addView(ctx.row().apply {
                    addView(ctx.text(p.str("author_name"), 14.5f, C.text, BOLD, 1))
                    CK.ROLE[p.str("author_role")]?.let {
                        addView(ctx.chip(it, C.accent, C.selected, 11f),
                            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(6) })
                    }
                })
                addView(ctx.text("${CK.ago(p.str("created_at"))}${if (p.str("edited_at").isNotEmpty()) "（已编辑）" else ""}", 12f, C.sub))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.text("⋯", 20f, C.sub).apply { pad(10, 0); tap { more(p, mineP) } })
        })

        // 被举报 3 次以上且未复核：对普通成员先折叠，点开才显示
        if (p.optInt("report_count") >= 3 && !p.optBoolean("reviewed") && !mineP && !canMod && pid !in unfold) {
            card.add(ctx.text("这条被多位同学举报，等老师处理中。点这里仍然查看", 13f, C.sub).apply {
                bg(C.mutedBg, 10); pad(12, 8); tap { unfold += pid; render() }
            }, 10)
            // Returning here skips the body, the report count and the comment section for folded
            // posts.
            return card
        }
        // 被隐藏的帖，作者和管理者还看得到，并标明
        if (p.optBoolean("hidden")) card.add(
            ctx.text(if (canMod) "已被隐藏，只有你们能看到" else "已被老师隐藏，只有你能看到", 12.5f, C.red).apply {
                bg(C.dangerBg, 8); pad(10, 5)
            }, 10)

        if (p.str("title").isNotEmpty()) card.add(ctx.text(p.str("title"), 17f, C.text, HEAVY), 10)
        // 长文截到 7 行 / 280 字，底下接"展开全文"
        var raw = p.str("body")
        // Clipped when over 280 characters or over 7 lines. Example: 10 short lines keep the first
        // 7 plus …; one 500-character line keeps 280 plus …; 7 lines totalling 280 characters are
        // not clipped.
        val clipped = raw.length > 280 || raw.lines().size > 7
        // Clipping happens before md, so a bold or code marker cut in half shows as literal
        // asterisks or backticks.
        if (clipped && p.optLong("id") !in expand) raw = raw.lines().take(7).joinToString("\n").let {
            if (it.length > 280) it.take(280) else it
        } + "…"
        card.add(ctx.text(md(raw), 15f, C.text).apply {
            setLineSpacing(0f, 1.3f); setTextIsSelectable(true)
        }, 8)
        // Same condition as above, so the link shows only while the text is cut; the id added to
        // expand persists across reloads.
        if (clipped && p.optLong("id") !in expand)
            card.add(ctx.text("展开全文", 13.5f, C.accent, SEMI).apply {
                tap { expand += p.optLong("id"); render() }
            }, 4)

        if (canMod && p.optInt("report_count") > 0)
            card.add(ctx.text("🚩 被举报 ${p.optInt("report_count")} 次", 12f, C.red), 6)

        // 评论区：默认露最后两条，点开露全
        if (!p.optBoolean("hidden") || canMod) {
            val show = pid in open
            // Collapsed, only the last two comments in server order are shown.
            val rows = if (show) cs else cs.takeLast(2)
            if (rows.isNotEmpty()) card.addView(ctx.col().apply {
                bg(C.mutedBg, 12); pad(12, 8); margins(0, 10)
                // The link appears only with more than two comments; open lasts for the page's
                // lifetime, and adding a comment also opens the post.
                if (!show && cs.size > 2) addView(ctx.text("查看全部 ${cs.size} 条评论", 13f, C.accent, SEMI).apply {
                    pad(0, 2, 0, 6); tap { open += pid; render() }
                })
                for (c in rows) addView(ctx.text(SpannableStringBuilder().apply {
                    // The span covers the builder's length at this point, which is only the author
                    // name, since it is appended first.
                    append(c.str("author_name")).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
                    if (c.str("reply_name").isNotEmpty()) append(" 回复 ").append(c.str("reply_name"))
                    append("：").append(c.str("body"))
                }, 14f, C.text).apply {
                    pad(0, 4); setOnClickListener {
                        val mineC = c.str("author_id") == uid
                        val opts = mutableListOf<String>()
                        if (!mineC) opts += "回复 ${c.str("author_name")}"
                        // Delete goes to the comment's author, the post's author and moderators;
                        // reply only appears on other people's comments.
                        if (mineC || mineP || canMod) opts += "删除评论"
                        // The last option is marked dangerous only when it is 删除评论; with no
                        // options no sheet opens.
                        if (opts.isNotEmpty()) Dialogs.sheet(ctx, CK.ago(c.str("created_at")),
                            opts, setOf(opts.size - 1).filter { opts.last() == "删除评论" }.toSet()) { i ->
                            when (opts[i]) {
                                "删除评论" -> Dialogs.confirm(ctx, "删除这条评论？", "", "删除", true) {
                                    Bg.load({ Api.rpc("wall_comment_delete", jsonOf("cmid" to c.optLong("id"))) }) { _, e ->
                                        if (e != null) a.toast("删除失败：${e.message}")
                                        else { comments = comments.filter { it.optLong("id") != c.optLong("id") }; render() }
                                    }
                                }
                                else -> comment(pid, c.str("author_name"))
                            }
                        }
                    }
                })
            })
            card.add(ctx.text("💬 ${if (cs.isEmpty()) "评论" else "评论 ${cs.size}"}", 13.5f, C.sub, SEMI).apply {
                pad(0, 6, 12, 0); tap { comment(pid, "") }
            }, 6)
        }
        return card
    }

    /** 行内渲染 **粗体** 与 `代码`。 */
    private fun md(s: String): CharSequence = SpannableStringBuilder().apply {
        // 两个捕获组：第 1 组是粗体，第 2 组是代码
        var i = 0
        // Group 1 matches lazily, so **a** and **b** give two bold runs, not one; group 2 cannot
        // contain a backtick. An unmatched ** or ` stays as literal text.
        for (m in Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`").findAll(s)) {
            append(s.substring(i, m.range.first))
            val at = length
            // Group 1 is empty only when group 2 matched, because .+? needs at least one
            // character.
            if (m.groupValues[1].isNotEmpty()) { append(m.groupValues[1]); setSpan(StyleSpan(Typeface.BOLD), at, length, 0) }
            else {
                append(m.groupValues[2])
                setSpan(BackgroundColorSpan(C.mutedBg), at, length, 0)
                setSpan(TypefaceSpan("monospace"), at, length, 0)
            }
            // m.range.last is inclusive, so +1 resumes after the closing marker. Example: for "x
            // **y** z" the match is 2..6, i becomes 7, and " z" is appended at the end.
            i = m.range.last + 1
        }
        append(s.substring(i))
    }

    private fun more(p: JSONObject, mineP: Boolean) {
        val pid = p.optLong("id"); val canMod = CK.canModerate()
        val items = mutableListOf<String>()
        // Pin actions are not offered for hidden posts, in line with hidden posts never counting
        // as pinned.
        if (CK.canPin()) {
            if (!p.optBoolean("hidden")) items += if (p.str("pinned_at").isNotEmpty()) "取消置顶" else "置顶（首页也会显示）"
        }
        if (mineP) items += "编辑"
        items += "复制内容"
        // Authors and moderators never get report; the label becomes 已举报 once the id is in mine.
        if (!mineP && !canMod) items += if (p.opt("id").toString() in mine) "已举报" else "举报"
        if (canMod) items += if (p.optBoolean("hidden")) "恢复显示" else "隐藏"
        if (mineP || canMod) items += "删除"
        // Indices of 删除 and 隐藏 are passed as the sheet's dangerous entries.
        val danger = items.indices.filter { items[it] == "删除" || items[it] == "隐藏" }.toSet()
        Dialogs.sheet(ctx, "", items, danger) { which ->
            when (items[which]) {
                "举报" -> report(p)
                "删除" -> Dialogs.confirm(ctx, "删除这条内容？", "删除后不能恢复。", "删除",
                    true) { act({ Api.rpc("wall_delete", jsonOf("pid" to pid)) }, "已删除") }
                "编辑" -> compose(p, p.str("title").isNotEmpty(), false)
                "隐藏" -> Dialogs.confirm(ctx, "隐藏这条？", "隐藏后全班都看不到这条，作者自己还能看到。", "隐藏",
                    true) { mod(pid, "hide", "已隐藏") }
                "已举报" -> a.toast("你已经举报过了，老师会尽快处理")
                "置顶（首页也会显示）", "取消置顶" -> act({ Api.rpc("wall_pin", jsonOf("pid" to pid, "on_top" to (p.str("pinned_at").isEmpty()))) },
                    if (p.str("pinned_at").isEmpty()) "已置顶，首页也会显示" else "已取消置顶")
                "复制内容" -> CK.copy(ctx, buildString {
                    if (p.str("title").isNotEmpty()) append(p.str("title")).append("\n")
                    append(p.str("body"))
                }, "已复制")
                "恢复显示" -> mod(pid, "unhide", "已恢复显示")
            }
        }
    }

    /**
     * Used for hide, unhide and dismiss; the action string goes to wall_moderate unchanged.
     */
    private fun mod(pid: Long, action: String, ok: String) = act({
        Api.rpc("wall_moderate", jsonOf("pid" to pid, "action" to action))
    }, ok)

    /**
     * On success it shows ok and reloads everything; on failure the old data stays and an alert
     * shows the error message.
     */
    private fun act(work: () -> Any?, ok: String) = Bg.load(work) { _, e ->
        if (e != null) Dialogs.alert(ctx, "操作失败", e.message ?: "") else { a.toast(ok); load() }
    }

    // 举报：先选原因，再可选补充说明
    private fun report(p: JSONObject) = Dialogs.sheet(ctx, "举报的原因", REASONS) { r ->
        Dialogs.prompt(ctx, "补充说明（可不填）", "", "比如哪里不实") { note ->
            val reason = REASONS[r] + if (note.isNotBlank()) "：${note.trim()}" else ""
            Bg.load({ Api.rpc("wall_report", jsonOf("pid" to p.optLong("id"), "p_reason" to reason)) }) { _, e ->
                if (e != null) Dialogs.alert(ctx, "举报失败", e.message ?: "")
                else { mine = mine + p.opt("id").toString(); Dialogs.alert(ctx, "已提交举报", "老师会尽快处理") }
            }
        }
    }

    /**
     * reply is the name shown in the prompt and sent as p_reply; an empty reply is sent as null.
     */
    private fun comment(pid: Long, reply: String) = Dialogs.prompt(ctx, if (reply.isNotEmpty()) "回复 $reply" else "写评论",
        "", "友善发言，理性讨论", true) { t ->
        if (t.isNotBlank()) Bg.load({
            Api.rpc("wall_comment_add", jsonOf("pid" to pid, "p_body" to t.trim(),
                "p_reply" to reply.ifEmpty { null }))
        }) { r, e ->
            if (e != null) Dialogs.alert(ctx, "评论失败", e.message ?: "")
            else { (r as? JSONObject)?.let { comments = comments + it }; open += pid; render() }
        }
    }

    /** 发帖 / 编辑对话框；edit 不为空时是编辑已有的帖。 */
    private fun compose(edit: JSONObject?, article0: Boolean, notice0: Boolean) {
        // dlg is assigned at the end; the button's success callback reads it, and that can only
        // happen after the dialog is shown.
        var article = article0; var notice = notice0; var dlg: Dialog? = null
        val box = ctx.col().apply { pad(20, 18, 20, 18) }
        box.addView(ctx.text(if (edit != null) "编辑" else "发到班级墙", 18f, C.text, BOLD))
        val title = ctx.input("标题", edit?.str("title") ?: "").apply { visibility = if (article) View.VISIBLE else View.GONE }
        val body = ctx.input("想说点什么？支持 **粗体**、- 列表", edit?.str("body") ?: "", true).apply {
            minLines = 5; maxLines = 12
        }
        // The toggles appear only for new posts; when editing, article follows whether the post
        // has a title and notice stays as passed.
        if (edit == null) {
            box.addView(ctx.row().apply {
                margins(0, 12)
                addView(Toggle(ctx, "写成文章（带标题）", "", article, { article = it
                    title.visibility = if (it) View.VISIBLE else View.GONE }), LinearLayout.LayoutParams(-1, -2))
            })
            if (CK.canPin()) box.addView(Toggle(ctx, "作为通知（会标红）", "", notice, { notice = it }))
        }
        box.add(title, 10); box.add(body, 10)
        val err = ctx.text("", 13f, C.red).apply { visibility = View.GONE }
        box.add(err, 8)
        // Local to this dialog, so extra taps during a request are ignored; it is reset in the
        // callback whether or not the request failed.
        var busy = false
        box.add(ctx.button(if (edit != null) "保存" else "发布") {
            val b = body.text.toString().trim()
            // Validation runs before the busy check, so its messages still show while a request is
            // running.
            if (b.isEmpty()) { err.text = "写点内容再发吧"; err.visibility = View.VISIBLE; return@button }
            if (b.length > 5000) { err.text = "内容太长了，最多 5000 字"; err.visibility = View.VISIBLE; return@button }
            if (busy) return@button; busy = true
            // The title is sent empty unless article is on, even if text remains in the hidden
            // field.
            val t = if (article) title.text.toString().trim() else ""
            Bg.load({
                if (edit != null) Api.rpc("wall_edit", jsonOf("pid" to edit.optLong("id"), "p_title" to t, "p_body" to b))
                else Api.rpc("wall_post", jsonOf("cid" to Store.cls!!.str("id"), "p_title" to t,
                    "p_body" to b, "p_notice" to (notice && CK.canPin())))
            }) { _, e ->
                busy = false
                if (e != null) { err.text = (if (edit != null) "保存失败：" else "发布失败：") + e.message; err.visibility = View.VISIBLE }
                else { Dialogs.hideKeyboard(box); dlg!!.dismiss(); a.toast(if (edit != null) "已保存" else "已发布"); filter = 0; load() }
            }
        }, 12)
        // Focus and keyboard go to the body field only after the dialog is shown.
        dlg = Dialogs.show(ctx, ScrollView(ctx).apply { addView(box) }, true); body.requestFocus()
        Dialogs.showKeyboard(body)
    }
}
