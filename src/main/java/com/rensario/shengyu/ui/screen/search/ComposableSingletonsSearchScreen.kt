/*
 * Holds two composable lambdas for items of a lazy list on the search screen, one for the header
 * and one for the hot-search title, each created once when the object loads.
 */
@file:Suppress("unused")

package com.rensario.shengyu.ui.screen.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.component.ScreenHeader
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

internal object ComposableSingletonsSearchScreen {
    val searchHeaderItem: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            ScreenHeader("找到你想听的", "搜索", topPadding = 36.dp)
        }

    /**
     * The title's style keeps LgType.section but overrides its font size to 17sp through copy.
     */
    val hotSearchTitleItem: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Text(
                text = "热搜榜",
                modifier = Modifier.padding(top = 6.dp),
                color = LgPalette.ink,
                style = LgType.section.copy(fontSize = 17.sp),
            )
        }
}
