/*
 * Gives a null content type for every index, reading items[index] first so an out-of-range index
 * throws.
 */
package com.rensario.shengyu.ui.screen.detail

internal class IndexedNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
