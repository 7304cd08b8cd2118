/*
 * Reads the shared song list once and passes its first song to the repository's favorite toggle.
 */
package com.rensario.shengyu.ui.screen.playlist

import androidx.compose.runtime.MutableState
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song

// 收藏/移除列表第一首
suspend fun toggleFirstSongFavorite(
    repo: MusicRepository,
    songs: MutableState<List<Song>>,
) {
    // An empty list makes no repository call.
    songs.value.firstOrNull()?.let { repo.toggleFavorite(it) }
}
