/*
 * Draws one row of a lazy lyric list from its index. The row's look depends on whether the index
 * equals the playing line (`active`) or the shared `selected` state. Tapping the row hands its
 * index, current selection flag and that shared state to FullLyricsSelectAction. Only while this
 * row is the selected one, a round play button appears, and it calls FullLyricsSeekAction with
 * `onSeekTo`, the line and the selection. Every row reads the same MutableIntState, so whenever
 * `selected` changes, only the row whose index matches it shows as selected.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

// 滚动歌词面板的一行：点击只选中，再点播放按钮才跳转。
internal class FullLyricItem(
    private val items: List<LyricLine>,
    private val active: Int,
    private val selected: MutableIntState,
    private val onSeekTo: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // `idx` must be a valid index into `items`, or this lookup throws.
        val line = items[idx]
        // Only an exact match counts, so an `active` outside the list's indices highlights no row.
        val isActive = idx == active
        // Only one index can equal the shared value at a time, so a new selection drops this row
        // out of its selected look.
        val isSelected = selected.intValue == idx
        // The selected row grows to 102% over 160 ms. The State object itself, not its current
        // value, is handed to the layer block.
        val scale = animateFloatAsState(
            targetValue = if (isSelected) 1.02f else 1f,
            animationSpec = tween(160),
            label = "fullLyricSelectScale",
        )
        // Keyed on the animation State, so the layer block is rebuilt only when that State object
        // changes, not on every recomposition.
        val scaleLayerBlock = remember(scale) { FullLyricsScaleLayer(scale) }
        val rowBg = if (isSelected) LgPalette.glass(0.14f) else Color.Transparent
        // Rebuilt when this row's selection flag flips or when the row is reused for another
        // index, so the handler never holds stale values.
        val selectLineBlock = remember(isSelected, idx) { FullLyricsSelectAction(isSelected, idx, selected) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer(scaleLayerBlock)
                .clip(RoundedCornerShape(14.dp))
                .background(rowBg)
                .clickable(onClick = selectLineBlock)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The playing line is 22sp and other lines are 18sp. The line height stays fixed at
            // 34sp whichever size is used.
            val lineStyle = LgType.headline.copy(
                fontSize = if (isActive) 22.sp else 18.sp,
                fontWeight = if (isActive || isSelected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 34.sp,
            )
            // Lines that are neither playing nor selected are dimmed to 42% text alpha.
            val lineColor = if (isActive || isSelected) LgPalette.ink else LgPalette.text(0.42f)
            // The text takes the remaining width, which keeps the play button at the end of the
            // row.
            Text(
                modifier = Modifier.weight(1f),
                text = line.text,
                style = lineStyle,
                color = lineColor,
            )
            // Only the selected row gets the spacer and play button.
            if (isSelected) {
                Spacer(Modifier.width(12.dp))
                // Rebuilt when the callback or the line changes. It also receives the shared
                // selection state.
                val seekLineBlock = remember(onSeekTo, line) { FullLyricsSeekAction(onSeekTo, line, selected) }
                // The button's own clickable sits inside the row's clickable, so a tap on it runs
                // the seek action.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .shadow(10.dp, CircleShape, spotColor = Color.Black.copy(alpha = 0.18f))
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(LgPalette.ink.copy(alpha = 0.92f), LgPalette.ink.copy(alpha = 0.74f))))
                        .border(0.8.dp, Color.White.copy(alpha = 0.28f), CircleShape)
                        .clickable(onClick = seekLineBlock),
                    contentAlignment = Alignment.Center,
                ) {
                    // Screen readers announce this description.
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = "从这里播放",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
