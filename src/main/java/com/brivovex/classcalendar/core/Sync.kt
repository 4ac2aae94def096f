/*
 * Keeps the namespaces listed in KINDS in step with a cloud store. Each stored value is split into
 * per-record keys, and every record is tracked in meta by a hash and a timestamp. Local saves call
 * note, which debounces a background scan; scan queues changed records in an outbox, and flush
 * pushes that outbox in batches. pull applies server rows newer than the local timestamp, and
 * start picks a full first merge or an incremental pull from the stored owner and namespace
 * signature. The lock guards the dirty set, meta and outbox, and applier marks the thread whose
 * own writes must not be re-noted.
 */
package com.brivovex.classcalendar.core

import org.json.JSONArray
import org.json.JSONObject

object Sync {
    /**
     * Written by whichever thread runs flush or pull and read elsewhere, so it is volatile.
     */
    @Volatile var state = "off"; private set           // off | syncing | ok | error
    @Volatile var lastOk = 0L; private set
    @Volatile var lastErr = ""; private set
    /**
     * Set by start and cleared by stop; when null, who() accepts the api's uid only if it equals
     * the owner saved in meta.
     */
    private var uid: String? = null
    private const val OUT = "sync_outbox_v1"
    private const val META = "sync_meta_v1"
    /**
     * Joins namespace and record key in outbox keys, and outer and inner keys in map2 records;
     * implode splits at the first occurrence.
     */
    private const val SEP = "\u0001"
    /**
     * Non-null only while pull, firstMerge or start writes data; note() drops calls made from that
     * thread.
     */
    @Volatile private var applier: Thread? = null

    // namespace → 记录类型: list=按id的对象数组 / map=一层按键 / one=单记录 / map2=二层按键(习惯打卡)
    val KINDS = mapOf(
        "personal_events_v1" to "list",
        "personal_marks_v1" to "map", "done_log_v1" to "map",
        "course_rev_v1" to "one", "hw_view_v1" to "one", "evening_v1" to "one",
        "morning_v1" to "one", "habits_v1" to "list", "habit_log_v1" to "map2",
        "quad_v1" to "map", "pomo_log_v1" to "map", "plan_notes_v1" to "map",
        "fun_opts_v1" to "one", "course_view_v1" to "map",
        "ui_palette_v1" to "one", "farm_v1" to "one", "profile_v1" to "one",
        "home_layout_v1" to "one", "home_quick_tools_v1" to "one",
        "mood_log_v1" to "map",
        "coach_v1" to "map", "coach_opts_v1" to "map", "coach_bag_v1" to "map",
        "deadline_plans_v1" to "map")

    /**
     * Sync work is skipped when this returns null.
     */
    private fun who(): String? = uid ?: Api.uid?.takeIf { it == meta().str("owner") }

    /**
     * Mixes each char in by xor then a wrapping multiply and appends the length in base 36; it
     * only detects whether a record changed.
     */
    private fun hash(s: String): String {
        var h = 0x811c9dc5.toInt()
        for (c in s) h = (h xor c.code) * 0x01000193
        return h.toLong().and(0xffffffffL).toString(36) + s.length.toString(36)
    }

    /**
     * Meta holds h (namespace → record → hash) and t (namespace → record → timestamp), plus rev,
     * owner and kinds.
     */
    private fun meta(): JSONObject {
        val o = Kv.obj(META)
        if (!o.has("h")) o.put("h", JSONObject())
        if (!o.has("t")) o.put("t", JSONObject())
        return o
    }

    private fun sub(o: JSONObject, k: String): JSONObject =
        o.optJSONObject(k) ?: JSONObject().also { o.put(k, it) }

