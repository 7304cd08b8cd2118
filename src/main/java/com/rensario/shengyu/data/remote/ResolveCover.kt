/*
 * Finds a cover URL for a title and artist pair, trying NetEase cloud search first and QQ second.
 * Non-blank results are cached under "title|artist".
 */
package com.rensario.shengyu.data.remote

/**
 * 解析歌曲封面：网易云搜索 picId 优先，QQ 兜底；非空结果写缓存。
 */
private fun resolveCover(title: String, artist: String): String? {
    val cacheKey = "$title|$artist"
    NeteaseWebApi.coverCache[cacheKey]?.let { return it }
    // Only the first artist is used when several are joined by "/", "、" or "&", so "A / B" becomes
    // "A".
    val firstArtist = artist.split("/", "、", "&").firstOrNull()?.trim().orEmpty()
    var cover: String? = null
    NeteaseWebApi.get(NeteaseWebApi.cloudsearchUrl("$title $firstArtist".trim(), 5, 0))?.let { json ->
        val songs = NeteaseWebApi.parseSearch(json)
        // Matches are tried in order: title ignoring case plus artist containing the first artist,
        // then title alone, then the first result.
        val hit = songs.firstOrNull { it.name.equals(title, true) && firstArtist.isNotBlank() && it.artist.contains(firstArtist) }
            ?: songs.firstOrNull { it.name.equals(title, true) } ?: songs.firstOrNull()
        // A `picId` counts as a cover only if it starts with "http".
        hit?.picId?.takeIf { it.startsWith("http") }?.let { cover = it }
    }
    if (cover.isNullOrBlank()) cover = NeteaseWebApi.qqCover(title, firstArtist)
    // Null or blank covers are not cached, so a miss is retried on every call.
    if (!cover.isNullOrBlank()) NeteaseWebApi.coverCache[cacheKey] = cover!!
    return cover
}
