/*
 * Drives the home tab through MainActivity. The FreshApp rule runs first (order 0), so the stub
 * server is up and the agreement is already given before the compose rule starts the activity. One
 * test plays, likes and opens charts from the recommendations. The other turns off every chart
 * host to reach the error state, then checks that a tap loads the chart again.
 */
package com.rensario.shengyu.ui

import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.Stub
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.remote.MusicSource
import com.rensario.shengyu.data.remote.NeteaseWebApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2: the home tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    private val repo get() = MusicRepository.get(ApplicationProvider.getApplicationContext())

    @Test
    fun recommendationsPlayLikeOpenTheChartAndSearch() {
        // 新歌榜 by default, its songs by Chinese-named artists only.
        compose.waitForText("美人鱼")
        assertTrue(compose.shows("声屿") && !compose.shows("Style"))
        compose.tapDescription("收藏")
        // The like is checked in the repository's stored favorites, not on screen.
        compose.waitUntil(5_000) { repo.favorites.value.map { it.title } == listOf("爱情转移") }

        compose.tap("爱情转移")
        compose.waitForText("正在播放")
        compose.tapDescription("返回")
        // The mini player bar now holds the song.
        compose.waitForText("陈奕迅")

        compose.tapDescription("播放全部")
        compose.waitUntil(5_000) { compose.shows("正在播放") && compose.shows("林俊杰 / 周杰伦") }
        compose.tapDescription("返回")

        compose.tap("全部")
        compose.waitForText("每日新鲜出炉")
        compose.back()
        compose.tap("搜索歌曲、歌手、专辑")
        compose.waitForText("找到你想听的")
    }

    @Test
    fun aFailedChartLoadRetriesOnTap() {
        // Clears the quick cache so the chart must be fetched while the hosts are failing.
        NeteaseWebApi.quickCache.clear()
        val hosts = listOf("music.163.com", "yinyueku.cn", "www.gequbao.com")
        hosts.forEach { Stub.fail(it, true) }
        try {
            compose.tap("热歌榜")
            compose.waitForText("加载失败，点击重试")
        } finally {
            hosts.forEach { Stub.fail(it, false) }
            MusicSource.onPrimarySuccess(0L)
        }
        compose.tap("加载失败，点击重试")
        compose.waitForText("晴天")
        // After the retry the error line is gone, so the list replaced it.
        assertEquals(false, compose.shows("加载失败，点击重试"))
    }
}
