/*
 * Combines remote music lookup with locally stored user data behind a single shared instance. The
 * search and list methods fetch remote hits on the IO dispatcher and turn them into Song objects.
 * They seed any cover URLs already present in the hits and return at once. A background scope then
 * fills the remaining covers into the shared covers flow. User-data flows and mutators are
 * forwarded to SimpleStore unchanged, while playback-URL and lyric lookups first turn a Song back
 * into a RemoteSong. Instances are obtained only through the companion get.
 */
package com.rensario.shengyu.data

import android.content.Context
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.AlbumHit
import com.rensario.shengyu.data.remote.ArtistHit
import com.rensario.shengyu.data.remote.MusicSource
import com.rensario.shengyu.data.remote.NeteaseWebApi
import com.rensario.shengyu.data.remote.PlaylistHit
import com.rensario.shengyu.data.remote.PlaylistImporter
import com.rensario.shengyu.data.remote.RemoteSong
import com.rensario.shengyu.data.remote.YinyuekuApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 整合 云端搜索 / 本地用户数据。
 */
class MusicRepository private constructor(private val store: SimpleStore) {

    // 用户数据（直接透出 SimpleStore 的状态流）
    val favorites = store.favorites
    val recents = store.recents
    val downloads = store.downloads
    val playlists = store.playlists
    val searchHistory = store.searchHistory
    val agreed = store.agreed
    val downloadDir = store.downloadDir
    val uiScale = store.uiScale
    val themeMode = store.themeMode

    /** 远端歌曲 封面 url 映射（复合 id -> url），供 UI 渐进显示 */
    private val _covers = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Read-only view of the cover map. Writers always replace the whole map through update, so
     * collectors receive a new map on each change.
     */
    val covers: StateFlow<Map<String, String>> = _covers

    // 后台拉封面用的作用域，单个任务失败不影响其他任务
    private val coverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cover loading is launched in coverScope rather than in this coroutine. Cancelling the caller
     * therefore does not stop it, and a failure there cannot affect the list returned here.
     */
    suspend fun search(keyword: String): List<Song> = withContext(Dispatchers.IO) {
        val hits = MusicSource.search(keyword)
        prefillCovers(hits)
        // 立即返回歌曲列表（封面稍后渐进填充），不阻塞搜索结果显示
        val list = hits.map { Song.fromRemote(it) }
        coverScope.launch { loadCovers(list) }
        list
    }

    /** 搜索网易云歌手。 */
    suspend fun searchArtists(keyword: String): List<ArtistHit> =
        withContext(Dispatchers.IO) { NeteaseWebApi.searchArtists(keyword) ?: emptyList() }

    /** 按关键词搜专辑。 */
    suspend fun searchAlbums(keyword: String): List<AlbumHit> =
        withContext(Dispatchers.IO) { NeteaseWebApi.searchAlbums(keyword) ?: emptyList() }

    /** 按关键词搜网易云歌单。 */
    suspend fun searchPlaylists(keyword: String): List<PlaylistHit> =
        withContext(Dispatchers.IO) { NeteaseWebApi.searchPlaylists(keyword) ?: emptyList() }

    /** 拉网易云歌单内所有歌曲。 */
    suspend fun playlistSongs(id: String): List<Song> = withContext(Dispatchers.IO) {
        // A null result from the web API becomes an empty list here. The artist and album variants
        // use their results directly.
        val list = NeteaseWebApi.playlistSongs(id) ?: emptyList()
        prefillCovers(list)
        val songs = list.map { Song.fromRemote(it) }
        coverScope.launch { loadCovers(songs) }
        songs
    }

    /** 拉歌手歌曲列表。 */
    suspend fun artistSongs(id: String, name: String): List<Song> = withContext(Dispatchers.IO) {
        val list = NeteaseWebApi.artistSongs(id, name)
        prefillCovers(list)
        val songs = list.map { Song.fromRemote(it) }
        coverScope.launch { loadCovers(songs) }
        songs
    }

    /** 拉歌手专辑列表。 */
    suspend fun artistAlbums(id: String): List<AlbumHit> =
        withContext(Dispatchers.IO) { NeteaseWebApi.artistAlbums(id) }

    /** 按专辑拉全部曲目。 */
    suspend fun albumSongs(id: String): List<Song> = withContext(Dispatchers.IO) {
        val list = NeteaseWebApi.albumSongs(id)
        prefillCovers(list)
        val songs = list.map { Song.fromRemote(it) }
        coverScope.launch { loadCovers(songs) }
        songs
    }

    /**
     * 拉远端歌单内全部歌曲（按 playlistId）。
     * [quick]=true 轻量快速拉。
     */
    suspend fun playlist(
        playlistId: String,
        quick: Boolean = false
    ): List<Song> = withContext(Dispatchers.IO) {
        // quick is passed through unchanged to MusicSource.playlist, and covers are handled the
        // same way as in the other list loaders.
        val list = MusicSource.playlist(playlistId, quick)
        prefillCovers(list)
        val songs = list.map { Song.fromRemote(it) }
        coverScope.launch { loadCovers(songs) }
        songs
    }

    private fun prefillCovers(remotes: List<RemoteSong>) {
        val map = HashMap<String, String>(remotes.size)
        for (r in remotes) {
            if (r.picId.startsWith("http")) map[r.compositeId] = r.picId
        }
        // Skipping an empty map avoids an extra emission. With +, new entries replace existing
        // URLs under the same key.
        if (map.isNotEmpty()) _covers.update { it + map }
    }

