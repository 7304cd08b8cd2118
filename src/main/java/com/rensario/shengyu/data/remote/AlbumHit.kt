package com.rensario.shengyu.data.remote

/** 一张专辑。 */
data class AlbumHit(
    val id: String,
    val name: String,
    val artist: String,
    val pic: String,
    val size: Int,
)
