/*
 * Toggles the selected lyric line: index 3 becomes selected, or clears to -1 if already selected.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.runtime.MutableIntState

internal class FullLyricsSelectAction(
    private val isSelected: Boolean,
    private val index: Int,
    private val selected: MutableIntState
) : () -> Unit {
    override fun invoke() = selected.selectOrDeselect()

    private fun MutableIntState.selectOrDeselect() {
        // isSelected is fixed at construction, so it reflects the selection when this action was
        // built.
        intValue = if (isSelected) -1 else index
    }
}
