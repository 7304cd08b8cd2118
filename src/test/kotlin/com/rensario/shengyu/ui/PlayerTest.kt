/*
 * Drives the full player, the mini player bar and downloads through MainActivity. FreshApp runs
 * first, so the stub server is up and the agreement is given. Most tests begin with
 * playTheRisingChart, which taps the first song of a chart and waits until the player shows it
 * loaded. Results are read from PlayerViewModel's state, the repository and the latest toast. Each
 * test reads that state again after its taps, since state returns a new snapshot on every access.
 */
package com.rensario.shengyu.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.data.MusicDownloader
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.ui.screen.player.PlayerViewModel
import com.rensario.shengyu.ui.screen.player.RepeatMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: the player, the mini player bar and downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PlayerTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    /**
     * ViewModelProvider on the activity gives the same PlayerViewModel the screen uses, and the
     * getter reads its current value on every access.
     */
    private val state get() = ViewModelProvider(compose.activity)[PlayerViewModel::class.java].state.value
    private val repo get() = MusicRepository.get(ApplicationProvider.getApplicationContext())

    /** 飙升榜 on the trending tab, its first song 浮夸 played from the list. */
    private fun playTheRisingChart() {
        compose.tap("热歌")
        compose.waitForText("12 首 · 共 500 首")
        compose.tap("浮夸")
        // Waits for all three together: the player page open, the current title set and loading
        // finished, so later taps act on a ready player.
        compose.waitUntil(10_000) { compose.shows("正在播放") && state.current?.title == "浮夸" && !state.loading }
    }

    @Test
    fun controlsQueueAndTheMiniPlayer() {
        playTheRisingChart()
        compose.tapDescription("暂停")
        assertEquals(false, state.isPlaying)
        compose.tapDescription("播放")
        assertEquals(true, state.isPlaying)
        compose.tapDescription("随机")
        assertTrue(state.shuffle)
        compose.tapDescription("随机")
        // Each tap's resulting mode is recorded, so the list traces the cycle ONE, OFF, ALL, then
        // ONE again.
        val modes = listOf("循环", "单曲", "顺序", "循环").map { compose.tapDescription(it); state.repeat }
        // Left on repeat one, so a song that ends under the test starts over instead of moving on.
        assertEquals(listOf(RepeatMode.ONE, RepeatMode.OFF, RepeatMode.ALL, RepeatMode.ONE), modes)

        compose.tapDescription("队列")
        // The queue holds the twelve chart songs the play started from.
        compose.waitForText("播放队列 · 12")
        compose.tap("江南")
        // Picking a song from the queue also closes the queue sheet.
        compose.waitUntil(5_000) { state.current?.title == "江南" && !compose.shows("播放队列 · 12") }

        compose.tapDescription("返回")
        compose.tapDescription("下一首")
        // Next and previous step through the chart order, where 七里香 follows 江南.
        compose.waitUntil(5_000) { state.current?.title == "七里香" }
        compose.tapDescription("上一首")
        compose.waitUntil(5_000) { state.current?.title == "江南" }
        compose.tap("江南") // the bar opens the player
        compose.waitForText("正在播放")
    }

    @Test
    fun addsThePlayingSongToOneOfMyPlaylists() {
        playTheRisingChart()
        compose.tapDescription("添加到歌单")
        // With no playlist yet, adding only shows a toast.
        assertEquals("还没有创建歌单", ShadowToast.getTextOfLatestToast())
        compose.tapDescription("返回")

        compose.tap("我的")
        compose.tap("新建歌单")
        compose.onNode(hasSetTextAction()).performTextInput("夜跑")
        compose.tap("创建")
        compose.tapDescription("下一首")
        // Next from the first song moves to 晴天, the chart's second song.
        compose.waitUntil(5_000) { state.current?.title == "晴天" }
        compose.tap("晴天") // the bar opens the player
        compose.tapDescription("添加到歌单")
        compose.tap("添加到「夜跑」")
        compose.waitUntil(5_000) { repo.playlists.value.single().songs.map { it.title } == listOf("晴天") }
        // The list changes before the write and the toast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "已添加到「夜跑」" }
        compose.tapDescription("返回")

        compose.tap("夜跑")
        compose.waitForText("1 首 · 声屿精选")
        compose.tap("播放全部")
        // Playing the one-song list replaces the queue with just that song.
        compose.waitUntil(5_000) { state.queue.map { it.title } == listOf("晴天") }
    }

    @Test
    fun lyricsSeekAndOpenFullScreen() {
        playTheRisingChart()
        compose.waitForText("副歌 浮夸 在回响")
        // Paused, so the position stays where the lyrics put it.
        compose.tapDescription("暂停")
        compose.tap("副歌 浮夸 在回响")
        // Tapping a lyric line seeks to that line's time, two seconds here, and the pause keeps it
        // there.
        compose.waitUntil(5_000) { state.positionSec == 2 }
        // Swiping the lyrics up opens the full-screen list.
        compose.onAllNodes(hasText("第一句 浮夸")).onFirst().performTouchInput { swipeUp(startY = centerY, endY = centerY - 400f) }
        // The full-screen lyrics list every line.
        compose.waitForText("第二句 浮夸")
        compose.tap("第一句 浮夸")
        compose.tapDescription("从这里播放")
        // The full-screen action seeks to the first line's time, one second.
        compose.waitUntil(5_000) { state.positionSec == 1 }
        compose.tapDescription("关闭")
        compose.waitUntil(5_000) { !compose.shows("第二句 浮夸") }
    }

    @Test
    fun likeDownloadSleepTimerAndTheQualityNote() {
        playTheRisingChart()
        compose.tapDescription("收藏")
        compose.waitUntil(5_000) { repo.favorites.value.map { it.title } == listOf("浮夸") }

        compose.tapDescription("下载")
        compose.waitUntil(10_000) { repo.downloads.value.map { it.title } == listOf("浮夸") }
        // The toast names the path relative to the shared storage, the same form as
        // MusicDownloader's label.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "已保存到 Music/声屿/浮夸 - 陈奕迅.mp3" }
        val file = File(MusicDownloader.defaultDir(ApplicationProvider.getApplicationContext()), "浮夸 - 陈奕迅.mp3")
        // The stub serves WAV data, so the saved file begins with "RIFF".
        assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())

        compose.tapDescription("定时")
        compose.tap("15分")
        compose.tap("+")
        compose.tap("开始计时")
        // Starting from 15 minutes, one tap on + gives 20, a step of five.
        assertEquals(20, state.sleepMinutes)
        compose.tapDescription("定时")
        compose.tap("关闭定时")
        assertEquals(0, state.sleepMinutes)

        compose.tap("无损")
        // Tapping the quality badge opens a note on that quality, closed with its button.
        compose.waitForText("SQ · 无损音质")
        compose.tap("知道了")
    }
}
