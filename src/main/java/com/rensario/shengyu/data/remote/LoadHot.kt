package com.rensario.shengyu.data.remote

/** 预取热门：GequbaoApi hot。 */
suspend fun MusicSource.loadHot(): List<RemoteSong> = GequbaoApi.hot()
