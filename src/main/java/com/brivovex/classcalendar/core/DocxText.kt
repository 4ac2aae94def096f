/*
 * Pulls readable plain text out of a Word .docx stream, rejecting two other formats by their first
 * bytes before reading it as a zip. read() finds the word/document.xml entry and passes its UTF-8
 * text to xmlText(). xmlText() walks a regex token stream over the body, building paragraphs into
 * lines. Each top-level table row becomes one line of space-joined cells, with "-" standing in for
 * empty cells. unxml() decodes entities in each text run.
 */
package com.brivovex.classcalendar.core

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * 从 .docx 提取可读纯文本。.docx 本质是 zip，正文在 word/document.xml。
 * 手写 XML 解析。不是 .docx 时抛 ApiError。
 */
object DocxText {
    fun read(input: InputStream): String {
        // 老版 .doc（OLE 复合文档，魔数 D0CF11E0）不是 zip，文本格式抽不了——直接给出提示
        val magic = ByteArray(4)
        val buf = if (input is BufferedInputStream) input else BufferedInputStream(input)
        // The mark and reset let the zip reader start again from the first byte after the magic
        // check has consumed up to four bytes.
        buf.mark(8)
        val n = buf.read(magic)
        buf.reset()
        if (n >= 2 && magic[0] == 0xD0.toByte() && magic[1] == 0xCF.toByte()) {
            throw ApiError(0, "这是老版本的 .doc 文件，请在 Word / WPS 里另存为 .docx 再导入")
        }
        // PDF（魔数 "%P"）不能直接抽文字，给出引导
        if (n >= 2 && magic[0] == 0x25.toByte() && magic[1] == 0x50.toByte()) {
            throw ApiError(0, "PDF 暂时不能直接导入：截图后用「截图识别」，或者复制里面的文字粘贴进来")
        }
        ZipInputStream(buf).use { zip ->
            while (true) {
                // Entries are scanned in order, and returning from inside use() closes the stream.
                // If no entry matches, the loop ends and the error below is thrown.
                val e = zip.nextEntry ?: break
                if (e.name != "word/document.xml") continue
                val xml = zip.readBytes().toString(Charsets.UTF_8)
                return xmlText(xml)
            }
        }
        throw ApiError(0, "不是 Word 文档（.docx）")
    }

    /**
     * &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unxml(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'")
            .replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
            .replace("&amp;", "&")

    /** document.xml 文本 → 按行输出。表格行的各单元格用空格拼成一行，保证课程表逐行可读 */
    fun xmlText(xml: String): String {
        // The match is greedy, so it spans from the first body tag to the last closing one.
        // Without a body, the whole XML is scanned.
        val body = Regex("<w:body[\\s\\S]*</w:body>").find(xml)?.value ?: xml
        // The [ >] suffix skips property tags such as <w:tblPr>, <w:trPr>, <w:tcPr> and <w:pPr>.
        // The <w:t> branch captures the run text in group 1.
        val tok = Regex(
            "<w:tbl[ >]|</w:tbl>|<w:tr[ >]|</w:tr>|<w:tc[ >]|</w:tc>" +
                "|<w:p[ >]|<w:p/>|</w:p>|<w:t(?: [^>]*)?>([\\s\\S]*?)</w:t>|<w:tab/>|<w:br/>|<w:cr/>")
        val out = mutableListOf<String>()
        // depth counts nested tables. Rows and cells are collected only at depth 1, so text from a
        // nested table merges into its enclosing cell.
        var depth = 0
        var rowCells: MutableList<String>? = null
        var para = StringBuilder()
        var cell = StringBuilder()
        // Inside a table, the paragraph joins the current cell with one space. Outside a table,
        // only a non-empty paragraph becomes an output line.
        fun endPara() {
            val p = para.toString().trim(); para = StringBuilder()
            when {
                depth > 0 -> { if (cell.isNotEmpty() && p.isNotEmpty()) cell.append(' '); cell.append(p) }
                p.isNotEmpty() -> out.add(p)
            }
        }
        for (m in tok.findAll(body)) {
            val t = m.value
            when {
                // Pending text is flushed before a top-level table so it is not merged into the
                // first cell.
                t.startsWith("<w:tbl") -> { if (depth == 0) endPara(); depth++ }
                t == "</w:tbl>" -> depth = maxOf(0, depth - 1)
                t.startsWith("<w:tr") -> { if (depth == 1) rowCells = mutableListOf() }
                t == "</w:tr>" -> {
                    if (depth == 1 && rowCells != null) {
                        // For example, cells "周一", "-" and "数学" become the line "周一 - 数学".
                        val row = rowCells!!.joinToString(" ").replace(Regex("\\s+"), " ").trim()
                        if (row.isNotEmpty()) out.add(row)
                        rowCells = null
                    }
                }
                t.startsWith("<w:tc") -> { if (depth == 1) cell = StringBuilder() }
                t == "</w:tc>" -> {
                    if (depth == 1 && rowCells != null) {
                        // 空单元格用 "-" 占位，拼行后才能按列对齐
                        val c = cell.toString().replace(Regex("\\s+"), " ").trim().ifEmpty { "-" }
                        rowCells!!.add(c); cell = StringBuilder()
                    }
                }
                t == "</w:p>" || t == "<w:p/>" -> endPara()
                t.startsWith("<w:p") -> {}
                t == "<w:tab/>" -> para.append(' ')
                // Inside a table, a break becomes a space, which keeps the row on one line.
                t == "<w:br/>" || t == "<w:cr/>" -> if (depth > 0) para.append(' ') else endPara()
                else -> para.append(unxml(m.groupValues[1]))
            }
        }
        // Flushes trailing run text that no closing paragraph tag ended.
        endPara()
        return out.joinToString("\n")
    }
}
