package com.rensario.shengyu.ui.screen.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

// Minute picker: the minutes readout, the slider, and the row of preset buttons.
@Composable
private fun ColumnScope.durationContent(state: MutableState<Int>) {
    val minutes = selectedMinutes(state)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "$minutes 分钟",
                color = LgPalette.ink,
                style = LgType.title.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            // The weighted spacer pushes the range caption to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                text = "5 - 120 分钟",
                color = LgPalette.sub,
                style = LgType.caption.copy(fontSize = 11.sp),
            )
        }

        // The 22 inner steps plus both ends give 24 stops, so the 115-minute range splits into 23
        // gaps of 5 minutes. Tick colors are transparent, so the thumb still snaps but no marks
        // are drawn.
        Slider(
            value = minutes.toFloat(),
            onValueChange = { onSliderChange(state, it) },
            valueRange = 5f..120f,
            steps = 22, // 5..120，每 5 分钟一档
            colors = SliderDefaults.colors(
                activeTrackColor = LgPalette.gradA,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = LgPalette.lineAt(0.18f),
                inactiveTickColor = Color.Transparent,
                thumbColor = LgPalette.accentSoft,
            ),
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every preset is a multiple of 5 between 5 and 120, so each is also a slider stop.
            PRESETS.forEach { preset: Int ->
                val selected = minutes == preset
                // The equal weights split the row width evenly across the four presets.
                // RoundedCornerShape(50) is a percentage, giving a pill shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) LgPalette.select else LgPalette.glass(0.07f))
                        .border(
                            0.8.dp,
                            if (selected) LgPalette.accentSoft.copy(alpha = 0.35f) else LgPalette.line,
                            RoundedCornerShape(50),
                        )
                        .clickable { onPresetClick(preset, state) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        preset.toString(),
                        color = if (selected) LgPalette.accent else LgPalette.sub,
                        style = LgType.caption.copy(fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/**
 * The highlight is an exact match only, so slider values between presets highlight no button.
 */
private val PRESETS = listOf(15, 30, 60, 120)
