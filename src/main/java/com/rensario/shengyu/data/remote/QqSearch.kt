/*
 * Runs a QqMusicApi search, turning a null result into an empty list.
 */
package com.rensario.shengyu.data.remote

suspend fun qqSearch(keyword: String): List<RemoteSong> =
    QqMusicApi.search(keyword) ?: emptyList()
