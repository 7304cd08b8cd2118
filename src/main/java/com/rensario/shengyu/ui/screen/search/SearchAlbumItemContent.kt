/*
 * Draws one album search result by list index, giving AlbumResultRow a click callback that opens
 * that same album.
 */
package com.rensario.shengyu.ui.screen.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rensario.shengyu.data.remote.AlbumHit

class SearchAlbumItemContent(
  private val items: List<AlbumHit>,
  private val openAlbum: (AlbumHit) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val album = items[index]
    // Keyed on openAlbum and album, so the click lambda is rebuilt only when the callback or the
    // album changes.
    val onClick = remember(openAlbum, album) { { openAlbum(album) } }
    AlbumResultRow(album, onClick)
  }
}
