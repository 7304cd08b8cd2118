/*
 * Looks up the newest version again and maps a missing result, newer version or current version
 * onto the update state.
 */
package com.rensario.shengyu.ui.screen.settings

import androidx.compose.runtime.MutableState
import com.rensario.shengyu.data.UpdateChecker

internal suspend fun latestVersionRecheck(versionName: String, updateState: MutableState<UpdateState>) {
    val new = UpdateChecker.latestVersion()
    updateState.value = when {
        new == null -> UpdateState.Failed
        isNewer(new, versionName) -> UpdateState.Newer(new)
        else -> UpdateState.Latest(versionName)
    }
}
