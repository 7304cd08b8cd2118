/*
 * Searches albums by keyword on the IO dispatcher, turning each usable JSON entry of the
 * cloudsearch result into an AlbumHit.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Albums matching the keyword (type=10, cloudsearch); null on failure. */
internal suspend fun NeteaseWebApi.searchAlbums(keyword: String, limit: Int): ArrayList<AlbumHit>? = withContext(Dispatchers.IO) {
    val result = cloudsearchResult(keyword, 10, limit) ?: return@withContext null
    val arr = result.optJSONArray("albums") ?: return@withContext null
    (0 until arr.length()).mapNotNullTo(ArrayList(arr.length())) { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNullTo null
        // Entries with a blank name are dropped; if every entry is dropped, the empty list becomes
        // null, the same as a failed request.
        val name = o.optString("name"); if (name.isBlank()) return@mapNotNullTo null
        val id = o.optString("id")
        val artist = o.optJSONObject("artist")?.optString("name") ?: ""
        AlbumHit(id, name, artist, thumb(o.optString("picUrl")), o.optInt("size"))
    }.takeIf { it.isNotEmpty() }
}
