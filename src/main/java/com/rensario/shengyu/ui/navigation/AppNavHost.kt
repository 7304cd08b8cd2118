/*
 * Builds the main tab screen: a four-page swipeable pager with a bottom bar, plus full-screen
 * overlays drawn on top of it. A single nullable overlay state decides which full-screen page
 * covers the tabs. Sub-pages record where they were opened from, so both system back and their own
 * back callbacks step back one level instead of closing everything. The bottom bar reads player
 * state and cached cover URLs to show a mini player above the nav bar. It then fills the area
 * under the system navigation bar with a solid block sized from the window insets.
 */
package com.rensario.shengyu.ui.navigation

import android.os.Build
import android.view.WindowInsets
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.component.GlassNavBar
import com.rensario.shengyu.ui.component.LgBackground
import com.rensario.shengyu.ui.component.MiniPlayerBar
import com.rensario.shengyu.ui.screen.detail.EntityDetailScreen
import com.rensario.shengyu.ui.screen.home.HomeScreen
import com.rensario.shengyu.ui.screen.library.LibraryScreen
import com.rensario.shengyu.ui.screen.player.PlayerScreen
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.screen.playlist.PlaylistDetailScreen
import com.rensario.shengyu.ui.screen.playlist.PlaylistListScreen
import com.rensario.shengyu.ui.screen.search.SearchScreen
import com.rensario.shengyu.ui.screen.trending.TrendingScreen
import com.rensario.shengyu.ui.theme.LgPalette
import kotlinx.coroutines.launch

