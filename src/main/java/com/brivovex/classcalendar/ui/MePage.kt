/*
 * MePage builds the "Me" tab as a pull-to-refresh scroll, and render fills its content column from
 * top to bottom. It adds a profile card, then grouped cards of entry cells that push sub-pages,
 * switch tabs or open web pages, and finally a logout button and a version line. build must run
 * before render, because render writes into body and only build assigns it. Which rows appear
 * depends on Store feature flags, the user's role and class membership. The sync and refresh
 * actions re-run render when they finish, so the page redraws from the new Store and Sync state.
 */
package com.brivovex.classcalendar.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Level
import com.brivovex.classcalendar.core.Net
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.Sync
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.push.Push
import com.brivovex.classcalendar.work.Background

// 我的：账号、我的数据、外观、提醒、账号安全、班级与账号、版本。
// 每个入口一个子页面，这里只负责摆一排通往它们的入口。
class MePage(a: Main) : Page(a) {

    /**
     * The scroll's content column; every section render adds ends up here.
     */
    private lateinit var body: LinearLayout

    override fun build(): View {
        // A pull calls a.refreshSoon(true) and hands done through, so PullScroll learns when the
        // refresh has finished.
        val s = PullScroll(ctx) { done -> a.refreshSoon(true) { done() } }
        s.setBackgroundColor(C.bg)
        body = s.content
        body.pad(18, 14, 18, 60)
        return s
    }

