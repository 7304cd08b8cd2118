/*
 * Clears the image cache, then resets the clearing flag, refreshes the shown cache size and shows
 * a toast.
 */
package com.rensario.shengyu.ui.screen.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndNotify(clearing: MutableState<Boolean>, scope: CoroutineScope, cacheText: MutableState<String>, ctx: Context) {
    // Only the deletion runs on IO; the steps below run back on the caller's dispatcher.
    withContext(Dispatchers.IO) { clearImageCache(ctx) }
    clearing.value = false
    readCache(scope, cacheText, ctx)
    Toast.makeText(
        ctx,
        "缓存已清除",
        Toast.LENGTH_SHORT
    ).show()
}
