/*
 * Turns the user's past activity into food points and lets them spend the food on a pet they
 * choose. ledger() rebuilds per-day food from the completion, habit and pomodoro logs on every
 * call. Along the way it copies any new completion dates into the stored earned map. left()
 * subtracts the stored spent total from that food. feed() spends food in FEED_COST steps to raise
 * exp and level. save() then merges a patch over state() and emits "data".
 */
package com.brivovex.classcalendar.core

import org.json.JSONObject

// ===== 养成 =====
//
// 把用户过去的行为算成"食物"，喂给自己选的宠物。
//
// 存储：
//   - "farm_v1"：{pet, name, level, exp, spent, fed, earned, at}
//   - 数据源只读：Items / done_log_v1 / habit_log_v1 / pomo_log_v1
object Farm {

    const val LS = "farm_v1"

    // 需开启 growth 功能；用户子项 opts.farm 默认开，显式 false 才隐藏
    fun on(): Boolean =
        Store.feat("growth") && Kv.obj("fun_opts_v1").opt("farm") != false

    // 各进化阶段名称
    val STAGE = listOf("孵化中", "幼崽期", "成长期", "完全体", "传说形态")

    // 进化阶段切点：5 个进化阶段，哪个级别起到第几阶段
    val EVO = listOf(1 to "孵化", 2 to "幼崽", 4 to "成长期", 7 to "完全体", 10 to "传说")

    class Pet(val id: String, val name: String, val kind: String)

    // 宠物图鉴（id / 名字 / 描述）
    val PETS = listOf(
        Pet("cloud", "云朵精灵", "人形 · 云朵"),
        Pet("berry", "草莓精灵", "人形 · 水果"),
        Pet("rice", "米粒精灵", "人形 · 谷物"),
        Pet("bread", "面包精灵", "人形 · 烘焙"),
        Pet("cat", "奶油猫咪", "动物 · 猫"),
        Pet("sprout", "树苗精灵", "植物 · 树"),
    )

    const val FEED_EXP = 20   // 每喂一次获得的经验
    const val FEED_COST = 10  // 每喂一次消耗的养料

    private val HELLO = listOf("今天也一起加油呀", "完成一件事，我就能吃饱一点",
        "你专心的样子好帅", "打卡了吗？我在等养料哦", "慢慢来，比较快", "今天的你也很棒")
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    // 算账结果
    class Day(var done: Int = 0, var hw: Int = 0, var habit: Int = 0,
              var pomo: Int = 0, var food: Int = 0, var bonus: Int = 0)
    class Ledger(val days: Map<String, Day>, val total: Int, val today: Int, val streak: Int)

    /**
     * Starts from defaults and lets every stored key override them, so missing fields fall back.
     * The pet reset is not written back to storage here.
     */
    fun state(): JSONObject {
        val seed = jsonOf("pet" to "cloud", "name" to "小云朵", "level" to 1,
            "exp" to 0, "spent" to 0, "fed" to 0)
        val o = Kv.obj(LS)
        for (k in o.keys()) seed.put(k, o.get(k))
        // 当前宠物必须在图鉴里，否则回到默认
        if (PETS.none { it.id == seed.str("pet") }) seed.put("pet", "cloud")
        return seed
    }

    /**
     * Rereads state() so the patch replaces only the keys it names and keeps everything else. It
     * also stamps "at" before writing.
     */
    private fun save(patch: JSONObject) {
        val next = state()
        for (k in patch.keys()) next.put(k, patch.get(k))
        next.put("at", System.currentTimeMillis())
        Kv.set(LS, next)
        Bus.emit("data")
    }

    // ─── 算账：把过去的事折算成食物（每次调都从最早记录现算）───

