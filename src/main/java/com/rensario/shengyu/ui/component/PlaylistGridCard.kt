package com.rensario.shengyu.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/** 歌单网格卡：方形封面 + 名字 + 曲数。 */
@Composable
fun PlaylistGridCard(name: String, songCount: Int, cover: String?, seed: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(LgPalette.card)
            .clickable(onClick = onClick)
            .padding(10.dp),
    ) {
        SongCover(cover, seed, 0.dp, Modifier.fillMaxWidth().aspectRatio(1f), corner = 14.dp)
        Spacer(Modifier.height(8.dp))
        Text(name, style = LgType.title, color = LgPalette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$songCount 首", style = LgType.caption, color = LgPalette.sub)
    }
}
