/*
 * Turns vertical drags into an exit request, keeping the running total in caller-owned state
 * rather than in this handler.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Accumulates vertical drag distance and leaves the lyrics once it passes 80. */
internal class FullLyricsDragHandler(
    private val dragAcc: MutableState<Float>,
    private val onExit: () -> Unit
) : PointerInputEventHandler {
    /**
     * The total restarts at zero on start, end and cancel, so only one continuous drag counts;
     * downward movement adds and upward subtracts. Past 80, onExit fires again on each further
     * event.
     */
    override suspend fun PointerInputScope.invoke() = detectVerticalDragGestures(
        onDragStart = { dragAcc.value = 0f },
        onDragEnd = { dragAcc.value = 0f },
        onDragCancel = { dragAcc.value = 0f },
        onVerticalDrag = { _, dragAmount ->
            dragAcc.value = dragAcc.value + dragAmount
            if (dragAcc.value > 80f) onExit()
        }
    )
}
