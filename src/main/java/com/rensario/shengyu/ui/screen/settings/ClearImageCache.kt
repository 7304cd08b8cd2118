/*
 * Empties Coil's memory and disk image caches, skipping either one that is absent.
 */
package com.rensario.shengyu.ui.screen.settings

import android.content.Context
import coil.Coil

internal suspend fun clearImageCache(ctx: Context) {
    Coil.imageLoader(ctx).memoryCache?.clear()
    Coil.imageLoader(ctx).diskCache?.clear()
}
