/*
 * Connects DplanCore's scheduling to stored data. Plans are kept as one JSON object keyed by plan
 * id, and their scheduled pieces are kept as entries in the personal events list, each tagged with
 * a "dplan" field holding the plan id. Saving a project or review turns placed segments into
 * events through toItems and adds fixed deadline or exam entries. replan and replanAll rebuild
 * unfinished events while keeping done and fixed ones, and progress and archive find events by the
 * dplan tag. Every write goes through savePlans or saveMine, which persist and then emit "data" on
 * Bus.
 */
package com.brivovex.classcalendar.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 计划服务。DplanCore 负责计算，这里接上数据：起始日、计划持久化、
 * 计划条目写进个人日程（personal_events_v1，带 dplan 反查字段）、整体顺延、
 * 项目/复习两种计划、AI 拆步骤。
 */
object Dplan {

    /**
     * Holds one JSON object mapping each plan id to its plan object.
     */
    const val LS = "deadline_plans_v1"        // { id: Plan }

    fun today() = T.todayKey()
    fun startDay() = DplanCore.startDay(today(), T.now().hour)

    /** 每条 Plan：{ id, kind:'project'|'review', title, due, perDay, time, skip,
     *  created, shifted, archived?；项目另有 course, req, steps[], src；复习另有 exams[] } */

    fun plans(): JSONObject = Kv.obj(LS)
    /**
     * Emitting "data" after each write lets listeners refresh from storage.
     */
    private fun savePlans(p: JSONObject) { Kv.set(LS, p); Bus.emit("data") }
    private fun mine(): List<JSONObject> = Kv.arr("personal_events_v1").objs()
    private fun saveMine(a: List<JSONObject>) {
        Kv.set("personal_events_v1", org.json.JSONArray(a)); Bus.emit("data")
    }
    /**
     * The id is the millisecond clock in base 36 plus a random part. 1_679_616 is 36^4, so the
     * random part is at most "zzzz", and padStart keeps it at exactly four characters.
     */
    private fun uid() = System.currentTimeMillis().toString(36) +
            Math.floor(Math.random() * 1_679_616).toInt().toString(36).padStart(4, '0')

    /**
     * A missing "skip" array yields an empty list.
     */
    private fun skipOf(p: JSONObject): List<Int> =
        p.optJSONArray("skip")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()

    /** 计划切片 → 日程条目（带 dplan 反查字段）。 */
    private fun toItems(p: JSONObject, segs: List<DplanCore.Seg>): List<JSONObject> {
        // Tracks minutes already booked per day. Each later segment on the same day gets that
        // offset: with time "19:00" and a first 45-minute segment, the second segment is given
        // offset 45.
        val cnt = HashMap<String, Int>()
        val out = mutableListOf<JSONObject>()
        // One timestamp is shared by the batch, and the index i keeps ids distinct within a call.
        val uid = System.currentTimeMillis().toString(36)
        val proj = p.str("kind") == "project"
        for ((i, s) in segs.withIndex()) {
            val hm = DplanCore.hm(p.str("time"), cnt[s.day] ?: 0)
            cnt[s.day] = (cnt[s.day] ?: 0) + s.min.roundToInt()
            // Adds a suffix such as "（2/3）" only when the segment is one part of a split unit.
            val part = if (s.part > 0) "（${s.part}/${s.parts}）" else ""
            out.add(jsonOf(
                "id" to "dp_${p.str("id")}_${uid}_$i",
                "subject" to "${s.u.subject}$part",
                "event_time" to "${s.day} $hm",
                "location" to "",
                "note" to "${s.u.note}\n约 ${DplanCore.mins(s.min)}" + if (proj) {
                    " · 大作业「${p.str("title")}」截止 ${DplanCore.md(p.str("due").take(10))}"
                } else " · 期末复习排期",
                "dplan" to p.str("id"), "ord" to s.u.ord,
                "est" to s.min.roundToInt(),
                "before" to s.u.before, "unit" to s.u.unit
            ))
        }
        return out
    }

