package com.rensario.shengyu.data.remote

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 备用源 gequbao：JSON 接口。
 *
 * - `/api/search?keyword=` 与 `/api/hot` 返回 `{"list":[{id,name,artist,album,pic}]}`
 * - `/api/url?id=` 返回 `{"url":...}`，`/api/lyric?id=` 返回 `{"lrc":...}`
 *
 * 失败（网络、非 2xx、解析）一律返回 null。
 */
object GequbaoApi {
    private const val TAG = "GequbaoApi"
    private const val BASE = "https://www.gequbao.com/api"

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun search(keyword: String): List<RemoteSong>? =
        get("$BASE/search?keyword=${enc(keyword)}")?.let { parseList(it) }?.takeIf { it.isNotEmpty() }

    /** 热门歌曲，失败为空表。 */
    suspend fun hot(): List<RemoteSong> = get("$BASE/hot")?.let { parseList(it) } ?: emptyList()

    suspend fun playUrl(id: String): String? =
        get("$BASE/url?id=${enc(id)}")?.let { field(it, "url") }?.takeIf { it.startsWith("http") }

    suspend fun lyric(id: String): String? = get("$BASE/lyric?id=${enc(id)}")?.let { field(it, "lrc") }

    /** 按歌名 + 歌手搜到第一首再取直链。 */
    suspend fun playUrlByName(name: String, artist: String): String? =
        firstByName(name, artist)?.let { playUrl(it.urlId) }

    suspend fun lyricByName(name: String, artist: String): String? =
        firstByName(name, artist)?.let { lyric(it.lyricId) }

    private suspend fun firstByName(name: String, artist: String): RemoteSong? {
        val hits = search("$name $artist".trim()) ?: return null
        return hits.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: hits.first()
    }

    private fun field(raw: String, key: String): String? =
        runCatching { JSONObject(raw).optString(key) }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun parseList(raw: String): List<RemoteSong>? = runCatching {
        val arr = JSONObject(raw).getJSONArray("list")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            RemoteSong(id, name, o.optString("artist"), o.optString("album"), o.optString("pic"), id, id, "gequbao", null)
        }
    }.getOrNull()

    private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).get().build()
        runCatching {
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.onFailure { Log.e(TAG, "get failed: ${it.message}") }.getOrNull()
    }

    private fun enc(text: String): String = URLEncoder.encode(text, "UTF-8")
}
