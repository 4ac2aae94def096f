/*
 * Keeps a word dictionary loaded from a gzipped JSON asset alongside per-word learning progress, a
 * weak-word list, favorites, cumulative stats and a daily new-word plan for the selected book.
 * load must run before any other member, because the rest reads the cached dictionary through a
 * non-null assertion. The rating and quiz methods read progress objects, change them and write
 * them back under their keys with Kv.setQuiet. daily, due and session build word lists from the
 * selected book's word ids filtered against that progress.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import java.util.zip.GZIPInputStream
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** 单词：资产词典 + 本地学习进度（掌握/到期复习/收藏/弱项/每日学习）。 */
object Words {
    private const val BOOK = "personal_word-buddy_book"
    private const val P = "personal_word-buddy_"
    /**
     * Each word maps to s (new, learning or mastered), step (0 to 4), due time in epoch
     * milliseconds, seen, right and wrong counts, and last review time.
     */
    private const val WORDS = "personal_word-buddy_words"   // {word:{s,step,due,seen,right,wrong,last}}
    private const val WEAK = "personal_word-buddy_weak"
    private const val FAV = "personal_word-buddy_fav"
    private const val STATS = "personal_word-buddy_stats"
    /**
     * Days until the next review after a good answer, indexed by the current step and capped at
     * index 3.
     */
    private val GOOD_DAYS = listOf(3, 7, 15, 30)

    /**
     * Volatile, so a dictionary set inside the lock is seen by threads that read it without the
     * lock.
     */
    @Volatile private var dict: JSONObject? = null
    val loaded: Boolean get() = dict != null

    /**
     * Double-checked locking: the second check inside synchronized stops two racing callers from
     * both decompressing and parsing the asset.
     */
    fun load(ctx: Context): JSONObject {
        dict?.let { return it }
        synchronized(this) {
            dict?.let { return it }
            val txt = GZIPInputStream(ctx.assets.open("words.json.gz")).bufferedReader().use { it.readText() }
            dict = JSONObject(txt)
            return dict!!
        }
    }
    /**
     * Throws if load has not run yet.
     */
    private val d get() = dict!!
    private fun words() = d.getJSONObject("words")
    fun exists(w: String) = words().has(w)
    /**
     * Each book is copied before count is added, so the dictionary's own book objects stay
     * unchanged; a book with no bookWords entry gets count 0.
     */
    fun books(): List<JSONObject> = d.getJSONArray("books").objs().map { b ->
        JSONObject(b.toString()).put("count", d.getJSONObject("bookWords").optJSONArray(b.str("id"))?.length() ?: 0)
    }
    /**
     * A stored display label such as "CET6 六级" is mapped to its id "CET6"; an unknown id falls
     * back to the first book.
     */
    fun book(): JSONObject {
        var b = Kv.get(BOOK) as? String ?: "CET4"
        val map = mapOf("CET4 四级" to "CET4", "CET6 六级" to "CET6", "考研英语" to "KY",
            "高考英语" to "GK", "Oxford核心" to "OX")
        map[b]?.let { b = it }
        return books().firstOrNull { it.str("id") == b } ?: books()[0]
    }
    fun setBook(id: String) { Kv.setQuiet(BOOK, id); Bus.emit("data") }
    private fun bookWords(): List<String> = d.getJSONObject("bookWords").optJSONArray(book().str("id"))?.let { a ->
        (0 until a.length()).map { a.optString(it) }
    } ?: emptyList()

    // --- progress ---
    private fun prog() = Local.obj(WORDS)
    private fun weak() = Local.obj(WEAK)
    private fun fav() = Local.obj(FAV)
    /**
     * Defaults are filled in first and saved keys then overwrite them, so stats saved before a
     * field existed still return every field.
     */
    fun stats(): JSONObject {
        val s = jsonOf("xpTotal" to 0, "reviews" to 0, "quizCorrect" to 0, "quizTotal" to 0,
            "days" to org.json.JSONArray(), "streak" to 0, "lastDay" to "")
        val saved = Local.obj(STATS)
        saved.keys().forEach { s.put(it, saved.get(it)) }
        return s
    }

    class Card(val word: String, val pron: String, val cn: String, val en: String,
               val examples: List<Pair<String, String>>, val phrases: List<Pair<String, String>>,
               val fav: Boolean, val stage: String)

    /**
     * Turns literal backslash-n and backslash-r sequences in dictionary text into real newlines;
     * the \r\n pair is replaced first so it yields a single newline.
     */
    private fun cn(t: String) = t.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n")

