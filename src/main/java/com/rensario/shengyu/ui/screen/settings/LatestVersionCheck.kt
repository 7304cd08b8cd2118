package com.rensario.shengyu.ui.screen.settings

import androidx.compose.runtime.MutableState

internal suspend fun latestVersionCheck(versionName: String, updateState: MutableState<UpdateState>) {
    val new = com.rensario.shengyu.data.UpdateChecker.latestVersion()
    // Null is checked first, so isNewer only ever sees a non-null version.
    updateState.value = when {
            new == null -> UpdateState.Failed
            isNewer(new, versionName) -> UpdateState.Newer(new)
            else -> UpdateState.Latest(versionName)
        }
}
