/*
 * Aggregates song search, chart lists, stream URLs and lyrics from several sources behind one
 * object, with the failover state shared in volatile fields. Primary requests go through
 * tryPrimary, which races them against an adaptive timeout from timeoutFor and reports success to
 * onPrimarySuccess. onPrimaryFailure counts failures and, after two in a row, switches mode to
 * backup with a cooldown. While in backup, tryPrimary skips the primary, and maybeProbe checks it
 * in the background, restoring primary mode when the probe succeeds. Stream URLs and lyrics are
 * memoised in small access-ordered maps guarded by synchronized blocks.
 */
package com.rensario.shengyu.data.remote

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 全站统一聚合数据源（对上层屏蔽多源与主备轮换细节）。
 *
 * 主源：yinyueku。
 * 备用：gequbao。
 * 故障切换：主源连续失败时模式切到备用，冷却期内不再直拨主源；
 * 后台低频探测主源，可用后切回。
 */
object MusicSource {

    private const val TAG = "MusicSource"

    // meting 解析接口
    private const val METING_BASE = "https://api.injahow.cn/meting/"

    /**
     * These are the base timeouts for primary search and playlist calls; timeoutFor may widen
     * them, up to MAX_PRIMARY_TIMEOUT_MS.
     */
    private const val SEARCH_BASE_MS = 2_000L
    private const val PLAYLIST_BASE_MS = 1_600L
    private const val URL_TIMEOUT_MS = 3_000L
    private const val CHART_TIMEOUT_MS = 8_000L
    private const val QUICK_CHART_TIMEOUT_MS = 3_000L

    // 自适应主源超时的上限
    private const val MAX_PRIMARY_TIMEOUT_MS = 6_000L

    // 备用期间探测主源的最小间隔
    private const val PROBE_INTERVAL_MS = 15_000L

    // 失败后备用优先的冷却时长
    internal const val BACKUP_COOLDOWN_MS = 60_000L

    // 当前是否处于备用优先模式
    @Volatile
    private var mode = MODE_PRIMARY

    // 主源连续失败计数
    @Volatile
    private var consecutiveFailures = 0

    // 最近一次后台探测时间，用于限流
    @Volatile
    private var lastProbeAt = 0L

    // 备用模式冷却截止时间，此前不探测主源
    @Volatile
    internal var backupUntil = 0L

    // 上一次主源成功的实测耗时，用于自适应主源直拨超时
    @Volatile
    private var primaryLatencyMs = 0L

    private const val MODE_PRIMARY = 0
    private const val MODE_BACKUP = 1

    /**
     * SupervisorJob keeps one failed child, such as a concurrent search or a probe, from
     * cancelling the other jobs in this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 是否正在使用备用源（供界面提示），主源恢复后立即回 false。 */
    val usingBackup: Boolean get() = mode == MODE_BACKUP

    // 热门歌曲缓存，榜单全部失败时兜底
    @Volatile
    private var hotCache: List<RemoteSong>? = null
    /**
     * Holds the one in-flight hot-song load; it is read and replaced only inside
     * synchronized(this), so concurrent callers share a single request.
     */
    private var hotDeferred: Deferred<List<RemoteSong>>? = null

