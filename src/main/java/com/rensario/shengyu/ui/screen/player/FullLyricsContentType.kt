/*
 * Gives every lyrics list index a null content type, after reading its item.
 */
package com.rensario.shengyu.ui.screen.player

class FullLyricsContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
