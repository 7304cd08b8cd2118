/*
 * Shows a chart tab: a row of pills picks one entry of Charts.ALL, a gradient header card
 * describes it, and its songs are listed below as numbered cards. Picking a pill changes
 * chartIndex, which restarts the loading effect; that effect clears and refills rows from the
 * repository, and the header, song list and placeholder all read rows and loading. The player's
 * flow is reduced to the current song id and playing flag, so each card can mark itself as
 * current. Taps start playback through the PlayerViewModel and then call openPlayer, or call
 * openDetail to open the full chart.
 */
package com.rensario.shengyu.ui.screen.trending

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.Charts
import com.rensario.shengyu.ui.component.CategoryPill
import com.rensario.shengyu.ui.component.PillButton
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 热歌榜 tab：分类胶囊(CategoryPill) + 渐变榜卡(标题/数量/播放全部/全部500首) + 歌曲条目(SongCard)。
 */
@Composable
fun TrendingScreen(
    playerVm: PlayerViewModel,
    openPlayer: () -> Unit,
    openDetail: (String, String, String) -> Unit,
) {
    val ctx = LocalContext.current
    // Held in remember so the repository lookup runs once for as long as this screen stays in
    // composition rather than on every recomposition.
    val repo = remember { MusicRepository.get(ctx) }
    // Cover URLs keyed by song id, looked up per card below; a missing id gives a null coverUrl.
    val serverCovers by repo.covers.collectAsStateWithLifecycle()
    // Keyed on playerVm so the mapped flow is built once per view model; distinctUntilChanged
    // drops player emissions where neither the current id nor isPlaying changed, so the list is
    // not recomposed for them.
    val nowEmit = remember(playerVm) {
        playerVm.state
            .map { NowPlaying(it.current?.id, it.isPlaying) }
            .distinctUntilChanged()
    }
    val now by nowEmit.collectAsStateWithLifecycle(initialValue = NowPlaying())

    // Index into Charts.ALL, changed only by the pill row.
    var chartIndex by remember { mutableIntStateOf(0) }
    var rows by remember { mutableStateOf<List<Song>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Counter whose only purpose is to be a key of the loading effect; bumping it reruns the load
    // for the same chart.
    var retry by remember { mutableIntStateOf(0) }
    // chartIndex starts at 0 and is only set to a pill index, so it stays in range as long as
    // Charts.ALL is not empty.
    val chart = Charts.ALL[chartIndex]

    // 切换榜单或点击重试时重新加载，最多取前 100 首
    LaunchedEffect(chartIndex, retry) {
        // Setting loading and clearing rows first makes the list empty at once, so the old chart's
        // songs never appear under the new chart's header and the placeholder shows the loading
        // text.
        loading = true
        rows = emptyList()
        // If the repository returns an empty list, rows stays empty with loading false, which the
        // placeholder below shows as the failure text.
        rows = repo.playlist(chart.id, true).take(100)
        loading = false
    }

    // The large bottom padding leaves space below the last song card.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = 16.dp, top = topInset() + 6.dp, end = 16.dp, bottom = 178.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("热歌榜", color = LgPalette.ink, style = LgType.titleLg)
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(Charts.ALL.size) { i ->
                    val c = Charts.ALL[i]
                    // Selecting the already selected pill sets the same value, so the effect keys
                    // do not change and no reload happens.
                    CategoryPill(label = c.name, selected = i == chartIndex) { chartIndex = i }
                }
            }
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                LgPalette.accentSoft.copy(alpha = .16f),
                                LgPalette.gradB.copy(alpha = .10f),
                                LgPalette.card,
                            ),
                        ),
                    )
                    .border(.8.dp, LgPalette.line, RoundedCornerShape(22.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text("榜单 · ${chart.subtitle}", color = LgPalette.sub, style = LgType.caption.copy(fontSize = 10.5.sp))
                Spacer(Modifier.height(4.dp))
                Text(chart.name, color = LgPalette.ink, style = LgType.titleLg.copy(fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // rows.size is capped at 100 by the take in the loading effect, so this reads
                    // at most 100 while the total shown is fixed text.
                    Text("${rows.size} 首 · 共 500 首", color = LgPalette.sub, style = LgType.caption.copy(fontSize = 11.sp))
                    Spacer(Modifier.weight(1f))
                    PillButton(
                        text = "播放全部", primary = true,
                        leadingIcon = Icons.Rounded.PlayArrow,
                    ) {
                        // Guards the load window and the empty result, when there is nothing to
                        // queue.
                        if (rows.isNotEmpty()) {
                            playerVm.playQueue(rows, 0)
                            openPlayer()
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable { openDetail("chart", chart.id, chart.name) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) { Text("全部 500 首 ›", color = LgPalette.accent, style = LgType.caption.copy(fontSize = 11.sp)) }
                }
            }
        }
        item {
            Spacer(Modifier.height(2.dp))
        }
        // Keys are song ids, so the list must not hold two songs with the same id, because
        // LazyColumn rejects duplicate keys; index is shown one-based, e.g. the first row shows 1.
        itemsIndexed(rows, key = { _, s -> s.id }) { i, s ->
            SongCard(
                index = i + 1, title = s.title, artist = s.artist,
                coverUrl = serverCovers[s.id], seed = s.title.hashCode(),
                isCurrent = now.id == s.id, isPlaying = now.playing,
            ) { playerVm.playSong(s, rows); openPlayer() }
        }
        // Placeholder appears only with no rows: while loading it shows the loading text,
        // otherwise the failure text, which is clickable; a tap turns retry from 0 to 1, for
        // example, and that key change relaunches the effect.
        if (rows.isEmpty()) {
            item {
                Text(
                    if (loading) "正在加载…" else "加载失败，点击重试",
                    modifier = Modifier.padding(vertical = 24.dp).then(if (!loading) Modifier.clickable { retry++ } else Modifier),
                    color = LgPalette.text(0.45f), style = LgType.caption,
                )
            }
        }
    }
}
