/*
 * Loads a tarot and answer-book dataset from the oracle.json asset once, caches the parsed root
 * and expands it into an in-memory deck. load must run first, because daily, answer, spread and
 * card read deck or dereference data with !!. A daily draw stays fixed for its day and is stored
 * under DAILY. answer and spread draw with Local.rnd and add entries to the front of the BOOK and
 * TAROT histories, which are capped at 100. history merges both histories for display, and remove
 * and clear edit them.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Oracle {
    private const val DAILY = "personal_oracle_tarot_daily"
    private const val BOOK = "personal_oracle_book_history"
    private const val TAROT = "personal_oracle_tarot_history"
    /**
     * Null until load succeeds, so it also marks the data as loaded, and every later load returns
     * this first parse.
     */
    private var data: JSONObject? = null
    /**
     * Holds the major arcana first, then each suit's ranks in key order, and the indices stored
     * under DAILY refer to this order.
     */
    private val deck = mutableListOf<JSONObject>()

    // Builds the deck from the major arcana plus every suit crossed with every rank.
    @Throws(IOException::class, JSONException::class)
    fun load(ctx: Context): JSONObject {
        data?.let { return it }
        val root = JSONObject(ctx.assets.open("oracle.json").bufferedReader().use { it.readText() })
        deck.clear()
        root.getJSONArray("major").objs().forEach { deck.add(it) }
        val suits = root.getJSONObject("suits"); val ranks = root.getJSONArray("ranks").objs()
        // For each minor card the name joins the suit and rank names. Upright keywords are the
        // suit's followed by the rank's, and reversed keywords start with one fixed word followed
        // by the suit's.
        suits.keys().forEach { sk ->
            val s = suits.getJSONObject(sk); ranks.forEach { r -> deck.add(jsonOf(
                "name" to "${s.str("name")}${r.str("name")}", "en" to "${r.str("en")} OF ${s.str("en").uppercase()}", "roman" to r.str("roman"),
                "up" to jsonOf("kw" to JSONArray().also { ar -> s.optJSONArray("kw")?.let { for (i in 0 until it.length()) ar.put(it.get(i)) }; ar.put(r.str("kw")) }, "core" to "${r.str("up")} ${s.str("upWord")}", "adv" to r.str("adv")),
                "rev" to jsonOf("kw" to JSONArray().put("重新审视").also { ar -> s.optJSONArray("kw")?.let { for (i in 0 until it.length()) ar.put(it.get(i)) } }, "core" to "${r.str("rev")} ${s.str("revWord")}", "adv" to r.str("adv"))
            )) }
        }
        data = root; return root
    }
    val answerCount get() = data?.optJSONArray("answers")?.length() ?: 0
    fun domains() = listOf("general" to "日常思考") + (data?.optJSONObject("domains")?.let { d -> d.keys().asSequence().map { it to d.getJSONObject(it).str("name") }.toList() } ?: emptyList())
    fun spreads() = data?.optJSONArray("spreads")?.objs().orEmpty()
    class Card(val i: Int, val name: String, val en: String, val roman: String, val reversed: Boolean, val position: String, val keywords: List<String>, val core: String, val advice: String)
    private fun card(i: Int, rev: Boolean, pos: String, domain: String): Card {
        val x = deck[i]; val side = x.getJSONObject(if (rev) "rev" else "up")
        // Looks up lead text for the domain, falls back to "general" and then to empty, and puts a
        // non-empty lead before core on its own line.
        val dash = data!!.optJSONObject("domain_lead")?.let { it.optJSONObject(domain) ?: it.optJSONObject("general") }?.optString(if (rev) "rev" else "up").orEmpty()
        return Card(i, x.str("name"), x.str("en"), x.str("roman"), rev, pos, side.optJSONArray("kw")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(), (if (dash.isNotEmpty()) "$dash\n" else "") + side.str("core"), side.str("adv"))
    }
    // The daily card is derived from a hash of the day key, so it stays the same all day.
    fun daily(): Card { val today = T.todayKey(); val o = Local.obj(DAILY); if (o.str("day") == today && o.optInt("i", -1) in deck.indices) return card(o.optInt("i"), o.optBoolean("rev"), "今日指引", "general"); var h = 0L; today.forEach { h = (h * 31 + it.code) and 0xffff_ffffL }; val s = jsonOf("day" to today, "i" to (h % deck.size).toInt(), "rev" to ((h ushr 8) % 100 < 34)); Local.put(DAILY, s); return card(s.optInt("i"), s.optBoolean("rev"), "今日指引", "general") }
    /**
     * Pages are 1-based: a null page picks a random valid one, and the answer is read at p - 1.
     */
    fun answer(q: String, page: Int? = null): JSONObject { val answers = data!!.getJSONArray("answers"); val p = page ?: (Local.rnd.nextInt(answers.length()) + 1); if (p !in 1..answers.length()) throw ApiError(0, "页码需要在 1 到 ${answers.length()} 之间。"); val h = jsonOf("id" to Local.id("book"), "q" to q.trim().take(160), "a" to answers.getString(p - 1), "p" to p, "t" to System.currentTimeMillis()); Local.put(BOOK, JSONArray((listOf(h) + Local.arr(BOOK).objs()).take(100))); return h }
    @Throws(ApiError::class, JSONException::class)
    fun spread(id: String, domain: String): List<Card> { val spread = spreads().find { it.str("id") == id } ?: throw ApiError(0, "请选择牌阵。"); val positions = spread.getJSONArray("positions").objs(); val cards = deck.indices.shuffled(Local.rnd).take(spread.optInt("n")).mapIndexed { idx, i -> card(i, Local.rnd.nextDouble() < .34, positions.getOrNull(idx)?.str("name").orEmpty(), domain) }; Local.put(TAROT, JSONArray((listOf(jsonOf("id" to Local.id("tarot"), "t" to System.currentTimeMillis(), "spread" to spread.str("name"), "domain" to domain, "cards" to JSONArray(cards.map { "${it.name}${if (it.reversed) "(逆)" else "(正)"}" }))) + Local.arr(TAROT).objs()).take(100))); return cards }
    /**
     * Each entry's i is its index within its own stored list, which is what remove expects, and
     * the two lists are merged newest first by t.
     */
    fun history() = (Local.arr(BOOK).objs().mapIndexed { i, x -> jsonOf("type" to "book", "i" to i, "t" to x.optLong("t"), "title" to (x.str("q").ifEmpty { "答案之书" }), "body" to x.str("a"), "label" to "第 ${x.optInt("p")} 页") } + Local.arr(TAROT).objs().mapIndexed { i, x -> jsonOf("type" to "tarot", "i" to i, "t" to x.optLong("t"), "title" to (x.str("spread").ifEmpty { "卡牌指引" }), "body" to (x.optJSONArray("cards")?.let { a -> (0 until a.length()).joinToString(" · ") { a.optString(it) } }.orEmpty()), "label" to "卡牌") }).sortedByDescending { it.optLong("t") }
    /**
     * Any type other than "book" targets the tarot history, and an out-of-range index leaves
     * storage unchanged.
     */
    fun remove(type: String, i: Int) { val k = if (type == "book") BOOK else TAROT; val a = Local.arr(k).objs().toMutableList(); if (i in a.indices) { a.removeAt(i); Local.put(k, JSONArray(a)) } }
    fun clear() { Local.put(BOOK, JSONArray()); Local.put(TAROT, JSONArray()) }
}
