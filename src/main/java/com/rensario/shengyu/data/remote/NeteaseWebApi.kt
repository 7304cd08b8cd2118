/*
 * Fetches songs, artists, albums, playlists and cover art from the Netease web endpoints without a
 * login, and turns the JSON into RemoteSong, ArtistHit, AlbumHit and PlaylistHit values. Every
 * request goes through get. It returns the body text, or null when the status is not 2xx or the
 * call throws, so callers treat null as nothing found and return empty lists. Each public suspend
 * function switches to Dispatchers.IO first. Those that cache check their ConcurrentHashMap before
 * fetching and store only non-empty results, so a failed fetch is tried again on the next call.
 * Song arrays pass through parseTracks or parseSearch, both of which size pictures with thumb.
 */
package com.rensario.shengyu.data.remote

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 不登录的网易云接口，走的是和网页版一样的 `/api/...` 路径。
 */
object NeteaseWebApi {
    private const val TAG = "NeteaseWebApi"
    private const val BASE = "https://music.163.com"
    /**
     * Sent as the User-Agent header on every request made by get.
     */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/122.0 Mobile Safari/537.36"

    /**
     * Default cap for chart. The list is cut with take, so shorter playlists come back whole.
     */
    private const val TARGET_SIZE = 500

    // 默认热门榜单的歌单 ID。
    internal val HotChartIds = listOf("3778678", "3779629", "19723756")

    /**
     * Shared by every request. A connect slower than 4 seconds, or a read that stalls past 8
     * seconds, makes the call throw, and get turns that into null.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // 榜单、搜索、歌手、专辑的结果缓存；封面单独缓存。
    internal val chartCache = ConcurrentHashMap<String, List<RemoteSong>>()
    /**
     * Used by chart when quick is true, so the quick and full lists of the same chart are cached
     * apart and neither serves the other.
     */
    internal val quickCache = ConcurrentHashMap<String, List<RemoteSong>>()
    /**
     * Keyed by "keyword:limit", so the same keyword with another limit is fetched again.
     */
    internal val searchCache = ConcurrentHashMap<String, List<RemoteSong>>()
    /**
     * Keyed by "title|artist". It holds whichever URL coverFor found, from Netease or QQ, and has
     * no entry for a miss, so misses are looked up again on every call.
     */
    internal val coverCache = ConcurrentHashMap<String, String>()
    /**
     * Keyed by artist id alone. The lead-artist filter is applied before storing, so a cache hit
     * returns the list filtered by the name given on the first call.
     */
    internal val artistSongsCache = ConcurrentHashMap<String, List<RemoteSong>>()
    internal val artistAlbumsCache = ConcurrentHashMap<String, List<AlbumHit>>()
    internal val albumSongsCache = ConcurrentHashMap<String, List<RemoteSong>>()

    /**
     * The cache key is chart.id only, and target trims the list only on a miss. A cache hit
     * returns whatever length was stored.
     */
    suspend fun chart(chart: Chart, target: Int = TARGET_SIZE, quick: Boolean = false): List<RemoteSong> =
        withContext(Dispatchers.IO) {
            val cache = if (quick) quickCache else chartCache
            val key = chart.id
            cache[key]?.let { return@withContext it }
            val songs = playlistTracks(chart.id).take(target)
            // An empty result, whether from a failed request or an empty playlist, is not stored,
            // so the next call fetches again.
            if (songs.isNotEmpty()) cache[key] = songs
            songs
        }

