/*
 * Converts note records between JSON delta arrays and NoteCore.Op lists, and decides whether a
 * record's stored rich ops still match its plain note and list. It writes edits back into the
 * shared "personal_events_v1" Kv array and emits a "data" Bus event after each write. It also
 * moves image bytes to and from the server over file RPCs: upload calls file_begin, then one
 * file_part per chunk, then file_end, then an optional file_thumb, while download reads the parts
 * listed by file_list.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.util.Base64
import com.brivovex.classcalendar.core.NoteCore.Op
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Synced rich-note layer. A note record carries `note` plus
 * `rich: {s (signature), f (image map), d (delta ops)}`. The rich ops are used only
 * while `rich.s` matches the signature of the current plain note and list; otherwise
 * the note is rebuilt from plain text, keeping the image embeds of the old delta.
 */
object NoteStore {
    /**
     * A 1,300,000-byte upload needs (1,300,000 + 614,399) / 614,400 = 3 parts.
     */
    private const val CH = 614400 // raw-byte chunk size per file_part

    /**
     * Returns an empty list for null input, skips entries that are not objects, and drops ops
     * whose insert is neither a String nor a JSONObject.
     */
    fun opsOf(a: JSONArray?): List<Op> {
        val out = ArrayList<Op>(); if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val ins = o.opt("insert")
            when (ins) {
                is String -> out.add(Op(text = ins, embed = null, attrs = o.optJSONObject("attributes").toPlain()))
                is JSONObject -> out.add(Op(text = null, embed = ins.toPlain(), attrs = o.optJSONObject("attributes").toPlain()))
            }
        }
        return out
    }
    /**
     * Nested objects and arrays become their JSON text, and JSON null becomes Kotlin null.
     */
    private fun plainVal(v: Any?): Any? = when (v) { null, JSONObject.NULL -> null
        is JSONObject, is JSONArray -> v.toString(); else -> v }
    private fun JSONObject?.toPlain(): Map<String, Any?> =
        if (this == null) emptyMap() else LinkedHashMap<String, Any?>().also { m -> keys().forEach { m[it] = plainVal(opt(it)) } }
    /**
     * A null text makes an embed insert, which is empty when embed is null. Null values are
     * written as JSONObject.NULL so their keys survive, and attributes are omitted when empty,
     * matching what opsOf reads back.
     */
    fun opJson(op: Op): JSONObject = JSONObject().also { j ->
        if (op.text != null) j.put("insert", op.text)
        else j.put("insert", JSONObject().also { e -> op.embed?.forEach { (k, v) -> e.put(k, v ?: JSONObject.NULL) } })
        if (op.attrs.isNotEmpty()) j.put("attributes", JSONObject().also { a -> op.attrs.forEach { (k, v) -> a.put(k, v ?: JSONObject.NULL) } })
    }
    fun toJson(ops: List<Op>) = JSONArray().also { a -> ops.forEach { a.put(opJson(it)) } }

    /**
     * Non-object entries are skipped, and a missing list gives an empty list.
     */
    fun rawList(rec: JSONObject?) = rec?.optJSONArray("list")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { NoteCore.Li(it.str("t"), it.optBoolean("d")) }
    } ?: emptyList()
    fun noteOf(rec: JSONObject?) = (rec?.str("note")) ?: ""
    fun sig(rec: JSONObject?) = NoteCore.sigOf(noteOf(rec), rawList(rec))

    class Loaded(val ops: List<Op>, val fresh: Boolean)
    /** rich ops when coherent with the current note, else rebuild (reconcile) */
    fun load(rec: JSONObject?): Loaded {
        val rich = rec?.optJSONObject("rich")
        val d = rich?.optJSONArray("d")
        // Stored ops are reused only when the delta exists and its "s" equals the signature of the
        // current note and list, and then fresh is false.
        if (d != null && rich.str("s") == sig(rec)) return Loaded(opsOf(d), false)
        // From a stale delta, only image ops are carried into the rebuilt note.
        val imgs = (if (d != null) opsOf(d) else emptyList()).filter { it.isImage() }
        // fresh is true whenever a rich object existed but could not be used as is.
        return Loaded(NoteCore.fromPlain(noteOf(rec), rawList(rec), imgs), rich != null)
    }
    fun richOps(rec: JSONObject?) = opsOf(rec?.optJSONObject("rich")?.optJSONArray("d"))
    fun hasRich(rec: JSONObject?) = NoteCore.hasRich(richOps(rec))
    fun imgCount(rec: JSONObject?) = NoteCore.imgCount(richOps(rec))
    /**
     * Values come through str(), and key order is kept.
     */
    fun fmap(rec: JSONObject?): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        rec?.optJSONObject("rich")?.optJSONObject("f")?.let { f -> f.keys().forEach { out[it] = f.str(it) } }
        return out
    }

    /** own items without a `dplan` field */
    fun memos(): List<JSONObject> = Items.mine().filter { !it.has("dplan") }
    /**
     * Uses "upd" when it is positive, otherwise the 13 digits after a leading "p" in the id, so
     * "p1700000000000a" gives 1700000000000. Without either it gives 0.
     */
    fun madeAt(r: JSONObject): Long =
        (r.optLong("upd", 0L).takeIf { it > 0 } ?: Regex("^p(\\d{13})").find(r.str("id"))?.groupValues?.get(1)?.toLongOrNull()) ?: 0L

    /** Modify, or create on first edit (id/event_time/kind) */
    fun save(id: String, f: JSONObject, newKind: String?) {
        // Every key of f overwrites the matching record, and "tAuto" and "list" are removed when f
        // lacks them, so leaving them out of f clears them.
        val arr = Kv.arr("personal_events_v1"); var found = false
        val out = JSONArray()
        for (p in objs(arr)) {
            if (p.str("id") == id) { found = true; f.keys().forEach { k -> p.put(k, f.get(k)) }
                listOf("tAuto", "list").forEach { k -> if (!f.has(k)) p.remove(k) } }
            out.put(p)
        }
        // A new record gets the id, an empty event_time, and "kind" only when newKind is
        // non-empty, then the keys of f.
        if (!found) out.put(JSONObject().put("id", id).put("event_time", "").also { if (!newKind.isNullOrEmpty()) it.put("kind", newKind) }
            .also { r -> f.keys().forEach { k -> r.put(k, f.get(k)) } })
        Kv.set("personal_events_v1", out); Bus.emit("data")
    }
    /**
     * fn mutates the matching record in place. An unknown id changes nothing, but the array is
     * still rewritten and the event still emitted.
     */
    fun patch(id: String, fn: (JSONObject) -> Unit) {
        val arr = Kv.arr("personal_events_v1"); val out = JSONArray()
        for (p in objs(arr)) { if (p.str("id") == id) fn(p); out.put(p) }
        Kv.set("personal_events_v1", out); Bus.emit("data")
    }

    /* ===== local image files; file RPC: file_begin / file_part / file_end / file_list / file_get ===== */
    fun dir(ctx: Context) = File(ctx.filesDir, "note_img").also { it.mkdirs() }
    /**
     * Matches a file of any extension by the "k." prefix and ignores zero-length files.
     */
    fun localFile(ctx: Context, k: String): File? {
        if (k.isEmpty()) return null
        return dir(ctx).listFiles()?.firstOrNull { it.name.startsWith("$k.") && it.length() > 0 }
    }
    fun keep(ctx: Context, k: String, ext: String, bytes: ByteArray): File =
        File(dir(ctx), "$k.$ext").also { it.writeBytes(bytes) }

    fun upload(item: String, fname: String, mime: String, buf: ByteArray, thumb: ByteArray?): String? {
        val nparts = maxOf(1, (buf.size + CH - 1) / CH)
        val fid = Api.rpcObj("file_begin", jsonOf("cid" to null, "item" to item, "fname" to fname, "fmime" to mime, "fsize" to buf.size, "nparts" to nparts)).str("id")
        for (n in 0 until nparts) {
            // For part 2 of 1,300,000 bytes this gives s = 1,228,800 and e = 1,300,000.
            val s = n * CH; val e = minOf(buf.size, (n + 1) * CH)
            Api.rpc("file_part", jsonOf("fid" to fid, "n" to n,
                "b64" to Base64.encodeToString(buf.copyOfRange(s, e), Base64.NO_WRAP)))
        }
        Api.rpc("file_end", jsonOf("fid" to fid))
        // A failing thumbnail call is swallowed, and the file id is still returned.
        if (thumb != null) try { Api.rpc("file_thumb", jsonOf("fid" to fid, "b64" to Base64.encodeToString(thumb, Base64.NO_WRAP))) } catch (e: Exception) {}
        return fid
    }

    fun download(item: String, fid: String, list: MutableList<JSONObject>? = null): Pair<ByteArray, String?>? {
        // An empty caller list is filled with the fetched listing so later calls can reuse it,
        // while a null list refetches every time.
        val flist = if (list.isNullOrEmpty()) {
            ((Api.rpc("file_list", jsonOf("cid" to null, "item" to item)) as? JSONArray)?.let { objs(it) } ?: emptyList()).also { list?.addAll(it) }
        } else list
        val item0 = flist.firstOrNull { it.str("id") == fid } ?: return null
        val out = ByteArrayOutputStream()
        // At least one part is requested even when "parts" is missing or 0.
        for (n in 0 until maxOf(1, item0.optInt("parts"))) {
            val r = Api.rpc("file_get", jsonOf("fid" to fid, "n" to n))
            val part = if (r is JSONArray) r.opt(0) else r
            // The part may be a bare string, an object holding "data" or "b64", or an object
            // nested under "file_get".
            val b64 = if (part is JSONObject) part.let { if (!it.has("data") && it.has("file_get")) it.opt("file_get") else it }
                .let { p -> if (p is String) p else (p as? JSONObject)?.let { o -> o.optString("data").ifEmpty { o.optString("b64") } } }
            else if (part is String) part else ""
            // Any empty part aborts the whole download with null.
            if (b64.isNullOrEmpty()) return null
            // Characters outside the base64 alphabet are stripped before decoding.
            out.write(Base64.decode(b64.replace(Regex("[^A-Za-z0-9+/=]"), ""), Base64.DEFAULT))
        }
        if (out.size() == 0) return null
        return out.toByteArray() to item0.str("mime")
    }
}
