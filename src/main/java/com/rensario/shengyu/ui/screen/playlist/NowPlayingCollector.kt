package com.rensario.shengyu.ui.screen.playlist

import com.rensario.shengyu.ui.screen.player.NowPlaying

/**
 * Reduces each player state to the current song id and playing flag.
 */
class NowPlayingCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<NowPlaying>,
) : kotlinx.coroutines.flow.FlowCollector<com.rensario.shengyu.ui.screen.player.PlayerUiState> {
    override suspend fun emit(value: com.rensario.shengyu.ui.screen.player.PlayerUiState) {
        // id is null when no song is current.
        collector.emit(NowPlaying(value.current?.id, value.isPlaying))
    }
}
