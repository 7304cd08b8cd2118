/*
 * Loads one chart's songs in two modes that share `quickCache`. Quick mode returns the first
 * `target` tracks of the chart's own playlist. Full mode starts from the same playlist and tops it
 * up with keyword search, storing the result in `chartCache`. A null result means nothing was
 * found in either source.
 */
package com.rensario.shengyu.data.remote

/**
 * 单个排行的歌单 + 关键词补充；不命中传 null（调用方据此决定是否兜底）。
 *
 * quick=true：只拉该排行自有 lineup，取前 target 首。
 * quick=false：在 quick 之上再追加关键词检索补足到 target。
 *
 * 结果均按 chartCache / quickCache 记忆，避免重复请求。
 */
private suspend fun chartLoad(quick: Boolean, c: Chart, target: Int): List<RemoteSong>? {
    if (quick) {
        NeteaseWebApi.quickCache[c.id]?.let { return it }
        val pl = NeteaseWebApi.playlistTracks(c.id)
        // An empty playlist returns null without caching, so the next call fetches again.
        if (pl.isEmpty()) return null
        return pl.take(target).also { NeteaseWebApi.quickCache[c.id] = it }
    }
    NeteaseWebApi.chartCache[c.id]?.let { return it }
    // 已有 quickCache 就复用，避免重复拉取歌单。
    val pl = NeteaseWebApi.quickCache[c.id] ?: NeteaseWebApi.playlistTracks(c.id).takeIf { it.isNotEmpty() }?.also {
        NeteaseWebApi.quickCache[c.id] = it.take(target)
    }.orEmpty()
    val out = LinkedHashMap<String, RemoteSong>()
    pl.forEach { out.putIfAbsent(it.remoteId, it) }
    // Charts without keywords search by their name; `distinct` avoids repeating a query.
    val keywords = c.keywords.ifEmpty { listOf(c.name) }.distinct()
    // 不足 target 时按关键词检索两页补足。
    if (out.size < target) NeteaseWebApi.fetchPages(keywords, 0).forEach { if (out.size < target && !out.containsKey(it.remoteId)) out[it.remoteId] = it }
    if (out.size < target) NeteaseWebApi.fetchPages(keywords, 100).forEach { if (out.size < target && !out.containsKey(it.remoteId)) out[it.remoteId] = it }
    if (out.isEmpty()) return null
    // Null results never reach `chartCache`.
    return out.values.toList().take(target).also { NeteaseWebApi.chartCache[c.id] = it }
}
