/*
 * Picks one encouraging quote card per day and keeps a per-day mood log. card chooses a pool from
 * the hour, the weekday, the overdue count and the homework left, then indexes it with a hash of
 * today's key plus the user id, so the pick stays stable within a day. shift is added to every
 * index, in card and in reply, so changing it rotates both picks. setMood writes to Kv and emits
 * "data" on Bus; reply returns a canned line for a mood key.
 */
package com.brivovex.classcalendar.ui

import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bus
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.T

// 分时段励志语料 + 心情挂件
object Enc {

    /**
     * gradientStart and gradientEnd are the two halves of the comma-separated colour string passed
     * to q.
     */
    class Q(val zh: String, val en: String, val emo: String, val gradientStart: String, val gradientEnd: String)

    // 每日语句的偏移量
    var shift = 0

    /**
     * g must contain a comma, because p[1] is read; any parts after the second are ignored.
     */
    private fun q(zh: String, en: String, emo: String, g: String): Q {
        val p = g.split(","); return Q(zh, en, emo, p[0], p[1])
    }

    // 精神百倍 —— 有逾期或作业较多时使用，工作日也混入轮换
    private val GO: List<Q> = listOf(
        q("今天的努力，是明天的底气。", "Today's effort is tomorrow's confidence.", "💪", "#667eea,#764ba2"),
        q("每一步都算数，继续往前走。", "Every step counts, keep going.", "🚶", "#4facfe,#00f2fe"),
        q("坚持一下，再坚持一下。", "Hold on, just a little longer.", "🔥", "#ffecd2,#fcb69f"),
        q("你的坚持，终将美好。", "Your persistence will pay off beautifully.", "🦋", "#ff9a9e,#fad0c4"),
        q("先完成，再完美。", "Done is better than perfect.", "✅", "#43e97b,#38f9d7"),
        q("一次只做一件事，做完就是胜利。", "One thing at a time — finishing is winning.", "🎯", "#f6d365,#fda085"),
        q("作业不会自己消失，但你可以让它消失。", "Homework won't vanish by itself — but you can make it.", "📝", "#a18cd1,#fbc2eb"),
        q("世界很大，你的可能性更大。", "The world is big, your possibilities are bigger.", "🌍", "#89f7fe,#66a6ff"),
    )
    // 慢慢来 —— 没有逾期、作业不多时混入轮换
    private val WARM: List<Q> = listOf(
        q("你比想象中更强大。", "You are stronger than you think.", "🌟", "#f093fb,#f5576c"),
        q("别急，花会开的。", "Be patient, the flowers will bloom.", "🌸", "#43e97b,#38f9d7"),
        q("你已经做得很好了。", "You're already doing great.", "✨", "#fa709a,#fee140"),
        q("慢慢来，比较快。", "Slow and steady wins the race.", "🐢", "#a18cd1,#fbc2eb"),
        q("光而不耀，静而不止。", "Bright but calm, quiet but unstoppable.", "☀️", "#a1c4fd,#c2e9fb"),
        q("允许一切发生，然后继续走。", "Let things happen, then keep walking.", "🍃", "#d4fc79,#96e6a1"),
        q("你已经走了很远了，别忘了为自己鼓掌。", "You've come so far — applaud yourself.", "👏", "#84fab0,#8fd3f4"),
        q("日子还长，值得期待的还有很多。", "There's still so much to look forward to.", "🌈", "#fbc2eb,#a6c1ee"),
        q("今天也是值得被期待的一天。", "Today is another day worth looking forward to.", "🌅", "#fdcbf1,#e6dee9"),
        q("偶尔停下来，也是在往前走。", "Pausing is also part of moving forward.", "☕", "#e0c3fc,#8ec5fc"),
    )
    // 放松一下 —— 周末
    private val REST: List<Q> = listOf(
        q("累了就休息，但别忘了重新出发。", "Rest if tired, but don't forget to start again.", "🛏️", "#f6d365,#fda085"),
        q("周末快乐！给自己充充电吧。", "Happy weekend — time to recharge.", "🔋", "#84fab0,#8fd3f4"),
        q("出去走走，晒晒太阳。", "Go outside and catch some sunshine.", "🌤️", "#ffecd2,#fcb69f"),
    )
    // 夜 —— 23 点到 5 点
    private val NIGHT: List<Q> = listOf(
        q("夜深了，明天的事交给明天的你。", "It's late — leave tomorrow's work to tomorrow's you.", "🌙", "#30cfd0,#330867"),
        q("早点睡，睡饱了脑子才转得快。", "Sleep well — a rested brain works faster.", "😴", "#4b6cb7,#182848"),
    )

