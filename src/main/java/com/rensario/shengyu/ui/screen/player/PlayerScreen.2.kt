package com.rensario.shengyu.ui.screen.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rensario.shengyu.data.MusicDownloader
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readToggle4(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle7(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle10(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle13(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle16(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun downloadCurrent(
    track: Song?,
    context: Context,
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    repository: MusicRepository,
) {
    val item = track
    if (item == null) {
        Toast.makeText(context, "还没有选择歌曲", Toast.LENGTH_SHORT).show()
        return
    }
    if (readToggle16(isDownloading)) {
        Toast.makeText(context, "正在下载中…", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before the coroutine starts, so a second tap during a download hits the guard above and
    // only shows a toast.
    writeToggle17(isDownloading, true)
    Toast.makeText(context, "开始下载：${item.title}", Toast.LENGTH_SHORT).show()
    scope.launch {
        // Resolve the playable URL, then save the file; any failure ends up in the result.
        val result = runCatching {
            // A missing URL becomes a failure whose message the toast shows.
            val url = repository.playUrl(item) ?: error("无法获取播放地址")
            MusicDownloader.download(context, item, url)
        }
        // Runs on success and failure alike, because runCatching turns errors into the result.
        writeToggle17(isDownloading, false)
        // Only successful downloads are recorded.
        if (result.isSuccess) repository.recordDownload(item)
        val message = result.fold(
            onSuccess = { "已保存到 $it" },
            onFailure = { "下载失败：${it.message ?: "未知错误"}" },
        )
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

internal fun seekFromSlider(viewModel: PlayerViewModel, state: State<PlayerUiState>, value: Int) {
    // Seeks only when duration is positive, which avoids dividing by zero; the slider value in
    // seconds becomes a fraction, e.g. 30 of 120 seeks to 0.25.
    if (playerUiState(state).durationSec > 0) {
        viewModel.seekTo(value.toFloat() / playerUiState(state).durationSec)
    }
}

internal fun clearToggle(state: MutableState<Boolean>) {
    writeToggle5(state, false)
}

private fun readSeekPosition(state: MutableState<Float?>): Float? = state.value
