/*
 * Builds the tools screen, which shows the tool entries as a two-column grid of cards grouped
 * under section headers. tools() reads live data from the core stores and fills in each card's
 * description line. Those stores include courses, exams, plans, error notes, frogs, memos,
 * collected messages, the farm and the diary flag. It also checks feature flags and class
 * permissions to decide which entries appear at all. render() calls tools() again every time, so
 * counts and states are current whenever the page is redrawn. Each card's tap runs its open
 * lambda, which pushes that tool's page onto Main.
 */
package com.brivovex.classcalendar.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.brivovex.classcalendar.core.Collect
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Dplan
import com.brivovex.classcalendar.core.ErrBook
import com.brivovex.classcalendar.core.Farm
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Meta
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.TimeMaster
import com.brivovex.classcalendar.core.Tools

/**
 * 工具页：按「学习 / 班级（团队）/ 趣味 / 生活」分组，用两列网格摆出各个小工具的入口。
 */
class ToolsPage(a: Main) : Page(a) {

    /** 一个「工具」= 图标 + 名字 + 一行说明 + 点了去哪。 */
    class Tool(val icon: String, val name: String, val desc: String, val open: () -> Unit)

    /**
     * Returns four groups in fixed order: study, class or team, fun, life. Within each group, the
     * order in which entries are added is their grid order. Reads of exams, error notes and frogs
     * fall back to an empty list or zero on any exception, so one failing store does not stop the
     * page.
     */
    private fun tools(): List<Pair<String, List<Tool>>> {
        /**
         * The week appears only when wk is positive; for example, 3 adds "· 第 3 周", while 0 or
         * less adds nothing.
         */
        val wk = Courses.weekNow()
        // 还没考的考试（日期在今天或之后）
        val up = try { Tools.exams().filter { T.dayDiff(it.optString("date")) >= 0L } }
                 catch (e: Exception) { emptyList() }

        val courses = mutableListOf<Tool>()
        /**
         * When a feature flag is off, its entry is left out and the later entries move up a grid
         * slot.
         */
        if (Store.feat("courses")) courses.add(Tool("📚", "课程表",
            if (Courses.has()) "${Courses.list().size} 门课" + (if (wk > 0) " · 第 $wk 周" else "")
            else "拍一张课表截图就能导入", open = { a.push(CoursePage(a)) }))
        // 日历：所有人都看得到。
        courses.add(Tool("📅", "日历", "月历看所有安排", open = { a.push(CalendarPage(a, true)) }))
        if (Store.feat("plan")) courses.add(Tool("🎯", "规划与专注",
            "今天 ${Plan.today()} 个番茄 · 四象限、PDCA、SMART",
            open = { a.push(PlanPage(a)) }))
        // 大作业拆解：有进行中的项目就显示个数。
        val dproj = Dplan.projects()
        courses.add(Tool("🪜", "大作业拆解",
            if (dproj.isNotEmpty()) "${dproj.size} 个进行中 · 没做完自动顺延"
            else "拆成几步，倒排进截止前的每一天",
            open = { a.push(DplanPage(a, "project")) }))
        // 期末复习排期
        val rv0 = Dplan.currentReview()
        courses.add(Tool("🎓", "期末复习排期", if (rv0 != null) "复习计划进行中" else "填考试日期，排出每天复习什么",
            open = { a.push(DplanPage(a, "review")) }))
        // 考试倒计时：有下一场考试时显示科目和剩余天数。
        val nx = up.firstOrNull()
        /**
         * The filter keeps the order Tools.exams() returns, so nx is the first remaining exam in
         * that order. An exam three days away shows "还剩 3 天", and one dated today shows 0.
         */
        val cdDesc = if (nx != null) "${nx.optString("subject")} · 还剩 ${T.dayDiff(nx.optString("date"))} 天"
                     else "考试科目、日期，自动倒计时"
        courses.add(Tool("⏳", "考试倒计时", cdDesc, open = { a.push(CountdownPage(a)) }))
        // 错题本：显示还没掌握的题数。
        val cnt = try { ErrBook.notes().count { !it.optBoolean("mastered") } } catch (e: Exception) { 0 }
        /**
         * Notes with no mastered field count as unmastered, because optBoolean defaults to false.
         */
        val erDesc = if (cnt > 0) "$cnt 道待复习" else "按学科整理错题，拍照收录"
        courses.add(Tool("📕", "错题本", erDesc, open = { a.push(ErrBookPage(a)) }))
        courses.add(Tool("📖", "单词搭子", "七本词书，间隔复习、小测",
            open = { a.push(WordsPage(a)) }))
        // 时间管理大师：只统计今天写了标题的青蛙。
        val todayFrogs = try {
            // Frogs with blank titles are dropped before counting; for example, 3 titled frogs
            // with 1 done gives "1/3".
            TimeMaster.frogs(T.todayKey(), false).filter { it.optString("title").isNotEmpty() }
        } catch (e: Exception) { emptyList() }
        val tmDesc = if (todayFrogs.isEmpty()) "今天的三只青蛙还没写"
                     else "今天的青蛙 ${todayFrogs.count { it.optBoolean("done") }}/${todayFrogs.size} 只"
        courses.add(Tool("🐸", "时间管理大师", tmDesc, open = { a.push(TimeMasterPage(a)) }))

        val memoCnt = NoteStore.memos().size
        val nbDesc = if (memoCnt > 0) "$memoCnt 条 · 格式、清单、图片、手写"
                     else "格式、清单、图片、手写，三端同步"
        courses.add(Tool("📒", "备忘录", nbDesc, open = { a.push(NoteListPage(a)) }))
        courses.add(Tool("📋", "导入备忘录 / 作业", "一段文字拆成一条条待办",
            open = { a.push(MemoPage(a, "")) }))

        // 群消息自动收集：有待确认的先显示条数，否则显示开关状态。
        val ic = Collect.count()
        /**
         * A pending count takes priority; the on/off wording appears only when nothing is waiting.
         */
        val mcDesc = if (ic > 0) "$ic 条待确认" else if (Collect.on(a)) "开着 · 群里有作业、通知会收进来" else "微信 / QQ 群的作业通知自动收进来，不用粘贴"
        courses.add(Tool("📥", "群消息自动收集", mcDesc,
            open = { a.push(CollectPage(a)) }))

        val cls = mutableListOf<Tool>()
        /**
         * Class tools need a current class; without one, the group still holds the ask entry added
         * below, so it is never empty.
         */
        if (Store.cls != null) {
            if (Store.feat("wall")) cls.add(Tool("💬", "班级墙", "通知、文章、评论", open = { a.push(WallPage(a)) }))
            cls.add(Tool("👥", "班级成员", "找到同学与老师", open = { a.push(PeoplePage(a)) }))
            // Either the permission or the local feature flag is enough to show this entry.
            if (Store.can("can_ingest") || Store.feat("ingest_local"))
                cls.add(Tool("✨", "整理群消息", "群聊截图、文字一键变事项",
                    open = { a.push(IngestPage(a)) }))
            if (Store.can("can_edit"))
                cls.add(Tool("📢", "发布班级事项", "作业、通知发给全班",
                    open = { a.push(EditPage(a, null, false, null, true)) }))
            if (Store.feat("rank")) cls.add(Tool("🏆", "班级排行榜", "这周谁攒的成长值最多",
                open = { a.push(RankPage(a)) }))
        }
        cls.add(Tool("💡", "问问捞捞", "今天先做什么？下节课在哪？", open = { a.push(AskPage(a)) }))

        val fun_ = mutableListOf<Tool>()
        if (Farm.on()) {
            // Level defaults to 1 when the farm state has none.
            val f = Farm.state(); val name = f.optString("name"); val lvl = f.optInt("level", 1)
            fun_.add(Tool("🐣", "云宠农场", "$name Lv.$lvl · 养料 ${Farm.left()}",
                open = { a.push(FarmPage(a)) }))
        }
        val st = Meta.stats()
        fun_.add(Tool("🏅", "等级与徽章", "Lv.${st.level} ${st.title}", open = { a.push(MetaPage(a)) }))
        // 个人日记：看今天是否写过。
        fun_.add(Tool("📝", "个人日记", if (Kv.get("personal_updated_" + T.todayKey()) != null) "今天写过了 ✓" else "今天还没写，记一点小事吧", open = { a.push(DiaryPage(a)) }))
        fun_.add(Tool("✦", "神谕阁", "答案之书、卡牌指引", open = { a.push(OraclePage(a)) }))

        val life = mutableListOf<Tool>()
        life.add(Tool("💳", "校园记账本", "收支分类、月度统计", open = { a.push(LedgerPage(a)) }))
        life.add(Tool("🎲", "随机抽签", "点名、分组、抽奖", open = { a.push(DrawPage(a)) }))
        /**
         * The second group's title depends on Store.work(); the tools inside it are the same
         * either way.
         */
        return listOf("学习" to courses, (if (Store.work()) "团队" else "班级") to cls, "趣味" to fun_, "生活" to life)
    }

