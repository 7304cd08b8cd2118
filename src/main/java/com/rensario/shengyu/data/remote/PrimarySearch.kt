package com.rensario.shengyu.data.remote

/** 主源搜索：YinyuekuApi search。 */
suspend fun MusicSource.primarySearch(keyword: String): List<RemoteSong>? = YinyuekuApi.search(keyword)
