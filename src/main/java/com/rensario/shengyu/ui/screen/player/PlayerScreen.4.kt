package com.rensario.shengyu.ui.screen.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.CoroutineScope

fun playerScreenLambda70Lambda69Lambda30Lambda29Lambda28(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda8(state, true)
}

fun playerScreenLambda70Lambda69Lambda36Lambda35(state: androidx.compose.runtime.MutableState<Float?>, f: Float) {
    playerScreenLambda26(state, f)
}

fun playerScreenLambda70Lambda69Lambda38Lambda37(state: androidx.compose.runtime.MutableState<Float?>) {
    playerScreenLambda26(state, null)
}

fun playerScreenLambda70Lambda69Lambda40Lambda39(model: PlayerViewModel, f: Float) {
    model.seekTo(f)
}

fun playerScreenLambda70Lambda69Lambda53Lambda43Lambda42(model: PlayerViewModel) {
    model.toggleShuffle()
}

fun playerScreenLambda70Lambda69Lambda53Lambda45Lambda44(model: PlayerViewModel) {
    model.previous()
}

fun playerScreenLambda70Lambda69Lambda53Lambda47Lambda46(model: PlayerViewModel) {
    model.toggle()
}

fun playerScreenLambda70Lambda69Lambda53Lambda50Lambda49(model: PlayerViewModel) {
    model.next()
}

fun playerScreenLambda70Lambda69Lambda53Lambda52Lambda51(model: PlayerViewModel) {
    model.cycleRepeat()
}

fun playerScreenLambda70Lambda69Lambda55Lambda54(model: PlayerViewModel, state: androidx.compose.runtime.State<PlayerUiState>, i: Int) {
    // The guard avoids dividing by zero when the duration is unknown. i is in the same unit as
    // durationSec, so i=30 and durationSec=120 seek to the fraction 0.25.
    if (playerScreenLambda0(state).durationSec > 0)
        model.seekTo(i.toFloat() / playerScreenLambda0(state).durationSec)
}

fun playerScreenLambda70Lambda69Lambda57Lambda56(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda5(state, true)
}

fun playerScreenLambda70Lambda69Lambda68Lambda59Lambda58(model: PlayerViewModel) {
    model.toggleLike()
}

fun playerScreenLambda70Lambda69Lambda68Lambda61Lambda60(song: Song, context: Context, scope: CoroutineScope, state: androidx.compose.runtime.MutableState<Boolean>, repository: MusicRepository) {
    playerScreenDownloadCurrent(song, context, scope, state, repository)
}

fun playerScreenLambda70Lambda69Lambda68Lambda63Lambda62(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda14(state, true)
}

fun playerScreenLambda70Lambda69Lambda68Lambda65Lambda64(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda8(state, true)
}

fun playerScreenLambda70Lambda69Lambda68Lambda67Lambda66(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda11(state, true)
}

fun playerScreenLambda72Lambda71(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda14(state, false)
}

fun playerScreenLambda74Lambda73(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda14(state, false)
}

fun playerScreenLambda76Lambda75(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda8(state, false)
}

/** ===================== 队列（底部抽屉列表） ===================== */
@Composable
fun ColumnScope.playerScreenLambda85(
    state: androidx.compose.runtime.State<PlayerUiState>,
    model: PlayerViewModel,
    state1: androidx.compose.runtime.State<Boolean>,
    state2: androidx.compose.runtime.MutableState<Boolean>
) {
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
        Text(
            "播放队列 · ${playerScreenLambda0(state).queue.size}",
            color = LgPalette.ink,
            style = LgType.section.copy(fontSize = 17.sp)
        )
        Spacer(Modifier.height(8.dp))
        LazyColumn(
            contentPadding = PaddingValues(bottom = 24.dp),
            content = remember<LazyListScope.() -> Unit>(state, model, state1) { { playerScreenLambda85Lambda84Lambda83Lambda82(state, model, state2, state1) } }
        )
    }
}

/**
 * The two Boolean parameters arrive swapped. state1 here is the caller's state2 (mutable) and
 * state2 is the caller's state1, and PlayerQueueItem receives them in this order.
 */
fun LazyListScope.playerScreenLambda85Lambda84Lambda83Lambda82(
    state: State<PlayerUiState>,
    model: PlayerViewModel,
    state1: MutableState<Boolean>,
    state2: State<Boolean>
) {
    val queue = playerScreenLambda0(state).queue
    itemsIndexed(queue, key = { i, s -> playerScreenLambda85Lambda84Lambda83Lambda82Lambda77(i, s) }) { index, song ->
        PlayerQueueItem(index, song, model, state, state1, state2)
    }
}

fun playerScreenLambda85Lambda84Lambda83Lambda82Lambda77(i: Int, s: Song): String {
    // The index is part of the key so that the same song queued twice still gets a distinct key,
    // because LazyColumn needs unique keys. For example, index 3 and id "abc" give "3-abc".
    return i.toString() + "-" + s.id
}

/** ===================== 睡眠定时 ===================== */
private fun playerScreenLambda88(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun playerScreenLambda89(state: androidx.compose.runtime.MutableState<Int>, i: Int) {
    state.value = i
}

fun playerScreenLambda91Lambda90(model: PlayerViewModel, state: androidx.compose.runtime.MutableState<Int>, state1: androidx.compose.runtime.MutableState<Boolean>) {
    // The held value is read and sent before playerScreenLambda11 is called with false.
    model.setSleepTimer(playerScreenLambda88(state))
    playerScreenLambda11(state1, false)
}

fun playerScreenLambda95Lambda94(model: PlayerViewModel, state: androidx.compose.runtime.MutableState<Boolean>) {
    // Unlike playerScreenLambda91Lambda90, this ignores any held value and always passes 0.
    model.setSleepTimer(0)
    playerScreenLambda11(state, false)
}

fun playerScreenLambda93Lambda92(state: androidx.compose.runtime.MutableState<Boolean>) {
    playerScreenLambda11(state, false)
}
