package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// The bar handles tap and horizontal drag input and reports the fraction to the caller.
@Composable
private fun ThinProgress(
    progress: Float,
    chorus: Float? = null,
    onPreview: (Float) -> Unit = {},
    onPreviewEnd: () -> Unit = {},
    onSeek: (Float) -> Unit,
) {
    // Out-of-range progress is pinned so the track never draws past either end.
    val clamped = progress.coerceIn(0f, 1f)
    // Null means no drag is in progress; otherwise it holds the last drag fraction, always within
    // 0..1.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // While dragging, the bar shows the drag position instead of the playback progress.
    val displayFraction = dragFraction ?: clamped
    val trackBase = Modifier
        .fillMaxWidth()
        .height(18.dp)
        .pointerInput(Unit) {
            // A tap seeks at once with no preview; a tap at x = 90 px on a 360 px bar seeks to
            // 0.25.
            detectTapGestures { tap ->
                onSeek((tap.x / size.width).coerceIn(0f, 1f))
            }
        }
        .pointerInput(Unit) {
            // Drag start and each move update dragFraction and call onPreview; only onDragEnd
            // commits it through onSeek, so a cancelled drag returns to playback progress without
            // seeking.
            detectHorizontalDragGestures(
                onDragStart = { tap ->
                    val f = (tap.x / size.width).coerceIn(0f, 1f)
                    dragFraction = f
                    onPreview(f)
                },
                onDragEnd = {
                    dragFraction?.let(onSeek)
                    dragFraction = null
                    onPreviewEnd()
                },
                onDragCancel = {
                    dragFraction = null
                    onPreviewEnd()
                },
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    val f = (change.position.x / size.width).coerceIn(0f, 1f)
                    dragFraction = f
                    onPreview(f)
                },
            )
        }
    BoxWithConstraints(
        modifier = trackBase,
        contentAlignment = Alignment.CenterStart,
    ) {
        // The drag cursor shows only while a drag is in progress.
        ProgressTrack(
            progress = displayFraction,
            preview = chorus,
            height = 18.dp,
            cornerRadius = 0.dp,
            playingColor = Color.White,
            bgColor = Color.White.copy(alpha = 0.28f),
            previewColor = Color.White.copy(alpha = 0.55f),
            backwardOnly = true,
            dragCursor = dragFraction != null,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
