/*
 * Defines three reusable lazy-list item bodies for the detail screen, each typed as a
 * LazyItemScope lambda so it can be passed directly as item content: a fixed gap, an album section
 * heading and an empty-state message.
 */
package com.rensario.shengyu.ui.screen.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * Keeps the section style but overrides its size to 17.sp; the 16dp top and 4dp bottom padding set
 * the heading closer to the items below it.
 */
internal val albumTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text("专辑", style = LgType.section.copy(fontSize = 17.sp), color = LgPalette.ink, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

/**
 * fillMaxWidth is what lets TextAlign.Center center the message across the whole list instead of
 * within the text's own width.
 */
internal val emptyTextItem: @Composable LazyItemScope.() -> Unit = {
    Text("暂时没有加载到内容", style = LgType.bodySm, color = LgPalette.text(0.62f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp))
}
