/*
 * Checks the trending tab: its chart pills, switching charts, playing one song or a whole chart,
 * and opening the full chart page. Each chart header shows how many songs are listed out of 500.
 */
package com.rensario.shengyu.ui

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 3: the trending tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TrendingTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    @Test
    fun chartsPlayAndOpenTheFullChart() {
        compose.tap("热歌")
        // 飙升榜 first; every chart of Charts.ALL is a pill.
        compose.waitForText("12 首 · 共 500 首")
        assertTrue(listOf("热歌榜", "新歌榜", "原创榜", "说唱榜", "电音榜", "民谣榜", "欧美榜").all { compose.shows(it) })
        compose.tap("欧美榜")
        // 欧美榜 lists 3 of its 500 songs, against 12 for 飙升榜.
        compose.waitForText("3 首 · 共 500 首")
        compose.tap("Shake It Off")
        compose.waitForText("正在播放")
        compose.tapDescription("返回")
        compose.tap("播放全部")
        compose.waitUntil(5_000) { compose.shows("正在播放") && compose.shows("Blank Space") }
        compose.tapDescription("返回")
        compose.tap("全部 500 首 ›")
        compose.waitForText("Global Hits")
        compose.waitForText("3 首 · 声屿精选")
    }
}
