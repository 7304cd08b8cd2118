package com.rensario.shengyu.data.remote

/** 备用源搜索：交给 MusicSource 的 searchBackup。 */
suspend fun MusicSource.backupSearch(keyword: String): List<RemoteSong> = searchBackup(keyword)
