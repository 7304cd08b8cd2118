/*
 * Gives every album row a null content type; an index outside items still throws.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.AlbumHit

class SearchAlbumContentTypeFunction(
  private val items: List<AlbumHit>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
