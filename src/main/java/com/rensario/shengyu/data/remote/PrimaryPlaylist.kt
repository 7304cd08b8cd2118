package com.rensario.shengyu.data.remote

/** 主源：YinyuekuApi playlist。 */
suspend fun MusicSource.primaryPlaylist(playlistId: String): List<RemoteSong>? = YinyuekuApi.playlist(playlistId)