    /**
     * 公开歌单的真实名字。
     */
    suspend fun playlistName(id: String): String? = withContext(Dispatchers.IO) {
        // A failed request gives null at once. A body that is not JSON, a missing playlist object
        // or a blank name also end as null.
        val raw = get("$BASE/api/v6/playlist/detail?id=$id&n=1") ?: return@withContext null
        try {
            JSONObject(raw).optJSONObject("playlist")?.optString("name")?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun search(keyword: String, limit: Int = 100): List<RemoteSong> = withContext(Dispatchers.IO) {
        val key = "$keyword:$limit"
        searchCache[key]?.let { return@withContext it }
        // Takes one page from offset 0 through searchPage, so a failed first try is retried once
        // after 200 ms.
        val songs = searchPage(keyword, limit, 0)
        if (songs.isNotEmpty()) searchCache[key] = songs
        songs
    }

    suspend fun searchArtists(keyword: String, limit: Int = 20): List<ArtistHit> = withContext(Dispatchers.IO) {
        // The second argument is the type code sent to cloudsearch. searchArtists, searchAlbums
        // and searchPlaylists each pass their own code and read the matching array from the
        // result.
        val arr = cloudsearchResult(keyword, 100, limit)?.optJSONArray("artists")
            ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { idx ->
            val o = arr.optJSONObject(idx) ?: return@mapNotNull null
            // An entry with a blank id or name is dropped, and the rest of the list is kept. A
            // missing musicSize reads as 0.
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            ArtistHit(id, name, thumb(o.optString("picUrl")), o.optInt("musicSize"))
        }
    }

    suspend fun searchAlbums(keyword: String, limit: Int = 20): List<AlbumHit> = withContext(Dispatchers.IO) {
        val arr = cloudsearchResult(keyword, 10, limit)?.optJSONArray("albums")
            ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { idx ->
            val o = arr.optJSONObject(idx) ?: return@mapNotNull null
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            // A missing artist object gives an empty artist string; the album itself is still
            // kept.
            val artist = o.optJSONObject("artist")?.optString("name").orEmpty()
            AlbumHit(id, name, artist, thumb(o.optString("picUrl")), o.optInt("size"))
        }
    }

    suspend fun searchPlaylists(keyword: String, limit: Int = 20): List<PlaylistHit> =
        withContext(Dispatchers.IO) {
            val arr = cloudsearchResult(keyword, 1000, limit)?.optJSONArray("playlists")
                ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                val id = o.optString("id").ifBlank { return@mapNotNull null }
                val name = o.optString("name").ifBlank { return@mapNotNull null }
                // A missing creator object gives an empty creator name, and a missing trackCount
                // reads as 0.
                PlaylistHit(id, name, thumb(o.optString("coverImgUrl")), o.optInt("trackCount"),
                    creator = o.optJSONObject("creator")?.optString("nickname") ?: "")
            }
        }

    /**
     * Unlike chart, this path has no cache, so every call goes to the network.
     */
    suspend fun playlistSongs(id: String): List<RemoteSong> = withContext(Dispatchers.IO) {
        playlistTracks(id)
    }

    /**
     * 歌手的热门歌曲，只保留第一署名是该歌手的歌。
     */
    suspend fun artistSongs(id: String, name: String?): List<RemoteSong> = withContext(Dispatchers.IO) {
        // A cache hit returns before name is looked at.
        artistSongsCache[id]?.let { return@withContext it }
        val raw = get("$BASE/api/artist/$id") ?: return@withContext emptyList()
        val arr = try {
            // A body without hotSongs, or one that is not JSON, becomes an empty array and
            // therefore an empty, uncached result.
            JSONObject(raw).optJSONArray("hotSongs") ?: JSONArray()
        } catch (_: Throwable) {
            JSONArray()
        }
        // A null name counts as blank, which keeps every song.
        val songs = parseTracks(arr).filter { isLeadArtist(it, name.orEmpty()) }
        if (songs.isNotEmpty()) artistSongsCache[id] = songs
        songs
    }

    // 歌手名为空时一律算作本人；否则比较署名里的第一位歌手（忽略大小写）。
    internal fun isLeadArtist(song: RemoteSong, name: String): Boolean {
        if (name.isBlank()) return true
        // `parseTracks` joins names with " / ", so splitting on "/" and trimming gives the first
        // credited artist. For example, "A / B" yields "A". A name that itself holds "/" or "&"
        // ("AC/DC") is matched against the whole first credit, before the " / " join. A song with
        // an empty artist array has an empty lead and is dropped whenever `name` is not blank.
        val lead = song.artist.split("/", "、", "&").firstOrNull()?.trim()
        // The song is kept if either check passes. For example, artist "A、B / C" with name "a"
        // matches through the split, since the first piece is "A".
        return (lead ?: "").equals(name, ignoreCase = true) ||
            song.artist.substringBefore(" / ").trim().equals(name, ignoreCase = true)
    }

    suspend fun artistAlbums(id: String, limit: Int = 100): List<AlbumHit> = withContext(Dispatchers.IO) {
        artistAlbumsCache[id]?.let { return@withContext it }
        // limit is sent to the server but is not part of the cache key, so a cached list answers
        // any limit.
        val raw = get("$BASE/api/artist/albums/$id?limit=$limit&offset=0") ?: return@withContext emptyList()
        val arr = try {
            JSONObject(raw).optJSONArray("hotAlbums") ?: JSONArray()
        } catch (_: Throwable) {
            JSONArray()
        }
        val albums = (0 until arr.length()).mapNotNull { idx ->
            val o = arr.optJSONObject(idx) ?: return@mapNotNull null
            val albumId = o.optString("id").ifBlank { return@mapNotNull null }
            val title = o.optString("name").ifBlank { return@mapNotNull null }
            val artist = o.optJSONObject("artist")?.optString("name").orEmpty()
            AlbumHit(albumId, title, artist, thumb(o.optString("picUrl")), o.optInt("size"))
        }
        if (albums.isNotEmpty()) artistAlbumsCache[id] = albums
        albums
    }

    suspend fun albumSongs(id: String): List<RemoteSong> = withContext(Dispatchers.IO) {
        albumSongsCache[id]?.let { return@withContext it }
        val raw = get("$BASE/api/v1/album/$id") ?: return@withContext emptyList()
        val arr = try {
            // Reads the songs array of the v1 album response; parseTracks accepts its ar/al field
            // names.
            JSONObject(raw).optJSONArray("songs") ?: JSONArray()
        } catch (_: Throwable) {
            JSONArray()
        }
        val songs = parseTracks(arr)
        if (songs.isNotEmpty()) albumSongsCache[id] = songs
        songs
    }

    /**
     * 拿不到对应专辑封面时返回 `null`。
     */
    suspend fun coverFor(title: String, artist: String): String? = withContext(Dispatchers.IO) {
        val key = "$title|$artist"
        coverCache[key]?.let { return@withContext it }
        // Searches with limit 1 at offset 0 and takes the first hit whose picId is not blank.
        // picId has already been through thumb, so a song without an album picture has an empty
        // picId and is skipped.
        val fromNetease = get(cloudsearchUrl("$title $artist".trim(), 1, 0))
            ?.let { parseSearch(it) }
            ?.firstOrNull { it.picId.isNotBlank() }
            ?.picId
        // QQ Music is asked only when Netease gave no cover.
        val cover = fromNetease ?: qqCover(title, artist)
        if (cover != null) coverCache[key] = cover
        cover
    }

    /**
     * 先取歌单详情里的 `tracks`；不超过 10 首时再走 v6 接口补全。
     */
    internal fun playlistTracks(id: String): List<RemoteSong> {
        // The first request reads result.tracks from the older detail path. If this request fails,
        // the method returns an empty list without trying v6.
        val raw = get("$BASE/api/playlist/detail?id=$id") ?: return emptyList()
        val tracks = try {
            JSONObject(raw).optJSONObject("result")?.optJSONArray("tracks") ?: JSONArray()
        } catch (_: Throwable) {
            JSONArray()
        }
        val first = parseTracks(tracks)
        // More than 10 parsed tracks are taken as complete. Ten or fewer send the method to the v6
        // path.
        if (first.size > 10) return first

        // v6 歌单的 `trackIds` 会列出完整曲目清单，拿着那些 id 去 /api/song/detail 批量取歌。
        val v6Raw = get("$BASE/api/v6/playlist/detail?id=$id&n=1000") ?: return first
        val trackIdsArr = try {
            JSONObject(v6Raw).optJSONObject("playlist")?.optJSONArray("trackIds") ?: JSONArray()
        } catch (_: Throwable) {
            JSONArray()
        }
        val ids = (0 until trackIdsArr.length()).mapNotNull {
            trackIdsArr.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank)
        }
        if (ids.isEmpty()) return first
        // Ids go 100 per request, one request after another, in list order. For example, 250 ids
        // make three requests of 100, 100 and 50. A chunk whose request fails adds nothing, while
        // the other chunks still count.
        val all = ids.chunked(100).flatMap { chunk ->
            val idsJson = chunk.joinToString(",", prefix = "[", postfix = "]")
            val songsRaw = get("$BASE/api/song/detail?ids=$idsJson") ?: return@flatMap emptyList()
            val arr = try {
                JSONObject(songsRaw).optJSONArray("songs") ?: JSONArray()
            } catch (_: Throwable) {
                JSONArray()
            }
            parseTracks(arr)
        }
        // The batch list replaces the first list only when it is strictly longer, so failed chunks
        // can never shrink what the first call gave.
        return if (all.size > first.size) all else first
    }

