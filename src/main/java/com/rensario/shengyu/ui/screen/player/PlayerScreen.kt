/*
 * Draws the full-screen music player with Jetpack Compose. PlayerScreen collects PlayerViewModel's
 * state and the repository's cover map, and holds the flags for the lyrics view, queue sheet,
 * sleep-timer dialog and quality dialog. It then shows either FullLyrics on its own, or
 * playerContent with those overlays on top. Seeks reach the view model's seekTo as fractions of
 * the duration, so second-based lyric positions are divided by the duration first. ThinProgress
 * keeps its own drag fraction for drawing the bar and also reports it upward, where it drives the
 * elapsed-time label until release. The queue sheet gets State holders and reads covers through a
 * composition local, and the top-level on… helpers make the same MutableState writes and
 * view-model calls for callers that hold raw state.
 */
package com.rensario.shengyu.ui.screen.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.math.roundToInt
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rensario.shengyu.data.MusicDownloader
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.ui.component.EqBars
import com.rensario.shengyu.ui.component.GlassDialog
import com.rensario.shengyu.ui.component.GlassMenu
import com.rensario.shengyu.ui.component.GlassMenuItem
import com.rensario.shengyu.ui.component.LgBackground
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.component.SongCover
import com.rensario.shengyu.ui.component.noRippleInteraction
import com.rensario.shengyu.ui.component.scalePress
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen root: owns every overlay flag and picks between the lyrics-only view and the normal
 * player, so child composables only receive values and setters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    playerVm: PlayerViewModel,
    onBack: () -> Unit,
) {
    // The state is collected with lifecycle awareness, so collection pauses while the host
    // lifecycle is below STARTED and resumes with the latest value.
    val uiState by playerVm.state.collectAsStateWithLifecycle()
    val current = uiState.current
    val context = LocalContext.current
    // Looked up once and kept across recompositions, so every child gets the same repository
    // instance.
    val repository = remember { MusicRepository.get(context) }
    // Keyed by song id. The value is handed to SongCover and SongCard as the cover URL; a song
    // missing from the map gets null.
    val covers by repository.covers.collectAsStateWithLifecycle()
    // These four flags decide which overlay is composed. They live here because both playerContent
    // and the dialogs below need to read or clear them.
    var showLyrics by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    var showQuality by remember { mutableStateOf(false) }
    // Passed down with its setter. It lives only in remember, so it resets when PlayerScreen
    // leaves composition.
    var hintShownThisSession by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The lyrics view replaces the whole player rather than layering over it.
    if (showLyrics) {
        // onSeekTo converts seconds to a fraction. With sec = 90 and durationSec = 180 it seeks to
        // 0.5. coerceAtLeast(1) keeps the divisor from being zero before a duration is known.
        FullLyrics(
            lyrics = uiState.lyrics,
            positionSec = uiState.positionSec,
            title = current?.title.orEmpty(),
            artist = current?.artist.orEmpty(),
            onSeekTo = { sec -> playerVm.seekTo(sec / uiState.durationSec.coerceAtLeast(1).toFloat()) },
            onExit = { showLyrics = false },
        )
        // Returning here means no dialog, sheet or progress state below is composed while the
        // lyrics view is up.
        return
    }

    // False when nothing is playing. Otherwise it checks whether the current id is in the view
    // model's liked set.
    val liked = current?.id?.let { it in uiState.likedIds } ?: false

    // 拖动滑块时的临时进度（0f..1f），为空时显示播放器的实际进度
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // While a drag preview is active, the time label shows the dragged position. With durationSec
    // = 200 and dragFraction = 0.25 it shows 50 seconds (0:50), even though playback has not moved
    // yet.
    val displayPos = dragFraction?.let { (uiState.durationSec * it).toInt() } ?: uiState.positionSec

    // Every playerContent argument is either a value or a setter lambda that writes one of the
    // remembered flags above, so state changes flow back up to this function.
    LgBackground {
        playerContent(
            song = current, model = playerVm, displayPos = displayPos, uiState = uiState,
            onBack = onBack, showSheet = showSheet, setShowSheet = { showSheet = it },
            covers = covers, dragFraction = dragFraction, setDragFraction = { dragFraction = it },
            showLyrics = showLyrics, setShowLyrics = { showLyrics = it },
            liked = liked, context = context, scope = scope, repository = repository,
            hintShownThisSession = hintShownThisSession, setHintShown = { hintShownThisSession = it },
            showQuality = showQuality, setShowQuality = { showQuality = it },
            showSleep = showSleep, setShowSleep = { showSleep = it },
        )
    }

    // 无损音质说明
    if (showQuality) {
        // Both the dismiss and the primary button only clear the flag; the dialog changes no
        // setting.
        GlassDialog(
            title = "SQ · 无损音质",
            primary = "知道了",
            onDismiss = { showQuality = false },
            onPrimary = { showQuality = false },
            message = "SQ 是 Super Quality 的缩写，代表无损音质，能保留更多声音细节。\n\n声屿会自动选择当前可用的最高音质，不需要手动切换。",
        )
    }

    if (showSheet) {
        // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a
        // half-height state.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = LgPalette.dialogBg,
            scrimColor = Color.Black.copy(alpha = 0.45f),
            shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            // The sheet content closes itself by calling onDismiss, which clears showSheet and
            // removes this ModalBottomSheet from composition.
            bottomSheetContent(uiState, playerVm, covers, onDismiss = { showSheet = false })
        }
    }

    // The remember inside this branch is dropped when the dialog closes, so each opening re-reads
    // the current timer value.
    if (showSleep) {
        // Starts from the running timer's minutes when one is set, otherwise 30. Opening the
        // dialog with sleepMinutes = 0 shows 30.
        var sleepMin by remember { mutableStateOf(uiState.sleepMinutes.takeIf { it > 0 } ?: 30) }
        GlassDialog(
            title = "睡眠定时",
            message = "到时间后自动暂停播放，最长 2 小时。",
            primary = "开始计时",
            onDismiss = { showSleep = false },
            onPrimary = { playerVm.setSleepTimer(sleepMin); showSleep = false },
            secondary = "关闭定时",
            onSecondary = { playerVm.setSleepTimer(0); showSleep = false },
            content = {
                val setMin = { m: Int -> sleepMin = m }

                Text(if (sleepMin <= 0) "不定时" else "${sleepMin} 分钟后暂停",
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                    color = LgPalette.sub, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // Preset chips. The chip equal to sleepMin is highlighted, and a custom value
                    // such as 35 highlights none of them.
                    listOf(15, 30, 45, 60, 90, 120).forEach { m ->
                        Text("${m}分", modifier = Modifier.padding(horizontal = 5.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (sleepMin == m) LgPalette.select else Color(0xFFEEF0F2))
                            .clickable { setMin(m) }.padding(horizontal = 11.dp, vertical = 6.dp),
                            color = if (sleepMin == m) Color(0xFF5AB0AE) else LgPalette.sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Steps down by 5 but not below 0. From 3 it goes to 0, and the readout then
                    // says 不定时. The start button still sends that 0 to setSleepTimer.
                    Text("−", modifier = Modifier.clip(CircleShape).background(Color(0xFFEEF0F2))
                        .clickable { setMin((sleepMin - 5).coerceAtLeast(0)) }.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = LgPalette.ink, fontSize = 16.sp)
                    Spacer(Modifier.width(16.dp))
                    // Steps up by 5 and is capped at 120. From 118 it goes to 120, not 123, which
                    // matches the two-hour limit in the message.
                    Text("+", modifier = Modifier.clip(CircleShape).background(Color(0xFFEEF0F2))
                        .clickable { setMin(minOf(120, sleepMin + 5)) }.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = LgPalette.ink, fontSize = 16.sp)
                }
                Spacer(Modifier.height(8.dp))
            },
        )
    }
}

/** 播放页主体：封面、歌名、进度、控制、歌词预览与底部操作栏。弹层由 [PlayerScreen] 负责。 */
@Composable
private fun playerContent(
    song: Song?,
    model: PlayerViewModel,
    displayPos: Int,
    uiState: PlayerUiState,
    onBack: () -> Unit,
    showSheet: Boolean,
    setShowSheet: (Boolean) -> Unit,
    covers: Map<String, String>,
    dragFraction: Float?,
    setDragFraction: (Float?) -> Unit,
    showLyrics: Boolean,
    setShowLyrics: (Boolean) -> Unit,
    liked: Boolean,
    context: Context,
    scope: CoroutineScope,
    repository: MusicRepository,
    hintShownThisSession: Boolean,
    setHintShown: (Boolean) -> Unit,
    showQuality: Boolean,
    setShowQuality: (Boolean) -> Unit,
    showSleep: Boolean,
    setShowSleep: (Boolean) -> Unit,
) {
    // Remembered here and mutated directly by downloadCurrent. It blocks a second download while
    // one is running and lights the download bar item.
    val downloading = remember { mutableStateOf(false) }

    // Side padding, top padding below the status-bar inset, and bottom padding for the navigation
    // bar keep the content clear of system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = topInset() + 2.dp)
            .navigationBarsPadding(),
    ) {
        // Top bar: back arrow, status caption centred between two weighted spacers, then the
        // add-to-playlist and queue icons.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.KeyboardArrowDown,
                "返回",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack)
                    .padding(8.dp),
                tint = LgPalette.ink,
            )
            Spacer(Modifier.weight(1f))
            Text(
                if (song == null) "未在播放" else "正在播放",
                color = LgPalette.sub,
                style = LgType.caption.copy(fontSize = 11.sp, letterSpacing = 1.4.sp),
            )
            Spacer(Modifier.weight(1f))
            // Collected inside the row, so playlist changes recompose the menu without touching
            // the rest of the screen.
            val playlists by repository.playlists.collectAsStateWithLifecycle()
            var showAddMenu by remember { mutableStateOf(false) }
            Icon(
                Icons.Rounded.PlaylistAdd,
                "添加到歌单",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        // With no playlists the menu never opens; a toast explains why instead.
                        if (playlists.isEmpty()) Toast.makeText(context, "还没有创建歌单", Toast.LENGTH_SHORT).show()
                        else showAddMenu = true
                    }
                    .padding(9.dp),
                tint = LgPalette.ink,
            )
            // One menu entry per playlist. The list is rebuilt on each recomposition from the
            // latest playlists value.
            GlassMenu(
                expanded = showAddMenu,
                onDismiss = { showAddMenu = false },
                items = playlists.map { playlist ->
                    GlassMenuItem("添加到「${playlist.name}」") {
                        // When no song is playing, choosing a playlist does nothing.
                        song?.let {
                            // addToPlaylist runs in the composition's scope, so the success toast
                            // shows only after it returns without throwing. The scope is cancelled
                            // if the screen leaves composition.
                            scope.launch {
                                repository.addToPlaylist(playlist.id, it)
                                Toast.makeText(context, "已添加到「${playlist.name}」", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
            )
            Icon(
                Icons.Rounded.QueueMusic,
                "播放队列",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { setShowSheet(true) }
                    .padding(9.dp),
                tint = LgPalette.ink,
            )
        }

        Spacer(Modifier.height(16.dp))

        // The cover occupies 74% of the column width and stays square through aspectRatio(1f).
        Box(
            modifier = Modifier
                .fillMaxWidth(0.74f)
                .aspectRatio(1f)
                .align(Alignment.CenterHorizontally),
        ) {
            // Arguments are the cover URL looked up by song id, a seed from the title's hash (0
            // with no song), 0.dp, the modifier with a tinted shadow, and a 26.dp corner radius
            // that matches the shadow shape.
            SongCover(
                song?.let { covers[it.id] },
                song?.title?.hashCode() ?: 0,
                0.dp,
                Modifier
                    .fillMaxSize()
                    .shadow(22.dp, RoundedCornerShape(26.dp), spotColor = LgPalette.gradB.copy(alpha = 0.45f)),
                26.dp,
            )
            // 封面中央的半透明音浪装饰
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.62f)
                    .height(96.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // Fixed bar heights, so this decoration does not react to playback.
                EqBars(
                    heights = listOf(24.dp, 48.dp, 68.dp, 44.dp, 26.dp),
                    barWidth = 6.dp,
                    gap = 6.dp,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Falls back to a prompt when no song is loaded; long titles are cut to one line with an
        // ellipsis.
        Text(
            song?.title ?: "选择一首歌开始",
            modifier = Modifier.fillMaxWidth(),
            color = LgPalette.ink,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LgType.title.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            song?.artist ?: "从首页或搜索中选择音乐",
            modifier = Modifier.fillMaxWidth(),
            color = LgPalette.sub,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LgType.caption.copy(fontSize = 11.5.sp),
        )

        Spacer(Modifier.height(16.dp))

        // 拖动进度时优先显示拖动值,松手后再回到播放进度
        val chorus = remember(uiState.lyrics, uiState.durationSec) {
            // Recomputed only when the lyrics list or duration changes, not on every position
            // tick.
            chorusFraction(uiState.lyrics, uiState.durationSec)
        }
        // While dragFraction is non-null it replaces uiState.progress. The second callback
        // sets it back to null so the bar follows playback again, and the third performs the
        // actual seek.
        ThinProgress(
            dragFraction ?: uiState.progress,
            chorus,
            { value -> setDragFraction(value) },
            { setDragFraction(null) },
            { value -> model.seekTo(value) },
        )

        Spacer(Modifier.height(5.dp))

        // Left label follows displayPos, so it tracks a drag preview. The right label is always
        // the full duration.
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                formatTime(displayPos),
                color = LgPalette.sub,
                style = LgType.micro.copy(fontSize = 9.5.sp, textAlign = TextAlign.Start),
            )
            Spacer(Modifier.weight(1f))
            Text(
                formatTime(uiState.durationSec),
                color = LgPalette.sub,
                style = LgType.micro.copy(fontSize = 9.5.sp, textAlign = TextAlign.End),
            )
        }

        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Highlighted while shuffle is on. The label also serves as the icon's content
            // description.
            ControlIcon(
                Icons.Rounded.Shuffle,
                uiState.shuffle,
                label = "随机",
                onClick = { model.toggleShuffle() },
            )
            ControlIcon(
                Icons.Rounded.SkipPrevious,
                iconSize = 22.dp,
                onClick = { model.previous() },
            )
            // Main play/pause button. One toggle call covers both directions, and the icon and
            // description follow isPlaying.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .shadow(14.dp, CircleShape, spotColor = LgPalette.accentSoft.copy(alpha = 0.5f))
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradB, LgPalette.gradC)))
                    .clickable { model.toggle() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (uiState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (uiState.isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(26.dp),
                    tint = Color(0xFF04121F),
                )
            }
            ControlIcon(
                Icons.Rounded.SkipNext,
                iconSize = 22.dp,
                onClick = { model.next() },
            )
            // Icon and caption come from the same RepeatMode. The button is highlighted for ALL
            // and ONE, and each tap lets cycleRepeat pick the next mode.
            ControlIcon(
                if (uiState.repeat == RepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                uiState.repeat != RepeatMode.OFF,
                label = when (uiState.repeat) {
                    RepeatMode.OFF -> "顺序"
                    RepeatMode.ALL -> "循环"
                    RepeatMode.ONE -> "单曲"
                },
                onClick = { model.cycleRepeat() },
            )
        }

        // weight(1f) gives the preview all vertical space left between the controls and the bottom
        // bar. Its seek callback converts seconds to a fraction like the one in PlayerScreen.
        LyricsPreview(
            uiState.lyrics,
            displayPos,
            Modifier
                .fillMaxWidth()
                .weight(1f),
            { sec -> model.seekTo(sec / uiState.durationSec.coerceAtLeast(1).toFloat()) },
            { setShowLyrics(true) },
        )

        // 底部玻璃操作栏
        val barShape = RoundedCornerShape(30.dp)
        // The bar's fill and border gradients switch on LgPalette.isDark, so the glass stays
        // visible on both light and dark backgrounds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .shadow(
                    18.dp,
                    barShape,
                    ambientColor = Color.Black.copy(alpha = 0.18f),
                    spotColor = LgPalette.accentSoft.copy(alpha = 0.35f),
                )
                .clip(barShape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            if (LgPalette.isDark) Color.White.copy(alpha = 0.13f) else Color.White.copy(alpha = 0.72f),
                            LgPalette.glass(0.06f),
                        ),
                    ),
                )
                .border(
                    0.9.dp,
                    Brush.linearGradient(
                        listOf(
                            if (LgPalette.isDark) Color.White.copy(alpha = 0.3f) else Color.White,
                            LgPalette.line,
                            LgPalette.gradB.copy(alpha = 0.22f),
                        ),
                    ),
                    barShape,
                )
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and highlight come from the derived liked flag; toggleLike updates the state
            // that feeds it.
            BarItem(
                if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                "收藏",
                liked,
                onClick = { model.toggleLike() },
            )
            // Highlighted while downloading is true, so the user can see a download is in
            // progress.
            BarItem(
                Icons.Rounded.Download,
                "下载",
                downloading.value,
                onClick = { downloadCurrent(song, context, scope, downloading, repository) },
            )
            // Shows its active tint only while the quality dialog is open, since it receives
            // showQuality.
            QualityBarItem(showQuality, onClick = { setShowQuality(true) })
            BarItem(Icons.Rounded.QueueMusic, "队列", onClick = { setShowSheet(true) })
            // Highlighted whenever a sleep timer is set, so a running timer is visible without
            // opening the dialog.
            BarItem(
                Icons.Rounded.Timer,
                "定时",
                uiState.sleepMinutes > 0,
                onClick = { setShowSleep(true) },
            )
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Bottom-bar button: icon over a small caption, both tinted ink when selected and sub otherwise.
 * It uses a press-scale effect with no ripple.
 */
