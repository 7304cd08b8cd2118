/*
 * Waits for a primary request, then reports either its elapsed time or a failure to MusicSource.
 */
package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Deferred

internal suspend fun recordLatePrimary(startedAtMs: Long, deferred: Deferred<*>) {
    // A thrown exception and a null result both count as failure.
    val result = runCatching { deferred.await() }.getOrNull()
    if (result != null) {
        // Elapsed time runs from startedAtMs to the moment the await returns.
        MusicSource.onPrimarySuccess(System.currentTimeMillis() - startedAtMs)
    } else {
        MusicSource.onPrimaryFailure()
    }
}
