/*
 * Wraps one HTTP search/playlist/play-URL/lyric endpoint plus the public music.163.com lyric,
 * search and song-detail endpoints, all sharing a single OkHttp client. Responses from the main
 * endpoint go through parseSongList into RemoteSong lists, and the other calls use those songs'
 * ids, source and sign. Cover lookups fill two in-memory maps (by numeric song id and by
 * "title|artist"), and a miss set makes a failed name lookup return null later without any
 * request. The caches are concurrent maps with no eviction, so they last as long as the process.
 */
package com.rensario.shengyu.data.remote

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 对接 yinyueku.cn/api.php（搜索/歌单/播放链接/酷狗歌词），网易歌词与封面直接走网易公开接口。 */
object YinyuekuApi {

    private const val BASE = "https://yinyueku.cn/api.php"
    private const val TAG = "YinyuekuApi"
    /**
     * The short timeouts (4 s connect, 6 s read) bound how long each call can wait; a failed
     * request then gives null or an empty result.
     */
    private val client = OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()

    private val playlistCache = ConcurrentHashMap<String, List<RemoteSong>>() // 歌单 id -> 歌曲（只缓存非空结果）
    private val coverCache: MutableMap<String, String> = ConcurrentHashMap()  // netease song id -> 封面
    private val nameCoverCache = ConcurrentHashMap<String, String>()  // title|artist -> 封面
    // 未命中标记，避免重复打网易
    private val nameCoverMiss = ConcurrentHashMap.newKeySet<String>()

