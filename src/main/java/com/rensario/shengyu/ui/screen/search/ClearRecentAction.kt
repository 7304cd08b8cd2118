/*
 * Runs the repository's clearRecent when invoked as a suspending action that takes a coroutine
 * scope.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.MusicRepository

import kotlinx.coroutines.CoroutineScope

internal class ClearRecentAction(
    private val repo: MusicRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.clearRecent()
    }
}
