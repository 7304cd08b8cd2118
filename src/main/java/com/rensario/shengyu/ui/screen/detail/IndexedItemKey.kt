/*
 * Turns a key function taking (index, item) into an index-only key lookup.
 */
package com.rensario.shengyu.ui.screen.detail

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
