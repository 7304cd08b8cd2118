package com.rensario.shengyu.ui.screen.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.component.ScreenHeader
import com.rensario.shengyu.ui.theme.LgPalette

/**
 * A utility class that keeps track of the [ComposableLambda] instances for composable functions and
 * simplifies their management.
 */
internal object ComposableSingletonsLibraryScreen {

  /** 音乐库页顶部标题。 */
  @JvmField
  val libraryHeaderItem: @Composable LazyItemScope.() -> Unit = {
     ScreenHeader("本地音乐库", "我的", Modifier, 36.dp, 26.sp)
  }

  /** 底部弹层顶端的拖动把手。 */
  @JvmField
  val sheetDragHandle: @Composable () -> Unit = {
     Box(
        Modifier
           .padding(top = 10.dp, bottom = 6.dp)
           .size(36.dp, 4.dp)
           .clip(RoundedCornerShape(50))
           .background(LgPalette.line)
     )
  }
}