    /**
     * Accepts both song shapes, artists/album and ar/al. The artist names are joined with " / ",
     * which isLeadArtist relies on when it splits the credit.
     */
    internal fun parseTracks(tracks: JSONArray): List<RemoteSong> = (0 until tracks.length()).mapNotNull { idx ->
        val o = tracks.optJSONObject(idx) ?: return@mapNotNull null
        val id = o.optString("id").ifBlank { return@mapNotNull null }
        val name = o.optString("name").ifBlank { return@mapNotNull null }
        // 兼容 artists/album 与 ar/al 两套字段名。
        val artistArr = o.optJSONArray("artists") ?: o.optJSONArray("ar")
        val artist = artistArr?.let { arr ->
            (0 until arr.length()).joinToString(" / ") { arr.optJSONObject(it)?.optString("name").orEmpty() }
        } ?: o.optString("artist")
        val album = o.optJSONObject("album") ?: o.optJSONObject("al")
        // The album picture, moved to https and sized by thumb, is stored as picId. An empty
        // picUrl stays empty.
        val cover = thumb(album?.optString("picUrl").orEmpty())
        val albumTitle = album?.optString("name").orEmpty()

        // remoteId and urlId both take the song id. lyricId is left empty and sign is null.
        RemoteSong(
            remoteId = id,
            name = name,
            artist = artist,
            album = albumTitle,
            picId = cover,
            urlId = id,
            lyricId = "",
            source = "netease",
            sign = null
        )
    }

