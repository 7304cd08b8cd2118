package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector

// Maps each player state to the id of the current song and its playing flag.
internal class NowPlayingCollector(
    private val collector: FlowCollector<NowPlaying>,
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        // With no current song the id is null, so no song row is marked as current.
        collector.emit(NowPlaying(id = value.current?.id, playing = value.isPlaying))
    }
}
