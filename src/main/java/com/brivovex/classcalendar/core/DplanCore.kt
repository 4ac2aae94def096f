/*
 * Turns coursework and exams into day-by-day study plans, using ISO date strings (only the first
 * 10 characters are parsed) and minute counts held as Double. For assignments, ruleSteps picks a
 * keyword template and sizes its steps, draftUnits turns the steps into Units with deadlines, and
 * place spreads those Units over usable days under a daily cap. For exams, courseUnits builds
 * review units per course, and buildReview fills the days before each exam while tracking each
 * day's load. replanUnits gathers unfinished, non-fixed Recs back into Units, so they can be
 * placed again. Calls share no state, but Unit.min is mutable and replanUnits adds to it.
 */
package com.brivovex.classcalendar.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Demand-based planning 的纯算法核心层，不依赖 Android 或存储。
 */
object DplanCore {

    /**
     * Indexed by wd() - 1, so Monday maps to index 0 and Sunday to index 6.
     */
    const val WD = "一二三四五六日"

    // ===== 日期工具 =====

    fun d(k: String): LocalDate = LocalDate.parse(k.substring(0, 10))

    /**
     * A negative n moves backward; place and buildReview rely on add(x, -1) to get the day before
     * a deadline.
     */
    fun add(k: String, n: Int): String = d(k).plusDays(n.toLong()).toString()

    fun wd(k: String): Int = d(k).dayOfWeek.value // 周一=1 ... 周日=7

    /**
     * Positive when b is after a, so diff(a, b) > 0 reads as "a is earlier than b".
     */
    fun diff(a: String, b: String): Int = ChronoUnit.DAYS.between(d(a), d(b)).toInt()

    /**
     * Gives month, day and a one-character weekday taken from WD.
     */
    fun md(k: String): String {
        val date = d(k)
        return "${date.monthValue}月${date.dayOfMonth}日 周${WD[wd(k) - 1]}"
    }

