/*
 * Builds the item key at an index from the index and its item.
 */
package com.rensario.shengyu.ui.screen.search

internal class ArtistItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
