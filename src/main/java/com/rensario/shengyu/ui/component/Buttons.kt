package com.rensario.shengyu.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/** 胶囊按钮：[primary] 为品牌渐变白字，否则玻璃底墨色字。 */
@Composable
fun PillButton(
    text: String,
    primary: Boolean,
    leadingIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    val fg = if (primary) Color.White else LgPalette.ink
    Row(
        modifier
            .height(40.dp)
            .clip(shape)
            .then(if (primary) Modifier.background(LgPalette.brandBrush()) else Modifier.background(LgPalette.glass(0.10f)))
            .border(1.dp, if (primary) Color.Transparent else LgPalette.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, null, tint = fg, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = LgType.title.copy(fontSize = LgType.body.fontSize), color = fg)
    }
}

/** 圆形玻璃图标按钮。 */
@Composable
fun GlassCircleButton(icon: ImageVector, size: Dp, cornerRadius: Dp, onClick: () -> Unit) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .background(LgPalette.glass(0.10f))
            .border(1.dp, LgPalette.line, RoundedCornerShape(cornerRadius))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Callers give no label, so the icon's own name ("Shuffle", "MoreVert") is read out.
        Icon(icon, icon.name.substringAfterLast('.'), tint = LgPalette.ink, modifier = Modifier.size(size * 0.5f))
    }
}

/** 分类胶囊：选中为强调色底白字。 */
@Composable
fun CategoryPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LgPalette.accent else LgPalette.glass(0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(label, style = LgType.bodySm, color = if (selected) LgPalette.bg else LgPalette.sub)
    }
}
