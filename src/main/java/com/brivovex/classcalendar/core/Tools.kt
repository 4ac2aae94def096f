/*
 * Keeps three small tools' data in Kv under fixed keys. Exams and bills are JSON arrays of
 * objects, and the draw state is one object holding "names" and "picked" arrays. Each exam or bill
 * write reads the whole list, replaces or appends one record, stores it back and emits "data" on
 * Bus. Among the draw writes, only setNames emits.
 */
package com.brivovex.classcalendar.core

import java.security.SecureRandom
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/** 小工具（考试倒计时、校园记账、随机抽签）的存取与业务规则。
 *  考试按日升序；抽签「不重复」记住已抽、全抽完自动清空。 */
object Tools {
    const val EXAMS = "personal_exam-countdown_list"
    const val BOOK = "personal_campus-account-book_list"
    const val DRAW = "personal_random-draw_app_v1"

    val CATS = listOf("餐饮", "交通", "学习", "购物", "娱乐", "住宿", "生活费", "奖学金", "兼职", "其他")

    /**
     * Accepts either a stored JSONArray or a string that parses to one; any other value, or
     * unparsable text, gives an empty list.
     */
    private fun list(k: String): List<JSONObject> {
        val v = Kv.get(k)
        return when (v) {
            is JSONArray -> v.objs()
            is String -> (parseJson(v) as? JSONArray)?.objs() ?: emptyList()
            else -> emptyList()
        }
    }

    private fun put(k: String, l: List<JSONObject>) {
        Kv.set(k, JSONArray(l))
        Bus.emit("data")
    }

    /**
     * Uses the current millis unless that is not above the largest numeric id: with a max id of
     * 5000 and a clock of 4000, the result is 5001.
     */
    private fun newNumId(l: List<JSONObject>): Long =
        maxOf(System.currentTimeMillis(), (l.mapNotNull { it.opt("id")?.toString()?.toLongOrNull() }.maxOrNull() ?: 0L) + 1)

    // --- 🎯 考试倒计时 ---
    fun exams(): List<JSONObject> =
        list(EXAMS).filter { T.date(it.str("date")) != null }.sortedBy { it.str("date") }

    fun saveExam(id: String?, subject: String, date: String, note: String) {
        if (subject.isBlank()) throw ApiError(0, "请填写考试科目")
        if (T.date(date) == null) throw ApiError(0, "请选择考试日期")
        val l = list(EXAMS).toMutableList()
        // Ids are compared as strings, so a stored number 123 matches "123"; a null or unknown id
        // appends a new record, while a match keeps its original id and position.
        val old = l.find { it.opt("id")?.toString() == id }
        val nid = old?.opt("id") ?: newNumId(l)
        val o = jsonOf("id" to nid, "subject" to subject.trim().take(80),
            "date" to date, "note" to note.trim().take(500))
        if (old != null) l[l.indexOf(old)] = o else l.add(o)
        put(EXAMS, l)
    }

    fun delExam(id: String) = put(EXAMS, list(EXAMS).filter { it.opt("id")?.toString() != id })

    // --- 📒 校园记账 ---
    fun book(): List<JSONObject> = list(BOOK).filter { it.optDouble("money", 0.0) > 0 }

    /** 记录日（YYYY-MM-DD）：优先存的 date，否则从 time 串解析。 */
    fun dayOf(x: JSONObject): String {
        // Falls back to a leading date in time: "YYYY/3/5 08:00" yields "YYYY-03-05"; no match
        // gives "".
        if (T.date(x.str("date")) != null) return x.str("date").take(10)
        val m = Regex("^(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})").find(x.str("time"))
        return if (m != null) "%s-%02d-%02d".format(m.groupValues[1], m.groupValues[2].toInt(),
            m.groupValues[3].toInt()) else ""
    }

    fun saveBill(id: String?, type: String, money: Double, cat: String, remark: String, date: String) {
        // Money must be in (0, 1e8] and is rounded to cents: 3.456 becomes 3.46.
        if (money <= 0 || money > 1e8) throw ApiError(0, "金额不对")
        if (T.date(date) == null) throw ApiError(0, "请选择日期")
        val l = list(BOOK).toMutableList()
        val old = l.find { it.opt("id")?.toString() == id }
        val nid = old?.opt("id") ?: newNumId(l)
        // 已有记录的 time 非空则沿用，否则用 date + 当前时分
        val ts = old?.str("time")?.takeIf { it.isNotEmpty() }
            ?: ("$date ${T.hm(T.now().toLocalTime())}")
        // Any type other than "in" becomes "out", and a category outside CATS becomes 其他.
        val o = jsonOf("id" to nid, "type" to (if (type == "in") "in" else "out"),
            "money" to Math.round(money * 100) / 100.0, "remark" to remark.trim().take(300),
            "category" to (if (cat in CATS) cat else "其他"), "date" to date, "time" to ts)
        if (old != null) l[l.indexOf(old)] = o else l.add(o)
        put(BOOK, l)
    }

    fun delBill(id: String) = put(BOOK, list(BOOK).filter { it.opt("id")?.toString() != id })

    // --- 🎲 随机抽签 ---
    fun drawNames(): List<String> {
        val names = Kv.obj(DRAW).optJSONArray("names") ?: JSONArray()
        return (0 until names.length()).map { names.optString(it) }.filter { it.isNotBlank() }
    }

    fun drawPicked(): List<String> {
        val p = Kv.obj(DRAW).optJSONArray("picked") ?: JSONArray()
        return (0 until p.length()).map { p.optString(it) }
    }

    fun setNames(text: String) {
        // Splits on newlines, tabs, and ASCII or full-width commas and semicolons, plus 、.
        // distinct keeps first occurrences, at most 2000 are kept, and picked is cleared.
        val nl = text.split(Regex("[\\n,，、;；\\t]+")).map { it.trim() }
            .filter { it.isNotEmpty() }.distinct().take(2000)
        Kv.set(DRAW, jsonOf("names" to JSONArray(nl), "picked" to JSONArray()))
        Bus.emit("data")
    }

    fun draw(n: Int, noRepeat: Boolean): List<String> {
        val names = drawNames()
        val picked = drawPicked().toMutableList()
        var pool = if (noRepeat) names.filterNot { it in picked } else names
        // Once every name has been picked, the history is cleared and the full list is drawn from
        // again.
        if (pool.isEmpty() && noRepeat) { picked.clear(); pool = names }
        val rnd = Random(SecureRandom().nextLong())
        // n is clamped to 1..pool size: n=5 with 3 names returns all 3 shuffled, and an empty pool
        // returns an empty list.
        val out = pool.shuffled(rnd).take(n.coerceIn(1, pool.size.coerceAtLeast(1)))
        // Results are recorded even when noRepeat is false, so later no-repeat draws exclude them
        // too.
        picked.addAll(out)
        Kv.set(DRAW, jsonOf("names" to JSONArray(names), "picked" to JSONArray(picked)))
        return out
    }

    fun resetDraw() { Kv.set(DRAW, jsonOf("names" to JSONArray(drawNames()), "picked" to JSONArray())) }
}
