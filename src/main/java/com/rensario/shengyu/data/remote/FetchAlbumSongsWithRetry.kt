package com.rensario.shengyu.data.remote

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun fetchAlbumSongsWithRetry(gate: Semaphore, album: AlbumHit): List<RemoteSong> {
    // The permit is held through the delays, 150 then 300 ms.
    gate.withPermit {
        // An exception counts as empty, so failures are retried too.
        var songs = runCatching { NeteaseWebApi.albumSongs(album.id) }.getOrDefault(emptyList())
        var attempt = 0
        // An empty result is retried up to twice, waiting a little longer each time.
        while (songs.isEmpty() && attempt < 2) {
            attempt++
            delay(150L * attempt)
            songs = runCatching { NeteaseWebApi.albumSongs(album.id) }.getOrDefault(emptyList())
        }
        return songs
    }
}
