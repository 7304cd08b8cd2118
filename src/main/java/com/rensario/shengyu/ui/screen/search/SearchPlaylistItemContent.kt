/*
 * Draws one playlist search result by list index, giving PlaylistResultRow a click callback that
 * opens that same playlist.
 */
package com.rensario.shengyu.ui.screen.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rensario.shengyu.data.remote.PlaylistHit

class SearchPlaylistItemContent(
  private val items: List<PlaylistHit>,
  private val openPlaylist: (PlaylistHit) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val playlist = items[index]
    // Keyed on openPlaylist and playlist, so the click lambda is rebuilt only when the callback or
    // the playlist changes.
    val onClick = remember(openPlaylist, playlist) { { openPlaylist(playlist) } }
    PlaylistResultRow(playlist, onClick)
  }
}
