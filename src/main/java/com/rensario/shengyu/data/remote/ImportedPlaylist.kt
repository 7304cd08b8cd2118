package com.rensario.shengyu.data.remote

/** 导入歌单的结果。 */
data class ImportedPlaylist(val name: String, val songs: List<RemoteSong>)
