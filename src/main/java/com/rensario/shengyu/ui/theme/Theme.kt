package com.rensario.shengyu.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** 主题模式：0 浅色，1 跟随系统（默认），2 深色。 */
@Composable
fun resolveDarkTheme(themeMode: Int): Boolean = when (themeMode) {
    0 -> false
    2 -> true
    else -> isSystemInDarkTheme()
}

/** Material 主题取极光调色板；同时把深浅色同步给 [LgPalette]。 */
@Composable
fun LuguangTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    LgPalette.isDark = darkTheme
    val colors = if (darkTheme) {
        darkColorScheme(
            primary = LgPalette.accent, secondary = LgPalette.gradB, background = LgPalette.bg,
            surface = LgPalette.cardSolid, onBackground = LgPalette.ink, onSurface = LgPalette.ink,
            error = LgPalette.danger,
        )
    } else {
        lightColorScheme(
            primary = LgPalette.accent, secondary = LgPalette.gradB, background = LgPalette.bg,
            surface = LgPalette.cardSolid, onBackground = LgPalette.ink, onSurface = LgPalette.ink,
            error = LgPalette.danger,
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
