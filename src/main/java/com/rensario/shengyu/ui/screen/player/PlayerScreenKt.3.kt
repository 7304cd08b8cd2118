package com.rensario.shengyu.ui.screen.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.delay

// Lyrics preview: a short column of lyric lines around the current position.
// A tapped line seeks, scales and flashes; an upward drag expands the full lyrics.
@Composable
private fun LyricsPreview(
    lyrics: List<LyricLine>,
    positionSec: Int,
    modifier: Modifier = Modifier,
    onSeekTo: (Int) -> Unit,
    onExpand: () -> Unit,
) {
    // Sums vertical drag distance in px. It is reset at start, end and cancel, so each gesture
    // measures only its own movement.
    val dragAcc = remember { mutableStateOf(0f) }
    val flashIndex = remember { mutableIntStateOf(-1) }
    // Keying the effect on the flashed index restarts the 520 ms timer whenever a different line
    // is tapped.
    val flashSerial = flashIndex.intValue
    LaunchedEffect(flashSerial) {
        // Clearing back to -1 also reruns the effect, and this guard keeps that rerun from waiting
        // again.
        if (flashIndex.intValue >= 0) {
            delay(520)
            flashIndex.intValue = -1
        }
    }
    // Last line already reached. It is -1 before the first timestamp, so no line is marked
    // current.
    val idx = lyrics.indexOfLast { line ->
        line.timeSec <= positionSec
    }
    val start = (idx - 1).coerceAtLeast(0)
    val window = lyrics.drop(start).take(3)
    Column(
        modifier = modifier
            .pointerInput(Unit) {
                // dy is negative when moving up, so onExpand fires once the gesture has gone more
                // than 60 px upward.
                detectVerticalDragGestures(
                    onDragStart = { dragAcc.value = 0f },
                    onDragEnd = { dragAcc.value = 0f },
                    onDragCancel = { dragAcc.value = 0f },
                    onVerticalDrag = { _, dy ->
                        dragAcc.value += dy
                        if (dragAcc.value < -60f) {
                            onExpand()
                        }
                    },
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (lyrics.isEmpty()) {
            Text(
                text = "暂无歌词",
                style = LgType.bodySm,
                color = LgPalette.text(0.45f),
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onExpand() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // Empty lyrics show only the placeholder, which still opens the full view.
            return@Column
        }
        window.forEachIndexed { offset, line ->
            val i = start + offset
            val isCur = i == idx
            val flash = flashIndex.intValue == i
            val scale by animateFloatAsState(
                targetValue = if (flash) 1.06f else 1f,
                animationSpec = tween(durationMillis = 180),
                label = "lyricTapScale",
            )
            Text(
                text = line.text,
                style = LgType.body.copy(
                    fontSize = if (isCur) 14.5.sp else 12.sp,
                    fontWeight = if (isCur || flash) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = if (isCur) 22.sp else 20.sp,
                ),
                color = if (isCur || flash) LgPalette.accent else LgPalette.sub,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .graphicsLayer {
                        // Reading the animated value inside graphicsLayer applies the scale at the
                        // layer stage rather than in the composition.
                        val s = scale
                        scaleX = s
                        scaleY = s
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (flash) {
                            LgPalette.accentSoft.copy(alpha = 0.14f)
                        } else {
                            Color.Transparent
                        },
                    )
                    .clickable {
                        // Flash the tapped line first, then seek to its start time.
                        flashIndex.intValue = i
                        onSeekTo(line.timeSec)
                    }
                    .padding(
                        horizontal = 12.dp,
                        vertical = if (isCur) 5.dp else 3.dp,
                    ),
            )
        }
    }
}
