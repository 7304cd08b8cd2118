/*
 * Fetches the latest published version and sets the update state to Failed, Newer or Latest.
 */
package com.rensario.shengyu.ui.screen.settings

import androidx.compose.runtime.MutableState
import com.rensario.shengyu.data.UpdateChecker

internal suspend fun latestVersionCheck(versionName: String, updateState: MutableState<UpdateState>) {
    val new = UpdateChecker.latestVersion()
    updateState.value = when {
        // A null result from the checker counts as a failed lookup.
        new == null -> UpdateState.Failed
        isNewer(new, versionName) -> UpdateState.Newer(new)
        else -> UpdateState.Latest(versionName)
    }
}
