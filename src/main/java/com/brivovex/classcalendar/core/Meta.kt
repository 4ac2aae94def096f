/*
 * Turns stored progress data into an experience score, level and title, and derives achievement
 * badges from it. stats() reads completed items, habit check logs, pomodoro counts and plan notes,
 * weighs them into exp, and packs everything into S. badges() works from an S, computing one when
 * none is passed, plus a few separate flags. visit() sets the flag that the first badge reads.
 */
package com.brivovex.classcalendar.core

import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 元宇宙 · 等级/头衔 + 成就勋章
 */
object Meta {
    /**
     * Pairs of minimum level and title, kept in ascending order because stats() takes the last
     * entry whose level is reached; level is at least 1, so the first entry always matches.
     */
    private val TITLES = listOf(
        1 to "新手旅人", 2 to "见习探索者", 3 to "时间猎手", 5 to "自律骑士",
        8 to "星际学霸", 12 to "银河指挥官", 18 to "元宇宙传奇",
    )

    class S(
        val doneAll: Int, val doneToday: Int, val checks: Int, val checksToday: Int,
        val bestStreak: Int,
        val pomos: Int, val pomosToday: Int,
        val goalsDone: Int, val pdcaRounds: Int, val ivyDone: Int,
        val exp: Int, val level: Int, val lo: Int, val hi: Int, val title: String,
    ) {
        // Progress through the current level as a whole percentage; exp 100 at level 2 (lo 40, hi
        // 160) gives 60*100/120 = 50.
        val pct: Int get() = if (hi > lo) (exp - lo) * 100 / (hi - lo) else 0
    }

    class Badge(val icon: String, val name: String, val desc: String, val on: Boolean)

    fun stats(): S {
        val today = T.todayKey()
        val doneLog = Growth.doneLog()
        val log = Growth.log()
        val habits = Growth.habits()
        val pom = Plan.log()
        val notes = Kv.obj("plan_notes_v1")

        val doneKeys = doneLog.keys().asSequence().toList()
        val doneAll = doneKeys.size
        /**
         * A key counts as done today only when its stored value equals today's key string.
         */
        val doneToday = doneKeys.count { doneLog.optString(it) == today }

        var checks = 0; var checksToday = 0; var bestStreak = 0
        for (h in habits) {
            val row = log.optJSONObject(h.id) ?: JSONObject()
            // Counts every logged day set to true for this habit; a habit with no row adds zero.
            checks += row.keys().asSequence().count { row.optBoolean(it) }
            if (row.optBoolean(today)) checksToday++
            bestStreak = max(bestStreak, Growth.streak(h.id, log))
        }

        val pomos = pom.keys().asSequence().sumOf { pom.optInt(it) }
        val pomosToday = pom.optInt(today)

        val nKeys = notes.keys().asSequence().toList()
        val goalsDone = nKeys.count { it.startsWith("smart:") && notes.optJSONObject(it)?.optBoolean("done") == true }
        /**
         * Each note adds its finished rounds (round minus one, with round defaulting to 1), plus
         * one more when stage is 3; round 3 at stage 3 gives 3.
         */
        val pdcaRounds = nKeys.filter { it.startsWith("pdca:") }.sumOf { k ->
            val o = notes.optJSONObject(k); if (o == null) 0 else (o.optInt("round", 1) - 1) + (if (o.optInt("stage") == 3) 1 else 0)
        }
        /**
         * Only entries with non-empty text and done set to true count; a missing array or entry
         * adds zero.
         */
        val ivyDone = nKeys.filter { it.startsWith("ivy:") }.sumOf { k ->
            val a = notes.optJSONArray(k); if (a == null) 0
            else (0 until a.length()).count { i -> val it = a.optJSONObject(i); it != null && str(it, "text").isNotEmpty() && it.optBoolean("done") }
        }

        /**
         * Two done items and four checks give 20 + 20 = 40 exp.
         */
        val exp = doneAll * 10 + checks * 5 + pomos * 15 + goalsDone * 30 + pdcaRounds * 20 + ivyDone * 5
        /**
         * Level n starts at exp 40*(n-1)^2; exp 40 gives floor(sqrt(1)) + 1 = 2, and exp 159 gives
         * floor(1.99) + 1 = 2.
         */
        val level = floor(sqrt(exp / 40.0)).toInt() + 1
        val base = level - 1
        /**
         * lo and hi bound the current level's exp band, which pct uses.
         */
        val lo = base * base * 40
        val hi = level * level * 40
        val title = TITLES.last { level >= it.first }.second
        return S(doneAll, doneToday, checks, checksToday, bestStreak, pomos, pomosToday, goalsDone, pdcaRounds, ivyDone, exp, level, lo, hi, title)
    }

