/*
 * Handles a tap on a queue entry. It starts playback at index `i` through the view model, then
 * hides the queue by setting `showQueue` to false.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.runtime.MutableState

internal class PlayerQueueItemClick(
    private val playerVm: PlayerViewModel,
    private val i: Int,
    private val showQueue: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playerVm.playAt(i)
        showQueue.value = false
    }
}
