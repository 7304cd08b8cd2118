/*
 * Forwards the chosen theme mode value unchanged to the repository's setter.
 */
package com.rensario.shengyu.ui.screen.settings

import com.rensario.shengyu.data.MusicRepository

internal suspend fun themeModeUpdate(repo: MusicRepository, mode: Int) {
    repo.setThemeMode(mode)
}
