/*
 * Searches artists by keyword on the IO dispatcher and maps each named entry of the cloudsearch
 * result to an ArtistHit.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Artists matching the keyword (type=100, cloudsearch); null on failure. */
internal suspend fun NeteaseWebApi.searchArtists(keyword: String, limit: Int): ArrayList<ArtistHit>? = withContext(Dispatchers.IO) {
    val result = cloudsearchResult(keyword, 100, limit) ?: return@withContext null
    val arr = result.optJSONArray("artists") ?: return@withContext null
    (0 until arr.length()).mapNotNullTo(ArrayList(arr.length())) { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNullTo null
        val name = o.optString("name"); if (name.isBlank()) return@mapNotNullTo null
        // The count is read from musicSize, and optInt yields 0 when that field is missing; the
        // picture URL goes through thumb.
        ArtistHit(o.optString("id"), name, thumb(o.optString("picUrl")), o.optInt("musicSize"))
    }.takeIf { it.isNotEmpty() }
}
