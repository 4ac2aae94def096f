/*
 * Turns a stored event log into a personal rhythm model and uses it to pick the single next thing
 * to do, schedule reminders and build a weekly review. Events go through credible() for weighting,
 * then learn() builds a Model of decayed hour and weekday weights, per-day completion counts,
 * homework lead times and style show/accept counts. model() caches this device's Model until
 * record() or touch() sets the dirty flag, publishes it under the device id and merges it with
 * other devices' models. suggest(), nudges() and weekly() all read the merged Model, and streak(),
 * goal() and bestHours() are shared helpers for them.
 */
package com.brivovex.classcalendar.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.ceil
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习教练：从事件日志学出个人节奏（时段、每日完成量、风格采纳率），
 * 挑出现在最该做的一件事并给出开始方式，另有定时提醒和周复盘。
 */
object Coach {
    const val LOG = "coach_log_v1"
    const val OPTS = "coach_opts_v1"
    const val SYNC = "coach_v1"
    private const val MIN = 60_000L
    private const val HOUR_MS = 3_600_000L
    private const val DAY = 86_400_000L
    private const val LOG_DAYS = 60

    val STYLES = listOf("step", "deadline", "streak", "progress")
    private val DO_RE = Regex("作业|报告(?!会|厅)|习题|练习|论文|ppt|PPT|复习|预习|背诵|背单词|单词|阅读|读书|笔记|整理|提交|上交|打卡|写|填|交|做|改|准备|报名|缴费|打印|签字|看完|刷题|错题")
    private val MEET_RE = Regex("会议|大会|例会|班会|年会|晚会|座谈|讲座|论坛|典礼|仪式|宣讲|培训|比赛|竞赛|演出|集合|面试|答辩|聚餐|聚会|观影|升旗|报告会|报告厅|研讨|沙龙|见面会|分享会|交流会|发布会|招聘会|运动会|开幕|闭幕|彩排|排练|值班|门诊|牙医|体检|活动")
    private val PREP_RE = Regex("作业|习题|论文|ppt|PPT|报名|缴费|提交|上交|填写|填表|材料|讲稿|演讲稿|稿子|复习|预习|背诵")

