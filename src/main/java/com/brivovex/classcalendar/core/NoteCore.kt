/*
 * Converts between a plain note with a checklist and a list of delta-style ops, which are text,
 * embeds and per-line attributes. fromPlain builds ops from the plain form. lines groups ops into
 * Line objects at each newline, giving each line the attributes of the newline op that ends it.
 * toPlain turns those lines back into note text, checklist items and images. Both directions trim
 * items, cap them at 200 characters and keep at most 100 of them.
 */
package com.brivovex.classcalendar.core

import java.net.URLDecoder

object NoteCore {

    // Whitespace set used by the JavaScript-style trim helpers below
    private const val WS = "\t\n\u000B\u000C\r \u00A0\u1680\u2000\u2001\u2002\u2003\u2004" +
            "\u2005\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"
    fun isWs(c: Char): Boolean = WS.indexOf(c) >= 0
    /**
     * Trims by the WS set rather than Char.isWhitespace; all-whitespace input leaves b at a-1, so
     * the substring is empty.
     */
    fun jsTrim(s: String): String {
        var a = 0
        var b = s.length - 1
        while (a <= b && isWs(s[a])) a++
        while (b >= a && isWs(s[b])) b--
        return s.substring(a, b + 1)
    }
    fun jsTrimEnd(s: String): String {
        var b = s.length - 1
        while (b >= 0 && isWs(s[b])) b--
        return s.substring(0, b + 1)
    }

