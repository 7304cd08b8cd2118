package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.rensario.shengyu.ui.component.LgBackground

// Declared in another part of this file and used here:
//
// fun fullLyricsContent(onExit: () -> Unit, progress: MutableState<Float>, listState: LazyListState, lyrics: List<LyricLine>, active: Int, onSeekTo: (Int) -> Unit, title: String, artist: String, selected: MutableIntState, scope: BoxScope)
@Composable
private fun FullLyrics(
    lyrics: List<LyricLine>,
    positionSec: Int,
    title: String,
    artist: String,
    onSeekTo: (Int) -> Unit,
    onExit: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Index of the last line that has started, or -1 before the first line or with no lyrics. With
    // line times 0, 5 and 10 at 7s, this gives 1.
    val activeIndex = lyrics.indexOfLast { it.timeSec <= positionSec }
    // -1 未选中；>=0 为选中的歌词索引
    val selectedIndex = remember { mutableIntStateOf(-1) }

    // Keyed on the selection too, so clearing it back to -1 re-runs the effect and snaps the list
    // back to the current line.
    LaunchedEffect(activeIndex, selectedIndex.intValue) {
        // 未选中时自动跟随滚动到当前行
        if (activeIndex >= 0 && selectedIndex.intValue < 0) {
            listState.animateScrollToItem(index = activeIndex.coerceAtLeast(0))
        }
    }

    val blurPx = remember { mutableStateOf(0f) }
    LgBackground {
        fullLyricsContent(onExit, blurPx, listState, lyrics, activeIndex, onSeekTo, title, artist, selectedIndex, this)
    }
}
