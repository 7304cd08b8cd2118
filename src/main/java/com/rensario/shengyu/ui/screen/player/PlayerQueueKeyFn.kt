/*
 * Builds a queue row's key by passing its index and item to `key`.
 */
package com.rensario.shengyu.ui.screen.player

internal class PlayerQueueKeyFn<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
