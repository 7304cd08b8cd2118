package com.rensario.shengyu.ui.screen.player

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/** 歌词放大浮层:占满中段的大歌词,无大封面无控制。 */
@Composable
private fun BoxScope.FullLyricsContent(
    onClose: () -> Unit,
    dismissProgress: MutableState<Float>,
    listState: LazyListState,
    lyrics: List<LyricLine>,
    highlightedLyricIndex: Int,
    onSeekLyric: (Long) -> Unit,
    songTitle: String,
    sourceName: String,
    seekTargetIndex: MutableIntState,
) {
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .pointerInput(Unit) { detectDragToClose(onClose) }
            .pointerInput(Unit) { dragToDismiss(dismissProgress, onClose) }
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .padding(top = topInset()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题(占剩余宽度) + 源名 + 关闭按钮
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                songTitle, style = LgType.body.copy(fontSize = 14.sp),
                color = LgPalette.text(0.85f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                sourceName, style = LgType.caption.copy(fontSize = 11.sp),
                color = LgPalette.text(0.55f), maxLines = 1,
            )
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(LgPalette.glass(0.12f))
                    .clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Close,
                    "关闭",
                    Modifier.size(16.dp),
                    tint = LgPalette.text(0.8f),
                )
            }
        }
        Spacer(Modifier.height(18.dp))

        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 120.dp),
        ) {
            // With no lines, the list shows a single hint item instead.
            if (lyrics.isEmpty()) {
                item { LyricsEmptyHint() }
            } else {
                itemsIndexed(lyrics) { idx, line ->
                    val target = highlightedLyricIndex
                    val active = idx == target
                    // Distance from the highlighted line, capped at 8 so every far line gets the
                    // lowest tier. Example: idx 10, target 3 gives d = 7, so opacity 0.22.
                    val d = kotlin.math.abs(idx - target).coerceAtMost(8)
                    val a by animateFloatAsState(
                        when {
                            // Opacity falls with distance: 1 on the active line, then 0.75, 0.58,
                            // 0.44, 0.32 for d 4–5, and 0.22 beyond.
                            active -> 1f; d == 1 -> 0.75f; d == 2 -> 0.58f
                            d == 3 -> 0.44f; d <= 5 -> 0.32f; else -> 0.22f
                        },
                        spring(Spring.DampingRatioNoBouncy, Spring.StiffnessVeryLow), label = "fa",
                    )
                    // The active line grows from 19sp to 26sp, using the same slow, non-bouncing
                    // spring as the opacity.
                    val fs by animateFloatAsState(if (active) 26f else 19f,
                        spring(Spring.DampingRatioNoBouncy, Spring.StiffnessVeryLow), label = "fs")
                    Text(
                        text = line.content,
                        style = LgType.body.copy(fontSize = fs.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal),
                        color = LgPalette.text(0.98f),
                        modifier = Modifier.alpha(a).padding(vertical = 9.dp)
                            .clickable {
                                // The tapped index is stored before the seek callback runs, so
                                // seekTargetIndex already holds it when onSeekLyric is invoked.
                                seekTargetIndex.intValue = idx
                                onSeekLyric(line.timestampMs)
                            },
                    )
                }
            }
        }
    }
}

@Composable
private fun LyricsEmptyHint() {
    // Inside a lazy list the height is unbounded, so fillMaxSize here only fills the width for
    // centering.
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("暂无歌词", style = LgType.body, color = LgPalette.text(0.6f))
        Spacer(Modifier.height(6.dp))
        Text("来源尚未提供时间轴", style = LgType.caption, color = LgPalette.text(0.4f))
    }
}
