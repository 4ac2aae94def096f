/*
 * Tracks which items of a class are flagged as must-see on the server and picks out of the locally
 * held item list the ones still to be shown. refresh replaces the flagged set from the
 * "popup_state" RPC and hands back the acknowledged ids separately. pending calls it at most once
 * per 60 s for the same class and then filters Store.items. set pushes a change to the server
 * first and mirrors it locally, while later only hides an id in this process's memory.
 */
package com.brivovex.classcalendar.core

import org.json.JSONObject

/** 重点必达核对：云端标记的必达条目，本机筛出待弹出的。 */
object Popup {
    @Volatile var items: Set<Long> = emptySet(); private set
    private val later = mutableSetOf<Long>()
    @Volatile private var cidOf = ""

    // acked 单独返回，不混进 items。
    fun refresh(cid: String): Set<Long> {
        val o = (Api.rpc("popup_state", jsonOf("p_cid" to cid)) as? JSONObject) ?: JSONObject()
        val a = o.optJSONArray("items"); val k = o.optJSONArray("acked")
        // A missing or empty "items" array gives an empty set, and the whole set is replaced
        // rather than merged.
        items = (0 until (a?.length() ?: 0)).map { a!!.optLong(it) }.toSet()
        cidOf = cid
        // refreshedAt is stamped only after the RPC returns, so a failed call leaves the throttle
        // open for the next pending.
        refreshedAt = System.currentTimeMillis()
        return (0 until (k?.length() ?: 0)).map { k!!.optLong(it) }.toSet()
    }

    /**
     * A null or non-numeric id yields false.
     */
    fun has(id: String?): Boolean = id?.toLongOrNull() in items

    // 本人设/取消必达，本地 items 同步更新。
    fun set(cid: String, id: String, on: Boolean) {
        Api.rpc("popup_set", jsonOf("p_cid" to cid, "p_item" to id.toLong(), "p_on" to on))
        items = if (on) items + id.toLong() else items - id.toLong()
    }

    // 后端 popup_ack RPC，失败忽略。
    fun ack(id: Long) { try { Api.rpc("popup_ack", jsonOf("p_item" to id)) } catch (_: Exception) {} }
    // 稍后：只本设备内存压一次，下次冷启动重新弹。
    fun later(id: Long) { synchronized(later) { later.add(id) } }

    // 上次本机查云端的时刻：非 force 时有 60s 节流。
    @Volatile private var refreshedAt = 0L

    // 本人必达抽屉。force：不等节流立刻查一次。
    fun pending(force: Boolean = false): List<JSONObject> {
        val cid = Store.cls?.str("id") ?: return emptyList()
        // Within 60 s of the last refresh for the same class, this returns an empty list without
        // calling the server. Switching class skips the wait.
        if (!force && System.currentTimeMillis() - refreshedAt < 60_000 && cidOf == cid) return emptyList()
        // Any failure of the refresh produces an empty list.
        val ack = try { refresh(cid) } catch (_: Exception) { return emptyList() }
        val old = T.addDays(T.todayKey(), -1)
        return Store.items.filter { r ->
            val id = r.opt("id")?.toString()?.toLongOrNull() ?: return@filter false
            // An item is kept if it is flagged, not acked and not deferred. Its event_time must
            // also be shorter than 10 chars, or its first 10 chars must compare as a string >=
            // old.
            id in items && id !in ack && synchronized(later) { id !in later } &&
                (r.str("event_time").length < 10 || r.str("event_time").take(10) >= old)
        }
    }
}
