package com.rensario.shengyu.data.remote

/** Playlist result of the multi-type search. */
data class PlaylistHit(val id: String, val name: String, val pic: String, val trackCount: Int, val creator: String)
