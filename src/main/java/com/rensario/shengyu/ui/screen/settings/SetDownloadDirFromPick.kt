/*
 * Stores the picked directory URI in the repository as its string form, then shows a short toast
 * confirming the update.
 */
package com.rensario.shengyu.ui.screen.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.rensario.shengyu.data.MusicRepository

internal suspend fun setDownloadDirFromPick(repo: MusicRepository, uri: Uri, ctx: Context) {
    repo.setDownloadDir(uri.toString())
    Toast.makeText(
        ctx,
        "下载目录已更新",
        Toast.LENGTH_SHORT
    ).show()
}
