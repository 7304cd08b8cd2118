/*
 * Drives the library tab and the playlist pages through MainActivity. FreshApp runs first, so the
 * stub server is up and the agreement is given before the activity starts. Screen actions go
 * through the shared tap and wait helpers, and most results are then confirmed in the repository's
 * playlists and favorites. Data the pages need is seeded straight through the repository before
 * the first tap.
 */
package com.rensario.shengyu.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 6 and 7: the library tab and the playlist pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LibraryTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    private val repo get() = MusicRepository.get(ApplicationProvider.getApplicationContext())

    /**
     * Ids take the netease_ prefix on the remote id, and the remote source is netease, so the
     * player can resolve these songs against the stub.
     */
    private fun song(id: String, title: String, artist: String) =
        Song("netease_$id", title, artist, "gradient_1", remoteId = id, remoteSource = "netease")

    private fun type(text: String) {
        // Targets the single node with a text action; the call fails if the screen shows none or
        // more than one.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.waitForIdle()
    }

    @Test
    fun libraryCreatesAndImportsPlaylistsAndOpensSettings() {
        compose.tap("我的")
        compose.waitForText("本地音乐库")
        compose.tap("新建歌单")
        type("通勤")
        compose.tap("创建")
        // Creation is checked in the repository's playlists, not on screen.
        compose.waitUntil(5_000) { repo.playlists.value.any { it.name == "通勤" } }

        compose.tap("导入歌单")
        type("这不是链接")
        compose.tap("导入")
        // Matched as a substring because the shown error may hold more than this text.
        compose.waitForText("无法识别歌单链接", substring = true)

        compose.tap("导入歌单")
        compose.onNode(hasSetTextAction()).performTextInput("https://music.163.com/#/playlist?id=24381616")
        compose.tap("导入")
        // The imported list opens at once.
        compose.waitForText("4 首 · 声屿精选")
        // The import count appears as a toast as well as on the opened page.
        assertEquals("已导入 4 首", ShadowToast.getTextOfLatestToast())
        compose.back()
        compose.waitForText("晴天里的周杰伦")

        compose.tapDescription("Settings")
        compose.waitForText("设置")
    }

    @Test
    fun playlistPagesPlayLikeClearAndDelete() {
        // The repository calls suspend, so they run under runBlocking before the first tap.
        runBlocking {
            repo.toggleFavorite(song("65538", "浮夸", "陈奕迅"))
            repo.recordRecent(song("186016", "晴天", "周杰伦"))
        }
        compose.tap("我的")
        compose.tap("我的收藏")
        compose.waitForText("浮夸")
        compose.tapDescription("Shuffle")
        compose.waitUntil(5_000) { compose.shows("正在播放") && compose.shows("浮夸") }
        compose.tapDescription("返回")

        compose.tap("最近播放")
        compose.waitForText("播放历史")
        compose.tap("清空最近播放")
        compose.waitForText("还没有播放记录")
        compose.back()

        compose.tap("全部") // my playlists
        compose.waitForText("还没有创建歌单")
        compose.tap("新建")
        type("跑步")
        compose.tap("创建")
        compose.tap("跑步")
        compose.waitForText("歌单里还没有歌曲")
        compose.tapDescription("MoreVert")
        compose.tap("删除歌单")
        compose.tap("删除")
        compose.waitForText("还没有创建歌单")
        // Deleting the only playlist leaves the repository with none.
        assertTrue(repo.playlists.value.isEmpty())

        // A chart page: like every song at once, then play it all.
        compose.back()
        compose.tap("热歌")
        // The page loads twelve songs although the label counts 500.
        compose.tap("全部 500 首 ›")
        compose.waitForText("12 首 · 声屿精选")
        compose.tapDescription("FavoriteBorder")
        // One tap of the heart in the header likes all twelve songs.
        compose.waitUntil(5_000) { repo.favorites.value.size == 12 }
        compose.tap("播放全部")
        compose.waitUntil(5_000) { compose.shows("正在播放") && compose.shows("浮夸") }
    }
}
