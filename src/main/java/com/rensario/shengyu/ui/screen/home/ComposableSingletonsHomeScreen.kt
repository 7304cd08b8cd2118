/*
 * Keeps the home screen's lazy-list item lambdas in one object, so each lambda instance is created
 * once: a greeting header and a 4dp spacer.
 */
package com.rensario.shengyu.ui.screen.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rensario.shengyu.ui.component.ScreenHeader

internal object ComposableSingletonsHomeScreen {

  /** 首页顶部标题：问候语只在首次组合时计算一次。 */
  @JvmField
  val greetingHeaderItem: @Composable LazyItemScope.() -> Unit = {
     val greeting = remember { greetingText() }
     ScreenHeader(greeting, "声屿")
  }

  /** 列表项之间的 4dp 间隔。 */
  @JvmField
  val spacerItem: @Composable LazyItemScope.() -> Unit = {
     Spacer(Modifier.height(4.dp))
  }
}