    /**
     * Runs on Dispatchers.IO, so suspending callers never block their own thread; every failure,
     * whether a thrown error, non-2xx status or missing body, becomes null.
     */
    private suspend fun call(url: String): String? = withContext(Dispatchers.IO) {
        // 带浏览器 UA 和 Referer 请求；失败或非 2xx 返回 null
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36")
            .header("Referer", "https://yinyueku.cn/")
            .get()
            .build()
        // use closes the response even when reading the body throws.
        try { client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null } }
        catch (e: Throwable) { Log.e(TAG, "call failed: ${e.message}"); null }
    }

    /** 拼接口 url，参数值做 URL 编码。 */
    private fun api(vararg kv: Pair<String, String>): String {
        // Only values are encoded, so keys must already be URL-safe; e.g. name to "a b" becomes
        // name=a+b.
        val q = kv.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return "$BASE?$q"
    }

    /**
     * 搜索（网易 + 酷狗 两路并发，合并去重）。
     * 返回 List<RemoteSong> 或 null（null=两路都没拿到响应；空表=有响应但无结果）。
     */
    suspend fun search(keyword: String): List<RemoteSong>? = withContext(Dispatchers.IO) {
        // Tells "no source answered" (null) apart from "answered but empty" (empty list), even
        // though each branch maps a failure to emptyList.
        var networkOk = false
        val results = listOf("netease", "kugou").map { src ->
            async {
                val raw = call(api("types" to "search", "count" to "50", "pages" to "1", "name" to keyword, "source" to src))
                if (raw != null) networkOk = true
                if (raw != null) parseSongList(raw) else emptyList()
            }
        }.awaitAll()
        // Null only when both sources returned no body; one empty answer is enough to return a
        // list.
        if (!networkOk) return@withContext null
        // Netease results come first in the flattened list and distinctBy keeps the first match,
        // so a song found by both sources keeps its netease entry; "Song|Artist" and "song|artist"
        // count as duplicates.
        results.flatten().distinctBy { "${it.name}|${it.artist}".lowercase() }
    }

    suspend fun ping(): Boolean = withContext(Dispatchers.IO) {
        // Reachability check: true when the endpoint gives any 2xx body, whatever its content.
        call(api("types" to "search", "count" to "1", "pages" to "1", "name" to "晴天", "source" to "netease")) != null
    }

    /** 整张远端歌单（请求失败返回 null，非空结果内存缓存）。 */
    suspend fun playlist(id: String): List<RemoteSong>? {
        // A cached list skips the network entirely; only non-empty lists are stored, so an empty
        // answer is asked for again next time.
        playlistCache[id]?.let { return it }
        val raw = call(api("types" to "playlist", "source" to "netease", "id" to id)) ?: return null
        val songs = parseSongList(raw)
        if (songs.isNotEmpty()) playlistCache[id] = songs
        return songs
    }

    /**
     * 拿播放直链，单次尝试；拿不到 http 开头的 url 返回 null。
     */
    suspend fun playUrl(song: RemoteSong): String? {
        // A missing sign is sent as an empty value, so the parameter is always present.
        val raw = call(api("types" to "url", "id" to song.urlId, "source" to song.source, "sign" to (song.sign ?: ""))) ?: return null
        // optString gives "" for a missing key, and takeIf turns that into null, as it does any
        // non-http value; unparseable JSON also gives null.
        return runCatching { JSONObject(raw).optString("url") }.getOrNull()?.takeIf { it.startsWith("http") }
    }

    /** 歌词（LRC 原文；kugou 走接口带 sign 拿，其余按数字 id 直接问网易） */
    suspend fun lyric(song: RemoteSong): String? {
        // Kugou lyrics need the id, song id and sign from the search result; every other source is
        // looked up by numeric id.
        return if (song.source == "kugou") {
            val raw = call(api("types" to "lyric", "id" to song.lyricId, "source" to "kugou", "song" to song.remoteId, "sign" to (song.sign ?: ""))) ?: return null
            runCatching { JSONObject(raw).optString("lyric").takeIf { it.isNotBlank() } }.getOrNull()
        } else {
            val id = song.remoteId
            // Ids with any non-digit (or none) return null before any request is made.
            if (id.isBlank() || !id.all { it.isDigit() }) return null
            val raw = call("https://music.163.com/api/song/lyric?id=$id&lv=1&kv=1&tv=-1") ?: return null
            // Reads lrc.lyric from the response; a missing object or blank text gives null.
            runCatching { JSONObject(raw).optJSONObject("lrc")?.optString("lyric").orEmpty().takeIf { it.isNotBlank() } }.getOrNull()
        }
    }

    // ── 封面 ──

    /** 批量补封面：网易 id 每 20 个一批查详情，整批失败时逐个重试，结果缓存在内存 */
    suspend fun covers(ids: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
        // Only valid numeric ids not yet cached are fetched, so repeated calls for the same ids
        // cost no requests.
        val missing = ids.filter { it.isNotBlank() && it.all(Char::isDigit) && it !in coverCache }
        missing.distinct().chunked(20).forEach { chunk ->
            val fetched = fetchCoverChunk(chunk)
            // An empty batch result means the batch request failed or nothing matched; each id is
            // then asked for on its own, so 20 ids cost 1 request, or 21 after a failed batch.
            if (fetched.isEmpty()) chunk.forEach { s -> fetchCoverChunk(listOf(s)).forEach { (k, v) -> coverCache[k] = v } }
            else fetched.forEach { (k, v) -> coverCache[k] = v }
        }
        // The result keeps only the ids that have a cover, taken from the shared cache, including
        // ids cached by earlier calls.
        ids.mapNotNull { id -> coverCache[id]?.let { id to it } }.toMap()
    }

    /**
     * 单条封面：先用主源搜名拿网易 id（使用备用源时跳过），拿不到再直接搜网易，然后查详情。
     * 结果和未命中都只缓存在内存。
     */
    suspend fun coverByName(title: String, artist: String): String? = withContext(Dispatchers.IO) {
        val key = "$title|$artist"
        // A cached hit or a recorded miss returns at once; a miss is never retried while the
        // process lives.
        nameCoverCache[key]?.let { return@withContext it }
        if (key in nameCoverMiss) return@withContext null
        // Keeps the first credited artist, e.g. "A/B、C" becomes "A", to make the search query
        // narrower.
        val mainArtist = artist.substringBefore("/").substringBefore("、").trim()
        // Among numeric-id hits, a song whose name equals the title (ignoring case) sorts first;
        // otherwise the first hit is used.
        val fromPrimary = if (MusicSource.usingBackup) null else call(api("types" to "search", "count" to "5", "pages" to "1", "name" to "$title $mainArtist".trim(), "source" to "netease"))?.let { parseSongList(it).filter { s -> s.remoteId.isNotBlank() && s.remoteId.all(Char::isDigit) }.sortedByDescending { s -> s.name.equals(title, true) }.firstOrNull()?.remoteId }
        val id = fromPrimary ?: searchNeteaseId("$title $mainArtist".trim(), mainArtist)
        val cover = id?.let { fetchCoverChunk(listOf(it))[it] }
        // Any failure, whether no id, a failed detail request or no picUrl, is recorded as a miss.
        if (cover != null) nameCoverCache[key] = cover else nameCoverMiss.add(key)
        cover
    }

    /** 同 coverByName，但不经过主源搜索，直接搜网易。 */
    suspend fun coverByNameDirect(title: String, artist: String): String? = withContext(Dispatchers.IO) {
        // Uses the same cache and miss set as coverByName, so a miss recorded by either call
        // blocks both.
        val key = "$title|$artist"
        nameCoverCache[key]?.let { return@withContext it }
        if (key in nameCoverMiss) return@withContext null
        val mainArtist = artist.substringBefore("/").substringBefore("、").trim()
        val id = searchNeteaseId("$title $mainArtist".trim(), mainArtist)
        val cover = id?.let { fetchCoverChunk(listOf(it))[it] }
        if (cover != null) nameCoverCache[key] = cover else nameCoverMiss.add(key)
        cover
    }

    /** 去网易 /api/search/get 取 song id：优先歌手对得上的，否则首个有效 id；失败返回 null */
    private fun searchNeteaseId(keyword: String, mainArtist: String): String? {
        // Blocking network call; its callers run it inside Dispatchers.IO.
        val q = URLEncoder.encode(keyword, "UTF-8")
        val url = "https://music.163.com/api/search/get?s=$q&type=1&limit=5&offset=0"
        val raw = runCatching {
            val c = client.newCall(Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").header("Referer", "https://music.163.com/").get().build())
            c.execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        }.getOrNull() ?: return null
        return runCatching {
            val songs = JSONObject(raw).optJSONObject("result")?.optJSONArray("songs") ?: return@runCatching null
            // 首选：歌手名能对上的
            var firstId: String? = null
            for (i in 0 until songs.length()) {
                val s = songs.optJSONObject(i) ?: continue
                val id = s.optString("id")
                if (id.isBlank()) continue
                // The first non-blank id is kept as the fallback when no artist matches.
                if (firstId == null) firstId = id
                val arts = s.optJSONArray("artists")?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optString("name").orEmpty() } } ?: emptyList()
                // The match works both ways, so an artist "A B" matches mainArtist "A", and the
                // reverse; a blank mainArtist skips matching and returns firstId.
                if (mainArtist.isNotBlank() && arts.any { it.contains(mainArtist) || mainArtist.contains(it) }) return@runCatching id
            }
            firstId
        }.getOrNull()
    }

    /**
     * Returns an empty map on any failure, which covers() reads as a cue to retry one id at a
     * time.
     */
    private fun fetchCoverChunk(chunk: List<String>): Map<String, String> {
        val out = HashMap<String, String>()
        // Ids are joined as raw JSON numbers, e.g. ["1","2"] gives "[1,2]", which is then
        // URL-encoded whole.
        val json = "[" + chunk.joinToString(",") + "]"
        val url = "https://music.163.com/api/song/detail/?ids=" + URLEncoder.encode(json, "UTF-8")
        val raw = runCatching {
            val c = client.newCall(Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").header("Referer", "https://music.163.com/").get().build())
            c.execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        }.getOrNull() ?: return out
        runCatching {
            val songs = JSONObject(raw).optJSONArray("songs") ?: JSONArray()
            for (i in 0 until songs.length()) {
                val s = songs.optJSONObject(i) ?: continue
                val pic = s.optJSONObject("album")?.optString("picUrl").orEmpty()
                if (pic.startsWith("http")) out[s.optString("id")] = pic.replace("http://", "https://") + if (pic.contains("?")) "&param=400y400" else "?param=400y400"
            }
        }
        return out
    }

    internal fun parseSongList(raw: String): List<RemoteSong> {
        // A body that is not a JSON array, such as an error object, gives an empty list, not an
        // error.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<RemoteSong>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name")
            if (name.isBlank()) continue
            val id = o.optString("id")
            // An artist array is joined with " / ", e.g. ["A","B"] gives "A / B"; otherwise the
            // plain string field is used.
            val artist = o.optJSONArray("artist")?.let { (0 until it.length()).joinToString(" / ") { j -> it.optString(j) } }
                ?: o.optString("artist", "")
            out.add(
                RemoteSong(
                    remoteId = id,
                    name = name,
                    artist = artist,
                    album = o.optString("album", ""),
                    picId = o.optString("pic_id", ""),
                    urlId = o.optString("url_id"),
                    lyricId = o.optString("lyric_id"),
                    source = o.optString("source", "netease"),
                    sign = o.optString("sign").takeIf { it.isNotBlank() }
                )
            )
        }
        // Entries that are not objects or have a blank name are dropped, so the result can be
        // shorter than the array.
        return out
    }
}
