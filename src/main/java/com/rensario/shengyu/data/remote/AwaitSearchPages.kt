package com.rensario.shengyu.data.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 并发拉取每个关键词在 offset 处的一页搜索结果（limit=100）。
 */
private suspend fun CoroutineScope.awaitSearchPages(group: List<String>, offset: Int): List<List<RemoteSong>> =
    group.map { kw -> async { NeteaseWebApi.searchPage(kw, 100, offset) } }.awaitAll()
