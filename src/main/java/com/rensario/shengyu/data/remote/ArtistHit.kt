package com.rensario.shengyu.data.remote

/** 一位歌手。 */
data class ArtistHit(
    val id: String,
    val name: String,
    val pic: String,
    val musicSize: Int,
)