    /**
     * Callers that already hold the list pass it in to avoid reading storage again.
     */
    fun planItems(id: String, list: List<JSONObject> = mine()): List<JSONObject> =
        list.filter { it.str("dplan") == id }

    private fun recOf(r: JSONObject) = DplanCore.Rec(
        r.str("id"), r.str("event_time"), r.optBoolean("done"), r.optBoolean("fixed"),
        r.optInt("ord", 0), r.optInt("est", 0), r.str("before"), r.str("unit"),
        r.str("subject"), r.str("note"))

    /** 重排一个计划：保留已完成和固定的条目，其余重新排进日程，返回没做完的步数。 */
    fun replan(plan: JSONObject, force: Boolean): Int {
        val list = mine()
        val existing = planItems(plan.str("id"), list)
        // A null result means nothing is written and 0 is returned. Otherwise the pair gives the
        // unfinished-step count and the units to place again.
        val rec = DplanCore.replanUnits(existing.map { recOf(it) }, plan.str("due"), today(), force)
            ?: return 0
        val (shifted, keep) = rec
        val keepItems = existing.filter { it.optBoolean("done") || it.optBoolean("fixed") }
        val keepSet = keepItems.map { it.str("id") }.toHashSet()
        // If keep is empty, no new segments are made, but the line below still deletes this plan's
        // other items.
        val onlyItems = if (keep.isNotEmpty())
            DplanCore.place(keep, startDay(), plan.optInt("perDay", 60), skipOf(plan)).segs else emptyList()
        // Drops only this plan's items that are neither done nor fixed. Events of other plans pass
        // through unchanged.
        val o = list.filter { !(it.str("dplan") == plan.str("id") && it.str("id") !in keepSet) }
        saveMine(o + toItems(plan, onlyItems))
        return shifted
    }

    fun replanAll(): String {
        val o = plans(); val names = mutableListOf<String>()
        for (key in o.keys().asSequence().toList()) {
            val p = o.optJSONObject(key) ?: continue
            if (p.optBoolean("archived")) continue
            // Falls back to "end" and takes the first 10 characters. It skips plans without a full
            // date and plans whose due date gives a negative diff from today.
            val due = p.str("due").ifEmpty { p.str("end") }.take(10)
            if (due.length < 10 || DplanCore.diff(today(), due) < 0) continue
            val n = replan(p, false)
            if (n > 0) {
                p.put("shifted", p.optInt("shifted", 0) + n)
                names.add((if (p.str("kind") == "project") "「${p.str("title")}」" else "期末复习") + "有 $n 步没做完")
            }
        }
        // replan has already saved the events. Plans are saved again only when some shifted
        // counter changed.
        if (names.isEmpty()) return ""
        savePlans(o)
        return names.joinToString("，") + "，已经帮你顺延到后面几天，不会越过截止日期 ✓"
    }

    /** 立即强制重排一个计划。 */
    fun replanNow(id: String) {
        // Uses force=true, ignores the returned count, and saves plans so a "data" event fires.
        val o = plans(); val p = o.optJSONObject(id) ?: return
        replan(p, true)
        savePlans(o)
    }

    // ====== AI 拆步骤 ======