    /**
     * Assigned only in build(); reading it before build() has run throws.
     */
    private lateinit var body: LinearLayout

    /**
     * The grid goes into PullScroll's content container, with extra bottom padding so the last row
     * can scroll clear of the edge.
     */
    override fun build(): View = PullScroll(ctx, null).apply {
        setBackgroundColor(C.bg)
        body = content.apply { pad(18, 14, 18, 60) }
    }

    /**
     * Appends the headers and all groups to body, evaluating tools() once per call.
     */
    override fun render() {
        // 先确保页面已经 build，body 才可用。
        view
        with(body) {
            keepScroll()
            addView(ctx.text("顺手的小工具", 11.5f, C.sub, face = SEMI).apply {
                letterSpacing = .08f
            })
            addView(ctx.text("工具", 26f, C.text, face = HEAVY).apply { margins(t = 2) })

            for ((gname, list) in tools()) {
                addView(ctx.section(gname))
                // 两列网格：每行两个格子。
                var rowEl: LinearLayout? = null
                // An even index starts a new row, so indices 0–1, 2–3 and so on share a row.
                list.forEachIndexed { i, t ->
                    if (i % 2 == 0) {
                        rowEl = row(ctx).apply { gravity = Gravity.TOP }
                        // Rows fill the width and wrap their height; every row but the first gets
                        // a 10 dp gap above it.
                        addView(rowEl, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (i == 0) 0 else dp(10) })
                    }
                    val cell = col(ctx).apply { pad(14, 14); press(C.card, 18, C.line); tap { t.open() } }
                    cell.addView(ctx.text(t.icon, 26f))
                    cell.addView(ctx.text(t.name, 15f, C.text, BOLD, 1).apply { margins(t = 8) })
                    cell.addView(ctx.text(t.desc, 12f, C.sub, lines = 2).apply {
                        margins(t = 2)
                    })
                    // Width 0 with weight 1 splits the row evenly between cells. The !! holds
                    // because index 0 always creates a row before any cell is added. Only the
                    // right-hand cell gets a left margin.
                    rowEl!!.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (i % 2 == 1) leftMargin = dp(10)
                    })
                    // 奇数个：补一个空格占位，保持两列等宽。
                    if (i == list.size - 1 && list.size % 2 == 1) rowEl!!.addView(View(ctx),
                        LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(10) })
                }
            }
        }
    }
}
