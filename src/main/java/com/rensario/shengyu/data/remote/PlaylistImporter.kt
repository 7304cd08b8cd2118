/*
 * Turns a pasted playlist link or bare ID into an ImportedPlaylist. parseLink chooses a server and
 * ID. For most servers, import reads a JSON array from the Meting endpoint, drops duplicates and
 * stops at MAX_SONGS. The douyin server goes to importDouyin instead, which reads the page's
 * embedded _ROUTER_DATA JSON and then looks up each track with NeteaseWebApi.search, running at
 * most five searches at once. Every network read goes through get, which shares one OkHttpClient
 * and turns any failure into null.
 */
package com.rensario.shengyu.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** 公开歌单导入：各平台经 Meting 接口拉取，抖音/汽水音乐解析页面后经网易云搜索匹配音频源。 */
object PlaylistImporter {
    private const val METING = "https://api.injahow.cn/meting/"
    private const val TAG = "PlaylistImporter"
    private const val MAX_SONGS = 500
    /**
     * Applies only to the douyin path, where every kept track costs its own search request.
     */
    private const val MAX_DOUYIN_SONGS = 100

    /**
     * One client is reused by every get call, so requests share its connection pool; connecting
     * may take up to 6 s and each read up to 12 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 解析链接/ID → (server, id)。server 取值: netease / tencent / kugou / douyin。 */
    fun parseLink(input: String): Pair<String, String>? {
        val s = input.trim()
        if (s.isEmpty()) return null
        // The first matching branch wins, so a link containing both "qishui" and "163.com" is
        // treated as douyin. If no playlist_id of six or more digits is found, the whole trimmed
        // input becomes the id, and importDouyin uses it directly as a URL when it starts with
        // http.
        return when {
            // 汽水/抖音音乐：url 常自带 playlist_id
            s.contains("douyin.com") || s.contains("qishui") ->
                Pair("douyin", Regex("playlist_id=(\\d{6,})").find(s)?.groupValues?.get(1) ?: s)
            // If the pattern misses, every digit in the input is joined, so "music.163.com/list"
            // yields "163". No digits at all yields null instead of a pair.
            s.contains("163.com") || s.contains("music.163") ->
                (Regex("(?:id=|playlist/)(\\d{4,})").find(s)?.groupValues?.get(1)
                    ?: s.filter { it.isDigit() })
                    .takeIf { it.isNotEmpty() }?.let { Pair("netease", it) }
            s.contains("qq.com") || s.contains("qqmusic") ->
                (Regex("(?:playlist/|disstid=)(\\d+)").find(s)?.groupValues?.get(1)
                    ?: s.filter { it.isDigit() })
                    .takeIf { it.isNotEmpty() }?.let { Pair("tencent", it) }
            s.contains("kugou.com") ->
                (Regex("(?:single/|specialid=)(\\d+)").find(s)?.groupValues?.get(1)
                    ?: s.filter { it.isDigit() })
                    .takeIf { it.isNotEmpty() }?.let { Pair("kugou", it) }
            // Only all-digit input of length four or more counts as a bare ID; "123" returns null.
            s.all { it.isDigit() } && s.length >= 4 -> Pair("netease", s) // 裸 ID 默认网易云
            else -> null
        }
    }

