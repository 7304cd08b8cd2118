/*
 * Runs a suspending block, yielding null whether it throws or returns null.
 */
package com.rensario.shengyu.data.remote

private suspend fun <T> runOrNull(block: suspend () -> T): T? =
    runCatching { block() }.getOrNull()
