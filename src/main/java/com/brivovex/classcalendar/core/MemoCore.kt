/*
 * Pure logic for memo records: it moves repeating records to their next date and converts
 * checklists between the record's "list" JSON array, Li items and editable text. complete uses
 * nextDay for the date and listOf to reset the checklist. listToText writes a "✓ " prefix that
 * MARK_DONE reads back, so text edits keep done states. match is a separate whitespace-insensitive
 * search.
 */
package com.brivovex.classcalendar.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

/** 备忘录逻辑内核：重复推进、清单解析/序列化。纯逻辑。 */
object MemoCore {

  val REPS: List<Pair<String, String>> = listOf(
    "" to "不重复",
    "day" to "每天",
    "weekday" to "工作日",
    "week" to "每周",
    "month" to "每月",
    "year" to "每年",
  )
  /**
   * The empty key is dropped, so a non-repeating or unknown rep gives "", which complete treats as
   * "not repeating".
   */
  fun repName(rep: String): String = REPS.drop(1).firstOrNull { it.first == rep }?.second ?: ""

  private val MARK_DONE = "^\\s*(\\[[xX✓√]\\]|☑|✅|✓|√)\\s*".toRegex()
  private val MARK_TODO = "^\\s*(\\[\\s?\\]|☐|□|○|[-*•·]|\\d+[.、)）])\\s*".toRegex()

  /** 日级下一次日期。 */
  fun nextDay(day: String, rep: String): String {
    val d = try { LocalDate.parse(day) } catch (_: Exception) { return "" }
    return when (rep) {
      "day" -> d.plusDays(1).toString()
      "weekday" -> {
        var n = d
        do { n = n.plusDays(1) } while (n.dayOfWeek == DayOfWeek.SATURDAY || n.dayOfWeek == DayOfWeek.SUNDAY)
        n.toString()
      }
      "week" -> d.plusDays(7).toString()
      "month" -> {
        val t = YearMonth.from(d).plusMonths(1)
        // The day is clamped to the target month's length, so Jan 31 becomes the last day of
        // February.
        t.atDay(minOf(d.dayOfMonth, t.lengthOfMonth())).toString()
      }
      "year" -> {
        // Uses the same clamping, so Feb 29 moves to Feb 28 in a non-leap year.
        val t = YearMonth.of(d.year + 1, d.month)
        t.atDay(minOf(d.dayOfMonth, t.lengthOfMonth())).toString()
      }
      else -> ""
    }
  }

  /** 重复闭环：把一条已完成的重复记录推进到下一次（有上限，防无限循环）。
   *  返回要 update 的 patch；不适用/越界返回 null。 */
  fun complete(rec: JSONObject, today: String): JSONObject? {
    val rep = rec.str("rep")
    if (repName(rep).isEmpty()) return null
    val time = rec.str("event_time")
    val day = time.take(10)
    // Keeps "HH:mm" only when the time has at least 16 characters, as in "2024-05-10 08:30".
    val tod = if (time.length >= 16) time.substring(11, 16) else ""
    if (!day.matches("^\\d{4}-\\d{2}-\\d{2}$".toRegex())) return null
    var next = nextDay(day, rep)
    var guard = 0
    // ISO dates compare correctly as strings. For example, a "day" record at "2024-05-10 08:30"
    // with today "2024-05-12" steps through 05-11 and 05-12 to "2024-05-13 08:30", with at most
    // 800 extra steps.
    while (next.isNotEmpty() && next <= today && guard < 800) { next = nextDay(next, rep); guard++ }
    if (next.isEmpty()) return null
    val fresh = JSONArray()
    // listOf here is MemoCore.listOf, so every checklist item is kept but marked not done.
    for (it in listOf(rec)) fresh.put(JSONObject().put("t", it.t).put("d", false))
    return JSONObject()
      .put("event_time", if (tod.isNotEmpty()) "$next $tod" else next)
      .put("done", false)
      .put("reps", rec.optInt("reps", 0) + 1)
      .put("list", fresh)
  }

  // —— 清单 ——
  class Li(val t: String, val d: Boolean)

  /** 读取 checklist 字段为结构化项（兼容损坏/缺失）。 */
  fun listOf(rec: JSONObject): List<Li> {
    val arr = rec.optJSONArray("list") ?: return emptyList()
    val out = mutableListOf<Li>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val t = o.str("t").trim()
      if (t.isEmpty()) continue
      // Skipped entries don't count; only the first 100 valid items are kept, each cut to 200
      // characters.
      if (out.size >= 100) break
      out.add(Li(t.take(200), o.optBoolean("d")))
    }
    return out
  }

  /** 把多行正文解析成清单项；识别常见完成标记并保留既有完成项。 */
  fun listFromText(text: String, old: List<Li> = emptyList()): List<Li> {
    val prevDone = old.filter { it.d }.map { it.t }.toSet()
    val out = mutableListOf<Li>()
    for (l in text.split("\n")) {
      val mDone = MARK_DONE.containsMatchIn(l)
      // Both marker kinds are removed, so "[x] milk" gives the done item "milk", and "- milk" is
      // done only if "milk" was done in old.
      val body = l.replace(MARK_DONE, "").replace(MARK_TODO, "").trim()
      if (body.isEmpty()) continue
      if (out.size >= 100) break
      out.add(Li(body.take(200), mDone || prevDone.contains(body)))
    }
    return out
  }

  fun listToText(list: List<Li>): String =
    list.joinToString("\n") { (if (it.d) "✓ " else "") + it.t }

  fun toJson(list: List<Li>): JSONArray = JSONArray().also { a ->
    list.forEach { a.put(JSONObject().put("t", it.t).put("d", it.d)) }
  }

  /** 清单进度文案（如 "2/5"）；空清单返回空串。 */
  fun statText(list: List<Li>): String =
    if (list.isEmpty()) "" else "${list.count { it.d }}/${list.size}"

  /** 从粘贴的多行文字推断它是不是“清单”：至少两行非空，且约六成以上行有列表标记
   *  （- * •、[ ]、☐ 或数字编号）就判为清单。 */
  fun looksLikeList(text: String): Boolean {
    val lines = text.split("\n").filter { it.isNotBlank() }
    if (lines.size < 2) return false
    val marked = lines.count { MARK_TODO.containsMatchIn(it) || MARK_DONE.containsMatchIn(it) }
    // Two lines need both marked; three lines need two.
    return marked >= kotlin.math.ceil(lines.size * 0.6).toInt()
  }

  // —— 搜索（去空白后包含、有分词就全中） ——
  private fun norm(s: String) = s.lowercase().replace("\\s+".toRegex(), "")
  /**
   * Every space-separated term must appear after case and whitespace are removed, so "buy milk"
   * matches "Buy Milk". A blank query returns false.
   */
  fun match(hay: String, q: String): Boolean {
    val terms = q.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
    if (terms.isEmpty()) return false
    val n = norm(hay)
    return terms.all { n.contains(norm(it)) }
  }
}
