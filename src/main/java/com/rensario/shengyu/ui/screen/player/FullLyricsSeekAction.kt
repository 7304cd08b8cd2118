/*
 * When invoked, seeks playback to this line's start time in seconds, then clears the selection by
 * setting it to -1.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.runtime.MutableIntState

internal class FullLyricsSeekAction(
    private val onSeekTo: (Int) -> Unit,
    private val line: LyricLine,
    private val selected: MutableIntState
) : () -> Unit {
    override fun invoke() = selected.seekAndDeselect()

    private fun MutableIntState.seekAndDeselect() {
        onSeekTo(line.timeSec)
        intValue = -1
    }
}