    /**
     * Reads the cloudsearch shape, result.songs, and only the ar/al field names, unlike
     * parseTracks. Text that is not JSON yields an empty list.
     */
    internal fun parseSearch(raw: String): List<RemoteSong> {
        val arr = try {
            val result = JSONObject(raw).optJSONObject("result")
            result?.optJSONArray("songs") ?: JSONArray()
        } catch (_: Throwable) { JSONArray() }
        return (0 until arr.length()).mapNotNull { idx ->
            val o = arr.optJSONObject(idx) ?: return@mapNotNull null
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            val artistArr = o.optJSONArray("ar")
            val artist = artistArr?.let { arr ->
                (0 until arr.length()).joinToString(" / ") { arr.optJSONObject(it)?.optString("name").orEmpty() }
            } ?: o.optString("artist")
            val album = o.optJSONObject("al")
            val cover = thumb(album?.optString("picUrl").orEmpty())
            val albumTitle = album?.optString("name").orEmpty()
            RemoteSong(
                remoteId = id,
                name = name,
                artist = artist,
                album = albumTitle,
                picId = cover,
                urlId = id,
                lyricId = "",
                source = "netease",
                sign = null
            )
        }
    }

    /**
     * 关键词每 4 个一批并发搜索，各页结果按顺序合并。
     */
    internal suspend fun fetchPages(keywords: List<String>, offset: Int): List<RemoteSong> {
        val out = ArrayList<RemoteSong>()
        // Up to 4 searchPage calls run at once. coroutineScope waits for all of them, and awaitAll
        // keeps keyword order, so pages are appended in keyword order. For example, 10 keywords
        // make batches of 4, 4 and 2, with a 40 ms pause after each batch, the last one included.
        keywords.chunked(4).forEach { batch ->
            coroutineScope {
                batch.map { async { searchPage(it, 100, offset) } }.awaitAll()
            }.forEach { page ->
                out.addAll(page)
            }
            // 每批之间稍作停顿。
            delay(40)
        }
        return out
    }

