/*
 * Builds the management screen for one class, identified by cid. load fetches the roster, the
 * per-class feature switches and the members_can_edit flag in one background job and caches them
 * in fields. render then rebuilds the page from those fields plus the matching Store entry. Each
 * action sends one server call and then either calls load directly or goes through after, which
 * first refreshes Store so that name, code and nickname changes show. A null roster means nothing
 * has loaded yet, and render stops after the class card.
 */
package com.brivovex.classcalendar.ui

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 班级管理页。
 *  · 班级码卡（复制班级码 / 邀请语，起昵称 / 口号，换班级码）
 *  · 加入申请：待审批（批准/拒绝，全部批准）
 *  · 成员：班委在前，行点开 → 成员管理菜单
 *  · 本班共建开关
 *  · 本班功能开关：全站暂停的功能会标出说明
 */
class ClassManagePage(a: Main, private val cid: String) :
    Page(a) {
    override val autoRender = false

    /**
     * Stays null until the first successful load; onShow uses this to decide whether to fetch.
     */
    private var roster: List<JSONObject>? = null
    /**
     * Null when the feature request failed, and render then hides the whole switches section.
     */
    private var feats: List<JSONObject>? = null
    /**
     * Null when the request failed, returned no row or lacked the column; the shared-editing
     * toggle is hidden in all three cases.
     */
    private var mce: Boolean? = null
    /**
     * Holds the message from the last failed load and is cleared on success; data from an earlier
     * load stays on screen below it.
     */
    private var err = ""
    /**
     * Looked up in Store on every read, so a Store.refresh is enough for the card to show a new
     * name, nickname or code.
     */
    private val cls: JSONObject? get() = Store.classes.firstOrNull { it.str("id") == cid }
    private lateinit var body: LinearLayout

    // 班委权限：键、名称、说明
    private val PERMS = listOf(
        Triple("can_edit", "增改事项", "发布、修改班级事项，给班级起昵称"),
        Triple("can_delete", "删除事项", "删掉发错的班级事项"),
        Triple("can_ingest", "AI 整理", "把群消息整理成班级事项"),
        Triple("can_view_members", "看成员名单", "查看本班已入班的同学"),
    )

    /**
     * The dice button joins one word from each list, for example "星河" + "小分队" gives "星河小分队".
     */
    private val NICK_A = listOf("星河", "元气", "追光", "代码", "晨曦", "破晓", "极客", "向阳", "逐梦", "萤火", "满格", "满分", "不熬夜", "早八", "像素", "电波", "宇宙", "捞捞", "奔跑", "银河")
    private val NICK_B = listOf("小分队", "联盟", "研究所", "工作室", "战队", "俱乐部", "梦之队", "号", "补给站", "实验室", "特攻队", "大家庭")
    private val MOTTOS = listOf("今日事，今日毕", "早八不迟到，作业不拖延", "一起把日子过成想要的样子", "代码写得好，bug 跑不了", "不负韶华，不负自己", "每一个 ddl 都会被我们温柔地拿下")

    override fun build(): View = scaffold(
        "班级管理",
        onRefresh = { done -> load { done() } },
    ) { body = it }

    /**
     * Loads only the first time; later reloads come from pull-to-refresh or from action callbacks.
     */
    override fun onShow() { if (roster == null) load() }

    /**
     * The three requests run one after another on the background job. Only a roster failure fails
     * the whole job; the other two are caught and become null, so the roster still shows.
     */
    private fun load(done: (() -> Unit)? = null) {
        Bg.load({
            val r = Api.rpc("class_roster", jsonOf("cid" to cid))
            // A non-array reply becomes an empty list, so the page shows "no members" rather than
            // staying on the loading text.
            val roster: List<JSONObject> = (r as? JSONArray)?.objs() ?: emptyList()
            // 功能开关和共建设置拿不到时不影响名册显示
            val feats = try {
                (Api.rpc("class_features_get", jsonOf("cid" to cid)) as? JSONArray)?.objs()
            } catch (e: Exception) {
                null
            }
            val mce = try {
                val rows = Api.rest("classes?select=id,members_can_edit&id=eq.$cid") as? JSONArray
                // takeIf on has keeps a missing column as null instead of letting optBoolean turn
                // it into false.
                rows?.optJSONObject(0)?.takeIf { it.has("members_can_edit") }?.optBoolean("members_can_edit")
            } catch (e: Exception) {
                null
            }
            Triple(roster, feats, mce)
        }) { res, e ->
            done?.invoke()
            // On failure the earlier roster, feats and mce are kept, so the old content is redrawn
            // under the error text.
            if (res == null) err = e?.message ?: "加载失败" else {
                roster = res.first
                feats = res.second
                mce = res.third
                err = ""
            }
            render()
        }
    }

    /** 提示后刷新班级列表，再重新加载本页。 */
    private fun after(msg: String) {
        toast(a, msg)
        // The callback ignores both result and error, so the page reloads even when the Store
        // refresh fails.
        Bg.load({ Store.refresh() }) { _, _ -> load() }
    }

    override fun render() {
        // body is lateinit and is assigned only in build's scaffold callback, so view is read
        // before body is used.
        view
        val v = body
        v.keepScroll()
        // If the class is no longer in Store, for example after removal, only the empty state is
        // shown.
        val cls = cls ?: run {
            v.addView(ctx.empty("🏫", "找不到这个班级"))
            return
        }
        // 班级卡
        val head = HeroBox(ctx).apply {
            orientation = LinearLayout.VERTICAL
            pad(20, 18)
        }
        // The nickname is appended in full-width brackets only when it is non-empty, e.g. name
        // "软件1班" with nickname "星河号" gives "软件1班（星河号）".
        head.addView(ctx.text(cls.str("name") + if (cls.str("nickname").isNotEmpty()) "（${cls.str("nickname")}）" else "", 19f, C.heroText, HEAVY))
        if (cls.str("motto").isNotEmpty()) head.add(ctx.text("“${cls.str("motto")}”", 13f, C.sub), 4)
        head.add(ctx.text("班级码", 12f, C.sub), 12)
        head.addView(ctx.text(cls.str("code"), 30f, C.accent, HEAVY).apply { letterSpacing = 0.2f })
        head.addView(ctx.row().apply {
            margins(top = 10)
            addView(ctx.soft("复制班级码") {
                CK.copy(ctx, cls.str("code"), "班级码 ${cls.str("code")} 已复制")
            }, LinearLayout.LayoutParams(0, dp(38), 1f))
            addView(ctx.soft("复制邀请语") {
                CK.copy(
                    ctx,
                    "请用「捞捞课程表」加入「${cls.str("name")}」：下载安卓 App 或打开微信小程序 / 网页版注册（选“学生”，填真实姓名），在「我的 → 班级」输入班级码 ${cls.str("code")} 申请加入。",
                    "邀请语已复制，发到班群就行",
                )
            }, LinearLayout.LayoutParams(0, dp(38), 1f).apply { leftMargin = dp(8) })
        })
        head.addView(ctx.row().apply {
            margins(top = 8)
            addView(ctx.soft("起昵称 / 口号") { identity(cls) }, LinearLayout.LayoutParams(0, dp(38), 1f))
            addView(ctx.soft("换一个班级码", C.mutedBg, C.sub) {
                Dialogs.confirm(ctx, "重新生成班级码？", "旧班级码立即失效；已入班的同学不受影响。", "重新生成") {
                    // The reply of the regenerate call is shown with toString as the new code, and
                    // after() refreshes Store so the card shows it too.
                    Bg.load({ Api.rpc("regenerate_class_code", jsonOf("cid" to cid)) }) { res, e ->
                        if (e != null) toast(a, "没成功：${e.message}") else after("新班级码 ${res.toString()}")
                    }
                }
            }, LinearLayout.LayoutParams(0, dp(38), 1f).apply { leftMargin = dp(8) })
        })
        v.addView(head)

        if (err.isNotEmpty()) v.add(ctx.text(err, 13f, C.red), 10)
        // The class card above is always drawn; every section from here on needs a loaded roster.
        val roster = roster ?: run {
            v.add(ctx.text("加载中…", 14f, C.sub), 14)
            return
        }

        // 等你批准
        val pending = roster.filter { it.str("status") == "pending" }
        if (pending.isNotEmpty()) {
            v.addView(ctx.section("等你批准", "${pending.size} 人", C.red))
            val card = ctx.card(4, 18)
            pending.forEachIndexed { i, m ->
                if (i > 0) card.addView(ctx.hline())
                val row = ctx.row().apply { pad(14, 10) }
                row.addView(
                    CK.avatar(ctx, m.str("name"), 36),
                    LinearLayout.LayoutParams(dp(36), dp(36)),
                )
                row.addView(
                    ctx.col().apply {
                        pad(10, 0)
                        addView(ctx.text(m.str("name"), 15f, C.text, SEMI, 1))
                        addView(ctx.text("@${m.str("account")}", 12f, C.sub, lines = 1))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                row.addView(
                    ctx.text("拒绝", 13.5f, C.red, SEMI).apply {
                        pad(12, 7)
                        press(C.dangerBg, 10)
                        tap {
                            // Rejecting asks for confirmation first, while approving calls review
                            // at once.
                            Dialogs.confirm(ctx, "拒绝 ${m.str("name")} 的申请？", "", "拒绝", true) { review(m, false) }
                        }
                    },
                )
                row.addView(
                    ctx.text("批准", 13.5f, Color.WHITE, BOLD).apply {
                        pad(14, 7)
                        press(C.accent, 10)
                        tap { _ -> review(m, true) }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) },
                )
                card.addView(row)
            }
            v.addView(card)
            // The bulk button appears only when more than one request is waiting.
            if (pending.size > 1) {
                v.add(
                    ctx.button("全部批准（${pending.size} 人）") {
                        Dialogs.confirm(ctx, "批准全部 ${pending.size} 个申请？", "", "全部批准") {
                            Bg.load({
                                var ok = 0
                                var fail = ""
                                // Requests go one by one and a failure does not stop the loop. ok
                                // counts the successes and fail keeps only the latest error text.
                                // With 3 pending where the 2nd fails, the toast reads "批准了 2 个…"
                                // with that error.
                                pending.forEach { m ->
                                    try {
                                        Api.rpc("review_member", jsonOf("cid" to cid, "uid" to m.str("user_id"), "approve" to true))
                                        ok++
                                    } catch (e: Exception) { fail = e.message ?: "" }
                                }
                                ok to fail
                            }) { res, _ ->
                                after(if (res != null && res.second.isNotEmpty()) "批准了 ${res.first} 个，有的没成功：${res.second}" else "已批准 ${res?.first} 位同学")
                            }
                        }
                    },
                    10,
                )
            }
        }

        // 班级成员（班委在前）
        val members = roster.filter { it.str("status") == "approved" }
        val monitors = members.count { it.str("member_role") == "monitor" }
        v.addView(ctx.section("成员", "${members.size} 人 · 班委 $monitors 人"))
        if (members.isEmpty()) {
            v.addView(ctx.text("还没有同学入班，把班级码发到班群吧", 13.5f, C.sub).apply {
                bg(C.card, 14, C.line)
                pad(14, 14)
            })
        } else {
            val card = ctx.card(4, 18)
            // false sorts before true, so monitors come first, and each group is ordered by name
            // string.
            members.sortedWith(compareBy({ it.str("member_role") != "monitor" }, { it.str("name") })).forEachIndexed { i, m ->
                if (i > 0) card.addView(ctx.hline())
                val isMon = m.str("member_role") == "monitor"
                // Names of the permissions this member has on, in PERMS order, e.g. can_edit and
                // can_ingest true gives "增改事项 · AI 整理".
                val active = PERMS.filter { m.optBoolean(it.first) }.joinToString(" · ") { it.second }
                val row = ctx.row().apply {
                    pad(14, 10)
                    press(0, 14)
                    tap { member(m) }
                }
                row.addView(
                    CK.avatar(ctx, m.str("name"), 36),
                    LinearLayout.LayoutParams(dp(36), dp(36)),
                )
                row.addView(
                    ctx.col().apply {
                        pad(10, 0)
                        addView(ctx.text("${m.str("name")}${if (isMon) "  · 班委" else ""}", 15f, C.text, SEMI, 1))
                        addView(ctx.text(
                            if (isMon) active.ifEmpty { "还没开权限" } else "@${m.str("account")}",
                            12f,
                            if (isMon) C.accent else C.sub,
                            lines = 1,
                        ))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                row.addView(ctx.text("›", 18f, C.mutedText))
                card.addView(row)
            }
            v.addView(card)
        }

        // 本班共建开关
        mce?.let { on ->
            v.add(
                Toggle(
                    ctx,
                    "全班同学都能添加、修改事项",
                    "关掉后只有你、班委和组长能改",
                    on,
                ) { next ->
                    Bg.load({ Api.rpc("class_set_members_can_edit", jsonOf("cid" to cid, "p_on" to next)) }) { _, e ->
                        if (e != null) {
                            // render rebuilds from the unchanged mce, which puts the switch back
                            // to its old position.
                            toast(a, "没成功：${e.message}")
                            render()
                        } else {
                            // On success only the cached value changes; no re-render is needed
                            // because the switch already shows the new state.
                            mce = next
                            toast(a, if (next) "已打开" else "已关闭")
                        }
                    }
                }.apply {
                    bg(C.card, 16, C.line)
                    pad(14, 8)
                },
                14,
            )
        }

        // 本班功能开关（全站暂停的功能会标出说明）
        feats?.takeIf { it.isNotEmpty() }?.let { fs ->
            v.addView(ctx.section("本班功能开关", "决定学生、班委能用哪些功能"))
            val card = ctx.card(14, 18)
            fs.forEachIndexed { i, x ->
                if (i > 0) card.add(ctx.hline(), 10)
                // A missing site_on counts as on, so only an explicit false adds the site-wide
                // pause note.
                val on = x.optBoolean("site_on", true)
                card.add(
                    ctx.text(
                        x.str("name") + if (on) "" else "（全站暂停：${x.str("site_note")}）",
                        15f,
                        C.text,
                        SEMI,
                    ),
                    if (i > 0) 10 else 0,
                )
                if (x.str("descr").isNotEmpty()) card.addView(ctx.text(x.str("descr"), 12f, C.sub))
                val row = ctx.row().apply { margins(top = 6) }
                // The student switch exists only when student_ok is true; otherwise the monitor
                // switch takes the whole row.
                if (x.optBoolean("student_ok")) {
                    row.addView(Toggle(ctx, "学生", "", x.optBoolean("student")) { next ->
                        x.put("student", next)
                        setFeat(x)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                row.addView(
                    Toggle(ctx, "班委", "", x.optBoolean("monitor")) { next ->
                        x.put("monitor", next)
                        setFeat(x)
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        // Evaluated before this toggle is added, so childCount > 0 means the
                        // student switch is already there and a gap is needed.
                        if (row.childCount > 0) leftMargin = dp(12)
                    },
                )
                card.addView(row)
            }
            v.addView(card)
        }
    }

    // ── Actions ──

    private fun review(m: JSONObject, ok: Boolean) {
        Bg.load({ Api.rpc("review_member", jsonOf("cid" to cid, "uid" to m.str("user_id"), "approve" to ok)) }) { _, e ->
            if (e != null) toast(a, "没成功：${e.message}")
            else after(if (ok) "已批准，${m.str("name")} 现在能看到班级日历了" else "已拒绝")
        }
    }

    /**
     * Sends both switches for one feature. stu is null when students may not have the feature. On
     * failure load() refetches, which discards the in-place change made by the toggle.
     */
    private fun setFeat(x: JSONObject) {
        Bg.load({
            Api.rpc(
                "class_set_feature",
                jsonOf(
                    "cid" to cid,
                    "k" to x.str("key"),
                    "stu" to if (x.optBoolean("student_ok")) x.optBoolean("student") else null,
                    "mon" to x.optBoolean("monitor"),
                ),
            )
        }) { _, e ->
            if (e != null) {
                toast(a, "没成功：${e.message}")
                load()
            } else {
                toast(a, "「${x.str("name")}」已保存")
            }
        }
    }

    /** 点成员 → 菜单：班委任免、单项权限开关、看主页、移出班级。 */
    private fun member(m: JSONObject) {
        val isMon = m.str("member_role") == "monitor"
        // Sheet order: index 0 is the role change, then the four PERMS rows (monitors only), then
        // the profile and removal rows.
        val titles = mutableListOf(if (isMon) "设为普通学生" else "设为班委")
        if (isMon) PERMS.forEach { (k, name, desc) ->
            val on = m.optBoolean(k)
            titles.add("${if (on) "✓ " else "○ "}$name（$desc）")
        }
        titles.add("看 TA 的主页")
        titles.add("移出班级")
        // Only the last row, "移出班级", is marked destructive.
        val destructiveRows = setOf(titles.size - 1)
        Dialogs.sheet(ctx, m.str("name"), titles, destructiveRows) { i ->
            when (titles[i]) {
                "设为普通学生" -> saveMember(m, false, emptyMap())
                "设为班委" -> saveMember(m, true, PERMS.associate { it.first to (it.first == "can_edit") })
                "看 TA 的主页" -> a.push(UserPage(a, m.str("user_id")))
                "移出班级" -> Dialogs.confirm(
                    ctx,
                    "把 ${m.str("name")} 移出班级？",
                    "TA 将看不到这个班的事项，需要的话可以重新申请加入。",
                    "移出",
                    true,
                ) {
                    // Removal is a REST DELETE on class_members filtered by both class_id and
                    // user_id.
                    Bg.load({ Api.rest("class_members?class_id=eq.$cid&user_id=eq.${m.str("user_id")}", "DELETE") }) { _, e ->
                        if (e != null) toast(a, "没成功：${e.message}") else after("已把 ${m.str("name")} 移出班级")
                    }
                }
                else -> {
                    // Subtracting 1 skips the role row, e.g. tapping index 2 toggles can_delete.
                    // These rows appear only for monitors, so the member stays monitor.
                    val perm = PERMS[i - 1] // 翻转所点的那项权限，其余保持不变，整套提交
                    // Triple equality is by value, so only the tapped permission flips and the
                    // other three are sent unchanged.
                    saveMember(m, true, PERMS.associate { it.first to (if (it == perm) !m.optBoolean(it.first) else m.optBoolean(it.first)) })
                }
            }
        }
    }

    /** 设定成员角色和全部班委权限。 */
    private fun saveMember(m: JSONObject, mon: Boolean, p: Map<String, Boolean>) {
        Bg.load({
            Api.rpc(
                "set_member",
                jsonOf(
                    "cid" to cid,
                    "uid" to m.str("user_id"),
                    "mrole" to if (mon) "monitor" else "student",
                    "p_ingest" to (p["can_ingest"] ?: false),
                    "p_edit" to (p["can_edit"] ?: false),
                    "p_delete" to (p["can_delete"] ?: false),
                    "p_view" to (p["can_view_members"] ?: false),
                ),
            )
        }) { _, e ->
            if (e != null) toast(a, "没成功：${e.message}") else {
                toast(a, if (mon) "${m.str("name")} 的班委权限已更新" else "${m.str("name")} 已设为普通学生")
                // Reloads the roster directly without refreshing Store, since only membership data
                // changed.
                load()
            }
        }
    }

    /**
     * Builds the name, nickname and motto dialog prefilled from the class object. d is assigned
     * only at the end, and the save button's callback can run only after a tap, by which time d is
     * set.
     */
    private fun identity(c: JSONObject) {
        val v = a.col().apply { pad(20, 18, 20, 18) }
        lateinit var d: Dialog
        v.addView(a.text("给班级起名字", 18f, C.text, BOLD))
        val name = a.input("正式名称", c.str("name"))
        val nick = a.input("昵称（比如 星河小分队）", c.str("nickname"))
        val motto = a.input("口号", c.str("motto"))
        v.add(name, 12)
        v.addView(
            a.row().apply {
                margins(top = 10)
                addView(nick, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(a.text("🎲", 22f).apply {
                    pad(10, 0)
                    tap { nick.setText(NICK_A.random() + NICK_B.random()) }
                })
            },
        )
        v.addView(
            a.row().apply {
                margins(top = 10)
                addView(motto, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(a.text("🎲", 22f).apply {
                    pad(10, 0)
                    // Overwrites whatever the user typed with a random motto from MOTTOS.
                    tap { motto.setText(MOTTOS.random()) }
                })
            },
        )
        v.add(
            a.button("保存") {
                // Only the formal name is required; nickname and motto may be saved blank.
                if (name.text.isBlank()) {
                    toast(a, "正式名称不能为空")
                    return@button
                }
                Bg.load({
                    Api.rpcObj(
                        "set_class_identity",
                        jsonOf(
                            "cid" to cid,
                            "cname" to name.text.toString().trim(),
                            "nick" to nick.text.toString().trim(),
                            "mot" to motto.text.toString().trim(),
                        ),
                    )
                }) { res, e ->
                    if (res == null) toast(a, "保存失败：${e?.message ?: ""}") else {
                        Dialogs.hideKeyboard(v)
                        d.dismiss()
                        // The toast uses the nickname returned by the server, not the typed one,
                        // and after() refreshes Store so the class card updates.
                        after(if (res.str("nickname").isNotEmpty()) "以后大家都叫「${res.str("nickname")}」啦" else "已保存")
                    }
                }
            },
            14,
        )
        d = Dialogs.show(a, v, true)
    }
}
