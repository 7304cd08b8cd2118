/*
 * Searches songs by keyword on the IO dispatcher, serving cached lists first and caching only
 * non-empty results.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keyword search via cloudsearch, cached; null on failure. */
internal suspend fun NeteaseWebApi.search(keyword: String, limit: Int): List<RemoteSong>? = withContext(Dispatchers.IO) {
    // The cache is keyed by keyword only, so a cached list is returned whatever limit is passed.
    searchCache.get(keyword)?.let { return@withContext it }
    val json = get(cloudsearchUrl(keyword, limit, 0)) ?: return@withContext null
    val songs = parseSearch(json).takeIf { it.isNotEmpty() } ?: return@withContext null
    searchCache.put(keyword, songs)
    songs
}