    private fun Long.ldt(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), T.BJ)
    private fun LocalDateTime.epoch(): Long = atZone(T.BJ).toInstant().toEpochMilli()
    private fun LocalDate.key(): String = T.key(this)
    private fun String.addDays(n: Int): String = T.addDays(this, n)
    /**
     * Rounds half up to one decimal, for example 2.45 becomes 2.5 through round(24.5) = 25.
     */
    private fun Double.r1(): Double = Math.round(this * 10) / 10.0
    /**
     * Callers must pass a non-empty list; goal() and weekly() only call this with at least three
     * values.
     */
    private fun List<Double>.median(): Double {
        val s = sorted(); val m = s.size / 2
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    /** 保留一位小数；整数时不带小数点 */
    private fun Double.fmt(): String {
        // For example, 3.04 rounds to 3.0 and prints as "3", while 2.45 prints as "2.5".
        val r = r1()
        return if (r == Math.floor(r)) r.toLong().toString() else r.toString()
    }

    /** 周日=0，周一=1 … 周六=6 */
    private fun LocalDateTime.wd() = dayOfWeek.value % 7

    /**
     * Credited event: w is its weight after credibility rules, why records the reason a weight was
     * lowered, and d and m carry the deadline and minutes through from the event.
     */
    class Cr(val t: Long, val k: String, val y: String, var w: Double, val d: Long, val m: Int = 0, var why: String = "")

    /** 可信度分级：30 分钟内被撤销记 0，超期 7 天以上才完成记 0.5，快速连点封顶 0.3 */
    fun credible(log: List<Ev>): List<Cr> {
        /**
         * Sorting by time is required because the undo scan below and the burst scan both walk
         * forward and stop at the first event outside their window.
         */
        val evs = log.sortedBy { it.t }
        val out = mutableListOf<Cr>()
        for ((i, e) in evs.withIndex()) {
            when (e.e) {
                "done" -> {
                    // 30 分钟内同键被撤销 = 误触
                    var undo = false
                    for (j in i + 1 until evs.size) {
                        val u = evs[j]
                        // Only undo events within 30 minutes after the done event are checked; the
                        // scan stops at the first later event outside that window.
                        if (u.t - e.t > 30 * MIN) break
                        if (u.e == "undo" && u.k == e.k) { undo = true; break }
                    }
                    var why = if (undo) "undo" else ""
                    var w = if (undo) 0.0 else 1.0
                    // The late rule is skipped when d is 0 (no deadline) and is never applied to
                    // an undone event.
                    if (w > 0 && e.d > 0 && e.t - e.d > 7 * DAY) { w = 0.5; why = "late" }
                    out += Cr(e.t, e.k, e.y, w, e.d, why = why)
                }
                "flow" -> {
                    // 自习室计时：≥2 分钟才计，每 25 分钟记 1，封顶 2
                    val w = if (e.m >= 2) minOf(2.0, e.m / 25.0) else 0.0
                    out += Cr(e.t, e.k, "flow", w, 0, m = e.m)
                }
                "pomo" -> {
                    // 番茄钟：≥10 分钟算一次专注
                    val w = if (e.m >= 10) minOf(2.0, (if (e.m > 0) e.m else 25) / 25.0) else 0.0
                    out += Cr(e.t, e.k, "pomo", w, 0, m = e.m)
                }
                "habit" -> {
                    out += Cr(e.t, e.k, "habit", 0.5, 0)
                }
            }
        }
        // 连点降权：90 秒内 ≥4 条时，从第 3 条起权重封顶 0.3
        val taps = out.filter { it.y != "pomo" && it.y != "habit" && it.y != "flow" && it.w > 0 }
        for ((i, t) in taps.withIndex()) {
            var n = 0
            for (j in i until taps.size) { if (taps[j].t - t.t <= 90_000L) n++ else break }
            // For example, five taps within 60 seconds give n = 5, so the third to fifth taps drop
            // to 0.3 and the first two keep their weight.
            if (n >= 4) for (j in i + 2 until i + n) if (taps[j].w > 0.3) { taps[j].w = 0.3; taps[j].why = "burst" }
        }
        return out
    }

    /** 事件 + 当前时刻 → 你的节奏 */
    fun learn(log: List<Ev>, now: Long): Model {
        val today = now.ldt().toLocalDate()
        val tk = today.key()
        // Events older than 60 days before now are ignored for the hour, weekday and day
        // statistics.
        val cut = now - LOG_DAYS * DAY
        val m = Model(at = now)
        for (c in credible(log.filter { it.t >= cut })) {
            val dt = c.t.ldt()
            val age = (now - c.t).toDouble() / DAY
            // Older events count less toward the hour and weekday profiles, for example an event
            // 10 days old keeps about 0.74 of its weight; n and day stay undecayed.
            val decay = 0.97.pow(maxOf(0.0, age))
            // Counted before the zero-weight skip so that undone taps from the last 14 days still
            // add to sus.
            if ((c.why == "burst" || c.why == "undo") && age <= 14) m.sus++
            if (c.w <= 0) continue
            m.h[dt.hour] += c.w * decay
            m.w[dt.wd()] += c.w * decay
            m.n += c.w
            val dk = dt.toLocalDate().key()
            // Per-day totals are only kept for keys that compare at or after the key 27 days
            // before today, giving roughly four weeks for streak, goal and weekly.
            if (dk >= tk.addDays(-27)) m.day[dk] = ((m.day[dk] ?: 0.0) + c.w).r1()
            // Lead time is deadline minus completion in hours, kept only for full-weight homework
            // completions with a deadline in the last 30 days.
            if (c.y == "作业" && c.d > 0 && c.w >= 1.0 && age <= 30)
                m.lead += ((c.d - c.t).toDouble() / HOUR_MS).r1()
        }
        // 各风格的展示/采纳次数
        for (e in log) {
            // Style statistics read the raw log rather than credible(), and only the four known
            // style names are counted.
            if (e.t < cut || e.s !in STYLES) continue
            val s = m.sty.getOrPut(e.s) { intArrayOf(0, 0) }
            when (e.e) {
                "show" -> s[0]++
                "acc" -> s[1]++
            }
        }
        repeat(24) { m.h[it] = m.h[it].r1() }
        repeat(7) { m.w[it] = m.w[it].r1() }
        // credible() returns events in time order, so removing from the front drops the oldest
        // lead times.
        while (m.lead.size > 30) m.lead.removeAt(0) // 只留近 30 次
        return m
    }

    fun combine(models: List<Model?>): Model {
        // The merged model has at = 0; sums are plain adds, and day values are re-rounded after
        // each add.
        val m = Model(at = 0)
        for (x in models.filterNotNull()) {
            repeat(24) { m.h[it] += x.h[it] }
            repeat(7) { m.w[it] += x.w[it] }
            for ((k, v) in x.day) m.day[k] = ((m.day[k] ?: 0.0) + v).r1()
            m.lead.addAll(x.lead)
            for ((s, c) in x.sty) { val t = m.sty.getOrPut(s) { intArrayOf(0, 0) }; t[0] += c[0]; t[1] += c[1] }
            m.sus += x.sus
            m.n += x.n
        }
        return m
    }

    class Model(
        val h: DoubleArray = DoubleArray(24),
        val w: DoubleArray = DoubleArray(7),
        val day: MutableMap<String, Double> = HashMap(),
        val lead: MutableList<Double> = ArrayList(),
        val sty: MutableMap<String, IntArray> = HashMap(),
        var sus: Int = 0,
        var n: Double = 0.0,
        var at: Long = 0
    ) {
        /**
         * v = 1 is the version marker that of() requires, so an object written with any other v is
         * ignored when read back.
         */
        fun json(): JSONObject = JSONObject().put("v", 1).put("at", at)
            .put("h", JSONArray(h.toList()))
            .put("w", JSONArray(w.toList()))
            .put("day", JSONObject().apply { day.forEach { (k, v) -> put(k, v) } })
            .put("lead", JSONArray(lead))
            .put("sty", JSONObject().apply { sty.forEach { (k, v) -> put(k, JSONArray(v.toList())) } })
            .put("sus", sus).put("n", n)

        companion object {
            fun of(o: JSONObject?): Model? {
                if (o == null || o.optInt("v") != 1) return null
                return Model(at = o.optLong("at")).apply {
                    // Arrays longer than 24 or 7 are truncated and missing slots stay 0.
                    o.optJSONArray("h")?.let { a -> repeat(minOf(24, a.length())) { h[it] = a.optDouble(it, 0.0) } }
                    o.optJSONArray("w")?.let { a -> repeat(minOf(7, a.length())) { w[it] = a.optDouble(it, 0.0) } }
                    o.optJSONObject("day")?.let { d -> d.keys().forEach { k -> day[k] = d.optDouble(k, 0.0) } }
                    o.optJSONArray("lead")?.let { a -> repeat(a.length()) { lead += a.optDouble(it, 0.0) } }
                    o.optJSONObject("sty")?.let { d -> d.keys().forEach { k -> val a = d.optJSONArray(k); sty[k] = intArrayOf(a?.optInt(0) ?: 0, a?.optInt(1) ?: 0) } }
                    sus = o.optInt("sus")
                    n = o.optDouble("n", 0.0)
                }
            }
        }
    }

    fun streak(m: Model, now: Long): Streak {
        val ldt = now.ldt()
        val tk = ldt.toLocalDate().key()
        // 今天还没完成时从昨天往前数
        var k = if ((m.day[tk] ?: 0.0) >= 1) tk else tk.addDays(-1)
        var n = 0
        // The 400 cap bounds the loop.
        while ((m.day[k] ?: 0.0) >= 1 && n < 400) { n++; k = k.addDays(-1) }
        val today = m.day[tk] ?: 0.0
        // atRisk means a streak of at least two days with nothing full done today at 19:00 or
        // later.
        return Streak(n, today, n >= 2 && today < 1 && ldt.hour >= 19)
    }

    /** 弹性小目标：近两周中位 ×1.1，夹在 2–8 */
    fun goal(m: Model, now: Long): Goal {
        val tk = now.ldt().toLocalDate().key()
        // Only the 14 days before today with positive totals are used, and today itself is
        // excluded.
        val vals = (1..14).mapNotNull { m.day[tk.addDays(-it)] }.filter { it > 0 }
        val cap = if (vals.size >= 3) vals.median() else 2.5 // 数据不足时默认 2.5
        // Example: a median of 3 gives ceil(3.3) = 4; with fewer than three days, 2.5 gives
        // ceil(2.75) = 3; results are clamped to 2 through 8.
        val target = Math.max(2, Math.min(8, ceil(cap * 1.1).toInt()))
        val done = m.day[tk] ?: 0.0
        return Goal(target, done.r1(), cap.r1(), done >= target)
    }

    /** 你状态最好的两个小时（7–23 点），数据不够返回空 */
    fun bestHours(m: Model): List<Int> {
        // A total decayed weight under 5 is treated as too little data.
        if (m.h.sum() < 5) return emptyList()
        return (7..23).sortedByDescending { m.h[it] }.take(2).filter { m.h[it] > 0 }
    }

    /** 按平滑采纳率 (acc+1)/(show+2) 选风格；15% 概率随机探索 */
    fun pickStyle(m: Model, cands0: List<String>, rnd: Double = Math.random()): String {
        val cands = if (cands0.isEmpty()) STYLES else cands0
        // The exploration index comes from rnd itself: rnd below 0.15 maps to (rnd*100) in 0..14,
        // taken modulo the candidate count.
        if (rnd < 0.15) return cands[(rnd * 100).toInt() % cands.size]
        // An unseen style scores 0.5, so a style shown 8 times and accepted 3 times (4/10 = 0.4)
        // loses to an untried one.
        fun mean(s: String): Double { val c = m.sty[s] ?: intArrayOf(0, 0); return (c[1] + 1.0) / (c[0] + 2.0) }
        var best = cands.firstOrNull() ?: return "step"
        var bm = mean(best)
        for (s in cands.drop(1)) { val mm = mean(s); if (mm > bm) { best = s; bm = mm } }
        return best
    }

    // ── 岛上条目判断 ─────────────────────────────────────────

    fun busyNow(ranked: List<Island.Row>): Island.Row? =
        ranked.firstOrNull { it.kind == "item" && it.level == "now" && !doable(it) }

    /**
     * The order of checks matters: exams and homework are doable even if the title matches a
     * meeting word, while meeting-like titles are excluded unless they also name preparation work.
     */
    fun doable(x: Island.Row): Boolean {
        if (x.kind != "item") return false
        if (x.exam || x.type == "作业") return true
        if (x.type == "会议" || x.type == "活动" || x.type == "课程") return false
        if (MEET_RE.containsMatchIn(x.title) && !PREP_RE.containsMatchIn(x.title)) return false
        // An item with no time is doable by default; a timed item needs a task word in its title.
        return x.time.isEmpty() || DO_RE.containsMatchIn(x.title)
    }

    // ── 下一步建议 ─────────────────────────────────────────────

    class Pick(val kind: String, val key: String, val title: String, val type: String = "",
               val reason: String = "", val step: String = "", val level: String = "")
    class Sug(val mode: String, val top: Pick?, val say: String, val style: String,
              val alts: List<Pick>, val streak: Streak, val goal: Goal, val best: List<Int>, val sus: Int)
    class Streak(val days: Int, val today: Double, val atRisk: Boolean)
    class Goal(val target: Int, val done: Double, val cap: Double, val met: Boolean)

    /** 按当前时刻给出下一步：上课、睡觉、休息、空闲或去做排名第一的一件；skip 中未到期的条目不参与 */
    fun suggest(ranked: List<Island.Row>, m: Model, log: List<Ev>, now: Long,
                skip: Map<String, Long> = emptyMap(), rnd: Double = Math.random()): Sug {
        val hour = now.ldt().hour
        val st = streak(m, now)
        val g = goal(m, now)
        val best = bestHours(m)
        /**
         * Sleep covers 23:00 to 04:59; late starts at 22:00 and only scales scores down.
         */
        val sleepHour = hour >= 23 || hour < 5
        val late = hour >= 22
        // 近 2 小时内的专注分钟数
        val pomoMin = credible(log).filter { (it.y == "pomo" || it.y == "flow") && now - it.t < 2 * HOUR_MS }
            .sumOf { if (it.m > 0) it.m else 25 }
        // 正在进行的晚自习
        val evening = ranked.firstOrNull { it.kind == "course" && it.level == "now" && it.evening && it.study }
        /**
         * An ongoing course that is not an evening self-study session takes priority over
         * everything else.
         */
        val cls = ranked.firstOrNull { it.kind == "course" && it.level == "now" && (!it.evening || !it.study) }
        cls?.let {
            return sug(st, g, best, m, "class", Pick("course", it.key, it.title, reason = it.reason, step = "专心听讲，有作业记得随手记下来"),
                "正在上「${it.title}」，手机先放一放 📚")
        }
        busyNow(ranked)?.let {
            return sug(st, g, best, m, "class", Pick("course", it.key, it.title, reason = it.reason, step = "专心把这件事做好，结束了再来"),
                "正在「${it.title}」，专心一点，结束了再来 📌")
        }
        /**
         * Items skipped with an expiry still in the future are left out; a key with no skip entry
         * defaults to 0 and is kept.
         */
        val free = ranked.filter { it.kind == "item" && it.level != "past" && doable(it) && (skip[it.key] ?: 0) <= now }
        /**
         * Late-night sleep advice yields when any free item is late or urgent.
         */
        if (sleepHour && free.none { it.level == "late" || it.level == "urgent" })
            return sug(st, g, best, m, "sleep", null,
                if (st.today >= 1) "今天已经完成 ${st.today.fmt()} 件，够了！早点睡，明天接着来 🌙" else "夜深了，明天再做，睡饱了效率更高 🌙")
        /**
         * Rest after 75 focus minutes yields only to late or in-progress items.
         */
        if (pomoMin >= 75 && free.none { it.level == "late" || it.level == "now" })
            return sug(st, g, best, m, "rest", null, "已经专注 $pomoMin 分钟了，起来走走、喝口水，10 分钟后再继续 🍵")
        if (free.isEmpty() && evening != null)
            return sug(st, g, best, m, "free",
                Pick("pomo", "pomo", "专注 25 分钟", reason = "晚自习时间", step = "挑一门最近吃力的课，复习 25 分钟"),
                "「${evening.title}」时间，作业都做完了？来一个番茄复习一下 📖")
        if (free.isEmpty())
            return sug(st, g, best, m, "free",
                Pick("pomo", "pomo", "专注 25 分钟", reason = "没有急事的时候最适合提前学",
                    step = "挑一门最近吃力的课，复习 25 分钟"),
                if (g.met) "今天的小目标完成了 🎉 剩下的时间留给自己" else "手头没有要赶的事，来一个番茄，预习或者复习一下？")

        /**
         * The peak is floored at a tiny positive value so the division below cannot be by zero.
         */
        val peak = (7..23).maxOf { m.h[it] }.coerceAtLeast(1e-4)
        /**
         * With at least 8 credited completions, scores scale from 0.8 at a zero-weight hour to 1.2
         * at the peak hour, for example 0.8 + 5 * 0.4 / 10 = 1.0 when the current hour has half
         * the peak.
         */
        val boost = if (m.n >= 8) 0.8 + m.h[hour] * 0.4 / peak else 1.0
        val scored = free.map { r ->
            var s = r.score * boost
            if (late && r.level != "late" && r.level != "urgent") s *= 0.4
            if (r.exam) s *= 1.1
            if (evening != null && (r.type == "作业" || r.exam)) s *= 1.5
            r to s
        }.sortedByDescending { it.second }
        /**
         * free is non-empty here because the empty case returned above.
         */
        val top = scored[0].first
        /**
         * step is always a candidate; the other styles are offered only when their message would
         * make sense.
         */
        val cands = mutableListOf("step")
        if (top.level == "late" || top.level == "urgent") cands += "deadline"
        if (st.days >= 2) cands += "streak"
        if (g.done > 0 && !g.met) cands += "progress"
        val style = pickStyle(m, cands, rnd)
        /**
         * The up-to-two alternatives are the next items in score order.
         */
        val pick = Pick("item", top.key, top.title, top.type, top.reason, stepFor(top), top.level)
        val say = if (evening != null)
            "正在「${evening.title}」，正好把「${top.title}」写了 ✍\uFE0F"
        else
            sayFor(style, top, st, g, best, hour)
        return sug(st, g, best, m, "go", pick, say, style,
            scored.drop(1).take(2).map { Pick("item", it.first.key, it.first.title, reason = it.first.reason) })
    }

    /**
     * Bundles the shared streak, goal, best hours and sus count into every result.
     */
    private fun sug(st: Streak, g: Goal, best: List<Int>, m: Model, mode: String, pick: Pick?, say: String,
                    style: String = "", alts: List<Pick> = emptyList()) = Sug(mode, pick, say, style, alts, st, g, best, m.sus)

    private fun stepFor(x: Island.Row) = when {
        x.exam -> "先花 15 分钟把重点过一遍"
        x.type == "作业" -> if (x.level == "late") "先补上最简单的那部分，开个番茄 25 分钟" else "先做 25 分钟，开个番茄，做多少算多少"
        else -> "先做 5 分钟，开了头就不难了"
    }

    private fun sayFor(style: String, x: Island.Row, st: Streak, g: Goal, best: List<Int>, h: Int): String = when (style) {
        "deadline" -> if (x.level == "late") "「${x.title}」已经过期了，现在补上还来得及 💪" else "「${x.title}」${x.reason}，先把它拿下！"
        "streak" -> "已经连续 ${st.days} 天了 🔥 今天做完「${x.title}」就能续上"
        "progress" -> "今天完成 ${g.done.fmt()}/${g.target}，再做「${x.title}」就更近一步"
        else -> if (h in best) "这个点通常是你状态最好的时候，先做「${x.title}」" else "一次只做一件：先把「${x.title}」拿下"
    }

    // ── 定时提醒 ─────────────────────────────────────────────

    class Nudge(val at: Long, val kind: String, val title: String, val body: String)

    /**
     * Builds at most three reminders for today and keeps only those timed from 07:00 to 22:59.
     */
    fun nudges(ranked: List<Island.Row>, courses: List<Lesson>, m: Model, now: Long): List<Nudge> {
        val today = now.ldt().toLocalDate()
        val nowL = now.ldt()
        val out = mutableListOf<Nudge>()
        val st = streak(m, now)
        val g = goal(m, now)
        val best = bestHours(m)
        val free = ranked.filter { it.kind == "item" && it.level != "past" && doable(it) }
        // 在状态最好且没课的时段提醒一次
        for (h in best) {
            val t = at(today, h)
            // At most one best-hour reminder is added because of out.isEmpty(), and only at least
            // 10 minutes ahead, when work remains, today's goal is unmet and no course is on.
            if (out.isEmpty() && t > now + 10 * MIN && h in 7..22 && free.isNotEmpty() && !g.met && !busy(courses, t))
                out += Nudge(t, "best", "现在是你状态最好的时候", "先做「${free[0].title}」吧，开个番茄 25 分钟")
        }
        /**
         * The streak reminder is only added before 20:30.
         */
        if (st.days >= 2 && st.today < 1 && now < at(today, 20, 30))
            out += Nudge(at(today, 20, 30), "streak", "🔥 连续 ${st.days} 天，今天还差一点", "做完一件事或者专注一个番茄，就能续上")
        // 周日 20:00 复盘
        if (nowL.dayOfWeek.value == 7 && now < at(today, 20))
            out += Nudge(at(today, 20), "weekly", "📊 这周的复盘出来了", "看看这周进步在哪，定一下下周的小目标")
        return out.filter { it.at.ldt().hour in 7..22 }.take(3)
    }

    private fun at(d: LocalDate, h: Int, min: Int = 0) = d.atTime(h, min).epoch()

    private fun busy(courses: List<Lesson>, t: Long): Boolean {
        val mo = t.ldt().let { it.hour * 60 + it.minute }
        // A lesson counts from 5 minutes before m0 up to but not including m1, for example m0 =
        // 480 and m1 = 525 cover minutes 475 to 524; with no m1 only the 5 minutes before m0
        // count.
        return courses.any { l -> val a = l.m0; val b = l.m1 ?: l.m0; a != null && b != null && mo in (a - 5) until b }
    }

    // ── 周复盘 ───────────────────────────────────────────────

    class Week(val done: Double, val days: Int)
    class Review(val thisWeek: Week, val lastWeek: Week, val best: List<Int>, val lead: Double?,
                 val highlights: List<String>, val next: List<String>, val streak: Int)

    fun weekly(m: Model, now: Long): Review {
        val nowL = now.ldt()
        val today = nowL.toLocalDate()
        /**
         * Steps back to this week's Monday: Monday's wd of 1 gives 0 days back, and Sunday's 0
         * gives 6.
         */
        val monday = today.key().addDays(-((nowL.wd() + 6) % 7))
        fun week(start: String): Week {
            var sum = 0.0; var days = 0
            // A day counts toward days only when its total reaches 1.
            repeat(7) { val v = m.day[start.addDays(it)] ?: 0.0; sum += v; if (v >= 1) days++ }
            return Week(sum.r1(), days)
        }
        val tw = week(monday)
        val lw = week(monday.addDays(-7))
        val best = bestHours(m)
        /**
         * The median lead time is only reported with at least three samples.
         */
        val lead = if (m.lead.size >= 3) m.lead.median() else null
        val hl = mutableListOf<String>()
        val nx = mutableListOf<String>()
        /**
         * The comparison note is only added when this week did not beat last week and last week
         * was above zero.
         */
        if (tw.done > lw.done) hl += "比上周多完成了 ${(tw.done - lw.done).r1().fmt()} 件 👏"
        else if (lw.done > 0) hl += "这周完成 ${tw.done.fmt()} 件，上周 ${lw.done.fmt()} 件，下周加把劲"
        if (tw.days >= 5) hl += "这周有 ${tw.days} 天都在坚持，很自律！"
        val st = streak(m, now)
        if (st.days >= 3) hl += "连续 ${st.days} 天 🔥"
        if (best.isNotEmpty()) nx += "把最难的事放在 ${best[0]}:00 左右做，那是你状态最好的时候"
        lead?.let { nx += if (it < 3) "作业常常拖到最后几个小时才做完，下周试试提前一天开始"
        else "作业平均提前 ${Math.round(it)} 小时做完，保持！"}
        /**
         * sus counts the burst and undo events from the last 14 days.
         */
        if (m.sus > 3) nx += "有几次一口气勾了很多件，悠悠没全算进去；做完一件勾一件，记录才准"
        nx += "下周每天的小目标：${goal(m, now).target} 件"
        return Review(tw, lw, best, lead, hl, nx, st.days)
    }

    // ── 开关 / 记录 / 端侧入口 ───────────────────────────────────

    fun on(): Boolean = Kv.obj(OPTS).optBoolean("on", false)
    fun opt(k: String, def: Boolean = true): Boolean = Kv.obj(OPTS).optBoolean(k, def)
    fun setOpt(k: String, v: Boolean) {
        Kv.set(OPTS, Kv.obj(OPTS).put(k, v))
    }

    /**
     * Event fields: t time, e event name, k item key, y type, d deadline, m minutes, s style name.
     */
    class Ev(val t: Long, val e: String, val k: String = "", val y: String = "", val d: Long = 0, val m: Int = 0, val s: String = "") {
        /**
         * Empty and zero fields are left out, and of() reads them back as empty or zero.
         */
        fun json(): JSONObject {
            val o = JSONObject().put("t", t).put("e", e)
            if (k.isNotEmpty()) o.put("k", k)
            if (y.isNotEmpty()) o.put("y", y)
            if (d > 0) o.put("d", d)
            if (m > 0) o.put("m", m)
            if (s.isNotEmpty()) o.put("s", s)
            return o
        }
        companion object {
            fun of(o: JSONObject) = Ev(o.optLong("t"), o.optString("e"), o.optString("k"), o.optString("y"),
                o.optLong("d"), o.optInt("m"), o.optString("s"))
        }
    }

    fun log(): List<Ev> = Kv.arr(LOG).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Ev::of) } }

    /** 追加一条事件（开关关闭时不记）；只留近 60 天、最多 3000 条 */
    fun record(e: Ev) {
        // When logging is off, nothing is written and the model is not marked dirty.
        if (!on()) return
        try {
            val cut = e.t - LOG_DAYS * DAY
            val a = Kv.arr(LOG)
            val keep = JSONArray()
            // At most the last 2999 stored entries are kept, so with the new one the log holds up
            // to 3000, and the 60-day cutoff is measured from the new event's time.
            for (i in maxOf(0, a.length() - 2999) until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (o.optLong("t") >= cut) keep.put(o)
            }
            keep.put(e.json())
            Kv.setQuiet(LOG, keep)
            // Marks the cached model stale so the next model() call relearns.
            dirty = true
        } catch (_: Exception) {}
    }

    /**
     * cache and dirty are volatile so threads see updates.
     */
    @Volatile private var cache: Model? = null
    @Volatile private var dirty = true

    /** 日志有变才重算；本机模型写入共享桶，再与其他设备近 90 天的模型合并 */
    fun model(): Model {
        val now = System.currentTimeMillis()
        // The model is relearned only when dirty or missing, so the decay and today's key stay as
        // of the last relearn until the log changes or touch() is called.
        if (dirty || cache == null) {
            val own = learn(log(), now)
            try {
                val j = own.json()
                // When coach_bag_v1 holds an own object, it and its n are attached under bag in
                // this device's published entry.
                Kv.obj("coach_bag_v1").optJSONObject("own")?.let {
                    j.put("bag", JSONObject().put("own", it).put("n", Kv.obj("coach_bag_v1").optInt("n")))
                }
                // This device's entry is written under its own id, so other devices' entries
                // remain.
                val bag = Kv.obj(SYNC).put(Store.deviceId(), j)
                Kv.set(SYNC, bag)
            } catch (_: Exception) {}
            cache = own
            dirty = false
        }
        val bag = Kv.obj(SYNC)
        val me = Store.deviceId()
        // Entries that are not version 1, including those cleared to v = 0, and models older than
        // 90 days are dropped.
        val others = bag.keys().asSequence().filter { it != me }
            .mapNotNull { Model.of(bag.optJSONObject(it)) }
            .filter { now - it.at < 90 * DAY }.toList()
        // The cached own model is merged with the other devices' models, so results combine their
        // counts.
        return combine(listOf(cache) + others)
    }

    /** 已跳过的条目及其到期时刻 */
    fun skips(): Map<String, Long> = Kv.obj("coach_skip_v1").let { o ->
        val m = mutableMapOf<String, Long>(); o.keys().forEach { m[it] = o.optLong(it) }; m
    }

    /** 跳过一项 2 小时，顺便清掉已到期的跳过 */
    fun skip(key: String) {
        val o = Kv.obj("coach_skip_v1")
        val now = System.currentTimeMillis()
        // Expired skips are removed before the new one is added, keeping the stored map small.
        o.keys().asSequence().toList().forEach { if (o.optLong(it) < now) o.remove(it) }
        o.put(key, now + 2 * HOUR_MS)
        Kv.setQuiet("coach_skip_v1", o)
    }

    /** 用当前岛上条目重新算一次建议 */
    fun now(): Sug {
        val ctx = Island.ctx()
        // Ranks the current items afresh and uses the current time, the merged model, the full log
        // and active skips.
        return suggest(Island.rank(ctx.items, ctx.courses, ctx.now), model(), log(), System.currentTimeMillis(), skips())
    }

    /**
     * Forces the next model() call to relearn even if the log has not changed.
     */
    fun touch() { dirty = true }

    fun clear() {
        Kv.set(LOG, JSONArray()); Kv.setQuiet("coach_skip_v1", JSONObject())
        // Each device entry is set to version 0, which Model.of rejects, so cleared models are no
        // longer merged.
        val bag = Kv.obj(SYNC); bag.keys().asSequence().toList().forEach { bag.put(it, JSONObject().put("v", 0)) }
        // Clearing cache together with dirty makes the next model() call relearn from the empty
        // log.
        Kv.set(SYNC, bag); dirty = true; cache = null
    }
}
