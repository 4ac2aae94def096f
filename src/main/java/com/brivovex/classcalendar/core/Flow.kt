/*
 * Builds time-boxed study rounds, rolls collectible rewards and keeps the reward bag in key-value
 * storage. deck turns ranked rows into an ordered card list that stops adding timed cards once
 * ROUND minutes are reached. roll is called per check-off and changes the Bag it is given, so
 * callers pass the result to save. bag rebuilds a Bag from stored JSON, and fullBag merges in
 * owned counts kept under other device ids.
 */
package com.brivovex.classcalendar.core

import java.time.Instant
import java.time.LocalDateTime
import org.json.JSONObject

/**
 * Pure coaching logic: time-boxed decks, loot rolls and the loot bag.
 */
object Flow {
    /**
     * Storage key for this device's bag, read by bag through myBag and written by save.
     */
    const val BAG = "coach_bag_v1"
    /**
     * Minute budget of one round; add stops accepting cards once total reaches it.
     */
    const val ROUND = 50
    /**
     * Most rewards per day; roll refuses once dn reaches it.
     */
    const val DAY_CAP = 10
    private const val MIN = 60_000L

    // ---- time-boxed microsteps ----
    class Card(val kind: String, val key: String, val title: String, val min: Int, val step: String)
    class Deck(val cards: List<Card>, val work: Int, val end: String, val say: String)

