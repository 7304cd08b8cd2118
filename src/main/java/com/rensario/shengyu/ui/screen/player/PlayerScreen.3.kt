package com.rensario.shengyu.ui.screen.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.component.EqBars
import com.rensario.shengyu.ui.component.LgBackground
import com.rensario.shengyu.ui.component.SongCover
import com.rensario.shengyu.ui.component.noRippleInteraction
import com.rensario.shengyu.ui.component.scalePress
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(
    repository: MusicRepository,
    model: PlayerViewModel = viewModel(),
    onClose: () -> Unit,
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by model.state.collectAsState()
    val song by model.currentSong.collectAsState()
    val positionSec by model.positionSec.collectAsState()
    val songCovers by model.songCovers.collectAsState()
    // Null means no drag is in progress.
    val dragProgress = remember { mutableStateOf<Float?>(null) }
    // The remaining seconds are held only in this screen and are recalculated from
    // uiState.sleepMinutes.
    val sleepRemainingSec = remember { mutableIntStateOf(0) }
    val showQueue = remember { mutableStateOf(false) }
    val showLyrics = remember { mutableStateOf(false) }
    val showQuality = remember { mutableStateOf(false) }
    val showSleepTimer = remember { mutableStateOf(false) }
    val favorites = remember { mutableStateOf<LinkedHashSet<String>>(linkedSetOf()) }
    val downloading = remember { mutableStateOf(false) }
    // The key is "id#provider", matching the format of the stored favorite keys. With no song the
    // left side is null, which is never in the set, so isFavorite is false.
    val isFavorite = song?.let { "${it.id}#${it.provider}" } in favorites.value

    // Favorite keys are reloaded from the repository each time the current song id changes.
    LaunchedEffect(song?.id, repository) {
        favorites.value = repository.getFavoriteSongKeys()
    }

    // This restarts whenever sleepMinutes or status changes, and each restart sets the countdown
    // back to the full sleepMinutes * 60. For example, 15 minutes gives 900 seconds. It counts
    // down only while status is PLAYING, so pausing stops the ticking.
    LaunchedEffect(uiState.sleepMinutes, uiState.status) {
        sleepRemainingSec.intValue = uiState.sleepMinutes * 60
        while (sleepRemainingSec.intValue > 0 && uiState.status == PlaybackStatus.PLAYING) {
            delay(1_000L)
            sleepRemainingSec.intValue = (sleepRemainingSec.intValue - 1).coerceAtLeast(0)
        }
        // The timer is cleared only when the countdown has reached zero and playback is no longer
        // PLAYING. If the count hits zero while still playing, the effect runs again on the next
        // status change and clears it then.
        if (sleepRemainingSec.intValue == 0 && uiState.sleepMinutes > 0 && uiState.status != PlaybackStatus.PLAYING) {
            model.setSleepMinutes(0)
        }
    }

    LgBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = topInset() + 2.dp)
                .navigationBarsPadding(),
        ) {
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
                        .clickable(onClick = onClose)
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
                Icon(
                    Icons.Rounded.QueueMusic,
                    "播放队列",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable { showQueue.value = true }
                        .padding(9.dp),
                    tint = LgPalette.ink,
                )
            }

            Spacer(Modifier.height(16.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .aspectRatio(1f)
                    .align(Alignment.CenterHorizontally),
            ) {
                // Covers are looked up by song id, so the cover is null when there is no song or
                // the map has no entry for it.
                SongCover(
                    song?.let { songCovers[it.id] },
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
                    EqBars(
                        heights = listOf(24.dp, 48.dp, 68.dp, 44.dp, 26.dp),
                        barWidth = 6.dp,
                        gap = 6.dp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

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
                // This is recomputed only when the lyrics or the duration change, not on every
                // position tick.
                chorusFraction(uiState.lyrics, uiState.durationSec)
            }
            // While dragProgress is non-null it replaces uiState.progress. The second callback
            // sets it back to null so the bar follows playback again, and the third performs the
            // actual seek.
            ThinProgress(
                dragProgress.value ?: uiState.progress,
                chorus,
                { value -> dragProgress.value = value },
                { dragProgress.value = null },
                { value -> model.seekFraction(value) },
            )

            Spacer(Modifier.height(5.dp))

            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    formatTime(positionSec),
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
                ControlIcon(
                    Icons.Rounded.Shuffle,
                    uiState.shuffle,
                    label = "随机",
                    onClick = { model.toggleShuffle() },
                )
                ControlIcon(
                    Icons.Rounded.SkipPrevious,
                    size = 22.dp,
                    onClick = { model.previous() },
                )
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .shadow(14.dp, CircleShape, spotColor = LgPalette.accentSoft.copy(alpha = 0.5f))
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradB, LgPalette.gradC)))
                        .clickable { model.togglePlay() },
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
                    size = 22.dp,
                    onClick = { model.next() },
                )
                // Both ALL and ONE are shown as active. Only ONE uses the single-track icon.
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

            LyricsPreview(
                uiState.lyrics,
                positionSec,
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                { sec -> model.seekFraction(sec / uiState.durationSec.coerceAtLeast(1).toFloat()) },
                { showLyrics.value = true },
            )

            // 底部玻璃操作栏
            val barShape = RoundedCornerShape(30.dp)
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
                BarItem(
                    if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    "收藏",
                    isFavorite,
                    onClick = { model.toggleFavorite() },
                )
                BarItem(
                    Icons.Rounded.Download,
                    "下载",
                    downloading.value,
                    onClick = {
                        val current = song
                        if (current != null && !downloading.value) {
                            downloading.value = true
                            scope.launch {
                                try {
                                    repository.downloadSong(context, current)
                                } finally {
                                    // Clearing in finally resets the flag even if downloadSong
                                    // throws, so the button does not stay stuck in the downloading
                                    // state.
                                    downloading.value = false
                                }
                            }
                        }
                    },
                )
                QualityBarItem(showQuality.value, onClick = { showQuality.value = true })
                BarItem(Icons.Rounded.QueueMusic, "队列", onClick = { showQueue.value = true })
                BarItem(
                    Icons.Rounded.Timer,
                    "定时",
                    uiState.sleepMinutes > 0,
                    onClick = { showSleepTimer.value = true },
                )
            }

            Spacer(Modifier.height(8.dp))
        }
    }

    // The sheets are placed after LgBackground, so they are drawn above the whole player layout.
    if (showQueue.value) {
        QueueSheet(models = model, uiState = uiState, songs = uiState.queue, onClose = { showQueue.value = false })
    }
    if (showLyrics.value) {
        LyricsSheet(uiState = uiState, song = song, positionSec = positionSec,
            onSeekLyric = { sec -> model.seekFraction(sec / uiState.durationSec.coerceAtLeast(1).toFloat()) },
            onClose = { showLyrics.value = false })
    }
    if (showQuality.value) {
        QualitySheet(
            quality = (song?.quality ?: "").trim(),
            onClose = { showQuality.value = false },
        )
    }

    if (showSleepTimer.value) {
        // Each pair is minutes to label, and 0 turns the timer off.
        val presets = listOf(0 to "关闭", 15 to "15 分钟", 30 to "30 分钟", 45 to "45 分钟", 60 to "60 分钟", 90 to "90 分钟")
        BottomMenuSheet(
            title = "定时关闭",
            subtitle = if (uiState.sleepMinutes > 0) "剩余时间 ${formatTime(sleepRemainingSec.intValue)}" else "到时间会暂停播放",
            items = presets.map { (minutes, label) ->
                BottomMenuItem(
                    text = label,
                    active = uiState.sleepMinutes == minutes,
                    onClick = {
                        model.setSleepMinutes(minutes)
                        sleepRemainingSec.intValue = minutes * 60
                        showSleepTimer.value = false
                    },
                )
            },
            onClose = { showSleepTimer.value = false },
        )
    }
}

/**
 * selected only switches the tint between ink and sub. The click has no ripple, and scalePress
 * supplies the press feedback instead.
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
        // The label is limited to one line so that every item in the bar keeps the same height.
        Text(label, color = tint, maxLines = 1, style = LgType.caption.copy(fontSize = 9.sp, lineHeight = 11.sp))
    }
}
