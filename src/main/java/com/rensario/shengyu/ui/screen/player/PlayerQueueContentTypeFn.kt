/*
 * Gives every queue item a null content type after indexing `items`.
 */
package com.rensario.shengyu.ui.screen.player

internal class PlayerQueueContentTypeFn<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
