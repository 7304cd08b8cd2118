/*
 * Runs a playlist import through shared Compose state. It resets the flags and streams repository
 * progress into state. On success it closes the dialog and opens the new playlist; on failure it
 * records a message.
 */
package com.rensario.shengyu.ui.screen.library

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rensario.shengyu.data.MusicRepository

/**
 * 导入 URL/id 对应的歌单：透传导入进度；成功后关闭导入框、清空输入、提示导入数量并打开歌单详情，
 * 失败时展示错误信息。
 */
internal suspend fun runPlaylistImport(
    importing: MutableState<Boolean>,
    importError: MutableState<String?>,
    importProgress: MutableState<Pair<Int, Int>>,
    repo: MusicRepository,
    input: String,
    ctx: Context,
    openDetail: (String, String, String) -> Unit,
    showImport: MutableState<Boolean>,
    importText: MutableState<String>
) {
    importing.value = true
    importError.value = null
    // Progress holds a (done, total) pair, and zeroing it clears the numbers from any earlier run.
    importProgress.value = 0 to 0
    runCatching {
        repo.importPlaylist(input) { done, t -> importProgress.value = done to t }
    }.onSuccess { p ->
        importing.value = false
        showImport.value = false
        importText.value = ""
        Toast.makeText(ctx, "已导入 ${p.count} 首", Toast.LENGTH_SHORT).show()
        // Opens the detail page with kind "user", the playlist id as a string, and its name.
        openDetail("user", p.id.toString(), p.name)
    }.onFailure {
        importing.value = false
        // A failure with no message falls back to a fixed prompt.
        importError.value = it.message ?: "导入失败，请检查链接"
    }
}
