/*
 * Fetches every album's songs concurrently, one coroutine each, throttled by the shared semaphore;
 * results keep the input album order.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.fetchAlbumTracks(
    albums: List<AlbumHit>,
    gate: Semaphore,
): List<List<RemoteSong>> = albums.map { a -> async { fetchAlbumSongsWithRetry(gate, a) } }.awaitAll()
