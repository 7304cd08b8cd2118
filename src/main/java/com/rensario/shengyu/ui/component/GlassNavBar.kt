package com.rensario.shengyu.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/** TabContainer 的四页，顺序与 pager 一致。 */
private val Tabs = listOf(
    TabItem("首页", Icons.Outlined.Home, Icons.Rounded.Home),
    TabItem("热歌", Icons.Outlined.Whatshot, Icons.Rounded.Whatshot),
    TabItem("搜索", Icons.Outlined.Search, Icons.Rounded.Search),
    TabItem("我的", Icons.Outlined.LibraryMusic, Icons.Rounded.LibraryMusic),
)

/** 底部玻璃导航条。 */
@Composable
fun GlassNavBar(selected: Int, onSelect: (Int) -> Unit) {
    val shape = RoundedCornerShape(26.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .height(60.dp)
            .clip(shape)
            .background(LgPalette.navBg)
            .border(1.dp, LgPalette.line, shape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tabs.forEachIndexed { i, tab ->
            val on = i == selected
            Column(
                Modifier.weight(1f).clickable { onSelect(i) }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(if (on) tab.selectedIcon else tab.icon, null, tint = if (on) LgPalette.accent else LgPalette.sub, modifier = Modifier.size(22.dp))
                Text(tab.label, style = LgType.micro, color = if (on) LgPalette.accent else LgPalette.sub)
            }
        }
    }
}
