/*
 * Holds one composable item per settings section, each a LazyItemScope lambda that draws a
 * SectionLabel with a fixed string.
 */
package com.rensario.shengyu.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each field is set once when the object first loads, so every use gets the same lambda instance.
 */
internal object ComposableSingletonsSettingsScreen {
  internal val themeSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("\u901a\u7528")
  }

  internal val uiScaleSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("\u754c\u9762")
  }

  internal val downloadSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("\u4e0b\u8f7d")
  }

  internal val cacheAndVersionSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("\u5173\u4e8e")
  }

  internal val legalSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("\u6761\u6b3e")
  }
}
