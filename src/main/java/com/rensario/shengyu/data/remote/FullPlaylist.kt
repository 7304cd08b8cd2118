package com.rensario.shengyu.data.remote

/** 完整榜单：网易云 chart，其余参数取默认值。 */
suspend fun MusicSource.fullPlaylist(chart: Chart): List<RemoteSong> = NeteaseWebApi.chart(chart)
