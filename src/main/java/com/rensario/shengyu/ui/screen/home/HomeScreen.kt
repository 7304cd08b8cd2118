/*
 * Renders the home tab as one scrolling column with a greeting, a read-only search field, a
 * banner, chart tabs and up to eight song cards. The selected chart's playlist is fetched from
 * MusicRepository, filtered to songs with Chinese artist names, and held in local Compose state.
 * Covers and favorites come from repository flows. Player state is narrowed to the current song id
 * and playing flag before it drives card highlighting. Taps go up through the navigation
 * callbacks.
 */
package com.rensario.shengyu.ui.screen.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.Charts
import com.rensario.shengyu.ui.component.HeroBanner
import com.rensario.shengyu.ui.component.QuickChartRow
import com.rensario.shengyu.ui.component.SearchField
import com.rensario.shengyu.ui.component.SectionHeader
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import java.util.Calendar
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Each pair is a display label and the playlist id passed to the repository; the selected chart
 * state is an index into this list.
 */
private val HomeCharts = listOf(
    "新歌榜" to "3779629",
    "热歌榜" to "3778678",
    "飙升榜" to "19723756",
)

private val EncourageLines = listOf(
    "慢一点，也会到达。",
    "今天也要听点喜欢的。",
    "耳机一戴，世界就安静了。",
    "不必赶路，先听完这首歌。",
    "把今天过成喜欢的样子。",
    "有些答案，会在旋律里出现。",
    "把烦恼调成静音。",
    "认真生活，也认真听歌。",
    "你比想象中更有力量。",
    "下一首，可能就是惊喜。",
    "保持热爱，声音会替你记得。",
    "此刻的心情，值得一首好歌。",
    "允许自己休息一会儿。",
    "好好吃饭，好好听歌。",
    "今天也会有好事情发生。",
    "让喜欢的声音陪你走一段。",
)

// 每次启动应用时随机选一句，进程内保持不变
private val SessionEncourage = EncourageLines.random()

/**
 * Picks the salutation from the device's current hour, so hour 5 gives the late-night text, 14 the
 * afternoon one, and 18 onward the evening one. It then joins that salutation with the
 * encouragement line fixed for the process.
 */
internal fun greetingText(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val time = when { h < 6 -> "夜深了"; h < 12 -> "早上好"; h < 18 -> "下午好"; else -> "晚上好" }
    return "$time · $SessionEncourage"
}

@Composable
fun HomeScreen(playerVm: PlayerViewModel, openPlayer: () -> Unit, goTab: (Int) -> Unit, openDetail: (String, String, String) -> Unit) {
    val context = LocalContext.current
    val repo = remember { MusicRepository.get(context) }
    val covers by repo.covers.collectAsStateWithLifecycle()
    val favorites by repo.favorites.collectAsStateWithLifecycle()
    // Keyed on playerVm so the mapped flow is built once; distinctUntilChanged means only a change
    // of current id or playing flag recomposes the screen.
    val now by remember(playerVm) {
        playerVm.state.map { NowPlaying(it.current?.id, it.isPlaying) }.distinctUntilChanged()
    }.collectAsStateWithLifecycle(NowPlaying())
    var chartIndex by remember { mutableIntStateOf(0) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var loading by remember { mutableStateOf(true) }
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Restarts whenever the chart or the retry counter changes, cancelling any fetch still
    // running; bumping retry reloads the same chart.
    LaunchedEffect(chartIndex, retry) {
        loading = true
        // If filtering drops every song, songs stays empty and the retry message below appears.
        songs = repo.playlist(HomeCharts[chartIndex].second, true).filter { isDomesticMusic(it) }
        loading = false
    }
    // A set makes each card's liked check a constant-time lookup.
    val favoriteIds = remember(favorites) { favorites.map { it.id }.toSet() }
    // Only the first eight become cards, while the banner and card taps queue the full list.
    val recommendations = remember(songs) { songs.take(8) }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp, topInset() + 6.dp, 16.dp, 178.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = ComposableSingletonsHomeScreen.greetingHeaderItem)
        item { SearchField("", "搜索歌曲、歌手、专辑", onChange = {}, readOnly = true) { goTab(2) } }
        item { HeroBanner("每日推荐", "为你挑选的 ${songs.size} 首", onPlay = {
            if (songs.isNotEmpty()) {
                playerVm.playQueue(songs, 0)
                openPlayer()
            }
        }, coverUrl = songs.firstOrNull()?.let { covers[it.id] }) }
        item { QuickChartRow(HomeCharts.map { it.first }, chartIndex, { chartIndex = it }) }
        item { SectionHeader("为你推荐", "全部") { openDetail("chart", HomeCharts[chartIndex].second, Charts.byId(HomeCharts[chartIndex].second).name) } }
        // Song ids serve as LazyColumn keys, so they must be unique within the list.
        itemsIndexed(recommendations, key = { _, s -> s.id }) { i, song ->
            SongCard(
                index = i + 1,
                title = song.title,
                artist = song.artist,
                coverUrl = covers[song.id],
                seed = song.title.hashCode(),
                isCurrent = now.id == song.id,
                isPlaying = now.playing,
                liked = song.id in favoriteIds,
                onLike = { scope.launch { repo.toggleFavorite(song) } },
                onClick = {
                    playerVm.playSong(song, songs)
                    openPlayer()
                },
            )
        }
        // Shown only when there are no songs. While loading it is plain text; afterwards it
        // becomes tappable and increments retry to rerun the effect.
        if (songs.isEmpty()) item {
            Text(
                if (loading) "正在加载榜单…" else "加载失败，点击重试",
                modifier = Modifier.padding(vertical = 24.dp).then(
                    if (!loading) Modifier.clickable { retry++ } else Modifier
                ),
                style = LgType.caption,
                color = LgPalette.text(0.45f),
            )
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

// 歌手名含汉字或包含“中国”即视为华语歌曲
private fun isDomesticMusic(song: Song): Boolean {
    // Tests each character against the CJK Unified Ideographs block U+4E00 to U+9FFF, so
    // characters from the extension blocks do not match.
    return song.artist.any { it.code in 0x4e00..0x9fff } || song.artist.contains("中国")
}
