/*
 * Forwards a playlist name to the repository and suspends until creation returns.
 */
package com.rensario.shengyu.ui.screen.library

import com.rensario.shengyu.data.MusicRepository

/**
 * 通过仓储创建指定名称的歌单。
 */
internal suspend fun createPlaylistFromName(repo: MusicRepository, name: String) {
    repo.createPlaylist(name)
}