    /** 拉取歌单（受能力边界约束：网易云靠 Meting，私有/登录歌单无法获取）。 */
    suspend fun import(
        input: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }
    ): ImportedPlaylist = withContext(Dispatchers.IO) {
        // A null from parseLink becomes IllegalArgumentException, while the later failures use
        // error(), which throws IllegalStateException.
        val (server, id) = parseLink(input)
            ?: throw IllegalArgumentException("无法识别歌单链接，请粘贴公开歌单链接或歌单 ID")

        // 抖音/汽水音乐：原生解析 _ROUTER_DATA → 获取正确的真实歌名+歌手 → 走网易云反查匹配
        if (server == "douyin") {
            return@withContext importDouyin(id, onProgress)
        }

        val body = get("${METING}?server=$server&type=playlist&id=$id")
            ?: error("歌单接口暂时不可用，请稍后重试")
        val arr = runCatching { JSONArray(body.trim()) }.getOrNull()
            ?: error("歌单解析失败，请确认链接是否公开")

        val seen = HashSet<String>()
        val songs = ArrayList<RemoteSong>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            val artist = o.optString("artist").trim()
            if (name.isEmpty()) continue
            val url = o.optString("url")
            // The id query parameter of the song url is URL-decoded. If that parameter is missing
            // or fails to decode, the decimal hashCode of the name is used.
            val sourceId = Regex("[?&]id=([^&]+)").find(url)?.groupValues?.get(1)
                ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
                ?: name.hashCode().toString()
            // The key ignores case, and the first song seen with a given name|artist is kept.
            val key = "$name|$artist".lowercase()
            if (!seen.add(key)) continue
            // The song url is kept only when it starts with http; otherwise that field is null.
            songs += RemoteSong(
                sourceId,
                name,
                artist,
                "",
                o.optString("pic"),
                "",
                o.optString("lrc"),
                "meting",
                server,
                url.takeIf { it.startsWith("http") }
            )
            // The song that brings the count to MAX_SONGS is added before the loop stops.
            if (songs.size >= MAX_SONGS) break
        }
        if (songs.isEmpty()) error("歌单为空、需要登录或暂不支持导入")
        // 网易云歌单名通过网易云接口取真实名，其余平台暂用通用名
        val name = if (server == "netease") {
            // A real name is fetched only for netease, and a null result falls back to the generic
            // name.
            NeteaseWebApi.playlistName(id) ?: "导入歌单 $id"
        } else {
            "导入歌单 $id"
        }
        ImportedPlaylist(name, songs)
    }

    /** 抖音/汽水音乐歌单：解析内嵌 _ROUTER_DATA，提取真实歌名+歌手，再走网易云反查获取音频源。 */
    private suspend fun importDouyin(
        idOrUrl: String,
        onProgress: (current: Int, total: Int) -> Unit
    ): ImportedPlaylist = coroutineScope {
        // The duration is converted from milliseconds with integer division, so 215999 ms becomes
        // 215.
        data class Track(val name: String, val artist: String, val durationSec: Int)

        // A bare id becomes a share-page URL, while a full link is fetched as given.
        val url = if (idOrUrl.startsWith("http")) idOrUrl
                  else "https://music.douyin.com/qishui/share/playlist?playlist_id=$idOrUrl"
        val html = get(url) ?: error("汽水音乐页面打不开，请确认链接是否公开")
        val marker = "_ROUTER_DATA = "
        val mIdx = html.indexOf(marker)
        if (mIdx < 0) error("汽水音乐歌单解析失败，链接可能已失效")
        val jsonStr = html.substring(mIdx + marker.length)
        // The JSON runs from just after the marker to the first "};", and the "}" is kept so the
        // object closes. A parse failure raises the same error as a missing marker.
        val endIdx = jsonStr.indexOf("};")
        if (endIdx < 0) error("汽水音乐歌单解析失败，链接可能已失效")
        val routerData = runCatching { JSONObject(jsonStr.substring(0, endIdx + 1)) }.getOrNull()
            ?: error("汽水音乐歌单解析失败，链接可能已失效")
        val playlistPage = routerData.optJSONObject("loaderData")
            ?.optJSONObject("playlist_page") ?: error("汽水音乐歌单解析失败，链接可能已失效")
        // The name is taken from public_title, then title, then the default when both are blank or
        // playlistInfo is absent.
        val playlistName = playlistPage.optJSONObject("playlistInfo")
            ?.let { info -> info.optString("public_title").ifBlank { info.optString("title") } }
            ?.takeIf { it.isNotBlank() } ?: "导入歌单"
        val medias = playlistPage.optJSONArray("medias") ?: error("歌单里没有可导入的歌曲")

        // 解析真实歌名+歌手（而非抖音 id 式名称）
        val tracks = ArrayList<Track>(medias.length())
        val seen = HashSet<String>()
        for (i in 0 until medias.length()) {
            val entity = medias.optJSONObject(i)?.optJSONObject("entity") ?: continue
            val t = entity.optJSONObject("track") ?: continue
            val name = t.optString("name").trim()
            if (name.isEmpty()) continue
            val artists = t.optJSONArray("artists")
            val artistNames = mutableListOf<String>()
            if (artists != null) {
                for (j in 0 until artists.length()) {
                    // Artists without a name are skipped. The remaining names are joined with "/",
                    // so an empty list gives "".
                    val an = artists.optJSONObject(j)?.optString("name")?.trim() ?: ""
                    if (an.isNotEmpty()) artistNames += an
                }
            }
            val artist = artistNames.joinToString("/")
            val key = "$name|$artist".lowercase()
            if (!seen.add(key)) continue
            tracks += Track(name, artist, (t.optLong("duration", 0L) / 1000L).toInt())
            if (tracks.size >= MAX_DOUYIN_SONGS) break
        }
        if (tracks.isEmpty()) error("歌单里没有可导入的歌曲")

        // 用网易云搜索给每首歌反查音频源（失败的补占位，保证不丢歌；限制并发数）
        val sem = Semaphore(5)
        val done = AtomicInteger(0)
        onProgress(0, tracks.size)
        val songs = tracks.mapIndexed { idx, t ->
            async {
                sem.acquire()
                try {
                    // 单首搜索有硬超时 + 总量控制，避免整张歌单卡死
                    val hits = withTimeoutOrNull(3500L) {
                        NeteaseWebApi.search("${t.name} ${t.artist}".trim(), 10)
                    }
                    // The first preference is a hit whose name contains the first five characters
                    // of the track name, ignoring case, such as "Yest" for "Yesterday Once More".
                    // Failing that, the first hit is used.
                    val match = hits?.firstOrNull { it.name.contains(t.name.take(5), ignoreCase = true) }
                        ?: hits?.firstOrNull()
                    // A matched hit keeps its other fields but takes the page's name and artist. A
                    // placeholder id includes the index, so it differs between tracks that share a
                    // name.
                    val song = match?.copy(name = t.name, artist = t.artist)
                        ?: RemoteSong(
                            "dy_${idx}_${t.name.hashCode()}", t.name,
                            t.artist, "", "", "", "",
                            "meting", null, null
                        )
                    // The atomic counter gives each call a distinct count, but calls come from
                    // concurrent coroutines and may arrive out of order.
                    onProgress(done.incrementAndGet(), tracks.size)
                    song
                } finally {
                    // Releasing the permit in finally returns it even when the search throws or
                    // the scope is cancelled.
                    sem.release()
                }
            }
        }.awaitAll()
        if (songs.isEmpty()) error("歌单里没有可导入的歌曲")
        ImportedPlaylist(playlistName, songs)
    }

    /** 通用拉取：GET URL → 字符串。 */
    suspend fun fetchText(url: String): String? = withContext(Dispatchers.IO) {
        // Input not starting with http is rejected before any request, and a blank body is
        // reported as null.
        if (!url.startsWith("http")) return@withContext null
        get(url)?.takeIf { it.isNotBlank() }
    }

    /**
     * This makes a blocking network call; every caller in this object reaches it inside
     * withContext(Dispatchers.IO).
     */
    private fun get(url: String): String? {
        return runCatching {
            val req = Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36")
                .get().build()
            // A non-2xx status gives null; a malformed address and network exceptions are logged
            // and also give null.
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.onFailure { Log.e(TAG, "import failed: ${it.message}") }.getOrNull()
    }
}
