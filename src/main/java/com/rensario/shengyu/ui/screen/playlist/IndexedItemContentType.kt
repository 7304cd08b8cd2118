/*
 * Gives a lazy list a content-type function over a fixed item list.
 */
package com.rensario.shengyu.ui.screen.playlist

class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // 读取元素（越界时抛出），内容类型始终为 null
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
