/*
 * Searches playlists by keyword on the IO dispatcher and maps each named cloudsearch entry to a
 * PlaylistHit that carries the creator's nickname.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Playlists matching the keyword (type=1000, cloudsearch); null on failure. */
internal suspend fun NeteaseWebApi.searchPlaylists(keyword: String, limit: Int): ArrayList<PlaylistHit>? = withContext(Dispatchers.IO) {
    val result = cloudsearchResult(keyword, 1000, limit) ?: return@withContext null
    val arr = result.optJSONArray("playlists") ?: return@withContext null
    (0 until arr.length()).mapNotNullTo(ArrayList(arr.length())) { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNullTo null
        val name = o.optString("name"); if (name.isBlank()) return@mapNotNullTo null
        // The cover comes from coverImgUrl; a missing creator object leaves creator empty, and a
        // missing trackCount reads as 0.
        PlaylistHit(o.optString("id"), name, thumb(o.optString("coverImgUrl")), o.optInt("trackCount"),
            creator = o.optJSONObject("creator")?.optString("nickname") ?: "")
    }.takeIf { it.isNotEmpty() }
}