    fun quote(s: String): String {
        val out = StringBuilder(s.length + 2).append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c.code == 0x08 -> out.append("\\b")
                c.code == 0x0C -> out.append("\\f")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c.code < 0x20 -> out.append("\\u").append(String.format("%04x", c.code))
                c.isHighSurrogate() -> if (i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                    out.append(c).append(s[i + 1])
                    i++
                } else {
                    // Unpaired surrogates are escaped
                    out.append("\\u").append(String.format("%04x", c.code))
                }
                c.isLowSurrogate() -> out.append("\\u").append(String.format("%04x", c.code))
                else -> out.append(c)
            }
            i++
        }
        out.append('"')
        return out.toString()
    }
    /**
     * Blank items are dropped before take(100), so the cap counts only non-empty items; the done
     * flag is kept unchanged.
     */
    fun cleanList(raw: List<Li>): List<Li> =
        raw.filter { jsTrim(it.t).isNotEmpty() }
            .take(100)
            .map { Li(jsTrim(it.t).take(200), it.d) }

    fun sigOf(note: String, list: List<Li>): String {
        // Yields for example ["hi",[["a",false]]] for note "hi" and one unchecked item "a".
        val cl = cleanList(list).joinToString(",") { "[${quote(it.t)},${it.d}]" }
        return "[${quote(note)},[$cl]]"
    }

    fun fromPlain(note0: String, list: List<Li>, keepImgs: List<Op> = emptyList()): List<Op> {
        val ops = mutableListOf<Op>()
        // Removing CR makes CRLF input split into single lines.
        val note = note0.replace("\r", "")
        if (note.isNotEmpty()) {
            // Each line adds a text op (skipped when empty) plus a newline, so "a\n\nb" gives a,
            // \n, \n, b, \n and the blank line survives.
            for (ln in note.split("\n")) {
                if (ln.isNotEmpty()) ops += Op(ln)
                ops += Op("\n")
            }
        }
        for (it in cleanList(list)) {
            ops += Op(it.t)
            // The list attribute sits on the newline because lines() assigns a newline op's
            // attributes to the line it ends.
            ops += Op("\n", attrs = mapOf("list" to (if (it.d) "checked" else "unchecked")))
        }
        for (op in keepImgs) {
            ops += op
            ops += Op("\n")
        }
        // The result is never empty; the minimum is a single newline.
        if (ops.isEmpty()) ops += Op("\n")
        return ops
    }

    /**
     * t is the line's readable text, runs keeps text, images and dividers in order, and attrs
     * comes from the closing newline.
     */
    class Line(var t: String = "", val imgs: MutableList<Op> = mutableListOf(),
               val runs: MutableList<Run> = mutableListOf(), var attrs: Map<String, Any?> = emptyMap())
    class Run(val t: String = "", val a: Map<String, Any?>? = null, val img: Op? = null, val hr: Boolean = false)

    fun lines(ops: List<Op>): List<Line> {
        val out = mutableListOf<Line>()
        var cur = Line()
        for (op in ops) {
            if (op.text != null) {
                // Splitting "x\ny" gives two parts; every part except the last closes the current
                // line.
                val parts = op.text.split("\n")
                for (i in parts.indices) {
                    val s = parts[i]
                    if (s.isNotEmpty()) {
                        cur.t += s
                        cur.runs += Run(s, op.attrs.ifEmpty { null })
                    }
                    // A newline ends the current line; its attributes belong to that line
                    if (i < parts.size - 1) {
                        cur.attrs = op.attrs
                        out += cur; cur = Line()
                    }
                }
            } else if (op.isImage()) {
                cur.imgs += op; cur.runs += Run(img = op)
            } else if (op.isDivider()) {
                // The divider marker gives the line text, so it is not dropped as empty at the
                // end.
                cur.t += "———"
                cur.runs += Run(hr = true)
            }
        }
        /**
         * Content after the last newline becomes a final line with no attributes; an empty
         * trailing line is discarded.
         */
        if (cur.t.isNotEmpty() || cur.imgs.isNotEmpty()) {
            cur.attrs = emptyMap(); out += cur
        }
        return out
    }

    class Plain(val note: String, val list: List<Li>, val imgs: List<Op>)

    fun toPlain(ops: List<Op>): Plain {
        val noteLines = mutableListOf<String>()
        val list = mutableListOf<Li>()
        val imgs = mutableListOf<Op>()
        var ord = 0
        for (ln in lines(ops)) {
            imgs += ln.imgs
            val lt = ln.attrs["list"]?.toString() ?: ""
            val tx = jsTrimEnd(ln.t)
            if (lt == "checked" || lt == "unchecked") {
                if (jsTrim(tx).isNotEmpty()) list += Li(jsTrim(tx).take(200), lt == "checked")
            } else {
                // Checklist lines skip this branch, so they do not reset the counter; ordered,
                // ordered, plain, ordered gives 1., 2., plain, 1.
                ord = if (lt == "ordered") ord + 1 else 0
                val prefix = when (lt) {
                    "ordered" -> "${ord}. "
                    "bullet" -> "• "
                    else -> ""
                }
                if (ln.imgs.isNotEmpty() && jsTrim(tx).isEmpty()) noteLines += "[图片]"
                else noteLines += prefix + tx
            }
        }
        /**
         * Only leading and trailing blank lines are removed; inner blank lines stay before the
         * 5000-character cut.
         */
        var s = 0; var e = noteLines.size
        while (e > s && jsTrim(noteLines[e - 1]).isEmpty()) e--
        while (e > s && jsTrim(noteLines[s]).isEmpty()) s++
        return Plain(noteLines.subList(s, e).joinToString("\n").take(5000), list.take(100), imgs)
    }

    /**
     * Checked or unchecked list attributes alone do not count as rich; images, any other
     * attribute, or bullet and ordered lists do.
     */
    fun hasRich(ops: List<Op>): Boolean = ops.any {
        it.isImage() || (it.attrs.keys.any { k -> k != "list" } ||
                Regex("ordered|bullet").containsMatchIn(it.attrs["list"]?.toString() ?: ""))
    }

    fun imgCount(ops: List<Op>): Int = ops.count { it.isImage() }

    fun imgKey(op: Op): String {
        val dc = op.attrs["data-custom"] ?: op.attrs["dataCustom"] ?: ""
        // For "a=1&k=x%20y" this yields "x y", and for "k=a+b" it yields "a+b"; without a k
        // parameter the result is empty.
        val m = Regex("(?:^|&)k=([^&]+)").find(dc.toString()) ?: return ""
        // Keep literal '+' instead of letting the decoder turn it into a space
        val v = m.groupValues[1].replace("+", "%2B")
        return try {
            URLDecoder.decode(v, "UTF-8")
        } catch (e: Exception) {
            // If decoding fails, the raw undecoded value is returned.
            m.groupValues[1]
        }
    }

    class Li(val t: String, val d: Boolean)
    class Op(val text: String?, val embed: Map<String, Any?>? = null, val attrs: Map<String, Any?> = emptyMap()) {
        fun isImage() = embed?.get("image") != null
        /**
         * A divider needs only the key, while an image needs a non-null value.
         */
        fun isDivider() = embed != null && embed.containsKey("divider")
    }
}
