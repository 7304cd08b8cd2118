/*
 * Gives every playlist row a null content type; an index outside items still throws.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.PlaylistHit

class SearchPlaylistContentTypeFunction(
  private val items: List<PlaylistHit>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
