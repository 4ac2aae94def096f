/*
 * Content provider for two kinds of files: paths starting with /att/ open a cached attachment from
 * cacheDir/att read-only, and any other path opens the single camera file cacheDir/photo.jpg in
 * the requested mode. Query, insert, delete and update do nothing.
 */
package com.brivovex.classcalendar.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

// 拍照临时图（cacheDir/photo.jpg）和 att/ 下缓存附件，以 content uri 暴露
class PhotoProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    /**
     * An attachment's MIME type comes from Media.mimeOf on the path, with octet-stream as the
     * fallback when that is empty; every other path reports JPEG.
     */
    override fun getType(uri: Uri) = if (uri.path?.startsWith("/att/") == true) Media.mimeOf(uri.path ?: "").ifEmpty { "application/octet-stream" } else "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    // att/...：附件，存 cacheDir/att/，只读
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val p = uri.path ?: ""
        if (p.startsWith("/att/")) {
            // Only the last path segment is kept as the file name, so /att/a/b.pdf maps to
            // cacheDir/att/b.pdf.
            val f = File(File(context!!.cacheDir, "att"), p.removePrefix("/att/").substringAfterLast('/'))
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        return ParcelFileDescriptor.open(file(context!!), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        fun file(ctx: Context) = File(ctx.cacheDir, "photo.jpg")
        fun uri(ctx: Context): Uri = Uri.parse("content://${ctx.packageName}.photo/photo.jpg")
    }
}
