/*
 * Reads Coil's disk cache size, or 0L when no disk cache exists.
 */
package com.rensario.shengyu.ui.screen.settings

import android.content.Context
import coil.Coil

internal suspend fun cacheSizeReader(ctx: Context) = Coil.imageLoader(ctx).diskCache?.size ?: 0L
