/*
 * Builds each playlist row's key by passing its index and the playlist at that index to key.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.PlaylistHit

class SearchPlaylistKeyFunction(
  private val key: (Int, Any?) -> Any,
  private val items: List<PlaylistHit>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