    fun badges(s: S = stats()): List<Badge> = listOf(
        Badge("🛸", "初次接入", "进入过一次等级与徽章页", Kv.bool("meta_visited_v1", false)),
        Badge("✅", "第一步", "完成 1 件事", s.doneAll >= 1),
        Badge("🔟", "十全十美", "累计完成 10 件事", s.doneAll >= 10),
        Badge("💯", "百事通", "累计完成 100 件事", s.doneAll >= 100),
        Badge("🔥", "小火苗", "任意习惯连续打卡 3 天", s.bestStreak >= 3),
        Badge("🌟", "一周不断", "任意习惯连续打卡 7 天", s.bestStreak >= 7),
        Badge("🍅", "番茄新手", "完成 1 个番茄钟", s.pomos >= 1),
        Badge("⏱️", "专注大师", "累计 25 个番茄钟", s.pomos >= 25),
        Badge("🏹", "神射手", "达成 1 个 SMART 目标", s.goalsDone >= 1),
        Badge("🔄", "螺旋上升", "完成一轮 PDCA", s.pdcaRounds >= 1),
        Badge("☁️", "云端旅人", "开启云端同步", Sync.state == "ok" || Sync.lastOk > 0),
        Badge("📚", "课表达人", "导入了课程表", Courses.has()),
    )

    fun visit() {
        // Writes only when the flag is not already set.
        if (!Kv.bool("meta_visited_v1", false)) Kv.set("meta_visited_v1", true)
    }

    /**
     * Fixed triples of icon, heading and body text; stats() and badges() do not read them.
     */
    val WIKI: List<Triple<String, String, String>> = listOf(
        Triple("🌐", "什么是元宇宙", "元宇宙（Metaverse）指和现实世界平行、又互相连通的虚拟空间。人们可以用虚拟形象在里面学习、社交、工作和创作。这个词最早出自 1992 年的科幻小说《雪崩》。"),
        Triple("🥽", "虚拟现实 VR", "VR 用头戴设备把你的视野完全换成电脑生成的世界，转头、走动时画面跟着变，让人有「身临其境」的感觉。常用于游戏、模拟驾驶、虚拟实验室。"),
        Triple("📱", "增强现实 AR", "AR 把虚拟内容叠加到真实画面上，比如用手机扫课本出现立体模型、导航箭头直接画在路面上。它不替换现实，而是给现实「加一层」。"),
        Triple("🏙️", "数字孪生", "给真实的工厂、城市甚至校园在电脑里做一个一模一样的「双胞胎」，实时同步数据。改方案前先在虚拟世界里试，省钱又安全。"),
        Triple("🧑‍🚀", "虚拟形象与数字人", "虚拟形象是你在元宇宙里的「化身」；数字人是能说话、有表情的虚拟人物，已经被用在新闻播报、客服和虚拟主播里。"),
        Triple("🎓", "元宇宙里的学习", "在虚拟空间里可以走进细胞内部、站在古罗马街头、做危险的化学实验。沉浸式学习让抽象知识变得看得见、摸得着。"),
        Triple("🛡️", "安全小贴士", "在任何虚拟世界里都要保护好个人信息：不随便透露真实姓名、学校和住址，遇到让你不舒服的人或内容及时离开并告诉老师家长。"),
    )
}
