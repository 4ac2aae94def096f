/*
 * Wraps Kv for locally kept values: read returns parseJson's result for stored strings when it has
 * one, obj and arr fall back to empty containers, put writes quietly then emits "data", and id
 * appends base-36 time and random parts to a prefix.
 */
package com.brivovex.classcalendar.core

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

object Local {
    val rnd = SecureRandom()

    fun read(k: String): Any? {
        val v = Kv.get(k)
        return if (v is String) parseJson(v) ?: v else v
    }

    fun obj(k: String): JSONObject = read(k) as? JSONObject ?: JSONObject()
    fun arr(k: String): JSONArray = read(k) as? JSONArray ?: JSONArray()

    fun put(k: String, v: Any?) {
        Kv.setQuiet(k, v)
        Bus.emit("data")
    }

    fun id(p: String) = p + System.currentTimeMillis().toString(36) +
        (SecureRandom().nextLong() and 0xffffffffL).toString(36)
}