    /**
     * Examples and phrases come only from the source entry whose book matches the current book's
     * tag; with no match both lists are empty.
     */
    fun meaning(w: String): Card {
        val man = words().getJSONObject(w)
        val b = book()
        val src = man.optJSONArray("sources")?.objs()?.firstOrNull { s ->
            s.opt("book")?.toString() == b.opt("tag")?.toString()
        }
        val p = prog().optJSONObject(w)
        return Card(
            word = w,
            pron = man.str("us").ifEmpty { man.str("uk") },
            cn = cn(man.str("cn")),
            en = cn(man.str("en")),
            examples = src?.optJSONArray("examples")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONArray(it) }.map { it.optString(0) to it.optString(1) }
            } ?: emptyList(),
            phrases = src?.optJSONArray("phrases")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONArray(it) }.map { it.optString(0) to it.optString(1) }
            } ?: emptyList(),
            fav = fav().has(w),
            stage = if (p != null && p.optInt("seen") != 0) if (p.str("s") == "mastered") "已掌握" else "学习中" else "新词")
    }

    // --- daily ---
    private fun daily(): JSONObject {
        // Today's plan is reused while its date equals today; otherwise a new plan is built for
        // the current book.
        val id = book().str("id"); val today = T.todayKey()
        val key = P + "daily_" + id
        val cur = Local.obj(key)
        if (cur.str("date") == today && cur.optJSONArray("ids") != null) return cur
        val all = bookWords()
        val p = prog()
        val seqKey = P + "seq_" + id
        // A saved word order for this book is reused after dropping ids no longer in the book;
        // with none saved, or if filtering empties it, the book is reshuffled.
        var ids: List<String>? = Local.obj(seqKey).optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }
            .filter { it in all.toHashSet() } }
            ?: all.shuffled(Local.rnd)
        if (ids == null || ids.isEmpty()) ids = all.shuffled(Local.rnd)
        // At most 20 words that have never been seen, kept in sequence order, become today's list.
        val newIds = ids.filter { (p.optJSONObject(it)?.optInt("seen", 0) ?: 0) == 0 }.take(20)
        val dailyObj = jsonOf("date" to today, "ids" to org.json.JSONArray(newIds), "done" to org.json.JSONArray())
        Kv.setQuiet(seqKey, jsonOf("v" to d.str("version"), "ids" to org.json.JSONArray(ids)))
        Kv.setQuiet(key, dailyObj)
        return dailyObj
    }
    private fun arrList(a: org.json.JSONArray?): List<String> =
        a?.let { x -> (0 until x.length()).map { x.optString(it) } } ?: emptyList()

    // --- actions ---
    fun due(): List<String> {
        val p = prog(); val now = System.currentTimeMillis()
        return bookWords().filter { w ->
            val s = p.optJSONObject(w); s != null && s.optLong("due", 0) > 0 && s.optLong("due") <= now
        }.sortedBy { p.getJSONObject(it).optLong("due") }
    }

    /**
     * Grades "again" and "hard" set the word to learning; any other grade counts as correct and
     * moves it one step along GOOD_DAYS.
     */
    fun rate(w: String, grade: String) {
        val now = System.currentTimeMillis(); val p = prog(); val wk = weak(); val s = stats()
        val old = p.optJSONObject(w)
        val o = old ?: jsonOf("s" to "new", "step" to 0, "due" to 0, "seen" to 0, "right" to 0, "wrong" to 0, "last" to 0)
        val updated = JSONObject(o.toString()); val seen = o.optInt("seen") > 0
        updated.put("seen", updated.optInt("seen") + 1).put("last", now)
        when (grade) {
            "again" -> { updated.put("s", "learning").put("step", 0).put("wrong", updated.optInt("wrong") + 1).put("due", now + 10 * 60_000L)
                // A repeated "again" keeps the word's first addedAt and raises its count by one.
                val oldWeak = wk.optJSONObject(w)
                wk.put(w, jsonOf("addedAt" to (oldWeak?.optLong("addedAt") ?: now), "reason" to "again", "count" to ((oldWeak?.optInt("count") ?: 0) + 1))) }
            "hard" -> updated.put("s", "learning").put("due", now + 24 * 3600_000L)
            else -> { val step = o.optInt("step"); updated.put("right", updated.optInt("right") + 1)
                .put("due", now + GOOD_DAYS[min(step, 3)] * 24 * 3600_000L).put("step", min(4, step + 1))
                // Example: step 2 graded good is due in GOOD_DAYS[2] = 15 days at step 3; graded
                // good again it is due in 30 days at step 4, becomes mastered and leaves the weak
                // list.
                updated.put("s", if (updated.optInt("step") >= 4) "mastered" else "learning")
                if (updated.str("s") == "mastered") wk.remove(w) }
        }
        p.put(w, updated)
        val today = T.todayKey()
        // Every rating gives 5 XP, but reviews only counts words seen before this call.
        s.put("xpTotal", s.optInt("xpTotal") + 5).put("reviews", s.optInt("reviews") + if (seen) 1 else 0)
        if (s.str("lastDay") != today) {
            // Example: lastDay yesterday and streak 4 gives 5; any older lastDay resets the streak
            // to 1. A second rating on the same day changes neither value.
            s.put("streak", if (s.str("lastDay") == T.addDays(today, -1)) s.optInt("streak") + 1 else 1)
                .put("lastDay", today)
            val days = arrList(s.optJSONArray("days")).toMutableList().apply { if (!contains(today)) add(today) }
            // Only the most recent 730 study days are kept.
            s.put("days", org.json.JSONArray(days.takeLast(730)))
        }
        val dl = daily()
        val ids = arrList(dl.optJSONArray("ids")); val done = arrList(dl.optJSONArray("done")).toMutableList()
        // A word is marked done only if it is in today's plan and not yet marked, so re-rating it
        // never adds a duplicate.
        if (w in ids && w !in done) done.add(w); dl.put("done", org.json.JSONArray(done))
        Kv.setQuiet(WORDS, p); Kv.setQuiet(WEAK, wk); Kv.setQuiet(STATS, s)
        Kv.setQuiet(P + "daily_" + book().str("id"), dl)
    }
    fun favorite(w: String) {
        // Toggles the favorite; the stored value is the time it was added.
        val f = fav(); if (f.has(w)) f.remove(w) else f.put(w, System.currentTimeMillis())
        Kv.setQuiet(FAV, f)
    }

    class Overview(val book: JSONObject, val learned: Int, val mastered: Int, val due: Int,
                   val favs: Int, val weak: Int, val dailyTotal: Int, val dailyDone: Int,
                   val stats: JSONObject, val count: Int)
    /**
     * Favorite and weak counts skip words missing from the dictionary; learned and mastered count
     * only words in the current book.
     */
    fun overview(): Overview {
        val p = prog(); val all = bookWords(); val d = daily(); val b = book()
        return Overview(
            b,
            all.count { (p.optJSONObject(it)?.optInt("seen") ?: 0) > 0 },
            all.count { p.optJSONObject(it)?.str("s") == "mastered" },
            due().size,
            fav().keys().asSequence().count { exists(it) },
            weak().keys().asSequence().count { exists(it) },
            d.optJSONArray("ids")?.length() ?: 0,
            d.optJSONArray("done")?.length() ?: 0,
            stats(), all.size)
    }

    /**
     * Modes other than those listed return today's plan minus words already seen, so words drop
     * out as they are rated.
     */
    fun session(mode: String): List<String> {
        val p = prog()
        return when (mode) {
            "favorites" -> fav().keys().asSequence().filter { exists(it) }.toList()
            "review" -> due()
            "quiz" -> {
                // A quiz draws 10 random, distinct words from the seen words in the book plus
                // today's plan.
                val pool = bookWords().filter { (p.optJSONObject(it)?.optInt("seen") ?: 0) > 0 }
                (pool + arrList(daily().optJSONArray("ids"))).distinct().shuffled(Local.rnd).take(10)
            }
            "weak" -> weak().keys().asSequence().filter { exists(it) }.toList()
            else -> arrList(daily().optJSONArray("ids")).filter { (p.optJSONObject(it)?.optInt("seen") ?: 0) == 0 }
        }
    }

    /**
     * The query is trimmed and lowercased, then matched against the lowercased headword or the raw
     * Chinese meaning.
     */
    fun rows(mode: String, q0: String): List<Card> {
        val q = q0.trim().lowercase()
        val w = words()
        val keys: Sequence<String> = when (mode) {
            "favorites" -> fav().keys().asSequence()
            "review" -> due().asSequence()
            "weak" -> weak().keys().asSequence()
            else -> w.keys().asSequence()
        }
        // At most 40 cards are built, and meaning runs only for the words that pass the filters.
        return keys.filter { exists(it) }
            .filter { q.isEmpty() || it.lowercase().contains(q) || w.getJSONObject(it).str("cn").contains(q) }
            .take(40).map { meaning(it) }.toList()
    }

    /** quiz options */
    fun quiz(w: String): List<Pair<String, String>> {
        // The correct word's meaning leads; up to three other book words with distinct, non-empty
        // meanings are added, then the order is shuffled.
        val cn0 = meaning(w).cn
        val opts = mutableListOf(w to cn0)
        for (c in bookWords().shuffled(Local.rnd)) {
            if (c == w) continue
            val man = words().getJSONObject(c); val cn = cn(man.str("cn"))
            // Skips a meaning already offered, so no two options show the same text; a book with
            // few distinct meanings yields fewer than four options.
            if (cn.isEmpty() || opts.any { it.second == cn }) continue
            opts.add(c to cn); if (opts.size >= 4) break
        }
        return opts.shuffled(Local.rnd)
    }
    /**
     * A correct answer adds 3 XP; a wrong one resets the weak entry's addedAt to now and raises
     * its count.
     */
    fun recordQuiz(w: String, ok: Boolean) {
        val s = stats(); s.put("quizTotal", s.optInt("quizTotal") + 1)
        if (ok) s.put("quizCorrect", s.optInt("quizCorrect") + 1).put("xpTotal", s.optInt("xpTotal") + 3)
        else weak().also { wk ->
            val old = wk.optJSONObject(w)
            wk.put(w, jsonOf("addedAt" to System.currentTimeMillis(), "reason" to "quiz", "count" to ((old?.optInt("count") ?: 0) + 1)))
            Kv.setQuiet(WEAK, wk)
        }
        Kv.setQuiet(STATS, s)
    }
}
