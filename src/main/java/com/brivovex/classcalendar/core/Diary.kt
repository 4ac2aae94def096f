/*
 * Keeps one diary page per day in the Kv store, under keys made of a prefix plus the day string,
 * and encrypts page bodies with AES-GCM. The 32-byte key is created on first use and also kept in
 * Kv. save writes each entry several ways: a version-2 page document, the bare text, mood and
 * weather records, photo data stored per photo id, and a row in a shared meta index. read rebuilds
 * an Entry from the page document and falls back to the separate keys. remove clears the same
 * keys, history merges the meta index with day-suffixed keys found in Kv, and both save and remove
 * emit "data" on Bus.
 */
package com.brivovex.classcalendar.core

import android.util.Base64
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** 日记：详情只在打开时读取；本机索引只保存日期、更新时间和照片。 */
object Diary {
    /**
     * history's regex matches page, LEGACY_PREFIX and mood keys but not weather keys, because
     * after "diary_" it expects either "page_" or a date.
     */
    private const val LEGACY_PREFIX = "personal_diary_"
    private const val PAGE_PREFIX = "personal_diary_page_"
    private const val MOOD_PREFIX = "personal_mood_"
    private const val META = "personal_diary_meta"
    private const val UPDATED_PREFIX = "personal_updated_"
    private const val WEATHER_PREFIX = "personal_diary_weather_"
    private const val KEY = "personal_diary_key"
    private const val PHOTO_PREFIX = "personal_photo_"

    class Mood(val key: String, val emoji: String, val label: String)
    class Photo(val id: String, val name: String, val data: String)
    /**
     * text, mood, city and temp are mutable so the editor can change them; temp stays text until
     * save parses it.
     */
    class Entry(
        val day: String,
        var text: String,
        var mood: String,
        var city: String,
        var temp: String,
        val photos: MutableList<Photo>,
        val updated: String,
    )

    /**
     * save stores a mood only when its key is found in this list, so any other key is dropped.
     */
    val MOODS = listOf(
        Mood("happy", "😊", "开心"),
        Mood("calm", "😌", "平静"),
        Mood("excited", "🤩", "期待"),
        Mood("tired", "😴", "疲惫"),
        Mood("sad", "😔", "低落"),
        Mood("anxious", "😟", "焦虑"),
        Mood("angry", "😤", "生气"),
    )

    fun photoKey(id: String): String = PHOTO_PREFIX + id
    private fun page(day: String) = PAGE_PREFIX + day
    private fun legacy(day: String) = LEGACY_PREFIX + day
    private fun mood(day: String) = MOOD_PREFIX + day
    private fun updated(day: String) = UPDATED_PREFIX + day
    private fun weather(day: String) = WEATHER_PREFIX + day

    /**
     * The first call without a stored key has a side effect: it generates and stores a random key.
     * A stored key whose decoded length isn't 32 bytes fails instead of being replaced.
     */
    private fun key(): ByteArray {
        val existing = Kv.get(KEY) as? String
        if (existing != null) {
            val bytes = Base64.decode(existing, Base64.DEFAULT)
            if (bytes.size != 32) throw ApiError(0, "日记密钥格式异常，请恢复原备份。")
            return bytes
        }
        val bytes = ByteArray(32).also { Local.rnd.nextBytes(it) }
        Kv.setQuiet(KEY, Base64.encodeToString(bytes, Base64.NO_WRAP))
        return bytes
    }

    private fun encode(text: String): String {
        // Each call uses a fresh 12-byte IV, stored next to the ciphertext as {v:1, iv, ct}, and
        // ct carries the 128-bit GCM tag.
        val iv = ByteArray(12).also { Local.rnd.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
        return jsonOf(
            "v" to 1,
            "iv" to Base64.encodeToString(iv, Base64.NO_WRAP),
            "ct" to Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP),
        ).toString()
    }

