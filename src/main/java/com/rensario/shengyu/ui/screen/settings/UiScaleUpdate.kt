/*
 * Forwards the chosen UI scale factor unchanged to the repository's setter.
 */
package com.rensario.shengyu.ui.screen.settings

import com.rensario.shengyu.data.MusicRepository

internal suspend fun uiScaleUpdate(repo: MusicRepository, scale: Float) {
    repo.setUiScale(scale)
}