    /**
     * Returns an empty deck with end "sleep" or "class" when it is late, a course is on or
     * Coach.busyNow finds something. Otherwise it gives up to three items of 2, 5 and 10 minutes,
     * then review cards until the budget is met.
     */
    fun deck(ranked: List<Island.Row>, nowMs: Long, skip: Map<String, Long> = emptyMap()): Deck {
        val hr = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), T.BJ).hour
        /**
         * Hours 23 through 4 count as night.
         */
        if (hr >= 23 || hr < 5) return Deck(emptyList(), 0, "sleep", "夜深了，今天不刷了，睡饱了明天效率更高 🌙")
        /**
         * A current course blocks the round unless it is flagged both evening and study.
         */
        ranked.firstOrNull { it.kind == "course" && it.level == "now" && !(it.evening && it.study) }?.let {
            return Deck(emptyList(), 0, "class", "正在上「${it.title}」，下课再来刷 📚")
        }
        Coach.busyNow(ranked)?.let { return Deck(emptyList(), 0, "class", "正在「${it.title}」，结束了再来刷 📌") }
        /**
         * A skip entry hides an item until its time has passed. Items without an entry default to
         * 0 and stay in.
         */
        val picks = ranked.filter { it.kind == "item" && it.level != "past" && Coach.doable(it) && (skip[it.key] ?: 0L) <= nowMs }.take(3)
        val out = ArrayList<Card>(); var total = 0; var seg = 0
        /**
         * The cap is checked before adding, so a round can pass ROUND. Three items give 17, 34 and
         * then 51 minutes. Once 25 timed minutes build up, a 3-minute break goes in before the
         * next timed card, and the break does not count.
         */
        fun add(c: Card): Boolean {
            if (total >= ROUND) return false
            if ((c.kind == "work" || c.kind == "start" || c.kind == "review") && seg >= 25) {
                out.add(Card("break", "", "休息一下", 3, "站起来喝口水，看看远处 👀")); seg = 0
            }
            out.add(c)
            if (c.kind != "check" && c.kind != "break") { total += c.min; seg += c.min }
            return true
        }
        for (x in picks) {
            add(Card("start", x.key, x.title, 2, "只做 2 分钟：${startStep(x)}"))
            add(Card("work", x.key, x.title, 5, "开了头就不难了，接着做 5 分钟"))
            add(Card("work", x.key, x.title, 10, "进入状态了，再做 10 分钟"))
            // Skips the check card when the budget is used up and none of this item's cards were
            // accepted.
            if (total >= ROUND && out.last().key != x.key) continue
            out.add(Card("check", x.key, x.title, 0, "「${x.title}」做完了吗？"))
        }
        val reviews = listOf("挑一门最近吃力的课，翻开课本看 2 分钟", "把今天课上的笔记过一遍", "做几道练习题，错的标出来", "预习明天的课，把看不懂的地方圈出来", "把错题再做一遍")
        var i = 0
        /**
         * With no picks, reviews run 2, 5 and then 10-minute steps (7, 17, 27, 37, 47, 57) and
         * stop at 57. There is a break after 27.
         */
        while (total < ROUND && i < 12) {
            val min = if (i == 0) 2 else if (i < 2) 5 else 10
            add(Card(if (i == 0) "start" else "review", "review", "复习 / 预习", min, reviews[i % reviews.size])); i++
        }
        out.add(Card("end", "", "这一轮刷完了", 0, "专注了 $total 分钟 🎉 去玩吧，想继续可以再来一轮"))
        return Deck(out, total, "", if (picks.isNotEmpty()) "从「${picks[0].title}」开始，先只做 2 分钟" else "没有要赶的事，来一轮复习 / 预习")
    }

    private fun startStep(x: Island.Row): String = when {
        x.exam -> "翻开课本，列出要考的 3 个重点"
        x.type == "作业" -> "把作业拿出来，读完第一题"
        x.type == "会议" || x.type == "活动" -> "看看要准备什么，列个清单"
        else -> "打开它，看看第一步是什么"
    }

    fun more(c: Card): Card = Card("work", c.key, c.title, 10, "再来 10 分钟，快好了")

    /** Away credit: capped at the remaining budget, and -1 if away more than half an hour (caller restarts). */
    fun awayCredit(awayMs: Long, remainMs: Long): Long =
        if (awayMs > 30 * MIN) -1L else maxOf(0L, minOf(awayMs, remainMs))

    // ---- rarity loot ----
    class Loot(val id: String, val e: String, val name: String, val r: Int, val wear: Boolean = false)

    val RARITY = listOf("普通", "稀有", "史诗", "传说") // 0..3
    val SHARD = intArrayOf(1, 2, 4, 8)               // 碎片  by rarity
    val COST = intArrayOf(5, 10, 20, 40)             // 兑换  碎片 cost
    val RC = intArrayOf(0xFF94A3B8.toInt(), 0xFF3B82F6.toInt(), 0xFFA855F7.toInt(), 0xFFF59E0B.toInt())

    val LOOT: List<Loot> = listOf(
        Loot("star", "⭐", "小星星", 0), Loot("clover", "🍀", "四叶草", 0), Loot("donut", "🍩", "甜甜圈", 0),
        Loot("straw", "🍓", "草莓", 0), Loot("leaf", "🌿", "嫩芽", 0), Loot("pencil", "✏️", "铅笔头", 0),
        Loot("book", "📘", "蓝皮书", 0), Loot("milk", "🥛", "一杯牛奶", 0), Loot("sun", "🌤️", "晴天", 0),
        Loot("shell", "🐚", "贝壳", 0), Loot("fish", "🐟", "小鱼干", 0), Loot("cookie", "🍪", "曲奇", 0),
        Loot("bag", "🎒", "小书包", 0, true), Loot("cap", "🧢", "鸭舌帽", 0, true),
        Loot("rainbow", "🌈", "彩虹", 1), Loot("whale", "🐳", "鲸鱼", 1), Loot("fox", "🦊", "小狐狸", 1),
        Loot("panda", "🐼", "熊猫", 1), Loot("moon", "🌙", "月牙", 1), Loot("rocket", "🚀", "小火箭", 1),
        Loot("bulb", "💡", "灵光一闪", 1), Loot("glasses", "🕶️", "墨镜", 1, true),
        Loot("phones", "🎧", "耳机", 1, true), Loot("scarf", "🧣", "围巾", 1, true),
        Loot("comet", "☄️", "彗星", 2), Loot("owl", "🦉", "夜猫头鹰", 2), Loot("dragon", "🐉", "小龙", 2),
        Loot("medal", "🏅", "奖牌", 2), Loot("hat", "🎩", "魔术帽", 2, true), Loot("grad", "🎓", "学士帽", 2, true),
        Loot("crown", "👑", "皇冠", 3, true), Loot("gem", "💎", "钻石", 3), Loot("trophy", "🏆", "奖杯", 3),
        Loot("halo", "😇", "光环", 3, true),
    )

    fun loot(id: String): Loot? = LOOT.firstOrNull { it.id == id }

    /**
     * own maps loot id to count, sh is spare shards, dn is today's draws for day, and n is
     * lifetime draws.
     */
    class Bag(val own: MutableMap<String, Int> = HashMap(), var sh: Int = 0, var pity: Int = 0,
              var day: String = "", var dn: Int = 0, var wear: String = "", var n: Int = 0) {
        fun json(): JSONObject = JSONObject().put("v", 1)
            .put("own", JSONObject().apply { own.forEach { (k, v) -> put(k, v) } })
            .put("sh", sh).put("pity", pity).put("day", day).put("dn", dn).put("wear", wear).put("n", n)
        /**
         * Stored ids not in LOOT are kept in own but not counted here.
         */
        fun owned(): Int = own.count { it.value > 0 && loot(it.key) != null }
    }

    /**
     * Bags without version 1 start empty. The daily count carries over only when the stored day
     * equals today, so it resets on a new day.
     */
    fun bag(o: JSONObject?, nowMs: Long): Bag {
        val today = T.key(LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), T.BJ).toLocalDate())
        val b = Bag(day = today)
        if (o != null && o.optInt("v") == 1) {
            o.optJSONObject("own")?.let { j -> j.keys().forEach { k -> b.own[k] = j.optInt(k) } }
            b.sh = o.optInt("sh"); b.pity = o.optInt("pity"); b.wear = o.optString("wear"); b.n = o.optInt("n")
            if (o.optString("day") == today) b.dn = o.optInt("dn")
        }
        return b
    }

    class Roll(val bag: Bag, val got: Loot?, val dup: Boolean = false, val first: Boolean = false, val shard: Int = 0, val cap: Boolean = false)

    /** Per-checkoff draw. `rnd` is injectable. */
    fun roll(b: Bag, min: Int, rnd: () -> Double = { Math.random() }): Roll {
        // Check-offs under 2 minutes never draw.
        if (min < 2) return Roll(b, null)
        if (b.dn >= DAY_CAP) return Roll(b, null, cap = true)
        val first = b.dn == 0
        // The first draw of the day always hits. Later draws hit with 0.08 per minute, capped at
        // 0.85, so 5 minutes gives 0.4 and 10 minutes gives 0.8.
        val p = if (first) 1.0 else minOf(0.85, min * 0.08)
        if (rnd() >= p) return Roll(b, null)
        val r = rnd()
        // Rarity odds are 3% for 3, 10% for 2, 27% for 1 and 60% for 0.
        var rar = when { r < 0.03 -> 3; r < 0.13 -> 2; r < 0.40 -> 1; else -> 0 }
        // pity counts common results in a row. After seven, the next common becomes rarity 1.
        // Misses leave it unchanged.
        if (rar == 0 && b.pity >= 7) rar = 1
        b.pity = if (rar >= 1) 0 else b.pity + 1
        val pool = LOOT.filter { it.r == rar }
        // The index is clamped so that a random value of 1.0 stays in range.
        val got = pool[minOf(pool.size - 1, (rnd() * pool.size).toInt())]
        val dup = (b.own[got.id] ?: 0) > 0
        // A repeat pays SHARD by rarity, for example 8 shards for rarity 3.
        if (dup) b.sh += SHARD[rar]
        b.own[got.id] = (b.own[got.id] ?: 0) + 1
        b.dn += 1; b.n += 1
        return Roll(b, got, dup, first, if (dup) SHARD[rar] else 0)
    }

    /** Spend shards to exchange a loot you don't own yet. */
    fun redeem(b: Bag, id: String): Boolean {
        val l = loot(id) ?: return false
        // Only loot not yet owned can be bought, at COST of its rarity.
        if ((b.own[id] ?: 0) > 0 || b.sh < COST[l.r]) return false
        b.sh -= COST[l.r]; b.own[id] = 1; return true
    }

    /** Merge owned counts from other bags, keeping the higher count. */
    fun mergeBag(b: Bag, others: List<JSONObject>): Bag {
        // Only owned counts merge, taking the larger count per id. Shards, pity and daily count
        // stay as this device's.
        for (o in others) o.optJSONObject("own")?.let { j ->
            j.keys().forEach { k -> val c = j.optInt(k); if (c > (b.own[k] ?: 0)) b.own[k] = j.optInt(k) }
        }
        return b
    }

    fun roomLine(now: Int, todayMin: Int, streak: Int): String {
        val p = buildList {
            if (now > 0) add("班里现在 $now 人在专注")
            if (todayMin > 0) add("今天全班 $todayMin 分钟")
            if (streak > 0) add("班级连续 $streak 天")
        }
        // When all three numbers are zero, the first-starter line is used.
        return p.joinToString(" · ").ifEmpty { "你是今天班里第一个开始的 💪" }
    }

    // ---- bridges ----
    fun myBag(): Bag = bag(Kv.obj(BAG), System.currentTimeMillis())

    fun fullBag(): Bag {
        // coach_v1 holds one entry per device id. Entries other than this device's give the bags
        // to merge.
        val oc = Kv.obj("coach_v1"); val me = Store.deviceId()
        val mine = myBag()
        val others = oc.keys().asSequence().filter { it != me }
            .mapNotNull { oc.optJSONObject(it)?.optJSONObject("bag") }.toList()
        return mergeBag(mine, others)
    }

    /**
     * Exceptions from Coach.model are ignored after the bag has been stored.
     */
    fun save(b: Bag) { Kv.set(BAG, b.json()); Coach.touch(); try { Coach.model() } catch (_: Exception) {} }

    fun wearEmoji(): String = loot(Kv.obj(BAG).optString("wear"))?.e ?: ""

    /**
     * Ranks the current context and applies the current skip map.
     */
    fun deckNow(): Deck {
        val ctx = Island.ctx(); return deck(Island.rank(ctx.items, ctx.courses, ctx.now), System.currentTimeMillis(), Coach.skips())
    }
}