    /** 异步拉直链（不阻塞 UI 主线程）。 */
    suspend fun playUrl(song: Song): String? = withContext(Dispatchers.IO) {
        // 已有 http 直链时直接返回，不走网络
        song.url?.takeIf { it.startsWith("http") }?.let { return@withContext it }
        // toRemote fills missing fields with empty strings and defaults the source to "netease".
        // It reuses remoteId as urlId.
        MusicSource.playUrl(toRemote(song))
    }

    /** 拉目标歌曲 歌词 纯文本（IO 线程）。 */
    suspend fun lyric(song: Song): String? = withContext(Dispatchers.IO) {
        MusicSource.lyric(toRemote(song))
    }

    /**
     * 为远端歌曲批量拉封面（IO）。_covers 中已有的跳过，避免重复请求。
     * 网易来源一次批量取；其余分批并发逐首搜，每完成一批即推流到 _covers。
     * 无封面的不写入，UI 端自行回退占位。
     */
    suspend fun loadCovers(songs: List<Song>) = withContext(Dispatchers.IO) {
        // Local songs are skipped, and so are songs whose id is already a key in the map at the
        // moment of this single snapshot.
        val targets = songs.filter { it.isRemote && !_covers.value.containsKey(it.id) }
        if (targets.isEmpty()) return@withContext
        // 网易来源 按 remoteId 一次批量取封面
        val ncm = targets.filter { it.remoteSource == "netease" }
        // Netease songs with a null or blank remoteId get no batch lookup and stay without a
        // cover.
        val ids = ncm.mapNotNull { it.remoteId }.filter { it.isNotBlank() }
        if (ids.isNotEmpty()) {
            val byId = YinyuekuApi.covers(ids)
            if (byId.isNotEmpty()) {
                // Only songs whose remoteId appears in the batch result are added, keyed by the
                // Song's own id.
                val add = ncm.mapNotNull { s -> s.remoteId?.let { byId[it] }?.let { s.id to it } }
                _covers.update { m -> m + add }
            }
        }
        // 非网易来源 逐首搜索，每批 4 首并发
        val others = targets.filter { it.remoteSource != "netease" }
        // Each batch is awaited before the next one starts, so at most four lookups run at once.
        // For example, 10 songs run as batches of 4, 4 and 2, with three updates to the map.
        for (chunk in others.chunked(4)) {
            val updates = chunk.map { s ->
                async { s.id to NeteaseWebApi.coverFor(s.title, s.artist) }
            }.awaitAll()
            // Lookups that returned null are dropped, so those songs never get a map entry.
            val add = updates.mapNotNull { (key, cover) -> cover?.let { key to it } }.toMap()
            if (add.isNotEmpty()) _covers.update { m -> m + add }
        }
    }

    // ---- 用户数据透传 ----
    suspend fun toggleFavorite(song: Song) = store.toggleFavorite(song)
    /**
     * isFavorite is a plain synchronous call, unlike the other store pass-throughs.
     */
    fun isFavorite(id: String) = store.isFavorite(id)
    suspend fun recordRecent(song: Song) = store.recordRecent(song)
    suspend fun clearRecent() = store.clearRecent()
    suspend fun recordDownload(song: Song) = store.recordDownload(song)
    suspend fun clearDownloads() = store.clearDownloads()
    suspend fun createPlaylist(name: String) = store.createPlaylist(name)
    suspend fun deletePlaylist(id: Long) = store.deletePlaylist(id)
    /**
     * Covers are only prefilled from URL picIds here; no background loadCovers is launched. The
     * store returns the new playlist id, and the result carries the imported name and song count.
     */
    suspend fun importPlaylist(input: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): PlaylistImportResult = withContext(Dispatchers.IO) {
        val imported = PlaylistImporter.import(input, onProgress)
        prefillCovers(imported.songs)
        val songs = imported.songs.map { Song.fromRemote(it) }
        val id = store.importPlaylist(imported.name, songs)
        PlaylistImportResult(id, imported.name, songs.size)
    }
    suspend fun addToPlaylist(id: Long, song: Song) = store.addSongToPlaylist(id, song)
    suspend fun addSearchHistory(keyword: String) = store.addSearchHistory(keyword)
    suspend fun clearSearchHistory() = store.clearSearchHistory()
    suspend fun setAgreed(value: Boolean) = store.setAgreed(value)
    suspend fun setDownloadDir(uri: String?) = store.setDownloadDir(uri)
    suspend fun setUiScale(value: Float) = store.setUiScale(value)
    suspend fun setThemeMode(mode: Int) = store.setThemeMode(mode)

    // Song 转回 RemoteSong，供 MusicSource 调用
    private fun toRemote(song: Song) = RemoteSong(
        remoteId = song.remoteId ?: "",
        name = song.title,
        artist = song.artist,
        album = song.album ?: "",
        picId = song.picId ?: "",
        urlId = song.remoteId ?: "",
        lyricId = song.lyricId ?: "",
        source = song.remoteSource ?: "netease",
        sign = song.sign
    )

    companion object {
        @Volatile private var INSTANCE: MusicRepository? = null
        // Double-checked locking: the @Volatile read avoids locking once the instance exists. The
        // second check inside synchronized ensures that only one repository is ever built, using
        // the store returned by SimpleStore.get.
        fun get(context: Context): MusicRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MusicRepository(SimpleStore.get(context)).also { INSTANCE = it }
        }
    }
}
