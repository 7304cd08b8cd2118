/*
 * Renders one row of a lazy song list as a SongCard. Cover URLs and now-playing status come from
 * shared Compose state, so a row redraws when either changes. Tapping a row starts playback of
 * that song and then opens the player.
 */
package com.rensario.shengyu.ui.screen.playlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel

class SongItemContent(
    private val items: List<Song>,
    private val playerVm: PlayerViewModel,
    private val openPlayer: () -> Unit,
    private val covers: State<Map<String, String>>,
    private val now: State<NowPlaying>,
    private val songs: MutableState<List<Song>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val song = items[i]
        // The card shows a one-based position, so item 0 displays as 1. The remembered click
        // handler reads songs.value only when tapped, so playback uses the list as it stands at
        // that moment.
        SongCard(
            index = i + 1,
            title = song.title,
            artist = song.artist,
            coverUrl = covers.value[song.id],
            seed = song.title.hashCode(),
            isCurrent = now.value.id == song.id,
            isPlaying = now.value.playing,
            onClick = remember(playerVm, song, openPlayer) {
                { playerVm.playSong(song, songs.value); openPlayer() }
            },
        )
    }
}