    /** 提交 plan-steps 任务并轮询结果，返回清洗后的步骤；失败或超时抛异常。 */
    fun aiSteps(input: JSONObject): List<DplanCore.Step> {
        val r = Api.rpcObj("learn_ai_start", jsonOf(
            "p_path" to "plan-steps",
            "p_body" to jsonOf("provider" to "platform", "confirm_cost" to true, "input" to input)))
        // A reply without job_id fails at once.
        val jid = r.opt("job_id") ?: throw Exception("AI 暂时用不了")
        val start = System.currentTimeMillis()
        while (true) {
            // Polls every 0.9 s for the first 6 seconds, then every 1.6 s.
            Thread.sleep(if (System.currentTimeMillis() - start < 6000L) 900L else 1600L)
            val status = Api.rpcObj("learn_ai_status", jsonOf("jid" to jid))
            // Any non-empty status other than "running" ends polling. A failed job surfaces as
            // missing steps.
            if (status.str("status").isNotEmpty() && status.str("status") != "running") {
                // Steps are read from result.b.result.steps, and the error code from
                // result.b.error.
                val inner = status.optJSONObject("result")?.optJSONObject("b") ?: JSONObject()
                val steps = inner.optJSONObject("result")?.optJSONArray("steps")
                    ?: throw Exception(
                        if (inner.str("error") == "AI_SERVICE_NOT_DEPLOYED") "AI 服务还没部署" else "AI 暂时用不了")
                // Titles are cut to 40 characters and details to 120. Minutes default to 30 when
                // missing or ≤0, then are clamped to 10..900: 5 → 10, 1200 → 900, -3 → 30.
                return steps.objs().map {
                    DplanCore.Step(it.str("title").take(40),
                        max(10, min(900, it.optInt("minutes", 30).let { n -> if (n > 0) n else 30 })),
                        it.str("detail").take(120))
                }
            }
            // The timeout is checked after each poll, so the wait can run a little past 160 s.
            if (System.currentTimeMillis() - start > 160_000L) throw Exception("AI 太久没回应")
        }
    }

    // ====== 预览/落地 ======

    class Draft(
        var title: String, var course: String, var due: String, var req: String,
        var perDay: Int, var time: String, var skip: List<Int>,
        var steps: List<DplanCore.Step>, var src: String
    )

    /** 预览排期（不写库）。 */
    fun preview(d: Draft): DplanCore.Placed {
        /**
         * Writes nothing. saveProject calls this too, so the saved schedule is placed the same way
         * as the preview.
         */
        val units = DplanCore.draftUnits(d.title, d.due, d.steps)
        return DplanCore.place(units, startDay(), d.perDay, d.skip)
    }

    /** 保存项目计划：步骤条目加上截止那条一起写进日程，返回排进的步骤条数。 */
    fun saveProject(d: Draft): Int {
        val id = uid()
        val steps = org.json.JSONArray()
        // Steps are stored with the short keys t, m and d.
        for (s in d.steps) steps.put(jsonOf("t" to s.t, "m" to s.m, "d" to s.d))
        val p = jsonOf("id" to id, "kind" to "project", "title" to d.title, "course" to d.course,
            "due" to d.due, "req" to d.req.take(2000), "perDay" to d.perDay, "time" to d.time,
            "skip" to org.json.JSONArray(d.skip), "steps" to steps, "src" to d.src,
            "created" to today(), "shifted" to 0)
        val placed = preview(d)
        val onlyItems = toItems(p, placed.segs).toMutableList()
        // The deadline entry is fixed, so replan keeps it and progress leaves it out.
        onlyItems.add(jsonOf(
            "id" to "dp_${id}_due", "subject" to "${d.title}" +
                if (d.course.isNotEmpty()) "（${d.course}）" else "",
            "event_time" to d.due, "location" to "",
            "note" to (if (d.req.isNotEmpty()) d.req.take(400) + "\n" else "") +
                "大作业截止 · 已拆成 ${d.steps.size} 步排进日程",
            "kind" to "作业", "dplan" to id, "fixed" to true))
        saveMine(mine() + onlyItems)
        val o = plans(); o.put(id, p); savePlans(o)
        // Subtracts one for the deadline entry.
        return onlyItems.size - 1   // 不算截止日那条
    }

    // ====== 进度/归档 ======

    class Progress(val n: Int, val done: Int, val pct: Int, val next: JSONObject?)

    fun progress(id: String): Progress {
        /**
         * Percent is weighted by est minutes, not by count. With est 30, 60 and 90 and only the 60
         * done, that gives 60/180 = 33%. next is the earliest unfinished item by event_time
         * string.
         */
        val items = planItems(id).filter { !it.optBoolean("fixed") }
        val d = items.filter { it.optBoolean("done") }
        val p = items.filterNot { it.optBoolean("done") }
        val n = p.minByOrNull { it.str("event_time") }
        val te = items.sumOf { it.optInt("est", 0) }
        val de = d.sumOf { it.optInt("est", 0) }
        return Progress(items.size, d.size, if (te > 0) (100.0 * de / te).roundToInt() else 0, n)
    }

