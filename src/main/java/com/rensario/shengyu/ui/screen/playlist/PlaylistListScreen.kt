/*
 * Shows the user's playlists as a two-column grid inside one lazy list, topped by a back button, a
 * playlist count, a heading and a "新建" button. Playlists and cover images come from the shared
 * MusicRepository as lifecycle-aware state, so the grid recomposes whenever either source emits.
 * Tapping a card calls openDetail with kind "user", the playlist id as text, and its name. A local
 * flag shows the creation dialog. Confirming a non-blank name launches repo.createPlaylist in the
 * screen's coroutine scope.
 */
package com.rensario.shengyu.ui.screen.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.component.GlassCircleButton
import com.rensario.shengyu.ui.component.GlassDialog
import com.rensario.shengyu.ui.component.GlassTextField
import com.rensario.shengyu.ui.component.PlaylistGridCard
import com.rensario.shengyu.ui.component.topInset
import com.rensario.shengyu.ui.theme.LgPalette
import com.rensario.shengyu.ui.theme.LgType
import kotlinx.coroutines.launch

/**
 * 我的歌单（子页）：2 列网格 + 右上"新建"按钮。
 */
@Composable
fun PlaylistListScreen(
    onBack: () -> Unit,
    openDetail: (kind: String, key: String, name: String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions rather than calling get on
    // every recomposition.
    val repo = remember { MusicRepository.get(context) }
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value, so
    // the grid never shows a list older than the repository's current one.
    val playlists by repo.playlists.collectAsStateWithLifecycle()
    // The covers map is looked up by song id further down, so a missing key just means no cover
    // for that card.
    val covers by repo.covers.collectAsStateWithLifecycle()
    // This scope is tied to the composition, so a createPlaylist call still running when the
    // screen leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // Both values use remember rather than rememberSaveable, so an open dialog and a typed name do
    // not survive a configuration change.
    var dialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }

    // The top padding adds 6dp below the inset from topInset(), so the back button clears the
    // status area; the 60dp bottom padding leaves space after the last row.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = topInset() + 6.dp,
            end = 16.dp,
            bottom = 60.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassCircleButton(Icons.Rounded.ArrowBack, 36.dp, 18.dp, onClick = onBack)
                Spacer(Modifier.weight(1f))
                // The count is the full playlist list size, not the number of grid rows.
                Text(
                    "${playlists.size} 个歌单",
                    color = LgPalette.sub,
                    style = LgType.caption.copy(fontSize = 11.sp)
                )
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "本地音乐库",
                        color = LgPalette.sub,
                        style = LgType.caption.copy(fontSize = 11.5.sp, letterSpacing = 0.4.sp)
                    )
                    Spacer(Modifier.height(2.dp))
                    Text("我的歌单", color = LgPalette.ink, style = LgType.display.copy(fontSize = 28.sp, lineHeight = 34.sp))
                }
                // clip comes before clickable so the ripple follows the pill shape, and padding
                // comes after it so the whole padded pill is tappable.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(LgPalette.select)
                        .clickable { dialog = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Add, null, Modifier.size(14.dp), tint = LgPalette.accent)
                    Spacer(Modifier.width(4.dp))
                    Text("新建", color = LgPalette.accent, style = LgType.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium))
                }
            }
        }

        // With no playlists, a single card with its own create button replaces the grid; it sets
        // the same dialog flag as the header button.
        if (playlists.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(LgPalette.card)
                        .border(0.8.dp, LgPalette.line, RoundedCornerShape(20.dp))
                        .padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("还没有创建歌单", color = LgPalette.sub, style = LgType.body.copy(fontSize = 13.sp))
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "新建歌单",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(LgPalette.select)
                            .clickable { dialog = true }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = LgPalette.accent,
                        style = LgType.caption.copy(fontSize = 12.sp)
                    )
                }
            }
        } else {
            // The row count is the ceiling of size / 2: for 5 playlists, (5 + 1) / 2 = 3 rows
            // covering indices 0–4.
            items((playlists.size + 1) / 2) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The left cell takes the even index. The cover is the last song's entry in
                    // covers and stays null for an empty playlist. The seed is the name's
                    // hashCode, so two playlists with the same name get the same seed.
                    val a = playlists.getOrNull(row * 2)
                    a?.let {
                        PlaylistGridCard(
                            name = it.name,
                            songCount = it.songs.size,
                            cover = it.songs.lastOrNull()?.let { s -> covers[s.id] },
                            seed = it.name.hashCode(),
                            modifier = Modifier.weight(1f),
                            onClick = { openDetail("user", it.id.toString(), it.name) }
                        )
                    } ?: Spacer(modifier = Modifier.weight(1f))
                    // The right cell takes the odd index. On the last row of an odd-sized list,
                    // for example index 5 of 5 playlists, getOrNull gives null and a weighted
                    // Spacer keeps the lone card at half width.
                    val b = playlists.getOrNull(row * 2 + 1)
                    b?.let {
                        PlaylistGridCard(
                            name = it.name,
                            songCount = it.songs.size,
                            cover = it.songs.lastOrNull()?.let { s -> covers[s.id] },
                            seed = it.name.hashCode(),
                            modifier = Modifier.weight(1f),
                            onClick = { openDetail("user", it.id.toString(), it.name) }
                        )
                    } ?: Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }

    if (dialog) {
        // Cancel and dismiss only hide the dialog and keep newName, so the text is still there
        // when the dialog opens again.
        GlassDialog(
            title = "新建歌单",
            primary = "创建",
            onPrimary = {
                val n = newName.trim()
                if (n.isNotEmpty()) {
                    // The launch is not awaited, so the dialog closes at once while creation runs
                    // in the background. A blank or all-whitespace name fails the check above, and
                    // the dialog stays open unchanged.
                    scope.launch { repo.createPlaylist(n) }
                    // The name is cleared only after a successful submit, so the next dialog
                    // starts empty.
                    newName = ""
                    dialog = false
                }
            },
            onSecondary = { dialog = false },
            message = "创建一个只属于你的歌单，之后可在歌曲菜单中添加到歌单。",
            secondary = "取消",
            onDismiss = { dialog = false },
            icon = Icons.Rounded.Add,
            destructive = false
        ) {
            // The field is fully controlled: each edit writes newName, and the trimmed value is
            // what onPrimary submits.
            GlassTextField(value = newName, onValueChange = { newName = it }, label = "歌单名称")
        }
    }
}
