/*
 * Fetches search results from a remote music search endpoint and maps the JSON reply into
 * RemoteSong values. The only public method, search, runs on the IO dispatcher: it checks the
 * cache, sends a GET with browser-like headers, cuts the JSON object out of the body, then
 * converts each entry of data.song.list. Only non-empty results are stored, so empty or failed
 * searches hit the network again on the next call.
 */
package com.rensario.shengyu.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 腾讯音乐搜索。
 *
 * 搜索结果按关键词缓存在内存中；请求或解析失败时返回 null。
 */
object QqMusicApi {

    private const val TAG = "QqMusicApi"
    private const val BASE = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp"
    private const val UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/122.0 Mobile Safari/537.36"

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Keyed by keyword alone, so a later call with a different limit gets the list stored by the
     * first call.
     */
    private val cache = ConcurrentHashMap<String, List<RemoteSong>>()

    suspend fun search(keyword: String, limit: Int = 60): List<RemoteSong>? =
        withContext(Dispatchers.IO) {
            cache[keyword]?.let { return@withContext it }
            val url = "$BASE?w=${enc(keyword)}&format=json&n=$limit&p=1"
            val req = Request.Builder().url(url)
                .header("User-Agent", UA)
                .header("Referer", "https://y.qq.com/")
                .get().build()
            // A non-2xx status gives a null body and returns null; thrown exceptions are logged
            // first.
            val text = runCatching {
                client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrElse { Log.e(TAG, "search failed: ${it.message}"); return@withContext null }
                ?: return@withContext null
            // 截取响应中第一个 '{' 到最后一个 '}' 之间的 JSON 部分
            val jsonStr = runCatching {
                // With no '{' in the text, indexOf returns -1, substring throws, and the search
                // returns null.
                text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)
            }.getOrNull() ?: return@withContext null

            val resultList = runCatching {
                val root = JSONObject(jsonStr)
                root.optJSONObject("data")
                    ?.optJSONObject("song")
                    ?.optJSONArray("list")
            }.getOrNull() ?: return@withContext null

            val out = ArrayList<RemoteSong>(resultList.length())
            for (i in 0 until resultList.length()) {
                // Entries that are not objects or have a blank song name are skipped.
                val o = resultList.optJSONObject(i) ?: continue
                val name = o.optString("songname").trim()
                if (name.isEmpty()) continue
                // Singer names are joined in order, e.g. two singers A and B give "A / B"; a
                // missing array gives "".
                val singer = o.optJSONArray("singer")?.let { arr ->
                    buildString {
                        for (j in 0 until arr.length()) {
                            if (j > 0) append(" / ")
                            append(arr.optJSONObject(j)?.optString("name").orEmpty())
                        }
                    }
                } ?: ""
                val mid = o.optString("albummid")
                // Without an album mid the cover stays empty.
                val pic = if (mid.isNotBlank())
                    "https://y.gtimg.cn/music/photo_new/T002R300x300M000$mid.jpg" else ""
                // The id comes from songmid, falling back to songid when that is blank.
                out.add(
                    RemoteSong(
                        remoteId = o.optString("songmid").ifBlank { o.optString("songid") },
                        name = name,
                        artist = singer,
                        album = o.optString("albumname"),
                        picId = pic,
                        urlId = "",
                        lyricId = "",
                        source = "tencent",
                        sign = null,
                    )
                )
            }
            // An empty list is returned as null and is not cached.
            if (out.isEmpty()) null else {
                cache[keyword] = out
                out
            }
        }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
