/*
 * Draws one song row in a lazy list as a SongCard. The song at the given index supplies the title
 * and artist, its cover comes from the covers map by song id, and its highlight comes from the
 * now-playing state. A tap starts playback with the current songs list as the queue, then opens
 * the player.
 */
package com.rensario.shengyu.ui.screen.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel

internal class IndexedSongItem(
    private val items: List<Song>,
    private val playerVm: PlayerViewModel,
    private val openPlayer: () -> Unit,
    private val covers: State<Map<String, String>>,
    private val now: State<NowPlaying>,
    private val songs: MutableState<List<Song>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        SongCard(
            index = index + 1,
            title = song.title,
            artist = song.artist,
            coverUrl = covers.value[song.id],
            seed = song.title.hashCode(),
            isCurrent = now.value.id == song.id,
            isPlaying = now.value.playing,
            onClick = {
                playerVm.playSong(song, songs.value)
                openPlayer()
            },
        )
    }
}
