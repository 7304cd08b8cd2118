/*
 * Passes null to the repository to clear the chosen download directory, then confirms with a short
 * toast.
 */
package com.rensario.shengyu.ui.screen.settings

import android.content.Context
import android.widget.Toast

import com.rensario.shengyu.data.MusicRepository

internal suspend fun resetDownloadDir(repo: MusicRepository, ctx: Context) {
    repo.setDownloadDir(null)
    Toast.makeText(
        ctx,
        "已恢复默认目录",
        Toast.LENGTH_SHORT
    ).show()
}
