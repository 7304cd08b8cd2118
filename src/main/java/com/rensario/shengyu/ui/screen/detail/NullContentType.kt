/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package com.rensario.shengyu.ui.screen.detail

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
