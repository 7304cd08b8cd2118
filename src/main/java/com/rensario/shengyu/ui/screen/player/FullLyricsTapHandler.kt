/*
 * Adapts onExit into a pointer-input handler that reacts only to taps. detectTapGestures calls
 * onTap after a press is released, not during drags.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Leaves the full-screen lyrics on any tap. */
internal class FullLyricsTapHandler(
    private val onExit: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { onExit() })
}
