package com.rensario.shengyu.ui.screen.settings

import android.content.Context

import com.rensario.shengyu.data.MusicRepository

internal suspend fun resetDownloadDir(repo: MusicRepository, ctx: Context) {
                        // Null clears the custom directory, which the toast reports as restoring
                        // the default.
                        repo.setDownloadDir(null)
                        android.widget.Toast.makeText(
                            ctx,
                            "已恢复默认目录",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