/** 底部导航 tab 容器：HorizontalPager（可左右滑切页）+ 液态玻璃栏 + mini 播放条。 */
@Composable
fun TabContainer(
    playerVm: PlayerViewModel,
    onOpenDoc: (Int) -> Unit = {},
    onOpenSettings: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The page count of 4 matches the branches 0..3 in the pager's when.
    val pager = rememberPagerState(pageCount = { 4 })
    val scope = rememberCoroutineScope()
    /** 叠在 tab 之上的全屏页：播放页 / 歌单列表页 / 详情子页 */
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    val openPlayer: () -> Unit = { overlay = Overlay.Player }
    val openDetail: (String, String, String) -> Unit = { k, id, t -> overlay = Overlay.Detail(k, id, t) }
    // animateScrollToPage suspends, so tab switches from the nav bar and the Home screen launch in
    // this composition-bound scope.
    val goTab: (Int) -> Unit = { i -> scope.launch { pager.animateScrollToPage(i) } }

    // Enabled only while an overlay is shown; otherwise back falls through to default handling.
    // Each press goes back one step. A Detail opened from the playlist list returns to Playlists.
    // Artist, Album and Playlist pages return to their recorded from. Player and Playlists close.
    // Example: artist page, then album: back gives the ArtistPage, then its own from.
    BackHandler(enabled = overlay != null) {
        overlay = when (val o = overlay) {
            is Overlay.Detail -> if (o.fromPlaylists) Overlay.Playlists else null
            is Overlay.ArtistPage -> o.from
            is Overlay.AlbumPage -> o.from
            is Overlay.PlaylistPage -> o.from
            else -> null
        }
    }

    // The overlay is composed after LgBackground in the same Box, so it draws over the pager and
    // bottom bar, which stay composed underneath.
    Box(modifier = modifier.fillMaxSize()) {
        LgBackground {
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                when (page) {
                    0 -> HomeScreen(playerVm, openPlayer, goTab, openDetail)
                    1 -> TrendingScreen(playerVm, openPlayer, openDetail)
                    // Search hits open entity pages as overlays without passing a from value.
                    2 -> SearchScreen(playerVm, openPlayer,
                        { hit -> overlay = Overlay.ArtistPage(hit.id, hit.name, hit.pic) },
                        { hit -> overlay = Overlay.AlbumPage(hit.id, hit.name, hit.pic) },
                        { hit -> overlay = Overlay.PlaylistPage(hit.id, hit.name, hit.pic) })
                    3 -> LibraryScreen(playerVm, openPlayer, openDetail, onOpenSettings,
                        { overlay = Overlay.Playlists })
                    else -> {}
                }
            }

            BottomBar(
                playerVm = playerVm,
                pager = pager,
                openPlayer = openPlayer,
                goTab = goTab,
                bottomInsetDp = bottomInset(),
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Every overlay except Player wraps its screen in its own LgBackground so it fully hides
        // the tabs.
        when (val o = overlay) {
            is Overlay.Player -> PlayerScreen(playerVm, onBack = { overlay = null })
            is Overlay.Playlists -> LgBackground {
                PlaylistListScreen({ overlay = null },
                    { k, id, t -> overlay = Overlay.Detail(k, id, t, fromPlaylists = true) })
            }
            is Overlay.Detail -> LgBackground {
                // This back callback applies the same rule as the BackHandler for Detail, so
                // on-screen back and system back land on the same page.
                PlaylistDetailScreen(o.kind, o.id, o.title, playerVm,
                    { overlay = if (o.fromPlaylists) Overlay.Playlists else null }, openPlayer)
            }
            is Overlay.ArtistPage -> LgBackground {
                // An album opened here gets from = this artist page, building a chain that back
                // unwinds one level at a time.
                EntityDetailScreen("artist", o.id, o.name, o.pic, playerVm, openPlayer,
                    { overlay = o.from },
                    { a -> overlay = Overlay.AlbumPage(a.id, a.name, a.pic, from = o) })
            }
            is Overlay.AlbumPage -> LgBackground {
                EntityDetailScreen("album", o.id, o.name, o.pic, playerVm, openPlayer,
                    { overlay = o.from })
            }
            is Overlay.PlaylistPage -> LgBackground {
                EntityDetailScreen("playlist", o.id, o.name, o.pic, playerVm, openPlayer,
                    { overlay = o.from })
            }
            null -> {}
        }
    }
}

@Composable
private fun BottomBar(
    playerVm: PlayerViewModel,
    pager: PagerState,
    openPlayer: () -> Unit,
    goTab: (Int) -> Unit,
    bottomInsetDp: Dp,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected lifecycle-aware, so UI updates pause while the lifecycle is below
    // STARTED.
    val s by playerVm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // remember keeps one repository lookup for as long as this bar stays in composition.
    val repo = remember { MusicRepository.get(context) }
    val covers by repo.covers.collectAsStateWithLifecycle()
    // 实底至少留 26dp
    val barInset = if (bottomInsetDp <= 26.dp) 26.dp else bottomInsetDp
    // barInset floors the inset at 26dp: 0dp or 20dp becomes 26dp, and 48dp stays 48dp. The
    // gradient fades from transparent to bgMid so tab content scrolling under the bar fades out.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(Color.Transparent, LgPalette.bgMid.copy(alpha = 0.90f), LgPalette.bgMid))
            )
            .padding(start = 14.dp, end = 14.dp, bottom = 4.dp),
    ) {
        if (s.hasSong) {
            // coverUrl is null when there is no current song or no cached cover for its id.
            // coverKey uses Kotlin's nullable hashCode, so a missing title gives 0.
            MiniPlayerBar(
                title = s.current?.title ?: "",
                artist = s.current?.artist ?: "",
                coverUrl = s.current?.let { covers[it.id] },
                coverKey = s.current?.title.hashCode(),
                isPlaying = s.isPlaying,
                progress = s.progress,
                onOpen = openPlayer,
                onToggle = playerVm::toggle,
                onNext = playerVm::next,
                onPrevious = playerVm::previous,
            )
            Spacer(Modifier.height(8.dp))
        }
        // selected follows pager.currentPage, so the bar stays correct whether the page changed by
        // swipe or by tap.
        GlassNavBar(selected = pager.currentPage, onSelect = goTab)
        // 液态玻璃条是半透明的，它底下会透到沉浸式导航栏——补一层实底吃掉导航条区
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(barInset)
                .background(LgPalette.bgBottom),
        )
    }
}

/** 导航条占位高度，补实底把玻璃栏下方的透视挡住 */
@Composable
private fun bottomInset(): Dp {
    val density = LocalDensity.current
    val view = LocalView.current
    // rootWindowInsets is null before the view is attached, and then 0dp is returned. The value is
    // read during composition without being observed, so it only refreshes on recomposition.
    val bottom = view.rootWindowInsets?.let { insets ->
        if (Build.VERSION.SDK_INT >= 30)
            // On API 30+ only navigation-bar insets count. Older versions use
            // systemWindowInsetBottom, which covers all system window insets at the bottom.
            insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        else
            @Suppress("DEPRECATION") insets.systemWindowInsetBottom
    } ?: return 0.dp
    // Insets are in pixels and are converted with the current density. For example, 126 px at
    // density 3.0 gives 42dp.
    return with(density) { bottom.toDp() }
}