    // 心情：键、表情、文字
    val MOODS: List<Triple<String, String, String>> = listOf(Triple("great", "😄", "超开心"), Triple("good", "🙂", "还不错"),
        Triple("meh", "😐", "一般般"), Triple("tired", "😮‍💨", "有点累"), Triple("down", "😢", "不开心"))
    /**
     * Keys match the first element of each MOODS triple; reply returns an empty string for any
     * other key.
     */
    private val REPLY = mapOf(
        "great" to listOf("开心的日子要记住！把好心情分一点给同桌吧 🎉","今天状态满分，冲鸭！"),
        "good" to listOf("平平稳稳就是好日子 🙂","保持住，今天也会顺顺利利。"),
        "meh" to listOf("一般般也没关系，做完一件小事就会好一点。","听首喜欢的歌，再开始下一件事吧 🎧"),
        "tired" to listOf("累了就歇一会儿，喝口水、伸个懒腰 ☕","今天早点睡，明天又是满血的你。"),
        "down" to listOf("抱抱你。难过的时候不用硬撑，找信任的朋友或老师聊聊 🤍","今天不开心也没关系，明天会好一点的。需要的话，随时可以找人说说。"),
    )

    private const val MOOD_KEY = "mood_log_v1"

    fun card(overdue: Int, hwLeft: Int): Q {
        val n = T.now()
        val h = n.hour
        // The night window wraps midnight: 23:00 to 23:59 and 0:00 to 4:59 count, while 5:00 does
        // not.
        val night = h >= 23 || h < 5
        val pool = when {
            night -> NIGHT
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so >= 6 means the weekend;
            // the list order decides which quote a given hash lands on.
            overdue <= 0 && hwLeft < 3 -> if (n.dayOfWeek.value >= 6) REST + WARM else WARM + GO
            else -> GO
        }
        // 按日期和用户取稳定的哈希，同一天同一用户得到同一句
        val key = T.todayKey() + (Api.uid ?: "")
        // This is a 31-multiplier string hash; Int overflow wraps, so the result can be negative.
        var hash = 0; for (ch in key) hash = hash * 31 + ch.code
        // abs is taken after widening to Long, so Int.MIN_VALUE still becomes positive. For
        // example, a hash of -7 with shift 0 on NIGHT (size 2) gives 7 % 2 = 1, the second night
        // quote. shift must keep the sum non-negative.
        return pool[((kotlin.math.abs(hash.toLong()) + shift) % pool.size).toInt()]
    }

    // 今日心情
    fun mood(): String = Kv.obj(MOOD_KEY).optString(T.todayKey())
    fun setMood(k: String?) {
        val o = Kv.obj(MOOD_KEY)
        // Passing null deletes today's entry instead of storing a value.
        if (k == null) o.remove(T.todayKey()) else o.put(T.todayKey(), k)
        Kv.set(MOOD_KEY, o)
        Bus.emit("data")
    }
    fun reply(m: String): String {
        val list = REPLY[m] ?: return ""
        // The index depends only on the key's length and shift. With a 10-character key, shift 0
        // and two replies, index 0 is picked every day until shift changes.
        return list[(T.todayKey().length + shift) % list.size]
    }
}