    // 播放直链缓存（u:来源:remoteId:歌名 -> url）。同一首歌重复点播直接复用，
    // 避免每次切歌都重新解析。结果仅缓存非空链接。
    // 线程安全：统一通过 synchronized(urlCache/lyricCache) 同步读写。
    private val urlCache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        // With accessOrder set to true, each read moves the entry to the end, so adding a 61st
        // entry evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 60
    }

    // 歌词缓存（source:remoteId -> lrc 原文），同一首歌不必重复拉取
    private val lyricCache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 60
    }

    /**
     * 全站统一搜索：主源、备用与 QQ 并发请求。
     * 主源出结果后备用直接取消；主源失败时改用备用结果，最后合并 QQ 结果。
     */
    suspend fun search(keyword: String): List<RemoteSong> {
        // The secondary and backup searches start before the primary is tried, so their latency
        // overlaps the primary's timeout window.
        val qqDeferred = ioScope.async { qqSearch(keyword) }
        val backupDeferred = ioScope.async { searchBackup(keyword) }
        val primary = tryPrimary(timeoutFor(SEARCH_BASE_MS)) { primarySearch(keyword) }
        if (primary != null) backupDeferred.cancel()
        // A null primary result (timed out, failed or skipped in backup mode) makes this wait for
        // the backup with no timeout of its own.
        val base = primary ?: backupDeferred.await()
        // The QQ search, already running, gets at most 2.5 s more after the base list is ready; a
        // timeout contributes an empty list.
        val qq = withTimeoutOrNull(2_500L) { qqDeferred.await() } ?: emptyList()
        return mergeSongs(base, qq)
    }

    /** 按名称+歌手去重，保留首类 + 补充结果的先后顺序。 */
    private fun mergeSongs(primary: List<RemoteSong>, secondary: List<RemoteSong>): List<RemoteSong> {
        // Insertion order puts base-list songs first, and the first occurrence of each key wins.
        val seen = LinkedHashMap<String, RemoteSong>()
        for (song in primary + secondary) {
            if (song.name.isBlank()) continue
            // The key ignores case, so "Song|Artist" and "song|artist" collapse into one entry,
            // while the same name by a different artist stays separate.
            val key = (song.name + "|" + song.artist).lowercase()
            if (!seen.containsKey(key)) seen[key] = song
        }
        return seen.values.toList()
    }

    /** 备用源搜索：网易云优先，无结果再用 GEQUBAO。 */
    internal suspend fun searchBackup(keyword: String): List<RemoteSong> {
        // runCatching turns an exception into null, so Gequbao is still tried.
        val netease = runCatching { NeteaseWebApi.search(keyword) }.getOrDefault(null)
        if (!netease.isNullOrEmpty()) return netease
        return GequbaoApi.search(keyword) ?: emptyList()
    }

    /** 聚合排行榜/歌单。 */
    suspend fun playlist(playlistId: String, quick: Boolean = false): List<RemoteSong> {
        val chart = Charts.byId(playlistId)
        // 完整模式先取完整榜单，失败再取基础榜单；快速模式只取基础榜单。
        if (!quick) {
            // An empty list is treated like a timeout, and the next step is tried.
            withTimeoutOrNull(CHART_TIMEOUT_MS) { fullPlaylist(chart) }?.takeIf { it.isNotEmpty() }?.let { return it }
            withTimeoutOrNull(QUICK_CHART_TIMEOUT_MS) { basePlaylist(chart) }?.takeIf { it.isNotEmpty() }?.let { return it }
        } else {
            withTimeoutOrNull(QUICK_CHART_TIMEOUT_MS) { basePlaylist(chart) }?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        if (!usingBackup) {
            tryPrimary(timeoutFor(PLAYLIST_BASE_MS)) { primaryPlaylist(playlistId) }?.let { return it }
        }
        // 全部失败时用热门补
        return awaitHot(prefetchHot())
    }

    /** 获取播放直链（按来源分流，失败自动换源）。 */
    suspend fun playUrl(song: RemoteSong): String? {
        // This key includes the song name, unlike the lyric key, which uses only source and
        // remoteId.
        val key = "u:${song.source}:${song.remoteId}:${song.name}"
        synchronized(urlCache) { urlCache[key] }?.let { return it }
        val result = when {
            // 网页解析来源按 urlId 取直链
            song.source == "gequbao" -> GequbaoApi.playUrl(song.urlId)
            // meting 来源优先用自带直链，否则按名补源
            song.source == "meting" -> song.streamUrl?.takeIf { it.startsWith("http") }
                ?: GequbaoApi.playUrlByName(song.name, song.artist)
            // 网易来源经 meting 接口获取播放直链
            song.source == "netease" && song.remoteId.isNotBlank() ->
                "$METING_BASE?server=netease&type=url&id=${song.remoteId}"
            // 备用期间不浪费时间请求主源直链，直接走备用按名取源
            usingBackup || song.urlId.isBlank() -> GequbaoApi.playUrlByName(song.name, song.artist)
            else -> {
                // This is the only primary URL path, with a fixed 3 s cap. Success passes a
                // latency of 0, which leaves the stored latency unchanged but still resets the
                // failure count and the mode.
                val ok = withTimeoutOrNull(URL_TIMEOUT_MS) { playUrlResolved(song) }
                if (ok != null) {
                    onPrimarySuccess(0L)
                    ok
                } else {
                    GequbaoApi.playUrlByName(song.name, song.artist)
                }
            }
        }
        if (!result.isNullOrBlank()) {
            // Only non-blank results are cached, so a failed resolve is retried on the next
            // request.
            synchronized(urlCache) { if (urlCache.size > 60) urlCache.clear(); urlCache[key] = result }
        }
        return result
    }

    /** 获取歌词。 */
    suspend fun lyric(song: RemoteSong): String? {
        val key = "l:${song.source}:${song.remoteId}"
        synchronized(lyricCache) { lyricCache[key] }?.let { return it }
        val result = when {
            song.source == "gequbao" -> GequbaoApi.lyric(song.remoteId)
            song.source == "meting" -> PlaylistImporter.fetchText(song.lyricId)
                ?: GequbaoApi.lyricByName(song.name, song.artist)
            // 网易来源：经 meting 接口拉歌词 lrc 原文
            song.source == "netease" && song.remoteId.isNotBlank() ->
                PlaylistImporter.fetchText("$METING_BASE?server=netease&type=lrc&id=${song.remoteId}")
                    ?: GequbaoApi.lyricByName(song.name, song.artist)
            else -> withTimeoutOrNull(3_000L) { lrcLyric(song) }
                ?: GequbaoApi.lyricByName(song.name, song.artist)
        }
        if (!result.isNullOrBlank()) {
            synchronized(lyricCache) { if (lyricCache.size > 60) lyricCache.clear(); lyricCache[key] = result }
        }
        return result
    }

    // 主源直拨（备用期间不试，避免每次先耗光超时再走备用）。
    // 成功计入恢复；超时后由后台任务继续跟进本次请求。

    private suspend fun <T> tryPrimary(timeoutMs: Long, block: suspend () -> T?): T? {
        // In backup mode the caller gets null at once and goes straight to its fallback; a probe
        // may be scheduled.
        if (mode == MODE_BACKUP) {
            maybeProbe()
            return null
        }
        val t0 = System.currentTimeMillis()
        // The request runs in ioScope rather than the caller's scope, so the timeout below does
        // not cancel it, and a late completion is handed to recordLatePrimary.
        val deferred = ioScope.async { block() }
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        if (result == null) {
            ioScope.launch { recordLatePrimary(t0, deferred) }
            return null
        }
        onPrimarySuccess(System.currentTimeMillis() - t0)
        return result
    }

    /** 慢源自适应超时：上次耗时 +1s，限在 [base, MAX_PRIMARY_TIMEOUT_MS]。 */
    private fun timeoutFor(baseMs: Long): Long {
        val lat = primaryLatencyMs
        // For a base of 2000: a last latency of 2500 gives 3500; 300 gives 1300, which is raised
        // to 2000; 5800 gives 6800, which is capped at 6000.
        return if (lat > 0L) (lat + 1_000L).coerceIn(baseMs, MAX_PRIMARY_TIMEOUT_MS)
        else baseMs
    }

    // 主源成功：记实测耗时，清零失败并恢复主源模式
    internal fun onPrimarySuccess(latencyMs: Long) {
        // Only values from 1 to 5999 ms are recorded, so a latency of 0 or the cap itself never
        // changes the adaptive timeout.
        if (latencyMs in 1 until MAX_PRIMARY_TIMEOUT_MS) primaryLatencyMs = latencyMs
        consecutiveFailures = 0
        backupUntil = 0L
        if (mode == MODE_BACKUP) {
            mode = MODE_PRIMARY
            Log.i(TAG, "yinyueku 已恢复，切回主源")
        }
    }

    /** 主源失败：累积，连续两次则切到备用并设置冷却。 */
    internal fun onPrimaryFailure() {
        // The first failure leaves the primary mode in place. The second one switches to backup,
        // and each later failure pushes the cooldown end further out. Only a success or a probe
        // resets the count.
        consecutiveFailures++
        if (consecutiveFailures >= 2) {
            if (mode != MODE_BACKUP) Log.w(TAG, "yinyueku 连续失败，临时使用 gequbao 备用源")
            mode = MODE_BACKUP
            backupUntil = System.currentTimeMillis() + BACKUP_COOLDOWN_MS
        }
    }

    /** 备用期间节流检测主源恢复情况，冷却结束后每 PROBE_INTERVAL_MS 最多一次。 */
    private fun maybeProbe() {
        val now = System.currentTimeMillis()
        // If backup started at time T, no probe runs before T+60 s; after that, at most one runs
        // every 15 s.
        if (now < backupUntil || now - lastProbeAt < PROBE_INTERVAL_MS) return
        // The timestamp is set before the probe is launched, so calls arriving while the probe is
        // running are throttled as well.
        lastProbeAt = now
        ioScope.launch {
            if (probe()) {
                consecutiveFailures = 0
                backupUntil = 0L
                mode = MODE_PRIMARY
                Log.i(TAG, "yinyueku 恢复心跳确认，切回主源")
            }
        }
    }

    /**
     * Synchronizing on the object ensures that concurrent first calls create only one deferred
     * load.
     */
    private fun prefetchHot(): Deferred<List<RemoteSong>> = synchronized(this) {
        hotDeferred ?: ioScope.async { loadHot() }.also { hotDeferred = it }
    }

    private suspend fun awaitHot(deferred: Deferred<List<RemoteSong>>): List<RemoteSong> {
        // Once a non-empty list is cached, later calls return it without awaiting the deferred.
        hotCache?.let { return it }
        val loaded = deferred.await() ?: emptyList()
        // An empty load clears the shared deferred, so the next prefetchHot starts a fresh request
        // instead of reusing the empty result.
        if (loaded.isNotEmpty()) hotCache = loaded else synchronized(this) { hotDeferred = null }
        return loaded
    }
}
