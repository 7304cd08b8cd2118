package com.rensario.shengyu.data

import com.rensario.shengyu.data.model.Song

/** 用户自建或导入的歌单；id 为创建时间（毫秒）。 */
data class UserPlaylist(
    val id: Long,
    val name: String,
    val songs: List<Song> = emptyList(),
)
