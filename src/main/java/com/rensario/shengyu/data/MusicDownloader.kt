/*
 * Downloads a song from a URL on the IO dispatcher, writing either into a folder tree the user
 * picked (stored in SimpleStore) or into the app's own music directory. Both branches pass an open
 * output stream to stream, which copies the HTTP body in 64 KiB chunks and reports percent
 * progress. Each branch returns a label of the form folder/file for display. Failures surface as
 * exceptions to the caller, either from error() calls or from OkHttp and the content resolver. One
 * OkHttpClient and the file-name regex are shared by every call.
 */
package com.rensario.shengyu.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import com.rensario.shengyu.data.model.Song

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object MusicDownloader {

    // Label shown for the fallback location
    const val DEFAULT_LABEL = "Music/声屿"

    // Streams the song into the user-picked SAF folder if one is set, otherwise into the
    // app's own music directory. Returns a readable label of where the file was written.
    suspend fun download(context: Context, song: Song, url: String, onProgress: (Int) -> Unit = {}): String =
        withContext(Dispatchers.IO) {
            val name = fileName(song)
            val userUri = SimpleStore.get(context).downloadDir.value
            if (!userUri.isNullOrBlank()) {
                // Write directly into the user-picked tree URI
                val treeUri = Uri.parse(userUri)
                // A tree URI is not itself a document, so it is turned into its root document URI
                // before a child can be created under it.
                val docUri = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri, DocumentsContract.getTreeDocumentId(treeUri)
                )
                val fileUri = DocumentsContract.createDocument(
                    context.contentResolver, docUri, "audio/mpeg", name
                ) ?: error("无法在所选文件夹创建文件")
                context.contentResolver.openOutputStream(fileUri)?.use { out ->
                    stream(url, out, onProgress)
                } ?: error("无法写入文件")
                // Return something readable
                val folderName = treeName(context, userUri)
                "${folderName ?: "所选文件夹"}/$name"
            } else {
                val dir = defaultDir(context).apply { mkdirs() }
                val f = File(dir, name)
                // FileOutputStream truncates any existing file of the same name, so downloading a
                // song twice overwrites it.
                FileOutputStream(f).use { out -> stream(url, out, onProgress) }
                "$DEFAULT_LABEL/$name"
            }
        }

    // Callers only need a human-readable label for the chosen output location.
    fun treeName(context: Context, uri: String): String? = runCatching {
        // A document provider answers the tree's root document, not the bare tree URI.
        val tree = Uri.parse(uri)
        // Any failure, whether a bad URI, a revoked permission or an empty cursor, yields null
        // through runCatching and getOrNull, and the caller then uses its fallback label.
        context.contentResolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), arrayOf("_display_name"), null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    private fun stream(url: String, out: OutputStream, onProgress: (Int) -> Unit) {
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) error("网络错误 ${r.code}")
            val body = r.body ?: error("无响应内容")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // read returns -1 only at end of stream, and a short read of n bytes writes
                    // just those n bytes.
                    val n = input.read(buf); if (n == -1) break
                    out.write(buf, 0, n)
                    done += n
                    // contentLength is -1 when the size is unknown, so no progress is reported
                    // then. The product is computed in Long. Example: 1,500,000 of 3,000,000 bytes
                    // gives 50.
                    if (total > 0) onProgress(((done * 100) / total).toInt())
                }
                out.flush()
            }
        }
    }

    fun defaultDir(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case
        // internal filesDir is used.
        val external = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir
        return File(external, "声屿")
    }

    private fun fileName(song: Song): String {
        val raw = "${song.title} - ${song.artist}"
        // Example: title "A/B" and artist "C" become "A_B - C.mp3".
        val safe = raw.replace(unsafe, "_").trim().ifEmpty { song.id }
        return "$safe.mp3"
    }

    private val http = OkHttpClient()
    /**
     * Matches backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe, CR,
     * LF and tab.
     */
    private val unsafe = Regex("[\\\\/:*?\"<>|\\r\\n\\t]")
}
