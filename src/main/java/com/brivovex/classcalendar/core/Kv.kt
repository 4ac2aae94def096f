/*
 * Keeps JSON-encoded values in a private SharedPreferences file, and its typed getters return a
 * default when a value is missing or has another type. init must run before any read or write
 * because the prefs handle is assigned there. set writes and then passes the key to onSet, while
 * setQuiet only writes.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// ----- 持久化（JSON 实体）-----
object Kv {
    private lateinit var p: SharedPreferences
    fun init(ctx: Context) {
        // Later calls keep the first handle and change nothing.
        if (!::p.isInitialized) p = ctx.getSharedPreferences("kv", Context.MODE_PRIVATE)
    }
    fun raw(k: String): String? = p.getString(k, null)
    fun get(k: String): Any? = parseJson(raw(k))
    fun obj(k: String): JSONObject = get(k) as? JSONObject ?: JSONObject()
    fun arr(k: String): JSONArray = get(k) as? JSONArray ?: JSONArray()
    fun str(k: String, def: String = ""): String = get(k) as? String ?: def
    fun bool(k: String, def: Boolean): Boolean = get(k) as? Boolean ?: def
    /**
     * A stored decimal is truncated: 3.7 gives 3.
     */
    fun int_(k: String, def: Int): Int = (get(k) as? Number)?.toInt() ?: def
    // 写入点：先落 prefs、再通知 onSet
    var onSet: ((String) -> Unit)? = null
    fun set(k: String, v: Any?) {
        setQuiet(k, v); onSet?.invoke(k)
    }
    // 只落 prefs、不触发 onSet
    fun setQuiet(k: String, v: Any?) {
        val e = p.edit()
        // Null or JSON null deletes the key rather than storing it, so raw then returns null.
        if (v == null || v == JSONObject.NULL) e.remove(k)
        else when (v) {
            is String -> e.putString(k, JSONObject.quote(v)) // 字符串带引号落盘（JSON.stringify 语义）
            else -> e.putString(k, v.toString())
        }
        // apply updates the in-memory prefs at once and writes to disk in the background.
        e.apply()
    }
    fun keys(): Set<String> = p.all.keys
    fun clear(keep: (String) -> Boolean) {
        val e = p.edit()
        // Removes each key for which keep returns false, all in one batched edit.
        p.all.keys.forEach { if (!keep(it)) e.remove(it) }
        e.apply()
    }
}
