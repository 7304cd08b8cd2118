/*
 * Wraps a downstream collector so that each upstream player state reaches it only as the current
 * item's id and playing flag.
 */
package com.rensario.shengyu.ui.screen.detail

import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow map 操作符辅助：把 [PlayerUiState] 映射为 [NowPlaying] 并发射给下游。
 */
class EntityDetailMapCollector<T>(private val collector: FlowCollector<NowPlaying>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every upstream value must be a PlayerUiState, or this cast throws.
        val s = value as PlayerUiState
        collector.emit(NowPlaying(s.current?.id, s.isPlaying))
    }
}
