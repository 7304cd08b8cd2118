/*
 * Builds AlbumHit values from an artist's album endpoint; cached lists return immediately, and
 * only non-empty results are stored.
 */
package com.rensario.shengyu.data.remote

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadArtistAlbums(id: String, limit: Int): List<AlbumHit> {
    val artistAlbumsCache = NeteaseWebApi.artistAlbumsCache
    artistAlbumsCache[id]?.let { return it }
    val url = "https://music.163.com/api/artist/albums/$id?limit=$limit"
    val json = NeteaseWebApi.get(url) ?: return emptyList()
    // Any JSON parsing failure yields an empty list instead of throwing.
    val result = runCatching {
        val arr = JSONObject(json).optJSONArray("hotAlbums") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries that aren't objects or have blank names are skipped.
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val artists = o.optJSONArray("artists")
            // Several artists join with " / ", so A and B give "A / B"; a nameless entry adds an
            // empty part.
            val artistName = if (artists != null) {
                (0 until artists.length()).joinToString(" / ") { k ->
                    artists.optJSONObject(k)?.optString("name").orEmpty()
                }
            } else {
                // Without an artists array, the single artist field is used.
                o.optString("artist")
            }
            AlbumHit(
                o.optString("id"),
                name,
                artistName,
                NeteaseWebApi.thumb(o.optString("picUrl")),
                o.optInt("size")
            )
        }
    }.getOrDefault(emptyList())
    if (result.isNotEmpty()) artistAlbumsCache[id] = result
    return result
}
