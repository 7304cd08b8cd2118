/*
 * Narrows each player UI state to a NowPlaying holding the current song's id and the playing flag,
 * and forwards it downstream; with no current song the id is null.
 */
package com.rensario.shengyu.ui.screen.playlist

import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerUiState
import kotlinx.coroutines.flow.FlowCollector

class NowPlayingCollector(
    private val collector: FlowCollector<NowPlaying>,
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        collector.emit(NowPlaying(value.current?.id, value.isPlaying))
    }
}
