/*
 * Keeps a personal notebook of wrong answers in key-value storage: notes under one key, books
 * under another, and each note image under its own key built from PHOTO plus the image id. All
 * reads go through books() and notes(), which clean up stored data and attach every note to a
 * book, with the unfiled book as the fallback. Each change reloads both lists, edits them, and
 * writes them back through saveAll, which then emits a "data" event on Bus.
 */
package com.brivovex.classcalendar.core

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ErrBook {
    const val LIST = "personal_error-notebook_list"
    const val BOOKS = "personal_error-notebook_books_v2"
    const val PHOTO = "personal_error-notebook_image:"
    const val UNFILED = "unfiled"

    val COLOURS = listOf(
        Triple("sky", "晴空蓝", "#c9d9f8"), Triple("forest", "森野绿", "#c9dfd4"), Triple("rose", "樱花粉", "#edcfdc"),
        Triple("apricot", "暖杏橙", "#edd7be"), Triple("lavender", "鸢尾紫", "#dcd3ed"), Triple("ocean", "海盐青", "#c4dde1"),
    )

    val SUBJECTS = listOf("语文", "数学", "英语", "物理", "化学", "生物", "高等数学", "专业课")

    /**
     * Returns the hex of the COLOURS entry whose key matches the book's colour; a missing or
     * unknown key falls back to the first entry's hex.
     */
    fun colour(b: JSONObject) = COLOURS.firstOrNull { it.first == str(b, "color") }?.third ?: COLOURS[0].third

    /**
     * Used only when nothing array-shaped is stored under BOOKS; each subject takes the COLOURS
     * entry at the same index.
     */
    private val SEED = listOf("语文", "数学", "英语", "物理", "化学", "生物").mapIndexed { i, s ->
        jsonOf("id" to "subject-$i", "name" to "${s}错题本", "subject" to s, "color" to COLOURS[i].first)
    }

    // 规范化 + 幂等迁移：把没有原簿册的老 subject 各收编成一本。
    fun books(): List<JSONObject> {
        val raw = (Local.read(BOOKS) as? JSONArray)?.let(::objs) ?: SEED
        // Drops any stored unfiled entry, so the one appended below is the only one.
        val books = raw.filter { str(it, "id").isNotEmpty() && str(it, "name").isNotEmpty() && str(it, "id") != UNFILED }
            .toMutableList()
        for (n in objs(Local.arr(LIST))) {
            val subject = str(n, "subject")
            if (subject.isNotEmpty() && str(n, "bookId").isEmpty() && books.none { str(it, "subject") == subject }) {
                books.add(jsonOf("id" to "legacy-${URLEncoder.encode(subject, "UTF-8")}", "name" to "${subject}错题本", "subject" to subject, "color" to "sky"))
            }
        }
        // The unfiled book is always last, and saveBook relies on this when it inserts new books.
        books.add(jsonOf("id" to UNFILED, "name" to "未分类", "subject" to "待整理", "color" to "apricot"))
        return books
    }

    fun notes(): List<JSONObject> {
        val books = books()
        // Each note is rebuilt from its string form before edits. A note finds its book by bookId
        // first and by subject only when bookId is empty, so a note whose bookId names a deleted
        // book lands in unfiled even if its subject matches.
        return objs(Local.arr(LIST)).mapIndexed { i, n ->
            val book = books.firstOrNull { str(it, "id") == str(n, "bookId") }
                ?: (if (str(n, "bookId").isEmpty()) books.firstOrNull { str(it, "subject") == str(n, "subject") } else null)
                ?: books.first { str(it, "id") == UNFILED }
            JSONObject(n.toString()).apply {
                // Ids made this way depend on the note's position in the stored list.
                if (!has("id") || isNull("id")) put("id", "legacy-$i")
                put("bookId", str(book, "id"))
                put("subject", if (str(book, "id") == UNFILED) "" else str(book, "subject"))
                if (optJSONArray("images") == null) put("images", JSONArray())
            }
        }
    }

    private fun saveAll(notes: List<JSONObject>, books: List<JSONObject>) {
        Kv.setQuiet(LIST, JSONArray(notes))
        // The unfiled book is never stored; books() adds it again on every read.
        Kv.setQuiet(BOOKS, JSONArray(books.filter { str(it, "id") != UNFILED }))
        Bus.emit("data")
    }

    fun photo(id: String): String = Kv.get(PHOTO + id) as? String ?: ""

    @Throws(ApiError::class, JSONException::class)
    fun saveNote(id: String?, bookId: String, q: String, ans: String, reason: String, analysis: String, mastered: Boolean, photos: List<Pair<String, String>>) {
        if (q.isBlank() && photos.isEmpty()) throw ApiError(0, "填写题干或添加至少一张题目图片。")
        val list = notes().toMutableList()
        val books = books()
        val book = books.firstOrNull { str(it, "id") == bookId } ?: throw ApiError(0, "请选择一本错题本。")
        // notes() gives every note an id, so a null id never matches and creates a new note; the
        // 5000 cap applies only to new notes.
        val old = list.firstOrNull { it.opt("id")?.toString() == id }
        if (old == null && list.size >= 5000) throw ApiError(0, "错题最多保存 5000 道。")
        // A pair with an empty url keeps whatever image data is already stored, but it still
        // appears in images.
        for ((pid, url) in photos) if (url.isNotEmpty()) Kv.setQuiet(PHOTO + pid, url)
        // 删图=清 key——图片住在独立键里，不清就永远悬空。
        old?.optJSONArray("images")?.let(::objs)?.forEach { o -> if (photos.none { it.first == str(o, "id") }) Kv.setQuiet(PHOTO + str(o, "id"), null) }
        val now = LocalDateTime.now(T.BJ)
        // Starting from a copy of the old note keeps fields that are not set below, such as
        // createTime.
        val n = JSONObject(old?.toString() ?: "{}")
        n.put("id", old?.opt("id") ?: Local.id("n"))
        n.put("question", q.trim()); n.put("answer", ans.trim()); n.put("reason", reason.trim()); n.put("analysis", analysis.trim())
        n.put("bookId", str(book, "id")); n.put("subject", if (str(book, "id") == UNFILED) "" else str(book, "subject"))
        n.put("mastered", mastered)
        n.put("images", JSONArray(photos.map { jsonOf("id" to it.first, "name" to "题目图片") }))
        // Set only once; month and day are not padded, but the time is, so 9:05:07 is written as
        // 09:05:07.
        if (str(n, "createTime").isEmpty()) {
            val t = String.format("%02d:%02d:%02d", now.hour, now.minute, now.second)
            n.put("createTime", "${now.year}/${now.monthValue}/${now.dayOfMonth} $t")
        }
        n.put("updatedAt", Instant.now().toString())
        // Identity comparison works because old was taken from this same list.
        val idx = list.indexOfFirst { it === old }
        if (idx >= 0) list[idx] = n else list.add(n)
        saveAll(list, books)
    }

    fun toggleMastered(id: String) {
        val list = notes()
        // An unknown id changes nothing, but the list is still saved and the event is still
        // emitted.
        list.firstOrNull { it.opt("id").toString() == id }?.put("mastered", !list.first { it.opt("id").toString() == id }.optBoolean("mastered"))
        saveAll(list, books())
    }

    fun delNote(id: String) {
        val list = notes()
        val n = list.firstOrNull { it.opt("id").toString() == id } ?: return
        n.optJSONArray("images")?.let(::objs)?.forEach { Kv.setQuiet(PHOTO + str(it, "id"), null) }
        saveAll(list.filterNot { it === n }, books())
    }

    @Throws(ApiError::class, JSONException::class)
    fun saveBook(id: String?, subject0: String, name0: String, color: String): String {
        // Subject and name are trimmed and then cut to 24 and 32 characters; an empty name becomes
        // the subject plus a suffix before it is cut.
        val subject = subject0.trim().take(24)
        val name = name0.trim().ifEmpty { "${subject}错题本" }.take(32)
        if (subject.isEmpty()) throw ApiError(0, "先填写一个学科名称。")
        val books = books().toMutableList()
        // The name check skips only the book being edited.
        if (books.any { str(it, "id") != id && str(it, "name") == name }) throw ApiError(0, "这本名称已经存在，换个名称更好分辨。")
        val book = jsonOf("id" to (id ?: Local.id("b")), "subject" to subject, "name" to name, "color" to color)
        val idx = books.indexOfFirst { str(it, "id") == str(book, "id") }
        // New books go just before the unfiled entry, which stays last.
        if (idx >= 0) books[idx] = book else books.add(books.size - 1, book)
        val notes = notes().map { if (str(it, "bookId") == str(book, "id")) it.put("subject", subject) else it }
        saveAll(notes, books)
        return str(book, "id")
    }

    fun removeBook(id: String) {
        // Notes of the removed book move to unfiled with an empty subject.
        val notes = notes().map { if (str(it, "bookId") == id) it.put("bookId", UNFILED).put("subject", "") else it }
        saveAll(notes, books().filterNot { str(it, "id") == id })
    }
}
