package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rensario.shengyu.ui.theme.LgPalette

/**
 * Children stack in call order: track, fill, chorus marker, then the knob on top.
 */
@Composable
private fun BoxWithConstraintsScope.thinProgressBars(
    progress: Float,
    chorus: Float?,
    dragRef: MutableState<Float>,
) {
    // 细进度条 track
    Box(
        Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(LgPalette.lineAt(0.18f)),
    )
    // 细进度条 fill
    Box(
        Modifier
            .fillMaxWidth(progress)
            .height(3.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Brush.horizontalGradient(listOf(LgPalette.gradA, LgPalette.gradC))),
    )
    // 副歌标记菱形
    if (chorus != null) {
        val mx = this.maxWidth
        // Subtracting 9dp, half the 18dp container, centres the marker on the chorus point:
        // maxWidth 300dp and chorus 0.5 give x = 141dp, centre 150dp.
        val x = mx * chorus.coerceIn(0f, 1f) - 9.dp   // 18dp diamond 容器
        Box(
            Modifier
                .offset(x = x)
                .size(18.dp)
                .shadow(elevation = 10.dp, shape = CircleShape, spotColor = LgPalette.accentSoft)
                .clip(CircleShape)
                .background(LgPalette.accentSoft.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .rotate(45f)
                    .shadow(elevation = 6.dp, shape = RoundedCornerShape(2.dp), spotColor = LgPalette.accentSoft)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradC))),
            )
        }
    }
    // 细进度条 knob(拖拽中变大)
    val knobX = this.maxWidth * progress
    // A non-null drag value marks a drag in progress, which enlarges the knob.
    val dragging = readThinProgressValue(dragRef) != null
    val sz = if (dragging) 12.dp else 8.dp
    // The 4dp offset is half the idle 8dp size, and the 12dp knob keeps the same left edge.
    Box(
        Modifier
            .offset(x = knobX - 4.dp)
            .size(sz)
            .shadow(elevation = 6.dp, shape = CircleShape, spotColor = LgPalette.accentSoft)
            .clip(CircleShape)
            .background(Color.White),
    )
}

// Position of the most repeated lyric line (4..30 chars, at least twice) as a fraction
// of the song duration; null when none is found or it falls outside 0.12..0.92.
private fun chorusFraction(lyrics: List<LyricLine>, durationSec: Int): Float? {
    // Songs of 20s or less never get a chorus marker.
    if (durationSec <= 20 || lyrics.isEmpty()) return null
    // Counts cover every line by exact text, including ones outside 4..30 chars.
    val counts = lyrics.groupingBy { it.text }.eachCount()
    val best = lyrics
        .filter { it.text.length in 4..30 }
        .mapNotNull { line ->
            val count = counts[line.text] ?: 0
            // Lines seen once are dropped. On equal counts maxByOrNull keeps the first, so the
            // earliest occurrence of the top line is used.
            if (count >= 2) line to count else null
        }
        .maxByOrNull { it.second } ?: return null
    val fraction = best.first.timeSec.toFloat() / durationSec
    // A line at 60s of a 200s song gives 0.3. One at 10s gives 0.05, which yields null.
    return if (fraction in 0.12f..0.92f) fraction else null
}
