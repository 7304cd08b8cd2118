package com.rensario.shengyu.ui.screen.settings

import android.content.Context

internal suspend fun clearImageCache(ctx: Context) {
    // Either cache may be absent; a null cache is skipped silently.
    coil.Coil.imageLoader(ctx).memoryCache?.clear()
    coil.Coil.imageLoader(ctx).diskCache?.clear()
}
