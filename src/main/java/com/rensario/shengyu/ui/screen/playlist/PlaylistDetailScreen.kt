/*
 * Shows one song list picked by `kind` and `id`: downloads, recent plays, favorites, a user
 * playlist matched by id, or a chart loaded through `repo.playlist`. Repository flows are
 * collected as lifecycle-aware state, and a `LaunchedEffect` copies the chosen list into `songs`.
 * The header, action buttons and rows all read `songs`. Play and shuffle hand the list to
 * `PlayerViewModel.playQueue` and then call `openPlayer`. For numeric user playlists, deletion
 * goes through two steps: the `showSheet` bottom sheet, then the `showDelete` confirmation dialog.
 */
package com.rensario.shengyu.ui.screen.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.Charts
import com.rensario.shengyu.ui.component.GlassCircleButton
import com.rensario.shengyu.ui.component.GlassDialog
import com.rensario.shengyu.ui.component.PillButton
import com.rensario.shengyu.ui.component.SongCover
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    kind: String, id: String, title: String,
    playerVm: PlayerViewModel, onBack: () -> Unit, openPlayer: () -> Unit,
) {
    val context = LocalContext.current
    // `remember` runs the `MusicRepository.get(context)` lookup once while this screen stays in
    // composition, instead of on every recomposition.
    val repo = remember { MusicRepository.get(context) }
    // The covers flow is kept as a `State` object so it can be handed to `SongItemContent` as-is.
    // Only the header's cover reads the value through the `by` delegate on the next line.
    val coversState = repo.covers.collectAsStateWithLifecycle()
    val covers by coversState
    val favorites by repo.favorites.collectAsStateWithLifecycle()
    val recents by repo.recents.collectAsStateWithLifecycle()
    val downloads by repo.downloads.collectAsStateWithLifecycle()
    val userLists by repo.playlists.collectAsStateWithLifecycle()
    // Mapping player state down to the current id and `isPlaying`, then applying
    // `distinctUntilChanged`, means other player state changes do not emit here. Keying `remember`
    // on `playerVm` keeps the flow from being rebuilt on each recomposition. `NowPlaying()` is
    // shown until the first emission.
    val nowState = remember(playerVm) {
        playerVm.state.map { NowPlaying(it.current?.id, it.isPlaying) }.distinctUntilChanged()
    }.collectAsStateWithLifecycle(NowPlaying())
    val scope = rememberCoroutineScope()

    // Like `coversState`, this `State` object is passed to each row, and the screen itself reads
    // and writes it through `songs`.
    val songsState = remember { mutableStateOf<List<Song>>(emptyList()) }
    var songs by songsState
    var loading by remember { mutableStateOf(true) }
    // Bumped to retry loading a chart
    var reloadKey by remember { mutableIntStateOf(0) }
    var showSheet by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Every repository list is a key, so a change to any of them re-selects `songs`, even when the
    // current kind does not use that list. Incrementing `reloadKey` re-runs a chart fetch. If a
    // key changes while `repo.playlist` suspends, this run is cancelled and the restarted run sets
    // `loading` again. A user playlist is matched by comparing `it.id.toString()` with `id`; no
    // match, or an unknown kind, gives an empty list.
    LaunchedEffect(kind, id, favorites, recents, downloads, userLists, reloadKey) {
        loading = true
        songs = when (kind) {
            "downloads" -> downloads
            "recent" -> recents
            "fav" -> favorites
            "user" -> userLists.firstOrNull { it.id.toString() == id }?.songs ?: emptyList()
            "chart" -> repo.playlist(id)
            else -> emptyList()
        }
        // `loading` only changes the output for charts: it picks between the loading text and the
        // retry text in the empty state.
        loading = false
    }

    // Charts take their subtitle from `Charts.byId(id)`. "user" and any unknown kind fall through
    // to the generic text.
    val subtitle = when (kind) {
        "recent" -> "最近播放的歌曲"
        "fav" -> "你收藏的所有歌曲"
        "downloads" -> "已下载到本地的歌曲"
        "chart" -> Charts.byId(id).subtitle
        else -> "我的歌单"
    }
    // "chart" and any unknown kind share the last label.
    val sectionLabel = when (kind) {
        "recent" -> "播放历史"
        "fav" -> "我的收藏"
        "downloads" -> "离线音乐"
        "user" -> "我的歌单"
        else -> "精选推荐"
    }

    // `topInset()` is added to the top padding so the first row sits below the system inset rather
    // than under it.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = topInset() + 6.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassCircleButton(Icons.Rounded.ArrowBack, 36.dp, 18.dp, onClick = onBack)
                Spacer(Modifier.weight(1f))
                Text("歌单", style = LgType.caption.copy(fontSize = 11.sp, letterSpacing = 1.2.sp), color = LgPalette.sub)
                Spacer(Modifier.weight(1f))
                // The menu only appears for a user playlist whose id parses as a `Long`. Otherwise
                // a 36dp spacer takes its place, so the two equal-weight spacers keep the caption
                // centred.
                if (kind == "user" && id.toLongOrNull() != null) {
                    GlassCircleButton(Icons.Rounded.MoreVert, 36.dp, 18.dp, onClick = { showSheet = true })
                } else {
                    Spacer(Modifier.size(36.dp))
                }
            }
        }
        item {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The cover comes from the last song's entry in `covers`. An empty list, or a song
                // with no entry, passes null. `title.hashCode()` is the second argument, so lists
                // with the same title pass the same value.
                val coverSong = songs.lastOrNull()
                SongCover(if (coverSong != null) covers[coverSong.id] else null, title.hashCode(), 96.dp, corner = 24.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(sectionLabel, style = LgType.label.copy(fontSize = 10.sp), color = LgPalette.sub)
                    Spacer(Modifier.height(4.dp))
                    Text(title, style = LgType.titleLg.copy(fontSize = 24.sp, lineHeight = 29.sp), color = LgPalette.ink, maxLines = 2)
                    Spacer(Modifier.height(4.dp))
                    Text(subtitle, style = LgType.caption.copy(fontSize = 11.sp), color = LgPalette.sub, maxLines = 2)
                    Spacer(Modifier.height(5.dp))
                    // This count reads 0 while a chart is still loading, because `songs` starts
                    // empty.
                    Text("${songs.size} 首 · 声屿精选", style = LgType.caption.copy(fontSize = 10.sp), color = LgPalette.text(0.45f))
                }
            }
        }
        item {
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Play-all queues the list in its current order from index 0. Shuffle queues a
                // `shuffled()` copy, also from index 0. Both do nothing on an empty list and only
                // open the player after queueing.
                PillButton("播放全部", true, Icons.Rounded.PlayArrow, onClick = { if (songs.isNotEmpty()) { playerVm.playQueue(songs, 0); openPlayer() } })
                GlassCircleButton(Icons.Rounded.Shuffle, 38.dp, 17.dp, onClick = { if (songs.isNotEmpty()) { playerVm.playQueue(songs.shuffled(), 0); openPlayer() } })
                // Only songs that are not yet favorites are toggled, so this button adds favorites
                // and never removes any. The songs are handled one after another inside a single
                // coroutine. When viewing "fav", each toggle changes `favorites` and so re-runs
                // the loading effect.
                GlassCircleButton(Icons.Rounded.FavoriteBorder, 38.dp, 17.dp, onClick = { scope.launch { songs.forEach { if (!repo.isFavorite(it.id)) repo.toggleFavorite(it) } } })
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("歌曲列表", style = LgType.section.copy(fontSize = 18.sp), color = LgPalette.ink)
                Spacer(Modifier.weight(1f))
                // Only recent plays and downloads offer a clear action, and the text is shown only
                // while the list is non-empty.
                val clearText = when (kind) {
                    "recent" -> "清空最近播放"
                    "downloads" -> "清空下载记录"
                    else -> null
                }
                clearText?.let {
                    if (songs.isNotEmpty()) {
                        Text(it,
                            Modifier.clip(RoundedCornerShape(999.dp)).clickable {
                                // The clear runs in the screen's coroutine scope. The resulting
                                // change to `recents` or `downloads` re-runs the loading effect,
                                // which empties the list.
                                scope.launch { clearRecentOrDownloads(kind, repo, context) }
                            }.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = LgType.caption.copy(fontSize = 12.sp), color = LgPalette.text(0.62f))
                    }
                }
            }
        }
        // For a chart, an empty list with `loading` false is shown as a failure. Example:
        // `repo.playlist` returns nothing, `loading` becomes false, and the retry text appears.
        // Tapping it moves `reloadKey` from 0 to 1, which restarts the effect. Other kinds show
        // fixed texts and are not clickable.
        if (songs.isEmpty()) {
            item {
                val emptyText = when (kind) {
                    "recent" -> "还没有播放记录"
                    "fav" -> "还没有收藏歌曲，点歌曲卡片右侧的播放按钮即可开始"
                    "downloads" -> "还没有下载歌曲，在播放页点击右上角下载按钮即可保存"
                    "user" -> "歌单里还没有歌曲"
                    else -> if (loading) "正在加载…" else "加载失败，点击重试"
                }
                Text(emptyText,
                    Modifier.padding(vertical = 24.dp).let { if (kind == "chart" && !loading) it.clickable { reloadKey++ } else it },
                    style = LgType.caption, color = LgPalette.text(0.45f))
            }
        } else {
            // Rows are keyed by `Song.id`. `LazyColumn` needs keys to be unique, so a list must
            // not contain the same song id twice. Each row gets the `State` holders rather than
            // their current values.
            items(
                songs.size,
                key = IndexedItemKey({ _, s -> (s as Song).id }, songs),
                contentType = IndexedItemContentType(songs),
            ) { i -> SongItemContent(songs, playerVm, openPlayer, coversState, nowState, songsState)(this, i) }
        }
    }

    // `skipPartiallyExpanded` makes the sheet open straight to full height. The sheet is reachable
    // only from the numeric-user-playlist menu button.
    if (showSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
            containerColor = LgPalette.dialogBg,
            contentColor = LgPalette.ink,
            scrimColor = Color.Black.copy(alpha = 0.45f),
            dragHandle = {
                Box(
                    Modifier
                        .padding(top = 10.dp, bottom = 14.dp)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(LgPalette.line)
                )
            },
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = if (LgPalette.isDark) 0.08f else 0.35f),
                                Color.Transparent,
                            )))
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp),
            ) {
                Text("歌单操作", style = LgType.caption.copy(fontSize = 11.sp, letterSpacing = 1.1.sp), color = LgPalette.sub)
                Spacer(Modifier.height(12.dp))
                // Tapping the row closes the sheet and raises the confirmation dialog in the same
                // click, so the two never show at once.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(LgPalette.dangerSoft)
                        .clickable { showSheet = false; showDelete = true }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.DeleteOutline, null, Modifier.size(20.dp), tint = LgPalette.danger)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("删除歌单", style = LgType.body.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold), color = LgPalette.danger)
                        Text("歌单内的歌曲不会从收藏中移除", style = LgType.caption.copy(fontSize = 11.sp), color = LgPalette.sub)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Cancel only hides the sheet and leaves the playlist untouched.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(LgPalette.glass(0.08f))
                        .border(1.dp, LgPalette.line, RoundedCornerShape(50))
                        .clickable { showSheet = false },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", style = LgType.body.copy(fontSize = 14.sp), color = LgPalette.ink)
                }
            }
        }
    }

    // Confirming hides the dialog first. A numeric id launches `deletePlaylistAndGoBack`. A
    // non-numeric id skips deletion and only calls `onBack`. Dismissing the dialog or pressing
    // cancel only hides it.
    if (showDelete) {
        GlassDialog(
            title = "删除歌单",
            primary = "删除",
            onPrimary = {
                showDelete = false
                val listId = id.toLongOrNull()
                if (listId != null) scope.launch { deletePlaylistAndGoBack(repo, listId, onBack) } else onBack()
            },
            onDismiss = { showDelete = false },
            message = "确定删除「$title」？歌单内的歌曲不会从收藏中删除。",
            secondary = "取消",
            onSecondary = { showDelete = false },
            icon = Icons.Rounded.DeleteOutline,
            destructive = true,
        )
    }
}
