/*
 * Builds each album row's key by passing its index and the album at that index to key.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.AlbumHit

class SearchAlbumKeyFunction(
  private val key: (Int, Any?) -> Any,
  private val items: List<AlbumHit>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
