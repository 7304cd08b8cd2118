package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/**
 * A fixed 58 by 52 dp cell. It is tinted only when active and is transparent otherwise.
 */
@Composable
private fun BarItem(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable, so both the active tint and the press ripple
    // follow the 18 dp rounded corners.
    Column(
        modifier = Modifier
            .width(58.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (active) LgPalette.accentSoft.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the content description, so screen readers announce the icon with
        // the same text.
        Icon(icon, label, Modifier.size(20.dp),
            tint = if (active) LgPalette.accent else LgPalette.sub)
        Spacer(Modifier.height(3.dp))
        Text(label, color = if (active) LgPalette.accent else LgPalette.text(0.55f),
            style = LgType.micro.copy(fontSize = 9.sp))
    }
}

/**
 * This uses the same cell size and active tint as BarItem, so the two line up in one bar. The
 * badge and label keep fixed colors whatever active is.
 */
@Composable
private fun QualityBarItem(active: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(58.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (active) LgPalette.accentSoft.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Border draws its stroke after the content, so the gradient outline sits on top of the
        // 0.1 alpha fill.
        Box(
            Modifier
                .size(width = 26.dp, height = 18.dp)
                .clip(RoundedCornerShape(6.dp))
                .border(
                    0.8.dp,
                    Brush.linearGradient(listOf(LgPalette.gradA, LgPalette.gradB)),
                    RoundedCornerShape(6.dp),
                )
                .background(LgPalette.accentSoft.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("SQ", color = LgPalette.accent,
                style = LgType.micro.copy(fontSize = 8.sp, fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.height(3.dp))
        Text("无损", color = LgPalette.text(0.55f),
            style = LgType.micro.copy(fontSize = 9.sp))
    }
}
