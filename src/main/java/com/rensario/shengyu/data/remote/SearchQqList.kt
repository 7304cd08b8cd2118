/*
 * Suspends until the QQ search deferred completes; await rethrows any exception it completed with.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Deferred

suspend fun searchQqList(qq: Deferred<List<RemoteSong>>): List<RemoteSong> = qq.await()