    /** 归档：没做完的条目从日程移除（全部完成时保留固定条目），已完成的保留。 */
    fun archive(id: String) {
        val o = plans(); val p = o.optJSONObject(id) ?: return
        val pr = progress(id)
        // True only when there is at least one non-fixed item and all of them are done. In that
        // case fixed items survive; otherwise every unfinished item, fixed ones included, is
        // removed.
        val proj = pr.n > 0 && pr.done == pr.n
        val list = mine()
        saveMine(list.filter { !(it.str("dplan") == id && !it.optBoolean("done") &&
                (!proj || !it.optBoolean("fixed"))) })
        p.put("archived", true); savePlans(o)
    }

    /**
     * Sorted by the due string.
     */
    fun projects(): List<JSONObject> = plans().let { o ->
        o.keys().asSequence().mapNotNull { o.optJSONObject(it) }
            .filter { it.str("kind") == "project" && !it.optBoolean("archived") }
            .sortedBy { it.str("due") }.toList()
    }
    /**
     * Returns the first non-archived review in key order.
     */
    fun currentReview(): JSONObject? = plans().let { o ->
        o.keys().asSequence().mapNotNull { o.optJSONObject(it) }
            .firstOrNull { it.str("kind") == "review" && !it.optBoolean("archived") }
    }

    fun buildReview(exams: List<DplanCore.Exam>, perDay: Int, start: String, skip: List<Int>) =
        DplanCore.buildReview(exams, today(), start, perDay, skip)

    /** 保存复习计划：先归档旧复习，再把复习条目和每场考试的固定条目写进日程，返回（复习条数, 考试数）。 */
    fun saveReview(exams: List<DplanCore.Exam>, perDay: Int, time: String,
                   start: String, skip: List<Int>): Pair<Int, Int>? {
        // A null from buildReview returns null before anything changes.
        val rv = buildReview(exams, perDay, start, skip) ?: return null
        val o = plans(); var list = mine()
        for (key in o.keys().asSequence().toList()) {
            val p = o.optJSONObject(key) ?: continue
            if (p.str("kind") != "review" || p.optBoolean("archived")) continue
            // 旧复习：没做完的条目清掉，已完成的保留，计划归档。
            list = list.filter { !(it.str("dplan") == key) || it.optBoolean("done") }
            p.put("archived", true)
        }
        // The plan's due is the date of the last exam in rv.exams.
        val id = uid(); val due = rv.exams.last().date
        val ex = org.json.JSONArray()
        for (e in rv.exams) ex.put(jsonOf("course" to e.course, "date" to e.date,
            "time" to e.time, "w" to e.w))
        val p = jsonOf("id" to id, "kind" to "review", "title" to "期末复习", "exams" to ex,
            "due" to due, "perDay" to perDay, "time" to time,
            "skip" to org.json.JSONArray(skip), "created" to today(), "shifted" to 0)
        val onlyItems = toItems(p, rv.segs).toMutableList()
        for ((i, e) in rv.exams.withIndex()) {
            // Defaults to 09:00, the same default examsOf uses when reading exams back.
            val t = if (e.time.isNotEmpty()) e.time else "09:00"
            onlyItems.add(jsonOf("id" to "dp_${id}_exam$i",
                "subject" to "考试：${e.course}", "event_time" to "${e.date} $t", "location" to "",
                "note" to "期末复习排期 · 考前一天只回顾，不做新题",
                "dplan" to id, "fixed" to true))
        }
        saveMine(list + onlyItems)
        o.put(id, p); savePlans(o)
        // Returns the number of review segments and the number of exams; the exam entries are not
        // counted in the first number.
        return rv.segs.size to rv.exams.size
    }

    fun examsOf(p: JSONObject): List<DplanCore.Exam> =
        (p.optJSONArray("exams") ?: org.json.JSONArray()).objs().map {
            // A missing time becomes 09:00 and a missing weight becomes 2.
            DplanCore.Exam(it.str("course"), it.str("date"),
                it.str("time").ifEmpty { "09:00" }, it.optInt("w", 2))
        }
}
