package com.rensario.shengyu.data.remote

/** 网易云 chart，quick = true。 */
suspend fun MusicSource.basePlaylist(chart: Chart): List<RemoteSong> = NeteaseWebApi.chart(chart, quick = true)
