package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

@Composable
private fun ControlIcon(icon: ImageVector, active: Boolean = false, iconSize: Dp = 20.dp, label: String? = null, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners. The fixed
    // 52 by 48 dp box keeps every tap target the same size whatever iconSize is.
    Column(
        modifier = Modifier
            .width(52.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is also the content description, so a control without one gets no spoken name.
        Icon(icon, contentDescription = label, modifier = Modifier.size(iconSize), tint = if (active) LgPalette.accent else LgPalette.text(0.82f))
        // The label doubles as a small caption under the icon.
        if (label != null) {
            Spacer(Modifier.height(2.dp))
            // Inactive captions are dimmer than the icon (0.45 versus 0.82).
            Text(label, color = if (active) LgPalette.accent else LgPalette.text(0.45f), style = LgType.micro.copy(fontSize = 8.5.sp))
        }
    }
}

// Formats seconds as m:ss, treating negative values as zero.
private fun formatTime(sec: Int): String = "%d:%02d".format(sec.coerceAtLeast(0) / 60, sec.coerceAtLeast(0) % 60)