    /** 时刻换算。'HH:MM' + 分钟偏移，封顶 23:30（传空默认 20:00）。 */
    fun hm(t: String?, plus: Int = 0): String {
        // A blank input uses 20:00, and a missing or non-numeric hour or minute falls back to 20
        // or 0; for example "22:45" with plus=60 gives 1425 minutes, which is capped to 1410, or
        // 23:30.
        val parts = (if (t.isNullOrBlank()) "20:00" else t).split(":")
        val total = minOf(
            (parts.getOrNull(0)?.toIntOrNull() ?: 20) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0) + plus,
            23 * 60 + 30
        )
        return "%02d:%02d".format(total / 60, total % 60)
    }

    /**
     * Rounds first, so 59.6 gives "1 小时", 120 gives "2 小时" with no minute part, and 125.4 gives "2
     * 小时 5 分钟".
     */
    fun mins(x: Double): String {
        val m = x.roundToInt()
        return if (m >= 60) "${m / 60} 小时${if (m % 60 != 0) " ${m % 60} 分钟" else ""}" else "$m 分钟"
    }

    // ===== 准备期起点 =====

    /** 21:00 及之后从明天开始排。 */
    fun startDay(today: String, hour: Int): String = if (hour >= 21) add(today, 1) else today

    /**
     * Both ends are included, skip holds ISO weekday numbers 1..7, and the scan stops after 400
     * days; the result is empty when to is before from.
     */
    fun daysBetween(from: String, to: String, skip: List<Int>): List<String> {
        val out = ArrayList<String>()
        if (diff(from, to) < 0) return out
        var d = from
        var g = 0
        while (diff(d, to) >= 0 && g < 400) {
            if (wd(d) !in skip) out.add(d)
            d = add(d, 1)
            g++
        }
        return out
    }

    // ===== 容量填充 =====

    /**
     * 把带时限的单元填进可用天。
     * min=需分钟，before=须在此日之前完成。
     * 可用天截到最早的 before 之前；排不下时溢出到单元能用的最后一天，并标记 tight。
     */
    fun place(units: List<Unit>, start: String, perDay: Int, skip: List<Int>): Placed {
        val total = units.sumOf { it.min }
        var earliest = ""
        // Keeps the earliest before across all units, because the spread must end before the first
        // deadline.
        for (u in units) if (earliest.isEmpty() || diff(u.before, earliest) > 0) earliest = u.before
        val end = add(earliest, -1)
        var spread = daysBetween(start, end, skip)
        // When no usable day exists, one fallback day is used: the day before the earliest
        // deadline if start is earlier than it, otherwise start itself.
        if (spread.isEmpty()) spread = listOf(if (diff(start, earliest) > 0) add(earliest, -1) else start)

        // Example: 300 minutes over 4 days with perDay 60 gives ceil(75) = 75, which exceeds 60,
        // so the plan is tight from the start.
        var cap = max(ceil(total / spread.size), min(perDay.toDouble(), 30.0))
        var tight = cap > perDay
        // Raises a small cap to at least 40, or to perDay if that is lower: 100 minutes over 5
        // days with perDay 90 gives 20, then 30, then 40.
        if (!tight) cap = min(perDay.toDouble(), max(cap, min(perDay.toDouble(), 40.0)))

        val segs = ArrayList<Seg>()
        // room and di carry over between units, so the next unit starts on the day where the
        // previous one stopped.
        var room = cap // 当天剩余可排分钟
        var di = 0
        for (u in units) {
            var rem = u.min
            val alloc = ArrayList<Pair<String, Double>>()
            var last = spread.size - 1
            // Backs last up to the final spread day that is strictly before this unit's deadline,
            // stopping at index 0.
            while (last > 0 && diff(spread[last], u.before) <= 0) last--
            while (rem > 0) {
                // After the last allowed day, or on it without enough room, the remainder is
                // forced onto that day beyond the cap and the plan is flagged tight.
                if (di > last) {
                    room = max(room, rem)
                    di = last
                    tight = true
                } else if (di == last && room < rem) {
                    room = max(room, rem)
                    tight = true
                }
                val take = minOf(rem, room)
                // Avoids a sliver under 15 minutes when more work remains and a later day exists;
                // it moves to the next day with a full cap.
                if (take < 15 && rem > take && di < last) {
                    di++; room = cap; continue
                }
                alloc.add(spread[di] to take)
                rem -= take
                room -= take
                // A day with under 15 minutes left is treated as full.
                if (room < 15 && di < last) {
                    di++; room = cap
                }
            }
            // part counts 1..n only when a unit spans several days; otherwise it is 0.
            alloc.forEachIndexed { n, a ->
                segs.add(Seg(u, a.first, a.second, if (alloc.size > 1) n + 1 else 0, alloc.size))
            }
        }
        return Placed(segs, tight, cap, spread.size, total)
    }

    /**
     * Rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
     */
    private fun jsRound(x: Double): Int = floor(x + 0.5).toInt()

    // ===== 规则分拆 =====

    /**
     * 按关键词选模板分拆步骤。[title, mins, note]。
     * 提到小组时插入分工步骤；按字数或页数放大中间步骤的估时。
     */
    fun ruleSteps(title: String, req: String, daysLeft: Int, perDay: Int): List<Step> {
        val s = "$title $req"
        // The first matching template in TPL order wins, so a title that hits several keyword
        // groups takes the earlier one.
        val tpl = TPL.firstOrNull { it.re.containsMatchIn(s) }
        // Copies the triples into mutable Steps, so the scaling below never changes the shared
        // templates.
        val st = (tpl?.steps ?: DEF).map { Step(it.first, it.second, it.third) }.toMutableList()
        if (Regex("小组|组队|分组|团队|组员").containsMatchIn(s)) {
            // Inserted as the second step, right after reading the requirements.
            st.add(1, Step("小组分工", 20, "谁做哪部分、什么时候汇总，在群里定下来"))
        }
        var scale = 1.0
        // A 4–5 digit word count takes precedence over pages: "6000字" gives scale 2.0, and "45页"
        // gives 3.0, which is capped to 2.5.
        Regex("(\\d{4,5})\\s*字").find(s)?.let {
            scale = min(3.0, max(1.0, it.groupValues[1].toDouble() / 3000))
        } ?: Regex("(\\d{2,3})\\s*页").find(s)?.let {
            scale = min(2.5, max(1.0, it.groupValues[1].toDouble() / 15))
        }
        if (scale != 1.0) {
            for (j in st.indices) {
                // Only the middle steps scale, each rounded to a multiple of 5; for example 150 at
                // scale 2.0 becomes 300.
                if (j in 1 until st.size - 1) {
                    st[j].m = jsRound(st[j].m * scale / 5.0) * 5
                }
            }
        }
        // 总估时超过可用时间的 1.3 倍时按比例压缩，每步至少 15 分钟
        val budget = max(1, daysLeft) * perDay * 1.3
        val sum = st.sumOf { it.m }.toDouble()
        if (sum > budget) {
            for (x in st) {
                // The 15-minute floor can leave the sum above budget.
                x.m = max(15, jsRound(x.m * budget / sum / 5.0) * 5)
            }
        }
        return st
    }

    /** 把步骤包成 Unit。除最后一步外都须在截止日之前完成。 */
    fun draftUnits(title: String, due: String, steps: List<Step>): List<Unit> {
        // due is a date, optionally followed by one separator and a time that drop(11) extracts.
        val dl = due.substring(0, 10)
        // 截止时刻在 00～11 点时，最后一步也须在截止日之前完成；否则截止日当天也可排。
        val hh = due.drop(11)
        // before is exclusive, so setting it to the day after due lets the last step fall on the
        // due day itself.
        val lastDay = if (Regex("^(0\\d|1[01]):").containsMatchIn(hh)) dl else add(dl, 1)
        // Keys run s0, s1, …; a non-positive estimate becomes 30, and any estimate under 10 is
        // raised to 10.
        return steps.mapIndexed { i, st ->
            Unit(
                unit = "s$i",
                ord = i,
                min = max(10, if (st.m > 0) st.m else 30).toDouble(),
                before = if (i == steps.size - 1) lastDay else dl,
                subject = "$title｜${i + 1}. ${st.t}",
                note = st.d
            )
        }
    }

    /** 课程复习拆解。按固定模板拆；w 越大单元越长、模拟题越多。 */
    fun courseUnits(e: Exam, block: Int): List<Unit> {
        val out = ArrayList<Unit>()
        // A non-positive w falls back to 2.
        val w = if (e.w > 0) e.w else 2
        val modules = listOf(
            "梳理整本书的知识框架",
            "过一遍课件 / 课本（前半）",
            "过一遍课件 / 课本（后半）",
            "重点公式、概念整理成一页"
        )
        // With four modules and w of at least 1, n is always 4 and span is 1, so each module
        // becomes its own unit.
        val n = max(2, min(modules.size, w * 3 + 3))
        val span = ceil(modules.size.toDouble() / n).toInt()
        var i = 0
        while (i < modules.size) {
            // Only the subject is cut to 28 characters; the note keeps the full module list.
            val names = modules.subList(i, min(modules.size, i + span)).joinToString("、")
            // Key, ord and before are left empty because buildReview replaces them.
            out.add(
                Unit(
                    "", 0,
                    block * (if (w >= 3) 1.5 else 1.0), "",
                    "复习｜${e.course}：${names.take(28)}${if (names.length > 28) "…" else ""}",
                    "过一遍：$names。合上书能讲出来才算过"
                )
            )
            i += span
        }
        out.add(
            Unit(
                "", 0,
                block.toDouble(), "", "复习｜${e.course}：整理错题和易错点",
                "把作业、练习里错过的再做一遍"
            )
        )
        // w=2 gives one mock paper and w=4 gives three; papers are numbered only when w > 2, and
        // each lasts at least 90 minutes.
        val pastN = max(1, w - 1)
        for (p in 0 until pastN) {
            out.add(
                Unit(
                    "", 0,
                    max(block, 90).toDouble(), "",
                    "复习｜${e.course}：做一套往年题 / 模拟题${if (w > 2) "（${p + 1}）" else ""}",
                    "限时做，做完对答案，错的记下来"
                )
            )
        }
        return out
    }

    // ===== 考试复习规划 =====

    /**
     * 按考试日期排复习：每门考试前一天放「考前回顾」；其余单元排在考前至少两天（没有则一天）的可用天里。
     * 单元长度 45 分钟，每天可用 ≥120 分钟时为 60 分钟。
     */
    fun buildReview(exams: List<Exam>, today: String, start: String, perDay: Int, skip: List<Int>): Review? {
        class Q(val e: Exam, val i: Int, val units: List<Unit>)

        // Keeps only exams strictly after today; sorting ISO date strings gives chronological
        // order.
        val es = exams.filter { it.course.isNotBlank() && it.date.length >= 10 && diff(today, it.date) > 0 }
            .sortedBy { it.date }
        if (es.isEmpty()) return null
        val block = if (perDay >= 120) 60 else 45
        val qs = ArrayList<Q>()
        es.forEachIndexed { i, e ->
            val us = courseUnits(e, block)
            // ord = i*100+k keeps each exam's units in order and grouped by exam; before is the
            // exam date.
            qs.add(Q(e, i, us.mapIndexed { k, u -> Unit("e${i}u$k", i * 100 + k, u.min, e.date, u.subject, u.note) }))
        }
        // The window ends the day before the last exam.
        val days = daysBetween(start, add(es.last().date, -1), skip)
        val load = HashMap<String, Double>()
        val segs = ArrayList<Seg>()
        fun put(d: String, m: Double, u: Unit) {
            load[d] = (load[d] ?: 0.0) + m
            segs.add(Seg(u, d, m))
        }
        var tight = false

        // ① 考前回顾：放在每门考试前一天
        for (q in qs) {
            val lastDay = add(q.e.date, -1)
            // The pre-exam review can land on a skipped weekday as long as it is not before start;
            // min(60, block) always equals block, and ord …99 puts it last among that exam's
            // items.
            if (days.contains(lastDay) || diff(start, lastDay) >= 0) {
                put(lastDay, min(60, block).toDouble(), Unit("e${q.i}last", q.i * 100 + 99, 0.0, q.e.date,
                    "复习｜${q.e.course}：考前回顾", "只看知识框架、公式和错题，不做新题，早点睡"))
            }
        }
        // ② 复习单元：各单元按序号均匀分到窗口里的起始天，从起始天往后找有空的天
        class Wish(val u: Unit, val at: Int, val win: List<String>)
        val wish = ArrayList<Wish>()
        for (q in qs) {
            /**
             * Prefers days at least two days before the exam.
             */
            var win = days.filter { diff(it, q.e.date) >= 2 }
            if (win.isEmpty()) win = days.filter { diff(it, q.e.date) >= 1 } // 没有就放宽到考前至少一天
            if (win.isEmpty()) { tight = true; continue } // 没有可用天
            /**
             * Spreads start positions evenly: 5 units over 10 days start at indexes 0, 2, 4, 6 and
             * 8.
             */
            q.units.forEachIndexed { k, u ->
                wish.add(Wish(u, floor(k.toDouble() * win.size / q.units.size).toInt(), win))
            }
        }
        // Sorts by start day, then ord, so earlier wishes claim capacity first.
        wish.sortWith(compareBy({ it.win[it.at] }, { it.u.ord })) // 起始天越早越先排
        for (r in wish) {
            var rem = r.u.min
            var wi = r.at
            while (rem > 0) {
                // Any remainder goes onto the last window day, even above perDay.
                if (wi >= r.win.size) { put(r.win.last(), rem, r.u); tight = true; break } // 窗口用完：剩余压到最后一天
                val d = r.win[wi]
                val free = perDay - (load[d] ?: 0.0)
                // A day is used only if it has at least 25 free minutes, or enough for a smaller
                // remainder.
                if (free >= minOf(25.0, rem)) {
                    val take = minOf(free, rem)
                    put(d, take, r.u); rem -= take
                }
                wi++
            }
        }

        // ③ 按日期、序号输出
        val sorted = segs.sortedWith(compareBy({ it.day }, { it.u.ord }))
        return Review(es, sorted, tight, days.size)
    }

    // ===== 重排 =====

    /**
     * 从已排事件中取出未完成的非固定事件，按 unit 合并成可重排的单元。
     * its: 已排事件
     * due:  截止日期（事件没有 before 时使用）
     * today: 今日日期
     * force: 没有过期事件也重排
     * 返回 (过期未完成条数, 单元) 或 null（无需重排）。同一 unit 的多段合并，ord 取排序后的首段，估时累加。
     */
    fun replanUnits(
        its: List<Rec>,
        due: String,
        today: String,
        force: Boolean,
    ): Pair<Int, List<Unit>>? {
        val live = its.filter { !it.fixed }                             // 固定事件不参与重排
        // Compares the first 10 characters as strings, which works for ISO dates.
        val late = live.count { !it.done && it.eventTime.take(10) < today }
        if (late == 0 && !force) return null
        // Sorting by ord first means a unit's earliest segment supplies its ord, before and
        // subject.
        val leftover = live.filter { !it.done }.sortedWith(compareBy({ it.ord }, { it.eventTime }))
        val segs = ArrayList<Unit>()
        val uMap = HashMap<String, Unit>() // unit→单元
        val pctRe = Regex("（\\d+/\\d+）$") // 去掉标题末尾的「（n/m）」
        for (r in leftover) {
            // Events with no unit key stay separate, keyed by their own id.
            val unitKey = r.unit.ifEmpty { r.id }
            val ex = uMap[unitKey]
            if (ex != null) { ex.min += (if (r.est > 0) r.est else 30).toDouble(); continue } // 同一 unit 的多段合并，估时累加
            // A missing before falls back to the due date; the "（n/m）" part suffix is removed, and
            // only the note's first line is kept.
            val u = Unit(unitKey, r.ord, (if (r.est > 0) r.est else 30).toDouble(), r.before.ifEmpty { due.take(10) }, pctRe.replace(r.subject, ""), r.note.split("\n")[0])
            uMap[unitKey] = u
            segs.add(u)
        }
        // Returns the late count even when force triggered the replan.
        return late to segs
    }

    // ===== 类型 =====

    /** 可排单元：unit=单元键，ord=排序序号，min=估时（分钟），before=须在此日之前完成 */
    class Unit(
        val unit: String,
        val ord: Int,
        var min: Double,
        val before: String,
        val subject: String,
        val note: String,
    )

    /** 已排事件：重排时的输入；unit 相同的多段合并为一个单元。 */
    class Rec(
        val id: String,
        val eventTime: String,
        val done: Boolean,
        val fixed: Boolean,
        val ord: Int,
        val est: Int,
        val before: String,
        val unit: String,
        val subject: String,
        val note: String,
    )

    /** 排到某天的一段。part=第几段（未拆分为 0），parts=共几段。 */
    class Seg(val u: Unit, val day: String, val min: Double, val part: Int = 0, val parts: Int = 0)

    class Placed(
        val segs: List<Seg>,
        val tight: Boolean,   // 有单元排不下，超出了每日容量
        val cap: Double,      // 每天排入的分钟上限
        val days: Int,        // 可用天数
        val total: Double,    // 总分钟
    )

    /**
     * Holds a step's title, estimated minutes and note; m is var because ruleSteps rescales it.
     */
    class Step(var t: String, var m: Int, var d: String)

    class Exam(val course: String, val date: String, val time: String = "09:00", val w: Int = 2) // w 决定复习单元的长度和模拟题套数

    /**
     * days is the number of usable days in the review window.
     */
    class Review(val exams: List<Exam>, val segs: List<Seg>, val tight: Boolean, val days: Int)

    // ===== 规划模板（[关键词, [[步骤, 分钟, 说明]...]]） =====

    private class Tpl(val re: Regex, val steps: List<Triple<String, Int, String>>)

    /**
     * Case-insensitive, so "SQL", "PPT" and "Python" also match.
     */
    private fun re(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    /**
     * Order sets priority; the broad homework keywords come last.
     */
    private val TPL: List<Tpl> = listOf(
        Tpl(re("数据库|sql|可视化|系统|程序|代码|编程|开发|网站|网页|app|小程序|爬虫|算法|python|java|c\\+\\+|前端|后端|接口"), listOf(
            Triple("读懂要求，列出要交的东西", 20, "评分点、提交格式、截止时间列成一张清单"),
            Triple("设计方案", 60, "表结构 / 模块划分 / 页面草图先画出来"),
            Triple("搭环境、准备数据", 60, "建库建表、导入测试数据，或把开发环境跑起来"),
            Triple("实现核心功能", 150, "先把最主要的功能跑通，别急着美化"),
            Triple("做可视化 / 界面", 90, "图表或页面，能拿出来演示"),
            Triple("测试、修 bug", 60, "对照清单逐条自测"),
            Triple("写文档 / 报告", 60, "设计思路、运行截图、遇到的问题"),
            Triple("检查并提交", 20, "对照第一步的清单逐项打勾后提交"))),
        Tpl(re("ppt|汇报|展示|答辩|演讲|presentation|路演"), listOf(
            Triple("读懂要求，定主题", 20, "时长、页数、评分点"),
            Triple("收集素材", 60, "数据、图片、案例"),
            Triple("定大纲", 30, "每页讲什么先写成提纲"),
            Triple("做 PPT", 120, "先把内容放上去，再统一样式"),
            Triple("写讲稿", 45, "每页 2～3 句要说的话"),
            Triple("排练两遍", 40, "掐时间，卡壳的地方改"),
            Triple("检查并提交", 15, "文件名、格式按要求"))),
        Tpl(re("实验|实训|测量|上机"), listOf(
            Triple("预习实验原理", 40, "看懂步骤和要记录的数据"),
            Triple("整理实验数据", 60, "数据表、单位、有效数字"),
            Triple("处理数据、画图", 60, "计算、误差分析、图表"),
            Triple("写实验报告", 90, "目的、原理、步骤、结果、讨论"),
            Triple("检查并提交", 15, "格式、签名、截图"))),
        Tpl(re("论文|报告|综述|调研|读书|心得|小论文|文章|essay|作文|案例分析|策划"), listOf(
            Triple("读懂要求，定题目", 30, "字数、格式、评分点，定一个能写的题目"),
            Triple("查资料", 90, "找 5～8 篇能引用的资料，记下出处"),
            Triple("列提纲", 40, "每一部分要说什么写成一句话"),
            Triple("写初稿（上）", 120, "先写完前一半，不求完美"),
            Triple("写初稿（下）", 120, "写完剩下的部分和结尾"),
            Triple("修改", 60, "逻辑、例子、错别字"),
            Triple("格式和参考文献", 40, "按要求排版，参考文献格式统一"),
            Triple("检查并提交", 15, "查重 / 文件名 / 提交方式"))),
        Tpl(re("习题|作业|练习|题|卷"), listOf(
            Triple("先过一遍题目", 15, "标出会的、不会的"),
            Triple("做完会的", 60, "先拿下能拿的分"),
            Triple("攻克不会的", 60, "翻书、看例题、问同学"),
            Triple("订正、整理", 25, "错的地方记到错题本"),
            Triple("检查并提交", 10, "拍照 / 上传 / 交到哪里"))))

    /**
     * Fallback steps used when no template keyword matches.
     */
    private val DEF: List<Triple<String, Int, String>> = listOf(
        Triple("读懂要求，列出要交的东西", 20, "评分点、格式、截止时间"),
        Triple("收集材料", 60, "需要的资料、数据、工具"),
        Triple("完成主体", 150, "最主要的部分先做出来"),
        Triple("完善细节", 60, "补全、修改、润色"),
        Triple("检查并提交", 15, "对照要求逐条检查后提交"))
}
