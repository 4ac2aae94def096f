package com.brivovex.classcalendar.core

import org.json.JSONObject

/** XP / level system — thin client over server RPCs. */
object Level {
    data class L(val level: Int, val xp: Int, val from: Int, val to: Int) {
        /**
         * Integer percentage, e.g. from 50, to 120, xp 85 gives 35*100/70 = 50. maxOf avoids
         * dividing by zero when to equals from.
         */
        val pct get() = (((xp - from) * 100) / (maxOf(1, to - from))).coerceIn(0, 100)
        val need get() = maxOf(0, to - xp)
        val title get() = Level.title(level)
    }

    private val TITLES = listOf(
        1 to "新同学", 2 to "小学徒", 3 to "见习生", 4 to "进阶者", 5 to "好学者",
        6 to "行动派", 8 to "学霸", 10 to "卷王", 13 to "大神", 16 to "传说",
    )
    /**
     * TITLES must stay ascending. Level 7 gets level 6's title, and levels below 1 get the first
     * title.
     */
    fun title(l: Int) = TITLES.lastOrNull { l >= it.first }?.second ?: TITLES[0].second

    /** Called when XP is gained: points gained, new level info, whether the level went up. */
    var onXp: ((gain: Int, info: L, levelUp: Boolean) -> Unit)? = null

    fun parse(o: JSONObject?): L? {
        if (o == null || !o.has("level")) return null
        return L(
            o.optInt("level", 1), o.optInt("xp"), o.optInt("from"), o.optInt("to", 50)
        )
    }

    private const val CACHE_KEY = "xp_me_v1"

    /** Cached level data, only if it belongs to the current user. */
    private fun cache(): JSONObject? {
        val v = Kv.obj(CACHE_KEY)
        val uid = v.str("uid")
        // Rejects entries with an empty uid or one from another account, so switching users never
        // shows stale XP.
        return if (uid.isNotEmpty() && uid == (Store.me?.str("id") ?: "")) v else null
    }

    fun me(): L? = parse(cache()?.optJSONObject("level"))
    fun today(): Int = cache()?.optInt("today") ?: 0

    private fun apply(r: JSONObject, undo: Boolean) {
        val level = parse(r.optJSONObject("level")) ?: return
        val uid = Store.me?.str("id") ?: return
        val prev = me()
        // Undo adds nothing to today's XP
        val points = if (undo) 0 else r.optInt("points")
        Kv.setQuiet(
            CACHE_KEY, jsonOf(
                "uid" to uid, "level" to r.getJSONObject("level"),
                "today" to maxOf(0, today() + points)
            )
        )
        Bg.ui {
            // prev is read before the cache write. With no earlier cached level, levelUp stays
            // false, so a first load never reports a level-up.
            if (points > 0) onXp?.invoke(points, level, (prev?.level ?: 0) > 0 && level.level > (prev?.level ?: 0))
            Bus.emit("xp")
        }
    }

    /** Award XP for an action. ref: reference id of the action. */
    fun log(kind: String, ref: String, undo: Boolean) {
        if (Store.me == null) return
        Bg.run {
            try {
                val r = Api.rpc("xp_log", jsonOf("k" to kind, "r" to ref, "undo" to undo))
                if (r is JSONObject) apply(r, undo)
            } catch (_: Exception) { }
        }
    }

    fun refresh(done: (() -> Unit)? = null) {
        val uid = Store.me?.str("id") ?: return done?.invoke() ?: Unit
        Bg.load({ Api.rpcObj("xp_me") }) { r, _ ->
            r?.takeIf { it.has("level") }?.let {
                // The cache is overwritten only when the reply has "level", so a failed call keeps
                // old data.
                Kv.setQuiet(CACHE_KEY, jsonOf("uid" to uid, "level" to it.getJSONObject("level"), "today" to it.optInt("today")))
            }
            // done runs on every path, including when no user is signed in.
            done?.invoke()
        }
    }

    /** Class leaderboard for the given class id. */
    fun board(cid: String): JSONObject = Api.rpcObj("xp_board", jsonOf("cid" to cid))
}
