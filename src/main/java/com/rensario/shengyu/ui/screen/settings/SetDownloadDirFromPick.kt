package com.rensario.shengyu.ui.screen.settings

import android.content.Context

import com.rensario.shengyu.data.MusicRepository

internal suspend fun setDownloadDirFromPick(repo: MusicRepository, uri: android.net.Uri, ctx: Context) {
                    // The picked URI is stored as its string form; storing null resets to the
                    // default.
                    repo.setDownloadDir(uri.toString())
                    android.widget.Toast.makeText(
                        ctx,
                        "下载目录已更新",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
            }
