/*
 * Maps an index to the key of the item at that index.
 */
package com.rensario.shengyu.ui.screen.detail

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