    /**
     * 单页搜索，失败时等 200ms 再试一次。
     */
    internal suspend fun searchPage(keyword: String, limit: Int, offset: Int): List<RemoteSong> {
        // At most two tries. A null from get triggers the retry. A body that parses to no songs is
        // returned as it is, with no retry.
        repeat(2) { attempt ->
            get(cloudsearchUrl(keyword, limit, offset))?.let { return parseSearch(it) }
            if (attempt == 0) delay(200)
        }
        return emptyList()
    }

    /**
     * The keyword is form-encoded by enc. Here type is fixed, while cloudsearchResult takes it as
     * a parameter.
     */
    internal fun cloudsearchUrl(keyword: String, limit: Int, offset: Int): String =
        "$BASE/api/cloudsearch/pc?s=${enc(keyword)}&type=1&limit=$limit&offset=$offset"

    /**
     * Returns the result object, or null when the request fails, the body is not JSON, or the body
     * has no result key.
     */
    internal fun cloudsearchResult(keyword: String, type: Int, limit: Int): JSONObject? {
        val raw = get("$BASE/api/cloudsearch/pc?s=${enc(keyword)}&type=$type&limit=$limit&offset=0")
            ?: return null
        return try {
            JSONObject(raw).optJSONObject("result")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * QQ 音乐搜索返回一个 albummid；封面图是确定的模板 URL：
     * `https://y.gtimg.cn/music/photo_new/T002R300x300M000<albummid>.jpg`。
     */
    internal fun qqCover(title: String, artist: String): String? {
        // A blank title skips the request. An empty artist is allowed, and the trimmed query then
        // holds only the title.
        if (title.isBlank()) return null
        // The QQ host gets its own Referer in place of the Netease default used by get.
        val referer = "https://y.qq.com/"
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp" +
            "?w=${enc("$title $artist".trim())}&format=json&n=3&p=1"
        val raw = get(url, referer) ?: return null
        val list = try {
            // 截取第一个 `{` 到最后一个 `}` 之间的 JSON。
            val body = raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1)
            JSONObject(body).optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list")
        } catch (_: Throwable) {
            null
        } ?: return null
        // The first list entry with a non-blank albummid wins; later entries are never read.
        for (i in 0 until list.length()) {
            val albummid = list.optJSONObject(i)?.optString("albummid").orEmpty()
            if (albummid.isNotBlank()) {
                return "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albummid.jpg"
            }
        }
        return null
    }

    /**
     * Every network call in this object comes through here and blocks the calling thread, which is
     * why the public functions move to Dispatchers.IO before calling in.
     */
    internal fun get(url: String, referer: String = "$BASE/"): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .header("Referer", referer)
            .get()
            .build()
        return runCatching {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body?.string()
            }
        }.onFailure { Log.e(TAG, "get failed: ${it.message}") }
            .getOrNull()
    }

    /**
     * Form encoding turns a space into + and non-ASCII text into UTF-8 percent escapes.
     */
    private fun enc(text: String): String = URLEncoder.encode(text, "UTF-8")

    internal fun thumb(url: String): String {
        val clean = url.replace("http://", "https://")
        // A blank URL, or one that already carries a param, is returned unchanged, so param is
        // never added twice.
        if (clean.isBlank() || clean.contains("param=")) return clean
        val separator = if (clean.contains("?")) "&" else "?"
        return clean + separator + "param=400y400"
    }
}
