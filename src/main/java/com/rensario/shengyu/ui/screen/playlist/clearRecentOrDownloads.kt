/*
 * Clears either recent plays or download records in the repository, then shows a short toast
 * naming what was cleared.
 */
package com.rensario.shengyu.ui.screen.playlist

import android.content.Context
import android.widget.Toast
import com.rensario.shengyu.data.MusicRepository

suspend fun clearRecentOrDownloads(
    kind: String,
    repo: MusicRepository,
    ctx: Context,
) {
    // Any kind other than "recent" clears downloads.
    if (kind == "recent") {
        repo.clearRecent()
        Toast.makeText(ctx, "已清空最近播放", Toast.LENGTH_SHORT).show()
    } else {
        repo.clearDownloads()
        Toast.makeText(ctx, "已清空下载记录（本地文件保留）", Toast.LENGTH_SHORT).show()
    }
}