    // ---- 拆分 / 合并：namespace 显示成“一条记录一个键”的扁平形式 ----
    private fun explode(k: String, v: Any?): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        // A null or wrongly typed value yields an empty map; list entries without an id or flagged
        // local are left out, so they are never synced.
        when (KINDS[k]) {
            "one" -> if (v != null) out["_"] = v
            "list" -> (v as? JSONArray)?.objs()?.forEach { if (it.has("id") && !it.optBoolean("local")) out[it["id"].toString()] = it }
            "map2" -> (v as? JSONObject)?.let { o ->
                o.keys().forEach { r -> o.optJSONObject(r)?.let { m -> m.keys().forEach { kk -> out["$r$SEP$kk"] = m[kk] } } }
            }
            else -> (v as? JSONObject)?.let { o -> o.keys().forEach { out[it] = o[it] } }
        }
        return out
    }

    /**
     * cur is only needed for list, to keep the existing order and the local-only items.
     */
    private fun implode(k: String, rec: Map<String, Any?>, cur: Any?): Any? {
        when (KINDS[k]) {
            "one" -> return rec["_"]
            "list" -> {
                // 按当前数组原顺序排，本地项原样保留；其余新记录按 id 排序接在后面
                val out = JSONArray()
                // Example: cur [b, local x, a] and rec {a, b, c} give [b, x, a, c]; ids in cur
                // missing from rec are dropped, which is how deletions apply.
                val seen = HashSet<String>()
                (cur as? JSONArray)?.objs()?.forEach { o ->
                    if (o.optBoolean("local")) { out.put(o) }
                    else (if (o.has("id")) o["id"].toString() else null)?.takeIf { rec.containsKey(it) && seen.add(it) }
                        ?.let { out.put(rec[it]) }
                }
                rec.keys.filter { it !in seen }.sorted().forEach { out.put(rec[it]) }
                return out
            }
            "map2" -> {
                val out = JSONObject()
                // Keys without SEP are ignored; a key r SEP d becomes out[r][d].
                for ((key, v) in rec) key.indexOf(SEP).takeIf { it >= 0 }?.let {
                    (out.optJSONObject(key.substring(0, it)) ?: JSONObject().also { m -> out.put(key.substring(0, it), m) })
                        .put(key.substring(it + 1), v)
                }
                return out
            }
            else -> { val out = JSONObject(); for ((key, v) in rec) out.put(key, v); return out }
        }
    }

    /**
     * Strings are JSON-quoted so the string "1" and the number 1 hash differently.
     */
    private fun str(v: Any?): String = when (v) { null -> "null"; is String -> JSONObject.quote(v); else -> v.toString() }

    // ---- 上行：本地保存即记脏；debounce 300ms 后在后台线程记账并把差量推云端 ----
    private val lock = Any()
    private val dirty = LinkedHashSet<String>()
    private val scanRun = Runnable { Bg.run { scan(); flush() } }   // 真·非主线程
    fun note(k: String) {
        // Skips writes made by pull or merge on the applying thread, so pulled data is not echoed
        // back.
        if (applier === Thread.currentThread() || k !in KINDS) return
        synchronized(lock) { dirty.add(k) }
        // Removing before re-posting restarts the 300 ms timer, so a burst of saves leads to one
        // scan.
        Bg.main.removeCallbacks(scanRun)
        Bg.main.postDelayed(scanRun, 300)
    }
    private fun scan() {
        synchronized(lock) {
            // With no account this returns before dirty is cleared, so the namespaces stay pending
            // for a later scan.
            who() ?: return
            val meta = meta()
            val out = Kv.obj(OUT)
            val now = System.currentTimeMillis()
            val hSub = sub(meta, "h"); val tSub = sub(meta, "t")
            for (k in dirty) {
                val rec = explode(k, Kv.get(k))
                val hs = sub(hSub, k); val ts = sub(tSub, k)
                for ((r, v) in rec) {
                    val h = hash(str(v))
                    if (hs.optString(r) == h) continue
                    // The new timestamp is now but at least one past the stored one, so it always
                    // increases; stored 1000 and now 900 gives 1001.
                    hs.put(r, h); ts.put(r, maxOf(now, ts.optLong(r) + 1))
                    // A later edit of the same record overwrites its queued entry.
                    out.put("$k$SEP$r", jsonOf("ns" to k, "k" to r, "v" to v, "t" to ts.optLong(r)))
                }
                // Records hashed before but gone now were deleted locally and are queued with a
                // null value; the keys are copied because hs changes inside the loop.
                for (r in hs.keys().asSequence().toList()) if (r !in rec) {
                    hs.remove(r); ts.put(r, maxOf(now, ts.optLong(r) + 1))
                    out.put("$k$SEP$r", jsonOf("ns" to k, "k" to r, "v" to null, "t" to ts.optLong(r)))
                }
            }
            dirty.clear()
            Kv.setQuiet(META, meta); Kv.setQuiet(OUT, out)
        }
    }
    fun flush() {
        if (who() == null) return
        // The outbox is read under the lock, but the uploads run outside it, so saves and scans
        // can proceed during network calls.
        val out = synchronized(lock) { Kv.obj(OUT) }
        if (out.length() == 0) return
        try {
            state = "syncing"
            // Each batch of up to 300 is cleared after its own rpc, so a failure leaves only the
            // unsent batches queued.
            for (keys in out.keys().asSequence().toList().chunked(300)) {
                val p = JSONArray(); for (kk in keys) p.put(out.get(kk))
                Api.rpc("udata_push", jsonOf("p" to p))
                // 只抹走“这轮发走的”：上传中又有新修改就保留到下轮
                synchronized(lock) {
                    val o = Kv.obj(OUT)
                    // An entry that scan replaced during the upload serializes differently and
                    // stays for the next flush.
                    for (kk in keys) if (o.optJSONObject(kk)?.toString() == out.optJSONObject(kk)?.toString()) o.remove(kk)
                    Kv.setQuiet(OUT, o)
                }
            }
            state = "ok"; lastOk = System.currentTimeMillis(); lastErr = ""
        } catch (e: Exception) { state = "error"; lastErr = e.message ?: "" }
    }

    // ---- 下行：拉 rev 之后的记录 → 逐键 t 更大者赢 → 落盘 → 有变化再通知 UI ----
    fun pull(): Set<String> {
        if (who() == null) return emptySet()
        val changed = HashSet<String>()
        try {
            state = "syncing"
            // At most 50 pages per call; the server's more flag ends it sooner.
            for (round in 0 until 50) {
                val since = synchronized(lock) { meta().optLong("rev") }
                val r = Api.rpc("udata_pull", jsonOf("since" to since)) as? JSONObject ?: break
                synchronized(lock) {
                    val meta = meta()
                    val hSub = sub(meta, "h"); val tSub = sub(meta, "t")
                    val out = Kv.obj(OUT)
                    // Rows are grouped by namespace so each namespace is exploded and written once
                    // per page.
                    val by = LinkedHashMap<String, MutableList<JSONObject>>()
                    for (rec in (r.optJSONArray("rows") ?: JSONArray()).objs()) {
                        if (rec.str("ns") !in KINDS) continue
                        by.getOrPut(rec.str("ns")) { mutableListOf() }.add(rec)
                    }
                    for ((k, rows) in by) {
                        val cur = Kv.get(k)
                        val rec = explode(k, cur)
                        val hs = sub(hSub, k); val ts = sub(tSub, k)
                        var dirtyNs = false
                        for (row in rows) {
                            val rk = row.str("k"); val t = row.optLong("t")
                            // Last writer wins per record: a row applies only if its t is greater
                            // than the local one; local t 1001 beats a row with t 1000.
                            if (ts.optLong(rk) >= t) continue
                            ts.put(rk, t)
                            val v = row.opt("v")
                            // The hash is updated too, so the next scan sees no change and does
                            // not re-queue the pulled value.
                            if (v == null || v == JSONObject.NULL) { rec.remove(rk); hs.remove(rk) } else { rec[rk] = v; hs.put(rk, hash(str(v))) }
                            // A queued local edit no newer than the applied row is dropped; a
                            // newer one stays to be pushed.
                            out.optJSONObject("$k$SEP$rk")?.takeIf { it.optLong("t") <= t }?.let { out.remove("$k$SEP$rk") }
                            dirtyNs = true
                        }
                        // While applier is this thread, note() ignores keys saved on it, so writing
                        // pulled data does not mark the namespace dirty and echo it back.
                        if (dirtyNs) { applier = Thread.currentThread(); Kv.setQuiet(k, implode(k, rec, cur)); applier = null; changed.add(k) }
                    }
                    // rev advances in the same locked step that applies the page's rows.
                    if (r.has("rev")) meta.put("rev", r.optLong("rev"))
                    Kv.setQuiet(META, meta); Kv.setQuiet(OUT, out)
                }
                if (!r.optBoolean("more")) break            // 追满了
            }
            state = "ok"; lastOk = System.currentTimeMillis(); lastErr = ""
        } catch (e: Exception) { applier = null; state = "error"; lastErr = e.message ?: "" }
        // Runs even after an error, to push whatever the outbox holds.
        flush()           // 合并/回放产生的新差量也送上去
        if (changed.isNotEmpty()) Bus.emit("data")
        return changed
    }

    // ---- 首次合并：云端记录落地，本地独有的记进出站，双方都有的逐键 firstPick ----
    private fun firstMerge() {
        // Reads the whole cloud from rev 0 before taking the lock; a later row for the same key
        // replaces an earlier one.
        val cloud = HashMap<String, HashMap<String, JSONObject>>()
        var since = 0L
        for (round in 0 until 50) {
            val r = Api.rpc("udata_pull", jsonOf("since" to since)) as? JSONObject ?: break
            for (rec in (r.optJSONArray("rows") ?: JSONArray()).objs()) {
                if (rec.str("ns") !in KINDS) continue
                cloud.getOrPut(rec.str("ns")) { HashMap() }[rec.str("k")] = rec
            }
            since = r.optLong("rev", since)
            if (!r.optBoolean("more")) break
        }
        synchronized(lock) {
            // Meta is rebuilt, discarding all earlier hashes and timestamps.
            val meta = JSONObject().put("rev", since).put("h", JSONObject()).put("t", JSONObject())
            val out = Kv.obj(OUT)
            val now = System.currentTimeMillis()
            for (k in KINDS.keys) {
                val cur = Kv.get(k)
                val local0 = explode(k, cur)
                val cloudNs = cloud[k].orEmpty()
                val merged = LinkedHashMap<String, Any?>()
                val hs = sub(meta.getJSONObject("h"), k); val ts = sub(meta.getJSONObject("t"), k)
                // 1) 云端记录落地
                for ((r, row) in cloudNs) {
                    // Cloud timestamps are kept even for deletions, so older rows stay blocked in
                    // later pulls.
                    ts.put(r, row.optLong("t")); val v = row.opt("v")
                    if (v == null || v == JSONObject.NULL) continue
                    merged[r] = v; hs.put(r, hash(str(v)))
                }
                // 2) 本地独有：记进出站
                for ((r, v) in local0) if (r !in cloudNs) {
                    // Local-only records are stamped now, which makes them win and get uploaded.
                    merged[r] = v; hs.put(r, hash(str(v))); ts.put(r, now)
                    out.put("$k$SEP$r", jsonOf("ns" to k, "k" to r, "v" to v, "t" to now))
                }
                // 3) 双方都有：逐键 firstPick，结果与云端不同才记进出站
                for ((r, v) in local0) {
                    // A cloud deletion beats the local copy, and so does the cloud value unless
                    // firstPick returns something.
                    val c = cloudNs[r]?.opt("v") ?: continue
                    if (c == JSONObject.NULL) continue
                    val keep = firstPick(k, r, v, c) ?: continue
                    // An entry is queued only when the pick differs from the cloud value; for sh,
                    // local 3 and cloud 5 pick 5 and queue nothing.
                    if (str(keep) == str(c)) continue
                    merged[r] = keep; hs.put(r, hash(str(keep))); ts.put(r, now)
                    out.put("$k$SEP$r", jsonOf("ns" to k, "k" to r, "v" to keep, "t" to now))
                }
                // Every namespace is rewritten; an empty list becomes null again when nothing was
                // stored before.
                var next = implode(k, merged, cur)
                // 两边都空：保持原样，别凭空写出个 []
                if (next is JSONArray && next.length() == 0 && cur == null) next = null
                applier = Thread.currentThread(); Kv.setQuiet(k, next); applier = null
            }
            // Saving the owner and signature lets later starts skip the merge until the account or
            // KINDS changes.
            meta.put("owner", uid); meta.put("kinds", sig())
            Kv.setQuiet(META, meta); Kv.setQuiet(OUT, out)
        }
        Bus.emit("data")
        flush()
    }

    // ---- 入口：按账号决定首次合并或增量拉取 ----
    fun start(userId: String) {
        uid = userId
        val owner = synchronized(lock) { meta().str("owner") }
        val kinds = synchronized(lock) { meta().str("kinds") }
        try {
            when {
                // Same account but a changed namespace set: local data is kept and merged again.
                owner == userId && kinds != sig() -> firstMerge()   // 同步的 namespace 集合变了：再合并一次
                owner != userId -> {                                 // 换号/首次：旧号有数据则清本地与出站，再合并
                    // An empty owner means this device never merged, so local data is merged;
                    // otherwise the previous account's data and outbox are cleared first.
                    if (owner.isNotEmpty()) {
                        applier = Thread.currentThread()
                        KINDS.keys.forEach { Kv.setQuiet(it, null) }
                        applier = null
                        Kv.setQuiet(OUT, null)
                    }
                    firstMerge()
                }
                else -> pull()
            }
        } catch (e: Exception) { state = "error"; lastErr = e.message ?: "" }
    }
    fun stop() { uid = null; state = "off" /* 本地保留，不清；outbox 留着待续 */ }
    /**
     * Sorted so the signature does not depend on map order.
     */
    private fun sig(): String = KINDS.keys.sorted().joinToString(",")

    // 合并期逐键取胜规则(null=沿用云端)：
    private fun firstPick(k: String, r: String, a: Any?, b: Any?): Any? = when {
        // on and asked stay true once either side is true; otherwise null keeps the cloud value.
        k == "coach_opts_v1" && (r == "on" || r == "asked") -> if (a == true || b == true) true else null
        // Copies the cloud object and raises each local key to the larger int; local {x:2} and
        // cloud {x:1, y:4} give {x:2, y:4}.
        k == "coach_bag_v1" && r == "own" && a is JSONObject && b is JSONObject ->
            JSONObject(b.toString()).also { for (key in a.keys()) it.put(key, maxOf(a.optInt(key), it.optInt(key))) }
        k == "coach_bag_v1" && (r == "sh" || r == "n") ->
            maxOf((a as? Number)?.toInt() ?: 0, (b as? Number)?.toInt() ?: 0)
        else -> null                        // 其余以云端为准
    }
    /**
     * Runs on the calling thread and bypasses the debounce.
     */
    fun finish() { scan(); flush() }        // 最后一冲，别丢着 debounce 中的编辑
    /**
     * Number of records still waiting in the outbox.
     */
    fun pending(): Int = Kv.obj(OUT).length()
}
