/*
 * Builds an artist's song list from two sources: the hot chart playlists and the artist's album
 * tracks. Only songs where `isLeadArtist` accepts the given name are kept. A `LinkedHashMap` keyed
 * by `remoteId` removes duplicates and keeps first-seen order, so chart picks (at most 30) rank
 * ahead of album tracks. Album tracks are fetched concurrently, and the merged list is capped at
 * 600 songs.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 歌手代表作：lineup 热门合集 + 专辑曲目中算作"主力"该歌手的作品，缓存以续。 */
private suspend fun artistSongsLoad(id: String, name: String): List<RemoteSong> {
    // A cache hit returns at once and makes no network requests.
    NeteaseWebApi.artistSongsCache[id]?.let { return it }
    val out = LinkedHashMap<String, RemoteSong>()

    // 1) lineup 热门合集：只收该歌手为主力的歌，合计最多 30 首
    NeteaseWebApi.HotChartIds.forEach { cid ->
        runCatching { NeteaseWebApi.playlistTracks(cid) }.getOrDefault(emptyList())
            .forEach { if (out.size < 30 && NeteaseWebApi.isLeadArtist(it, name)) out.putIfAbsent(it.remoteId, it) }
    }

    // 2) 专辑曲目里算作"主力"的
    val albums = NeteaseWebApi.artistAlbums(id)
    val sem = Semaphore(4)
    val albumTracks = coroutineScope {
        albums.map { al ->
            async {
                sem.withPermit {
                    // A failed album request becomes an empty list, which also blocks the cache
                    // write below.
                    runCatching { NeteaseWebApi.albumSongs(al.id) }.getOrDefault(emptyList())
                }
            }
        }.awaitAll()
    }
    // `awaitAll` keeps the order of the album list, so tracks merge album by album.
    albumTracks.forEach { tracks ->
        tracks.forEach { if (NeteaseWebApi.isLeadArtist(it, name)) out.putIfAbsent(it.remoteId, it) }
    }
    // With 30 chart songs and 700 lead-artist album songs, this keeps the first 600, chart songs
    // included.
    val list = out.values.toList().take(600)
    // 结果为空或有专辑曲目为空时不写缓存，下次重新拉取。
    if (list.isNotEmpty() && albumTracks.all { it.isNotEmpty() }) NeteaseWebApi.artistSongsCache[id] = list
    return list
}