@Composable
private fun BarItem(icon: ImageVector, label: String, selected: Boolean = false, onClick: () -> Unit) {
    val tint = if (selected) LgPalette.ink else LgPalette.sub
    Column(
        modifier = Modifier
            .width(52.dp)
            .scalePress(0.86f)
            .clip(RoundedCornerShape(16.dp))
            .clickable(interactionSource = noRippleInteraction(), indication = null, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(20.dp))
        Text(label, color = tint, maxLines = 1, style = LgType.caption.copy(fontSize = 9.sp, lineHeight = 11.sp))
    }
}

/**
 * Plain getter and setter pairs around MutableState. The on… helpers below go through them, so
 * each flag is read and written the same way.
 */
private fun readShowLyrics(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLyrics(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSleep(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSleep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowQuality(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowQuality(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDownloading(state: MutableState<Boolean>): Boolean = state.value

private fun writeDownloading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Starts a background download of the given song, guarded against a null song and against a second
 * tap while one is running. Progress and result are reported through toasts.
 */
private fun downloadCurrent(
    song: Song?,
    context: Context,
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    repository: MusicRepository,
) {
    // No song means nothing to download; the flag is left untouched.
    if (song == null) {
        Toast.makeText(context, "还没有选择歌曲", Toast.LENGTH_SHORT).show()
        return
    }
    // The guard works because the flag is set before the coroutine starts, so a second tap during
    // the network call lands here.
    if (readDownloading(isDownloading)) {
        Toast.makeText(context, "正在下载中…", Toast.LENGTH_SHORT).show()
        return
    }
    // Set synchronously on the UI thread so the guard and the bar highlight change right away.
    writeDownloading(isDownloading, true)
    Toast.makeText(context, "开始下载：${song.title}", Toast.LENGTH_SHORT).show()
    // Runs in the composition's scope, so leaving the screen cancels an unfinished download.
    scope.launch {
        // Resolve the playable URL, then save the file; any failure ends up in the result.
        val result = runCatching {
            // A null URL becomes an exception via error(), so it reaches the same failure branch
            // as a failed download, with its message shown in the toast.
            val url = repository.playUrl(song) ?: error("无法获取播放地址")
            MusicDownloader.download(context, song, url)
        }
        // The flag is cleared before success is checked, so a failed attempt still lets the user
        // tap again.
        writeDownloading(isDownloading, false)
        // Only a successful save is recorded with the repository.
        if (result.isSuccess) repository.recordDownload(song)
        // On success the toast shows what download returned. On failure it shows the exception
        // message, or 未知错误 when the message is null.
        val message = result.fold(
            onSuccess = { "已保存到 $it" },
            onFailure = { "下载失败：${it.message ?: "未知错误"}" },
        )
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * Seeks to a position in seconds. With durationSec = 180 and value = 45 it seeks to 0.25. When the
 * duration is 0 or negative the call is ignored instead of dividing by zero.
 */
internal fun seekFromSlider(viewModel: PlayerViewModel, state: State<PlayerUiState>, value: Int) {
    if (playerUiState(state).durationSec > 0) {
        viewModel.seekTo(value.toFloat() / playerUiState(state).durationSec)
    }
}

/**
 * Closes the lyrics view by writing false to the flag that PlayerScreen's early return depends on.
 */
internal fun hideLyrics(state: MutableState<Boolean>) {
    writeShowLyrics(state, false)
}

/**
 * Accessors for the nullable drag fraction. Null means no drag, and any non-null value means a
 * drag preview is active.
 */
private fun readSeekPosition(state: MutableState<Float?>): Float? = state.value

private fun writeSeekPosition(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

/**
 * Reads the snapshot value, so a composable calling this recomposes when the state changes.
 */
private fun playerUiState(state: State<PlayerUiState>): PlayerUiState = state.value

/**
 * Opens the queue sheet. It writes the same flag as onQueueBarItemClick.
 */
fun onQueueIconClick(state: MutableState<Boolean>) {
    writeShowSheet(state, true)
}

/**
 * Stores the previewed fraction without seeking; the player keeps its position until
 * onProgressSeek.
 */
fun onProgressPreview(state: MutableState<Float?>, f: Float) {
    writeSeekPosition(state, f)
}

/**
 * Clearing to null makes displays fall back to the real playback progress.
 */
fun onProgressPreviewEnd(state: MutableState<Float?>) {
    writeSeekPosition(state, null)
}

/**
 * Passes the fraction through unchanged; the caller is expected to supply a value already in 0..1.
 */
fun onProgressSeek(model: PlayerViewModel, f: Float) {
    model.seekTo(f)
}

fun onShuffleClick(model: PlayerViewModel) {
    model.toggleShuffle()
}

fun onPreviousClick(model: PlayerViewModel) {
    model.previous()
}

fun onPlayPauseClick(model: PlayerViewModel) {
    model.toggle()
}

fun onNextClick(model: PlayerViewModel) {
    model.next()
}

fun onRepeatClick(model: PlayerViewModel) {
    model.cycleRepeat()
}

/**
 * Same conversion and zero-duration guard as seekFromSlider. A lyric at 30 s in a 240 s song seeks
 * to 0.125.
 */
fun onLyricSeek(model: PlayerViewModel, state: State<PlayerUiState>, i: Int) {
    if (playerUiState(state).durationSec > 0)
        model.seekTo(i.toFloat() / playerUiState(state).durationSec)
}

fun onLyricsExpand(state: MutableState<Boolean>) {
    writeShowLyrics(state, true)
}

fun onLikeClick(model: PlayerViewModel) {
    model.toggleLike()
}

/**
 * Takes a non-null Song, so the null-song toast in downloadCurrent cannot be hit from here.
 */
fun onDownloadClick(song: Song, context: Context, scope: CoroutineScope, state: MutableState<Boolean>, repository: MusicRepository) {
    downloadCurrent(song, context, scope, state, repository)
}

fun onQualityClick(state: MutableState<Boolean>) {
    writeShowQuality(state, true)
}

fun onQueueBarItemClick(state: MutableState<Boolean>) {
    writeShowSheet(state, true)
}

fun onSleepClick(state: MutableState<Boolean>) {
    writeShowSleep(state, true)
}

/**
 * Dismiss and confirm do the same thing, since the quality dialog only explains and changes no
 * setting.
 */
fun onQualityDismiss(state: MutableState<Boolean>) {
    writeShowQuality(state, false)
}

fun onQualityConfirm(state: MutableState<Boolean>) {
    writeShowQuality(state, false)
}

/**
 * Closes the queue sheet by writing false to the same flag the queue icons set to true.
 */
fun onQueueSheetDismiss(state: MutableState<Boolean>) {
    writeShowSheet(state, false)
}

/** ===================== 队列（底部抽屉列表） ===================== */
@Composable
fun ColumnScope.queueSheetContent(
    state: State<PlayerUiState>,
    model: PlayerViewModel,
    playing: State<Boolean>,
    open: MutableState<Boolean>
) {
    // Gradient header backdrop for the sheet. The white overlay is fainter in dark mode (0.08)
    // than in light mode (0.35).
    Column(
        Modifier
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = if (LgPalette.isDark) 0.08f else 0.35f),
                        Color.Transparent
                    )
                )
            )
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The count comes from the current queue size and updates whenever the state does.
        Text(
            "播放队列 · ${playerUiState(state).queue.size}",
            color = LgPalette.ink,
            style = LgType.section.copy(fontSize = 17.sp)
        )
        Spacer(Modifier.height(8.dp))
        // The item-builder lambda is remembered on the holders, not their values. Reading state
        // inside the lambda keeps the list current without building a new lambda each time.
        LazyColumn(
            contentPadding = PaddingValues(bottom = 24.dp),
            content = remember<LazyListScope.() -> Unit>(state, model, playing) { { queueItems(state, model, open, playing) } }
        )
    }
}

/**
 * The two Boolean states come in the opposite order to queueSheetContent's: showQueue (mutable)
 * first, then playing, the order PlayerQueueItem takes them in.
 */
fun LazyListScope.queueItems(
    state: State<PlayerUiState>,
    model: PlayerViewModel,
    showQueue: MutableState<Boolean>,
    playing: State<Boolean>
) {
    // The queue is read from the snapshot at build time, so a queue change rebuilds the items.
    val queue = playerUiState(state).queue
    // Keys are built from position and id, so one song queued twice still gets distinct keys,
    // which LazyColumn requires.
    itemsIndexed(queue, key = { i, s -> queueItemKey(i, s) }) { index, song ->
        PlayerQueueItem(index, song, model, state, showQueue, playing)
    }
}

/**
 * Index 3 with id "abc" gives "3-abc". Because the index is part of the key, moving a song to
 * another position gives it a new key.
 */
fun queueItemKey(i: Int, s: Song): String {
    return i.toString() + "-" + s.id
}

/** 播放页的队列抽屉：标题与队列列表，点一首即播放并收起。 */
@Composable
private fun ColumnScope.bottomSheetContent(
    uiState: PlayerUiState,
    playerVm: PlayerViewModel,
    covers: Map<String, String>,
    onDismiss: () -> Unit,
) {
    // rememberUpdatedState gives a stable State holder that always holds the latest value, so
    // children can take a State parameter and read fresh values.
    val state = rememberUpdatedState(uiState)
    // A separate holder for the playing flag, passed to every row alongside the full state.
    val playing = rememberUpdatedState(uiState.isPlaying)
    // A row tap sets this to false, which closes the sheet.
    val open = remember { mutableStateOf(true) }
    // Keyed on the flag's value, so the effect reruns when open changes. Once it is false,
    // onDismiss clears the sheet flag in PlayerScreen, which removes this content.
    LaunchedEffect(open.value) { if (!open.value) onDismiss() }
    // The cover map reaches each PlayerQueueItem through this local instead of being passed
    // through queueSheetContent and queueItems.
    CompositionLocalProvider(LocalQueueCovers provides covers) {
        queueSheetContent(state, playerVm, playing, open)
    }
}

/**
 * Being a static local, a new map recomposes the whole provided subtree. Outside a provider the
 * default empty map makes every cover lookup return null.
 */
private val LocalQueueCovers = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

/** 队列中的一行（SongCard）：当前这首高亮；点击播放该首并收起队列。 */
@Composable
private fun PlayerQueueItem(
    index: Int,
    song: Song,
    model: PlayerViewModel,
    state: State<PlayerUiState>,
    showQueue: MutableState<Boolean>,
    playing: State<Boolean>,
) {
    // Remembered on model, index and the sheet flag, so each row keeps the same click object
    // across recompositions unless one of those changes.
    val onClick = remember(model, index, showQueue) { PlayerQueueItemClick(model, index, showQueue) }
    // Displayed numbering is 1-based while the comparison with the state's index is 0-based. Every
    // row receives the same playing flag, and SongCard decides how to use it together with
    // isCurrent.
    SongCard(
        index = index + 1,
        title = song.title,
        artist = song.artist,
        coverUrl = LocalQueueCovers.current[song.id],
        seed = song.title.hashCode(),
        isCurrent = playerUiState(state).index == index,
        isPlaying = playing.value,
        onClick = onClick,
    )
}

/** ===================== 睡眠定时 ===================== */
private fun readSleepMinutes(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Writes the minutes shared by onSleepStart and durationContent.
 */
private fun writeSleepMinutes(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * The timer must be sent before the flag is cleared. Once the dialog is removed, its remembered
 * value is gone.
 */
fun onSleepStart(model: PlayerViewModel, state: MutableState<Int>, showSleep: MutableState<Boolean>) {
    // The held value is read and sent before the dialog is closed.
    model.setSleepTimer(readSleepMinutes(state))
    writeShowSleep(showSleep, false)
}

fun onSleepOff(model: PlayerViewModel, state: MutableState<Boolean>) {
    // Unlike onSleepStart, this ignores any held value and always passes 0.
    model.setSleepTimer(0)
    writeShowSleep(state, false)
}

/**
 * Closes the dialog without calling the view model, so any existing timer keeps running.
 */
fun onSleepDismiss(state: MutableState<Boolean>) {
    writeShowSleep(state, false)
}

/**
 * Draws the 3dp track, the gradient fill, an optional chorus diamond and the knob. It needs
 * BoxWithConstraintsScope for maxWidth to place the marker and knob in dp.
 */
@Composable
private fun BoxWithConstraintsScope.thinProgressBars(
    progress: Float,
    chorus: Float?,
    dragRef: MutableState<Float?>,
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
        // maxWidth is the measured track width, so the offsets below scale with the screen.
        val mx = this.maxWidth
        // Subtracting half the 18dp container centres the diamond on the chorus point. On a 300dp
        // track with chorus 0.5 the box starts at 141dp.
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
    // The drag state belongs to ThinProgress, so the knob reacts to its local drag even before the
    // parent's preview state updates.
    val dragging = readSeekPosition(dragRef) != null
    // The knob grows from 8dp to 12dp during a drag, as a visible sign that the bar is being held.
    val sz = if (dragging) 12.dp else 8.dp
    // The 4dp shift is half of the resting 8dp knob, so at rest the knob's centre sits on the
    // progress point.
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
    // Very short songs and missing lyrics give no marker.
    if (durationSec <= 20 || lyrics.isEmpty()) return null
    // Counts are taken over all lines, including those outside the length limit; that limit only
    // narrows which lines can be picked.
    val counts = lyrics.groupingBy { it.text }.eachCount()
    // Among lines of 4 to 30 characters that appear at least twice, maxByOrNull keeps the first
    // line in list order with the highest count. If "la la la" appears three times and its first
    // entry is at 30 s, that entry wins.
    val best = lyrics
        .filter { it.text.length in 4..30 }
        .mapNotNull { line ->
            val count = counts[line.text] ?: 0
            if (count >= 2) line to count else null
        }
        .maxByOrNull { it.second } ?: return null
    // In a 200 s song, a best line at 30 s gives 0.15, which passes the range check below.
    val fraction = best.first.timeSec.toFloat() / durationSec
    // A line at 10 s in a 200 s song gives 0.05. That is outside the range, so no marker is shown.
    return if (fraction in 0.12f..0.92f) fraction else null
}

/**
 * Full-screen lyrics: works out the current line from the position, keeps a selected line, and
 * auto-scrolls to the current line only when nothing is selected.
 */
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
    // With position 45 s and lines at 0, 30 and 60 s, activeIndex is 1. Before the first line's
    // time it is -1.
    val activeIndex = lyrics.indexOfLast { it.timeSec <= positionSec }
    // -1 未选中；>=0 为选中的歌词索引
    val selectedIndex = remember { mutableIntStateOf(-1) }

    // Keyed on both values, so it reruns when the line changes and also when a selection is
    // cleared, scrolling back to the current line.
    LaunchedEffect(activeIndex, selectedIndex.intValue) {
        // 未选中时自动跟随滚动到当前行
        if (activeIndex >= 0 && selectedIndex.intValue < 0) {
            listState.animateScrollToItem(index = activeIndex.coerceAtLeast(0))
        }
    }

    // Remembered here and handed to the drag handler, so the value outlives recompositions of the
    // content.
    val dismissDrag = remember { mutableStateOf(0f) }
    LgBackground {
        FullLyricsContent(onExit, dismissDrag, listState, lyrics, activeIndex, onSeekTo, title, artist, selectedIndex)
    }
}

/** 歌词放大浮层:占满中段的大歌词,无大封面无控制。 */
@Composable
private fun BoxScope.FullLyricsContent(
    onClose: () -> Unit,
    dismissDrag: MutableState<Float>,
    listState: LazyListState,
    lyrics: List<LyricLine>,
    highlightedLyricIndex: Int,
    onSeekLyric: (Int) -> Unit,
    songTitle: String,
    artistName: String,
    selectedIndex: MutableIntState,
) {
    // Tap and drag handlers are attached to the whole column, while the padding after them keeps
    // content clear of the top inset without shrinking the touch area.
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .pointerInput(Unit, FullLyricsTapHandler(onClose))
            .pointerInput(Unit, FullLyricsDragHandler(dismissDrag, onClose))
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .padding(top = topInset()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题(占剩余宽度) + 歌手名 + 关闭按钮
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The title takes the remaining width and ellipsizes, so the artist name and close
            // button always keep their space.
            Text(
                songTitle, style = LgType.body.copy(fontSize = 14.sp),
                color = LgPalette.text(0.85f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                artistName, style = LgType.caption.copy(fontSize = 11.sp),
                color = LgPalette.text(0.55f), maxLines = 1,
            )
            Spacer(Modifier.width(10.dp))
            // The close button calls the same onClose as the gesture handlers, which sets
            // showLyrics back to false in PlayerScreen.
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

        // The 120dp vertical padding lets the first and last lines scroll toward the middle
        // instead of staying pinned to an edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 120.dp),
        ) {
            // With no lyrics, a single hint item replaces the list.
            if (lyrics.isEmpty()) {
                item { LyricsEmptyHint() }
            } else {
                // A tap selects a line; its play button seeks there and clears the selection.
                items(
                    lyrics.size,
                    key = FullLyricsItemKey({ i, _ -> i }, lyrics),
                    contentType = FullLyricsContentType(lyrics),
                ) { i -> FullLyricItem(lyrics, highlightedLyricIndex, selectedIndex, onSeekLyric)(this, i) }
            }
        }
    }
}

@Composable
private fun LyricsEmptyHint() {
    // Two lines of muted text, 80dp below the top, centred horizontally.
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

/**
 * The SQ badge with its caption. active only adds a faint background tint; the badge itself looks
 * the same in both states.
 */
@Composable
private fun QualityBarItem(active: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(58.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (active) LgPalette.accentSoft.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(width = 26.dp, height = 18.dp)
                .clip(RoundedCornerShape(6.dp))
                .border(
                    0.8.dp,
                    Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradB)),
                    RoundedCornerShape(6.dp),
                )
                .background(LgPalette.accentSoft.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("SQ", color = LgPalette.accent,
                style = LgType.micro.copy(fontSize = 8.sp, fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.height(3.dp))
        Text("无损", color = LgPalette.text(0.55f),
            style = LgType.micro.copy(fontSize = 9.sp))
    }
}

/**
 * Transport button: an icon tinted accent when active, with an optional caption. Its 52x48dp area
 * stays the same whether or not a label is shown.
 */
@Composable
private fun ControlIcon(icon: ImageVector, active: Boolean = false, iconSize: Dp = 20.dp, label: String? = null, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(52.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is also the content description, so icons without a label have none.
        Icon(icon, contentDescription = label, modifier = Modifier.size(iconSize), tint = if (active) LgPalette.accent else LgPalette.text(0.82f))
        // The label doubles as a small caption under the icon.
        if (label != null) {
            Spacer(Modifier.height(2.dp))
            Text(label, color = if (active) LgPalette.accent else LgPalette.text(0.45f), style = LgType.micro.copy(fontSize = 8.5.sp))
        }
    }
}

// Formats seconds as m:ss, treating negative values as zero.
private fun formatTime(sec: Int): String = "%d:%02d".format(sec.coerceAtLeast(0) / 60, sec.coerceAtLeast(0) % 60)

// Minute picker: the minutes readout, the slider, and the row of preset buttons.
@Composable
private fun ColumnScope.durationContent(state: MutableState<Int>) {
    // Reading the state here subscribes this composable, so slider, readout and chips all redraw
    // on each change.
    val minutes = readSleepMinutes(state)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "$minutes 分钟",
                color = LgPalette.ink,
                style = LgType.title.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "5 - 120 分钟",
                color = LgPalette.sub,
                style = LgType.caption.copy(fontSize = 11.sp),
            )
        }

        // steps = 22 leaves 24 stops, one every 5 minutes from 5 to 120. roundToInt snaps a raw
        // 37.4 to 37, which the next composition puts back on the slider.
        Slider(
            value = minutes.toFloat(),
            onValueChange = { writeSleepMinutes(state, it.roundToInt()) },
            valueRange = 5f..120f,
            steps = 22, // 5..120，每 5 分钟一档
            colors = SliderDefaults.colors(
                activeTrackColor = LgPalette.gradA,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = LgPalette.lineAt(0.18f),
                inactiveTickColor = Color.Transparent,
                thumbColor = LgPalette.accentSoft,
            ),
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is highlighted only when the minutes equal its preset exactly; a slider value
            // such as 45 highlights none.
            PRESETS.forEach { preset: Int ->
                val selected = minutes == preset
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) LgPalette.select else LgPalette.glass(0.07f))
                        .border(
                            0.8.dp,
                            if (selected) LgPalette.accentSoft.copy(alpha = 0.35f) else LgPalette.line,
                            RoundedCornerShape(50),
                        )
                        .clickable { writeSleepMinutes(state, preset) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        preset.toString(),
                        color = if (selected) LgPalette.accent else LgPalette.sub,
                        style = LgType.caption.copy(fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/**
 * Used only by durationContent's chips; the timer dialog in PlayerScreen lists its own presets.
 */
private val PRESETS = listOf(15, 30, 60, 120)

// The bar handles tap and horizontal drag input and reports the fraction to the caller.
@Composable
private fun ThinProgress(
    progress: Float,
    chorus: Float? = null,
    onPreview: (Float) -> Unit = {},
    onPreviewEnd: () -> Unit = {},
    onSeek: (Float) -> Unit,
) {
    // Keeps out-of-range progress from the player from drawing the fill past the track.
    val clamped = progress.coerceIn(0f, 1f)
    // This local drag state draws the bar and knob. The parent's copy, fed through onPreview, only
    // drives the time label, so both are set and cleared together.
    val dragState = remember { mutableStateOf<Float?>(null) }
    var dragFraction by dragState
    // While dragging, the bar shows the drag position instead of the playback progress.
    val displayFraction = dragFraction ?: clamped
    val trackBase = Modifier
        .fillMaxWidth()
        .height(18.dp)
        .pointerInput(Unit) {
            // A tap seeks straight away with no preview. On a 300px-wide track, a tap at x = 150
            // seeks to 0.5.
            detectTapGestures { tap ->
                onSeek((tap.x / size.width).coerceIn(0f, 1f))
            }
        }
        .pointerInput(Unit) {
            // A drag previews on start and on each move, seeks once on release using the last
            // fraction, and on cancel clears the preview without seeking. Consuming each move
            // keeps the parent from reacting to it as well.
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
    // BoxWithConstraints supplies the track width that thinProgressBars uses to place the chorus
    // marker and the knob.
    BoxWithConstraints(
        modifier = trackBase,
        contentAlignment = Alignment.CenterStart,
    ) {
        // The knob grows only while a drag is in progress.
        thinProgressBars(displayFraction, chorus, dragState)
    }
}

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
    // Total vertical movement of the current drag in pixels. It is reset at start, end and cancel
    // so gestures do not add up.
    val dragAcc = remember { mutableStateOf(0f) }
    // The index of the line flashing after a tap, or -1 for none. It also keys the reset effect
    // below.
    val flashIndex = remember { mutableIntStateOf(-1) }
    val flashSerial = flashIndex.intValue
    // Setting an index restarts the effect, which clears it after 520 ms. The clear changes the
    // key again, and that run does nothing because the value is -1.
    LaunchedEffect(flashSerial) {
        if (flashIndex.intValue >= 0) {
            delay(520)
            flashIndex.intValue = -1
        }
    }
    // The last line whose time has passed. It is -1 before the first line starts.
    val idx = lyrics.indexOfLast { line ->
        line.timeSec <= positionSec
    }
    val start = (idx - 1).coerceAtLeast(0)
    val window = lyrics.drop(start).take(3)
    Column(
        modifier = modifier
            .pointerInput(Unit) {
                // dy is negative when moving up. Once the running total passes 60 pixels upward,
                // onExpand is called, and it is called again on each further move before the
                // gesture ends.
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
        // With no lyrics, the hint itself opens the full view on tap, and return@Column skips the
        // window loop.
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
            return@Column
        }
        // i maps the window position back to the lyrics index, so the current-line and flash
        // checks work on real indices.
        window.forEachIndexed { offset, line ->
            val i = start + offset
            val isCur = i == idx
            val flash = flashIndex.intValue == i
            // Each window slot has its own animation, growing to 1.06x while its line flashes and
            // easing back over 180 ms.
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
                        // Scale is read inside the graphics layer, so the animation redraws the
                        // layer without recomposing the text.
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
                        // The flash is set before the seek, so the tapped line lights up even if
                        // the position update lands on a different line.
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