    override fun render() {
        view
        body.keepScroll()
        val me = Store.me

        body.addView(ctx.text("我的", 26f, C.text, HEAVY).also { it.pad(2, 6, 2, 12) })

        // 账号条：头像 + 姓名 + 账号 + 角色 + 等级徽章
        val prof = ctx.card(18, 22).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val nm = Store.name()
        // The avatar shows the first character of the name, for example "李华" gives "李", and "?"
        // while the name is empty. The gradient is pink when gender is "f"; otherwise it runs from
        // the accent colour mixed 25% toward white to the plain accent.
        prof.addView(ctx.text(nm.take(1).ifEmpty { "?" }, 22f, Color.WHITE, BOLD).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                if (me?.str("gender") == "f") intArrayOf(C.c("#ff9ac1"), C.c("#ff5f8f"))
                else intArrayOf(C.mix(C.accent, Color.WHITE, 0.25f), C.accent)).also { it.cornerRadius = this.dp(16).toFloat() }
        }, LinearLayout.LayoutParams(dp(56), dp(56)))
        val col = ctx.col()
        col.addView(ctx.text(nm.ifEmpty { "加载中…" }, 19f, C.text, HEAVY))
        // A server role of admin, developer or teacher wins; any other value falls back to a
        // workplace or student label by Store.work().
        val role = when (me?.str("role")) {
            "admin" -> "管理员"; "developer" -> "开发者"; "teacher" -> "老师"
            else -> if (Store.work()) "职场" else "学生"
        }
        // The org suffix is added only for a non-blank org_name: "一中" becomes " · 一中", and missing
        // or blank gives "".
        val orgTail = me?.str("org_name")?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        col.addView(ctx.text("账号 ${me?.str("account") ?: ""} · $role$orgTail", 12.5f, C.sub, null, 2)
            .also { it.margins(0, 3, 0, 0) })
        // 等级徽章一行（没开等级就不显示）
        val chips = ctx.row().apply { margins(0, 6, 0, 0) }
        // With no level (Level.me() is null) no level chip is added; tapping the chip selects tab
        // 2, the same tab the growth-page cell opens.
        Level.me()?.let { lv ->
            chips.addView(LevelUi.chip(ctx, lv.level).also { it.tap { a.selectTab(2) } })
        }
        // 班级角色徽章（学生不显示）
        val cRole = Store.role()
        // The class-role chip is skipped for an empty role and for 学生, and 班委 gets a medal prefix.
        // The inner col here is the chip label and shadows the column only inside this block.
        if (cRole.isNotEmpty() && cRole != "学生") {
            val col = if (cRole == "班委") "🎖 班委" else cRole
            chips.addView(ctx.chip(col, C.accent, C.selected, 12f)
                .also { it.pad(8, 2) }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(6) })
        }
        // The chips row is attached only when it holds at least one chip, so no empty margin row
        // appears.
        if (chips.childCount > 0) col.addView(chips)
        prof.addView(col, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(14) })
        body.addView(prof)

        // 编辑资料 / 我的主页
        val pro = ctx.row().apply { margins(0, 10, 0, 0) }
        pro.addView(ctx.soft("✏️ 编辑资料") {
            // The sheet receives the current gender, cover and bio, each defaulting to "", and
            // re-renders when it is done.
            ProfileSheet.open(a, me?.str("gender") ?: "", me?.str("cover") ?: "", me?.str("bio") ?: "") { render() }
        }, LinearLayout.LayoutParams(0, dp(42), 1f))
        pro.addView(ctx.soft("我的主页 ›") { a.push(UserPage(a)) },
            LinearLayout.LayoutParams(0, dp(42), 1f).apply { leftMargin = dp(10) })
        body.addView(pro)

        // If no activity can open the URL, the exception becomes a toast instead of a crash.
        fun openUrl(u: String) {
            try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (_: Exception) { toast(a, "打不开浏览器") }
        }
        // cls is read once here and decides the class-related rows further down.
        val cls = Store.cls
        // 同步状态
        val syncText = when (Sync.state) {
            "syncing" -> "同步中…"
            "ok" -> "已同步" + (Sync.lastOk.takeIf { it > 0 }?.let { " · ${T.ago(it)}" } ?: "")
            "error" -> "没同步上：" + Sync.lastErr
            else -> "登录后自动同步"
        }
        // The sync subtitle comes from Sync.state; "ok" appends a relative time only when lastOk >
        // 0. A pending count is appended only when it is above zero: 3 gives "（还有 3 条没传）".
        val pending = Sync.pending()

        // 我的数据
        body.addView(ctx.section("我的数据", "存在云端，网页、小程序、电脑版同一份"))
        val gData = ctx.card(4, 18)
        // Tapping starts refreshSoon(true), then checks Sync.state to pick the error or success
        // toast and re-renders.
        gData.addView(ctx.cell("☁️", "云端同步", syncText + if (pending > 0) "（还有 $pending 条没传）" else "", "⟳ 立即同步") {
            toast(a, "正在同步…")
            a.refreshSoon(true) {
                toast(a, if (Sync.state == "error") "没同步上：" + Sync.lastErr else "同步好了")
                render()
            }
        })
        gData.addView(ctx.hline())
        gData.addView(ctx.cell("🗄", "备份与恢复", "我的事项和完成标记存成文件，和网页、小程序互通") { a.push(BackupPage(a)) })
        gData.addView(ctx.hline())
        gData.addView(ctx.cell("↻", "刷新班级数据", "重新从服务器拉一遍班级事项") {
            toast(a, "正在刷新…")
            // This uses the same refreshSoon(true) call as the cloud sync cell; only the toasts
            // differ.
            a.refreshSoon(true) { toast(a, "刷新好了"); render() }
        })
        body.addView(gData)

        // 外观与趣味
        body.addView(ctx.section("外观与趣味", "需要哪个开哪个"))
        val gPref = ctx.card(4, 18)
        gPref.addView(ctx.cell("🎨", "外观", "配色、深色模式、背景") { a.push(LookPage(a)) })
        gPref.addView(ctx.hline())
        gPref.addView(ctx.cell("🧭", "捞捞教练", "学你的节奏、推荐现在做什么、每周复盘；只在本机计算") { a.push(CoachPage(a)) })
        gPref.addView(ctx.hline())
        gPref.addView(ctx.cell("🎉", "趣味与效率", "完成时的鼓励、撒花、捞捞助手、打卡、规划、云宠") { a.push(FunPage(a)) })
        // The planning entry exists only while the "plan" feature is on.
        if (Store.feat("plan")) {
            gPref.addView(ctx.hline())
            gPref.addView(ctx.cell("🗂️", "打开规划页", "四象限、PDCA、SMART、六件事、番茄钟") { a.push(PlanPage(a)) })
        }
        gPref.addView(ctx.hline())
        gPref.addView(ctx.cell("📈", "查看成长页", "进度环、趋势图、打卡") { a.selectTab(2) })
        body.addView(gPref)

        // 提醒
        body.addView(ctx.section("提醒", "作业、上课、班级通知，到点提醒你"))
        val gRemind = ctx.card(4, 18)
        gRemind.addView(ctx.cell("🔔", "提醒与通知", "这台手机直接提醒：上课前、作业截止前，App 关着也能收到") {
            a.push(RemindPage(a))
        })
        gRemind.addView(ctx.hline())
        gRemind.addView(ctx.cell("📲", "加到手机日历", "订阅链接、订阅里放什么、提前多久提醒、一次性导入") {
            a.push(FeedPage(a))
        })
        // 邮箱通知（开了 mail 功能才显示）
        if (Store.feat("mail")) {
            gRemind.addView(ctx.hline())
            gRemind.addView(ctx.cell("📧", "邮箱通知", "重要的事发到邮箱，不怕漏看群消息") {
                a.push(MailPage(a))
            })
        }
        // 桌面小组件
        gRemind.addView(ctx.hline())
        gRemind.addView(ctx.cell("🧩", "桌面小组件", "今天的课和事、下节课倒计时、作业清单、一键记事") {
            a.push(WidgetsPage(a))
        })
        body.addView(gRemind)

        // 账号安全：改密码、登录设备、找回密码
        body.addView(ctx.section("账号安全", "忘记密码时怎么找回"))
        val gSafe = ctx.card(4, 18)
        gSafe.addView(ctx.cell("🔐", "账号与安全", "修改密码、登录设备、踢出其他设备") {
            a.push(SecurityPage(a))
        })
        // Both mail rows, here and in the reminder card, are gated by the "mail" feature and open
        // MailPage.
        if (Store.feat("mail")) {
            gSafe.addView(ctx.hline())
            gSafe.addView(ctx.cell("📮", "找回密码用的邮箱", "绑定后忘记密码可以用邮箱验证码重置") {
                a.push(MailPage(a))
            })
        }
        gSafe.addView(ctx.hline())
        // 只是一条提示：没绑邮箱时找班主任重置密码
        gSafe.addView(ctx.cell("🧑‍🏫", "没绑邮箱也别担心", "班主任可以在你的个人主页给你重置一个临时密码") {
            // This cell only shows a toast with instructions; it navigates nowhere.
            toast(a, "找班主任：在班级成员里点你的名字 → 重置密码")
        })
        body.addView(gSafe)

        // 班级与账号
        val wk = Courses.weekNow()
        // 一组入口：标题 + 卡片，空项跳过，项之间加分隔线
        fun group(title: String, sub: String, vararg items: Triple<String, String, Pair<String, () -> Unit>>?) {
            // Null items, the rows whose conditions failed, are dropped. If none remain, neither
            // the section header nor the card is added. Separators go only before the second and
            // later items.
            val xs = items.filterNotNull()
            if (xs.isEmpty()) return
            body.addView(ctx.section(title, sub))
            val g = ctx.card(4, 18)
            xs.forEachIndexed { i, t ->
                if (i > 0) g.addView(ctx.hline())
                g.addView(ctx.cell(t.first, t.second, t.third.first) { t.third.second() })
            }
            body.addView(g)
        }
        // row packs icon, title, subtitle and action into the nested Triple/Pair shape that group
        // unpacks through first, second and third.
        fun row(ic: String, title: String, sub: String, f: () -> Unit) = Triple(ic, title, sub to f)
        run {
            val work = Store.work()
            // The class subtitle is "name · role", plus " · 共 3 个" when there are 3 classes.
            // Without a class, a non-empty pending list shows the waiting text. The course
            // subtitle adds the week only when wk > 0. The teacher and admin rows become null, and
            // so disappear, unless their conditions hold.
            group(if (work) "团队与账号" else "班级与账号", "",
                row("🏫", if (work) "我的团队" else "我的班级",
                    cls?.let { "${it.str("name")} · ${Store.role()}" + if (Store.classes.size > 1) " · 共 ${Store.classes.size} 个" else "" }
                        ?: (if (Store.pending.isNotEmpty()) "等老师批准中" else "还没加入，点这里输入班级码")) { a.push(ClassPage(a)) },
                row("📚", "课程表",
                    if (Courses.has()) "${Courses.list().size} 门课" + (if (wk > 0) " · 现在是第 $wk 周" else "")
                    else "拍一张课表截图就能导入") { a.push(CoursePage(a)) },
                cls?.let { row("👥", "班级成员", "点头像进入 TA 的主页") { a.push(PeoplePage(a)) } },
                // 班级管理：有班级且是老师才显示
                (if (cls != null && Store.isTeacher()) row("🎛️", "班级管理 · 本班功能开关", "审批同学、任命班委、决定学生和班委能用哪些功能") { a.push(ClassManagePage(a, cls.str("id"))) } else null),
                (if (me?.str("role") in setOf("admin", "developer")) row("⚙️", "管理后台", "全站功能开关、身份与权限（在网页里打开）") { openUrl("https://www.schedule-app.example/admin.html") } else null),
                row("🧰", "工具与插件", "课程表、错题本、单词、记账…") { a.selectTab(3) })
            // Every row in this group is non-null, so the group always shows.
            group("下载与关于", "",
                row("💻", "Windows 电脑版", "整周课表铺满屏幕、右下角提醒 · 同一个账号自动同步") { openUrl("https://www.schedule-app.example/download/") },
                row("📖", "功能介绍", "每个功能怎么用") { openUrl("https://www.schedule-app.example/") },
                row("💛", "感谢名单", "为捞捞课程表做出贡献的人") { a.push(CreditsPage(a)) },
                row("🌐", "网络线路", "现在用的是" + Net.routeName() + "，连不上会自动换另一条") { a.push(NetCheckPage(a)) },
                row("⬆️", "检查更新", "当前版本 " + version()) { checkUpdate(true) })
        }

        // 退出登录：卡片底色、红字、描边圆角
        body.add(ctx.button("退出登录", C.card, C.red) {
            // Choice index 1 means logout plus clearing local data, passed to Store.logout as c ==
            // 1. After the background logout finishes, push is stopped and background work
            // rescheduled before the login screen is shown.
            Dialogs.sheet(ctx, "退出登录", listOf("退出登录", "退出并清除这台手机上的个人数据"), setOf(1)) { c ->
                Bg.load({ Store.logout(c == 1) }, { _, _ ->
                    // 退出后停掉推送、重排后台任务，回到登录页
                    Push.stop(a)
                    Background.reschedule(a)
                    a.showLogin()
                })
            }
        }.also { it.background = round(C.card, it.dp(24), C.line, it.dp(1)) }, 22)
        body.add(ctx.text("捞捞课程表 安卓版 ${version()}", 12f, C.mutedText).also { it.gravity = Gravity.CENTER }, 16)
    }

    /**
     * Returns versionName, or "" when it is null or the lookup throws.
     */
    private fun version(): String = try {
        @Suppress("DEPRECATION")
        a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Uses longVersionCode on API 28 and above and the deprecated int versionCode below it;
     * returns 0 if the lookup throws.
     */
    private fun code(): Long = try {
        val p = a.packageManager.getPackageInfo(a.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /** 检查新版本；manual 表示是用户手动点的。 */
    fun checkUpdate(manual: Boolean) {
        // The About row's update cell passes true here.
        Updater.check(a, manual)
    }
}