    /**
     * Empty input gives "". Non-JSON or unrecognised JSON comes back unchanged as plain text.
     * {v:0, d} is Base64 text and {v:1, iv, ct} is AES-GCM.
     */
    private fun decode(raw: String): String {
        if (raw.isEmpty()) return ""
        val payload = parseJson(raw) as? JSONObject ?: return raw
        // The -1 default keeps a payload with no "v" from counting as version 0.
        if (payload.optInt("v", -1) == 0 && payload.has("d")) {
            return String(Base64.decode(payload.str("d"), Base64.DEFAULT))
        }
        if (payload.optInt("v") == 1 && payload.has("iv") && payload.has("ct")) {
            // Checked before key(), because key() would otherwise create a new random key that
            // can't open the older data.
            if (Kv.get(KEY) == null) throw ApiError(0, "找不到日记密钥，现有日记没有改动。")
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key(), "AES"),
                    GCMParameterSpec(128, Base64.decode(payload.str("iv"), Base64.DEFAULT)),
                )
                String(cipher.doFinal(Base64.decode(payload.str("ct"), Base64.DEFAULT)))
            } catch (_: Exception) {
                throw ApiError(0, "日记无法解密，现有日记没有改动。")
            }
        }
        return raw
    }

    /**
     * Any non-string value is used through toString().
     */
    private fun rawStr(storageKey: String): String = when (val value = Kv.get(storageKey)) {
        null -> ""
        is String -> value
        else -> value.toString()
    }

    // 只读取当天的一条日记
    fun read(day: String): Entry {
        val raw = rawStr(page(day))
        val document = if (raw.isNotEmpty()) {
            // A v 2 payload wraps the document in "page". An unwrapped object counts only if it
            // has "blocks".
            val parsed = parseJson(decode(raw)) as? JSONObject
            if (parsed?.optInt("v") == 2) parsed.optJSONObject("page")
            else parsed?.takeIf { it.has("blocks") }
        } else null
        val blocks = document?.optJSONArray("blocks")?.objs() ?: emptyList()
        val text = if (document != null) {
            // Text blocks are joined with newlines, so [text "a", image, text "b"] gives "a\nb".
            blocks.filter { it.str("type") == "text" }.joinToString("\n") { it.str("content") }
        } else {
            // With no page document, the text comes from the separately stored text key.
            decode(rawStr(legacy(day)))
        }
        // Image blocks without an id are skipped. Photo data is fetched by id and is empty when
        // absent.
        val photos = blocks.filter { it.str("type") == "image" && it.str("id").isNotEmpty() }.mapTo(mutableListOf()) {
            Photo(it.str("id"), it.str("fileName").ifEmpty { "日记照片" }, rawStr(photoKey(it.str("id"))))
        }
        val legacyMood = Local.obj(mood(day))
        val legacyWeather = Local.obj(weather(day))
        val bodyMood = document?.optJSONObject("mood")
        val bodyWeather = document?.optJSONObject("weather")
        return Entry(
            day,
            text,
            bodyMood?.str("key")?.takeIf { it.isNotEmpty() } ?: legacyMood.str("mood"),
            (bodyWeather ?: legacyWeather).str("city"),
            (bodyWeather ?: legacyWeather).opt("temperature")?.takeIf { it != JSONObject.NULL }?.toString().orEmpty(),
            photos,
            rawStr(updated(day)),
        )
    }

    fun save(entry: Entry) {
        // length counts UTF-16 chars, not user-visible characters.
        if (entry.text.length > 20000) throw ApiError(0, "正文最多 20000 字")
        val currentMood = MOODS.find { it.key == entry.mood }
        val saved = Instant.now().toString()
        // " 18 " becomes 18.0, and non-numeric input becomes null.
        val temp = entry.temp.trim().toDoubleOrNull()
        val weather = jsonOf("city" to entry.city.trim().take(40), "temperature" to temp)
        val blocks = JSONArray().put(jsonOf("type" to "text", "content" to entry.text))
        for (photo in entry.photos) {
            // Blocks hold only ids and names; photo bytes go under photoKey below.
            blocks.put(
                jsonOf(
                    "type" to "image",
                    "id" to photo.id,
                    "fileName" to photo.name,
                    "w" to 280,
                    "rot" to 0,
                ),
            )
        }
        val document = jsonOf(
            "date" to entry.day,
            "mood" to currentMood?.let {
                jsonOf("key" to it.key, "emoji" to it.emoji, "label" to it.label)
            },
            "weather" to weather,
            "blocks" to blocks,
        )
        val hasContent = entry.text.isNotBlank() || entry.photos.isNotEmpty()
        // Read before any write, so the photo ids being dropped can be found afterwards.
        val oldEntry = read(entry.day)

        // The page is written only with text or photos; otherwise null is written to its key.
        Kv.setQuiet(page(entry.day), if (hasContent) encode(jsonOf("v" to 2, "page" to document).toString()) else null)
        Kv.setQuiet(legacy(entry.day), if (entry.text.isNotBlank()) encode(entry.text) else null)
        Kv.setQuiet(updated(entry.day), saved)
        Kv.setQuiet(
            mood(entry.day),
            currentMood?.let {
                jsonOf(
                    "date" to entry.day,
                    "mood" to it.key,
                    "emoji" to it.emoji,
                    "label" to it.label,
                    "updatedAt" to saved,
                )
            },
        )
        Kv.setQuiet(weather(entry.day), weather)
        for (photo in entry.photos) {
            // Photos with empty data leave their stored value as it is.
            if (photo.data.isNotEmpty()) Kv.setQuiet(photoKey(photo.id), photo.data)
        }

        // Any rows for this day are removed first. One row is added back if the day has content or
        // a mood, so a mood-only day stays listed.
        val index = metaList().filterTo(mutableListOf()) { it.str("d") != entry.day }
        if (hasContent || currentMood != null) {
            index.add(jsonOf("d" to entry.day, "u" to saved, "n" to entry.photos.size, "pids" to JSONArray(entry.photos.map { it.id })))
        }
        Kv.setQuiet(META, JSONArray(index))
        // Old photo ids missing from the new entry have null written to their keys.
        oldEntry.photos.filter { old -> entry.photos.none { it.id == old.id } }.forEach {
            Kv.setQuiet(photoKey(it.id), null)
        }
        Bus.emit("data")
    }

    fun remove(day: String) {
        // Read first so the photo ids are known before the page is cleared.
        val old = read(day)
        listOf(page(day), legacy(day), mood(day), updated(day), weather(day)).forEach {
            Kv.setQuiet(it, null)
        }
        old.photos.forEach { Kv.setQuiet(photoKey(it.id), null) }
        Kv.setQuiet(META, JSONArray(metaList().filter { it.str("d") != day }))
        Bus.emit("data")
    }

    private fun metaList(): List<JSONObject> = Local.arr(META).objs()

    /**
     * Returns (day, "emoji label", photo count).
     */
    fun history(): List<Triple<String, String, Int>> {
        val byDay = linkedMapOf<String, Int>()
        // Keeps only rows for which T.date returns non-null.
        for (item in metaList()) if (T.date(item.str("d")) != null) byDay[item.str("d")] = item.optInt("n")
        val legacyPattern = Regex("""^personal_(?:diary_(?:page_)?|mood_)(\d{4}-\d{2}-\d{2})$""")
        Kv.keys().forEach { found ->
            legacyPattern.find(found)?.groupValues?.get(1)?.let {
                // Days found only through keys get a photo count of 0.
                if (byDay.containsKey(it).not()) byDay[it] = 0
            }
        }
        // This is a string sort, so zero-padded yyyy-MM-dd days come out newest first.
        return byDay.keys.sortedDescending().map { day ->
            val moodValue = Local.obj(mood(day))
            // Days without a mood record use default text.
            val emoji = moodValue.str("emoji").ifEmpty { "📝" }
            val label = moodValue.str("label").ifEmpty { "留下一页记忆" }
            Triple(day, "$emoji $label", byDay[day] ?: 0)
        }
    }
}
