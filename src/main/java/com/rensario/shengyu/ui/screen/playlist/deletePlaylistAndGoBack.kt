/*
 * Deletes the playlist, then calls onBack; if the delete throws, navigation is skipped.
 */
package com.rensario.shengyu.ui.screen.playlist

import com.rensario.shengyu.data.MusicRepository

suspend fun deletePlaylistAndGoBack(
    repo: MusicRepository,
    pid: Long,
    onBack: () -> Unit,
) {
    repo.deletePlaylist(pid)
    onBack()
}
