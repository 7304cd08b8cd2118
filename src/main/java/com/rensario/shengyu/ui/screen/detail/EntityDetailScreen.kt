/*
 * Shows one artist, album or playlist: a header with a back button, a cover, a title and a "play
 * all" button; for artists, a sideways row of albums; then the song list. A LaunchedEffect keyed
 * on kind and id loads the songs, and the albums for artists, from MusicRepository into local
 * Compose state. The header, album row and song rows all read that same state, so they recompose
 * together when a load finishes. The player's state is reduced to the current song id and the
 * playing flag before it reaches the rows. Playback is started through PlayerViewModel, and
 * opening the player screen or an album is left to the caller's callbacks.
 */
package com.rensario.shengyu.ui.screen.detail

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.AlbumHit
import com.rensario.shengyu.ui.component.SongCover
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 歌手 / 专辑 / 歌单 详情页。 */
@Composable
fun EntityDetailScreen(
    kind: String,                 // artist | album | playlist
    id: String,
    title: String,
    coverUrl: String?,
    playerVm: PlayerViewModel,
    openPlayer: () -> Unit,
    onBack: () -> Unit,
    onOpenAlbum: (AlbumHit) -> Unit = {},
) {
    val context = LocalContext.current
    // remember with no keys keeps the one repository instance for as long as this screen stays in
    // composition.
    val repo = remember { MusicRepository.get(context) }
    // Passed down to the song rows as State instead of a value, so the rows read the current
    // covers themselves.
    val coversState = repo.covers.collectAsStateWithLifecycle()
    // Keyed on playerVm so the same flow is kept across recompositions; a new flow on every pass
    // would restart collection each time.
    val nowState = remember(playerVm) {
        // distinctUntilChanged keeps any change to other player fields from reaching the rows,
        // since only the id and the playing flag are compared.
        playerVm.state.map { NowPlaying(it.current?.id, it.isPlaying) }.distinctUntilChanged()
    }
        .collectAsStateWithLifecycle(initialValue = NowPlaying())
    // The State object is kept as well as the delegate below, because the song rows take
    // songsState itself.
    val songsState = remember { mutableStateOf<List<Song>>(emptyList()) }
    var songs by songsState
    var albums by remember { mutableStateOf<List<AlbumHit>>(emptyList()) }
    // Starts as true, so the count and the empty state do not flash before the first load begins.
    var loading by remember { mutableStateOf(true) }

    // Keyed on kind and id only: a new title for the same artist id does not reload, even though
    // artistSongs receives the title.
    LaunchedEffect(kind, id) {
        loading = true
        // Albums are cleared at once, so a previous artist's albums never show while the next page
        // loads. Songs are not cleared here and stay until the new list replaces them.
        albums = emptyList()
        // Any exception in either request ends here, so the screen still leaves the loading state
        // with an empty song list. A cancelled load (another page opened) leaves both to the new
        // one.
        runCatching {
            // An unknown kind is loaded as a playlist, the same default the labels below use.
            songs = when (kind) {
                "artist" -> repo.artistSongs(id, title)
                "album" -> repo.albumSongs(id)
                else -> repo.playlistSongs(id)
            }
            // 歌手额外加载专辑；失败时歌曲列表也会清空
            if (kind == "artist") albums = repo.artistAlbums(id)
        }.onFailure { if (it is CancellationException) throw it; songs = emptyList() }
        // Skipped when the load is cancelled, because the rethrow above leaves the effect first.
        loading = false
    }

    // The top padding adds topInset() so the back button sits below the system bar inset.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = topInset() + 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 返回按钮 + 类型与数量
        item {
            // The back button, then the kind label, then the count pushed to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(LgPalette.glass(0.10f))
                        .border(0.8.dp, LgPalette.line, CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.KeyboardArrowLeft, contentDescription = "返回",
                        tint = LgPalette.ink, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    when (kind) { "artist" -> "歌手"; "album" -> "专辑"; else -> "歌单" },
                    color = LgPalette.sub, style = LgType.caption.copy(fontSize = 12.sp),
                )
                // The weight takes all the space left over, which pushes the count Text to the end
                // of the row.
                Spacer(Modifier.weight(1f))
                // While loading, the old song count is hidden, so a size left over from the last
                // page is not shown.
                Text(
                    if (loading) "加载中…" else "${songs.size} 首",
                    color = LgPalette.text(0.45f), style = LgType.caption.copy(fontSize = 11.sp),
                )
            }
        }
        item { Spacer(Modifier.height(6.dp)) }
        // 头部信息
        item {
            // Because songs is a delegated state property, the lambda reads the current list when
            // it is clicked. Keys on playerVm and openPlayer alone are therefore enough to keep it
            // up to date.
            val playAll: () -> Unit = remember(playerVm, openPlayer) {
                {
                    // With an empty list firstOrNull is null, so the click does nothing and the
                    // player is not opened.
                    songs.firstOrNull()?.let { playerVm.playSong(it, songs); openPlayer() }
                }
            }
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // 封面：有 URL 时加载图片（歌手为圆形），否则用占位封面
                if (!coverUrl.isNullOrBlank()) {
                    // RoundedCornerShape(50) is a percentage, so the square artist image becomes a
                    // full circle; other kinds get fixed 26 dp corners.
                    val shape = if (kind == "artist") RoundedCornerShape(50) else RoundedCornerShape(26.dp)
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(if (kind == "artist") 96.dp else 132.dp)
                            .clip(shape)
                            .border(1.dp, LgPalette.line, shape),
                    )
                } else {
                    // A corner of 48 dp on the 96 dp artist cover is half its side, which matches
                    // the circle of the loaded image. title.hashCode() gives the same value for
                    // the same title each time.
                    SongCover(null, title.hashCode(), if (kind == "artist") 96.dp else 132.dp, corner = if (kind == "artist") 48.dp else 26.dp)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    title,
                    style = LgType.headline.copy(fontSize = 21.sp, fontWeight = FontWeight.Bold),
                    color = LgPalette.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                // An artist with no albums, or one whose load failed, shows the plain label
                // instead of counts.
                Text(
                    when (kind) {
                        "artist" -> if (albums.isEmpty()) "歌手主页" else "${albums.size} 张专辑 · ${songs.size} 首歌曲"
                        "album" -> "${songs.size} 首歌曲"
                        else -> "${songs.size} 首歌曲"
                    },
                    color = LgPalette.sub,
                    style = LgType.caption.copy(fontSize = 11.5.sp),
                )
                Spacer(Modifier.height(14.dp))
                // The clip comes before the background and clickable so the gradient and the touch
                // area both follow the pill shape.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Brush.horizontalGradient(listOf(LgPalette.gradA, LgPalette.gradB)))
                        .clickable(onClick = playAll)
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and the label use the same tint.
                    Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = Color(0xFF04121F), modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("播放全部", color = Color(0xFF04121F), style = LgType.caption.copy(fontWeight = FontWeight.SemiBold, fontSize = 12.sp))
                }
            }
        }
        // 歌手专辑（横向列表）
        if (kind == "artist" && albums.isNotEmpty()) {
            // This header and the row below only exist once an artist's albums have loaded and the
            // list is not empty.
            item {
                Text(
                    "专辑",
                    style = LgType.section.copy(fontSize = 17.sp),
                    color = LgPalette.ink,
                    modifier = Modifier.padding(top = 16.dp, bottom = 2.dp),
                )
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Album ids are used as item keys, and Compose requires keys to be unique, so
                    // the list must not hold the same id twice.
                    items(albums, key = { it.id }) { album ->
                        val onClick = remember(onOpenAlbum, album) { { onOpenAlbum(album) } }
                        Column(
                            Modifier.width(148.dp).clip(RoundedCornerShape(16.dp))
                                .background(LgPalette.glass(0.07f))
                                .clickable(onClick = onClick)
                                .padding(10.dp),
                        ) {
                            // pic is tested with isNotBlank rather than a null check, so an empty
                            // or whitespace-only URL falls back to the placeholder. That
                            // placeholder gets album.id.hashCode().
                            val cover = album.pic
                            if (cover.isNotBlank()) {
                                AsyncImage(
                                    model = cover,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(128.dp).clip(RoundedCornerShape(10.dp)),
                                )
                            } else SongCover(null, album.id.hashCode(), 128.dp, corner = 10.dp)
                            Spacer(Modifier.height(7.dp))
                            Text(album.name, color = LgPalette.ink, style = LgType.body.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // album.size is shown as a song count on the card and may differ from
                            // what albumSongs later returns.
                            Text(
                                "${album.size} 首",
                                color = LgPalette.sub,
                                style = LgType.caption.copy(fontSize = 9.5.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        // 歌曲列表标题
        item {
            // Each song row below gets the songs list and songsState, along with the player,
            // covers and now-playing state, and is keyed by Song.id.
            Text(
                if (kind == "artist") "全部歌曲" else "歌曲",
                style = LgType.section.copy(fontSize = 17.sp),
                color = LgPalette.ink,
                modifier = Modifier.padding(top = 16.dp, bottom = 2.dp),
            )
        }
        // 歌曲列表
        items(
            songs.size,
            key = IndexedItemKey({ _, s -> (s as Song).id }, songs),
            contentType = IndexedNullContentType(songs),
        ) { i -> IndexedSongItem(songs, playerVm, openPlayer, coversState, nowState, songsState)(this, i) }
        // 加载完成但没有歌曲时的空状态
        if (!loading && songs.isEmpty()) {
            // Shown only after loading ends with no songs, which covers both a true empty result
            // and a failed load.
            item {
                Text(
                    "暂无歌曲",
                    color = LgPalette.sub,
                    style = LgType.caption,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        }
    }
}
