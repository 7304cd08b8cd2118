/*
 * Holds one search result from a remote music source.
 */
package com.rensario.shengyu.data.remote

data class RemoteSong(
    val remoteId: String,
    val name: String,
    val artist: String,
    val album: String,
    val picId: String,
    val urlId: String,
    val lyricId: String,
    val source: String,
    val sign: String?,
    val streamUrl: String? = null,
) {
    /**
     * Joins source and id, e.g. "tencent" and "abc" give "tencent_abc".
     */
    val compositeId: String get() = "${source}_$remoteId"
}
