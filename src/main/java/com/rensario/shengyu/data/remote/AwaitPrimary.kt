/*
 * Suspends until a deferred primary search finishes, returning its possibly null song list.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Deferred

private suspend fun awaitPrimary(deferred: Deferred<List<RemoteSong>?>): List<RemoteSong>? = deferred.await()
