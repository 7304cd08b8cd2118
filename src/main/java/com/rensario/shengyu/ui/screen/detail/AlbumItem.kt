/*
 * Draws one album tile in a lazy list. invoke takes the album at the given index and shows its
 * picture when one is set, or a generated cover otherwise. Below the image it shows the name and
 * the song count. Tapping the tile passes the album to onOpenAlbum.
 */
package com.rensario.shengyu.ui.screen.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.rensario.shengyu.data.remote.AlbumHit
import com.rensario.shengyu.ui.component.SongCover
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType

/**
 * Holds the album list and the tap callback. invoke has the per-item content shape, so one
 * instance can draw any index.
 */
private class AlbumItem(
    private val items: List<AlbumHit>,
    private val onOpenAlbum: (AlbumHit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the list's item count has to match items.size.
        val album = items[index]
        Column(
            modifier = Modifier
                .width(104.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { onOpenAlbum(album) }
                .padding(bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank or empty picture URL falls back to the generated cover.
            if (album.pic.isNotBlank()) {
                AsyncImage(
                    model = album.pic,
                    contentDescription = null,
                    modifier = Modifier
                        .size(104.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                SongCover(
                    url = null,
                    seed = album.name.hashCode(),
                    size = 104.dp,
                    corner = 16.dp,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // One line with an ellipsis keeps long names from making a tile taller.
            Text(
                text = album.name,
                style = LgType.caption.copy(fontSize = 11.5.sp),
                color = LgPalette.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows album.size with a fixed suffix. Unlike the name, this line has no line limit.
            Text(
                text = "${album.size} 首",
                style = LgType.micro.copy(fontSize = 9.5.sp),
                color = LgPalette.sub,
            )
        }
    }
}
