/*
 * Turns an index into a key by passing it and its item to key.
 */
package com.rensario.shengyu.ui.screen.player

class FullLyricsItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