    fun ledger(): Ledger {
        val items = Items.all(true).associateBy { it.key }
        val map = sortedMapOf<String, Day>()

        // 把完成记录 done_log 里的 {key: 日期} 补进 farm.earned，有新增就直接写回
        val doneLogObj = Kv.obj("done_log_v1")
        // Entries are only ever added to earned, never removed. A key that later leaves done_log
        // therefore keeps earning food.
        val st = state()
        val earned = st.optJSONObject("earned") ?: JSONObject()
        var touched = false
        for (k in doneLogObj.keys()) {
            val v = doneLogObj.optString(k)
            if (DAY.matches(v) && !earned.has(k)) {
                earned.put(k, v); touched = true
            }
        }
        if (touched) {
            st.put("earned", earned)
            // This write skips the "at" stamp and the Bus event that save() adds.
            Kv.set(LS, st)
        }

        // earned：key→"当天"，汇总到按天
        for (k in earned.keys()) {
            val d = earned.optString(k)
            if (!DAY.matches(d)) continue
            val v = map.getOrPut(d) { Day() }
            // A key that is missing from Items, or has hw false, counts only as a plain
            // completion.
            v.done++
            if (items[k]?.hw == true) v.hw++
        }
        // 习惯：每打卡一次算一次
        val hl = Kv.obj("habit_log_v1")
        for (hk in hl.keys()) {
            val m = hl.optJSONObject(hk) ?: continue
            // Only entries stored as true count as a check-in.
            for (d in m.keys()) if (m.optBoolean(d) && DAY.matches(d)) map.getOrPut(d) { Day() }.habit++
        }
        // 番茄：按天累计个数
        val pl = Kv.obj("pomo_log_v1")
        for (d in pl.keys()) if (DAY.matches(d) && pl.optInt(d) > 0)
            map.getOrPut(d) { Day() }.pomo += pl.optInt(d)

        // 每天算食物 + 连续加成
        var prev: String? = null
        var streak = 0
        for ((d, v) in map) {
            // Example: hw=1, done=3, habit=7, pomo=15 gives 10 + 2*5 + 5*3 + 12*2 = 59. done>=3
            // adds 5, and a streak of 3 or more adds 3, for 67.
            v.food = v.hw * 10 + (v.done - v.hw) * 5 + minOf(v.habit, 5) * 3 + minOf(v.pomo, 12) * 2
            if (v.done >= 3) v.bonus += 5
            // The map is sorted by yyyy-MM-dd strings, so prev is the previous recorded day. Any
            // gap resets the streak to 1.
            streak = if (prev != null && T.addDays(prev!!, 1) == d) streak + 1 else 1
            if (streak >= 3) v.bonus += 3
            v.food += v.bonus
            prev = d
        }
        val total = map.values.sumOf { it.food }
        val todayFood = map["${T.todayKey()}"]?.food ?: 0
        // 从今天（今天没有记录则从昨天）往前数连续有记录的天数
        var currentStreak = 0
        var cur: String? = if (map.containsKey(T.todayKey())) T.todayKey()
            else T.addDays(T.todayKey(), -1)
        // If there is no record today, the count starts from yesterday. So an unfinished today
        // does not break the streak.
        while (cur != null && map.containsKey(cur)) { currentStreak++; cur = T.addDays(cur, -1) }
        return Ledger(map, total, todayFood, currentStreak)
    }

    // 剩余养料（总食物 - 已花，不小于 0）
    fun left(l: Ledger = ledger()): Int = (l.total - state().optInt("spent")).coerceAtLeast(0)

    // ─── 喂食（一次一份，或一直喂到升级）→ Pair(ok, 文案) ───
    // 一次 = -FEED_COST 食物 + spent，exp +FEED_EXP 累进升级（while 连跳可一口跳多级）
    fun feed(untilLevel: Boolean): Pair<Boolean, String> {
        val s = state()
        var f = left()
        if (f < FEED_COST) return false to "养料不够啦：去完成一件事、打个卡或者专注一个番茄 🌾"
        var lv = s.optInt("level", 1); var exp = s.optInt("exp")
        var spent = s.optInt("spent"); var fed = s.optInt("fed")
        var n = 0; var ups = 0
        do {
            f -= FEED_COST; spent += FEED_COST; fed++; n++
            exp += FEED_EXP
            // Several level-ups can happen in one step. For example, lv 1 needs 80 exp; with 100
            // exp the player reaches lv 2 with 20 left over.
            while (exp >= expNeed(lv)) { exp -= expNeed(lv); lv++; ups++ }
        } while (untilLevel && ups == 0 && f >= FEED_COST && n < 200)
        val oldStage = stage(s.optInt("level", 1))
        save(jsonOf("level" to lv, "exp" to exp, "spent" to spent, "fed" to fed))
        return if (stage(lv) > oldStage)
            true to "✨ 进化了！${s.str("name")} 变成了「${STAGE[stage(lv)]}」"
        else if (ups > 0) true to "🎉 升级啦！现在是 Lv.$lv"
        else true to (if (n > 1) "🥕 喂了 $n 次，经验 +${n * FEED_EXP}" else "🥕 好吃！经验 +$FEED_EXP")
    }

    // ─── 改名（去空白后截 12 字，空名忽略）───
    fun rename(name: String) {
        val clean = name.trim().take(12)
        if (clean.isNotEmpty()) save(jsonOf("name" to clean))
    }

    // ─── 换宠物（id 得在名册内，否则 no-op）───
    fun pick(id: String) {
        if (PETS.none { it.id == id }) return
        save(jsonOf("pet" to id))
    }

    fun hello(): String {
        // Day of month plus level picks the greeting, so it changes daily and on level-up.
        // Example: day 15, lv 3 gives 18 % 6 = 0.
        val n = (T.today().dayOfMonth + state().optInt("level", 1)) % HELLO.size
        return HELLO[n]
    }

    // 图片资源名：pet_{id}_{阶段}
    fun img(pet: String, level: Int): String = "pet_${pet}_${stage(level)}"

    /**
     * Example: lv 1 needs 80 and lv 3 needs 160.
     */
    fun expNeed(lv: Int): Int = (lv - 1) * 40 + 80
    /**
     * Levels 1, 2–3, 4–6, 7–9 and 10+ map to stages 0–4, matching the EVO cut points.
     */
    fun stage(lv: Int): Int =
        if (lv < 10) when { lv >= 7 -> 3; lv >= 4 -> 2; lv >= 2 -> 1; else -> 0 } else 4
}
