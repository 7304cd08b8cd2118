package com.rensario.shengyu.data.remote

/** 拿可播 URL（主源 YinyuekuApi）。 */
suspend fun MusicSource.playUrlResolved(song: RemoteSong): String? = YinyuekuApi.playUrl(song)
