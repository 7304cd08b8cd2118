package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.component.GlassDialog
import com.rensario.shengyu.ui.component.LgBackground
import com.rensario.shengyu.ui.theme.LgPalette

@Composable
fun PlayerScreen(
    playerVm: PlayerViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the UI stops updating in the
    // background.
    val uiState by playerVm.state.collectAsStateWithLifecycle()
    val current = uiState.current
    val context = LocalContext.current
    // remember keeps the same repository across recompositions rather than calling get on every
    // frame.
    val repository = remember { MusicRepository.get(context) }
    val covers by repository.covers.collectAsStateWithLifecycle()
    var showLyrics by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    var showQuality by remember { mutableStateOf(false) }
    var hintShownThisSession by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    if (showLyrics) {
        FullLyrics(
            lyrics = uiState.lyrics,
            positionSec = uiState.positionSec,
            title = current?.title.orEmpty(),
            artist = current?.artist.orEmpty(),
            onSeek = { sec -> playerVm.seekTo(sec.toFloat()) },
            onClose = { showLyrics = false },
        )
        // Returning early makes the lyrics view replace the whole player, so the sheet and dialogs
        // are not composed while it is open. State remembered below this point, such as
        // dragFraction, leaves composition here and starts again as null after the lyrics close.
        return
    }

    // With no current track this is false.
    val liked = current?.id?.let { it in uiState.likedIds } ?: false

    // 拖动滑块时的临时进度（0f..1f），为空时显示播放器的实际进度
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // While dragging, the position comes from the fraction times the duration, truncated. For
    // example, 0.25 of 200 s shows 50 s. When no drag is active, the player's reported position is
    // shown.
    val displayPos = dragFraction?.let { (uiState.durationSec * it).toInt() } ?: uiState.positionSec

    LgBackground {
    playerContent(
        current = current, model = playerVm, displayPos = displayPos, uiState = uiState,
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
        GlassDialog(
            title = "SQ · 无损音质",
            primary = "知道了",
            onDismiss = { showQuality = false },
            onPrimary = { showQuality = false },
            message = "SQ 是 Super Quality 的缩写，代表无损音质，能保留更多声音细节。\n\n声屿会自动选择当前可用的最高音质，不需要手动切换。",
        )
    }

    if (showSheet) {
        // With skipPartiallyExpanded the sheet opens fully and has no half-height state.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = LgPalette.dialogBg,
            scrimColor = Color.Black.copy(alpha = 0.45f),
            shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            bottomSheetContent(uiState, playerVm, covers, onDismiss = { showSheet = false })
        }
    }

    if (showSleep) {
        // This is remembered inside the if, so it resets every time the dialog opens. It starts
        // from the running timer's minutes when they are positive, otherwise from 30.
        var sleepMin by remember { mutableStateOf(uiState.sleepMinutes.takeIf { it > 0 } ?: 30) }
        GlassDialog(
            title = "睡眠定时",
            message = "到时间后自动暂停播放，最长 2 小时。",
            primary = "开始计时",
            onDismiss = { showSleep = false },
            onPrimary = { playerVm.startSleepTimer(sleepMin); showSleep = false },
            secondary = "关闭定时",
            onSecondary = { playerVm.cancelSleepTimer(); showSleep = false },
            content = {
                val setMin = { m: Int -> sleepMin = m }

                Text(if (sleepMin <= 0) "不定时" else "${sleepMin} 分钟后暂停",
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                    color = LgPalette.sub, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // A preset is highlighted only on an exact match. After a ±5 step, for example
                    // from 30 to 35, no preset is highlighted.
                    listOf(15, 30, 45, 60, 90, 120).forEach { m ->
                        Text("${m}分", modifier = Modifier.padding(horizontal = 5.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (sleepMin == m) LgPalette.select else Color(0xFFEEF0F2))
                            .clickable { setMin(m) }.padding(horizontal = 11.dp, vertical = 6.dp),
                            color = if (sleepMin == m) Color(0xFF5AB0AE) else LgPalette.sub, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The value never goes below 0. From 5 it steps to 0, and the label then reads
                    // "不定时".
                    Text("−", modifier = Modifier.clip(CircleShape).background(Color(0xFFEEF0F2))
                        .clickable { setMin((sleepMin - 5).coerceAtLeast(0)) }.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = LgPalette.ink, fontSize = 16.sp)
                    Spacer(Modifier.width(16.dp))
                    // The value is capped at 120, matching the two-hour limit in the message. A
                    // value that is not a multiple of 5, such as 117, jumps to 120.
                    Text("+", modifier = Modifier.clip(CircleShape).background(Color(0xFFEEF0F2))
                        .clickable { setMin(minOf(120, sleepMin + 5)) }.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = LgPalette.ink, fontSize = 16.sp)
                }
                Spacer(Modifier.height(8.dp))
            },
        )
    }
}
