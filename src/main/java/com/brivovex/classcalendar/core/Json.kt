package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** 取字符串：键不存在或是 JSON null 时给 ""（optString 会给 "null"） */
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)

@JvmName("strOf")
fun str(o: JSONObject, k: String): String = o.str(k)

/** 按顺序建对象；null 存成 JSONObject.NULL，键保留（删除标记要传到服务端） */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((k, v) in pairs) put(k, if (v == null) JSONObject.NULL else JSONObject.wrap(v) ?: v)
}

/** 数组里的对象元素（按顺序，其它类型跳过） */
fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("objsOf")
fun objs(a: JSONArray): List<JSONObject> = a.objs()

/** 解析任意 JSON 值；空、JSON null 或不是恰好一个 JSON 值的文字给 null */
fun parseJson(s: String?): Any? {
    val t = s?.trim()
    if (t.isNullOrEmpty()) return null
    return try {
        val tk = JSONTokener(t)
        val v = tk.nextValue()
        // Android's tokener also takes unquoted words and stops early: both are not JSON.
        if (tk.more() || v == JSONObject.NULL || (v is String && !t.startsWith("\""))) null else v
    } catch (_: JSONException) { null }
}
