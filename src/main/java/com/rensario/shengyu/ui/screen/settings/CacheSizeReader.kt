package com.rensario.shengyu.ui.screen.settings

import android.content.Context

/**
 * Reports zero bytes when no disk cache is configured.
 */
internal suspend fun cacheSizeReader(ctx: Context) = coil.Coil.imageLoader(ctx).diskCache?.size ?: 0L
