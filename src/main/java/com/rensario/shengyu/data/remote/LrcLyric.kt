package com.rensario.shengyu.data.remote

/** 从主源 YinyuekuApi 取歌曲的 LRC 歌词文本。 */
suspend fun MusicSource.lrcLyric(song: RemoteSong): String? = YinyuekuApi.lyric(song)
