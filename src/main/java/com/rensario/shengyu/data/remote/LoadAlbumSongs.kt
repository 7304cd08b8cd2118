/*
 * Returns an album's tracks from the shared cache when present, otherwise fetches the album
 * endpoint and parses its songs array.
 */
package com.rensario.shengyu.data.remote

import org.json.JSONObject

internal suspend fun loadAlbumSongs(id: String): List<RemoteSong> {
    val albumSongsCache = NeteaseWebApi.albumSongsCache
    albumSongsCache[id]?.let { return it }
    val json = NeteaseWebApi.get("https://music.163.com/api/v1/album/$id") ?: return emptyList()
    val arr = runCatching { JSONObject(json).optJSONArray("songs") }.getOrNull() ?: return emptyList()
    val list = NeteaseWebApi.parseTracks(arr)
    // Empty results aren't cached, so a later call fetches again.
    if (list.isNotEmpty()) albumSongsCache[id] = list
    return list
}
