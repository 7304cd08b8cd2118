package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Songs of a public playlist, or null if there are none. */
internal suspend fun NeteaseWebApi.playlistSongs(id: String): List<RemoteSong>? = withContext(Dispatchers.IO) {
    // An empty track list becomes null, so callers never get an empty list.
    playlistTracks(id).takeIf { it.isNotEmpty() }
}
