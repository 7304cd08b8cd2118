/*
 * Drives search through the running app: the FreshApp rule (order 0) wraps the compose rule (order
 * 1), so its setup runs before the activity starts. Both tests use the search helper, which
 * assumes a single text field on screen. The first test covers the hot list, merged results,
 * history and clearing. The second walks from results to the artist, album and playlist pages and
 * back.
 */
package com.rensario.shengyu.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 4 and 5: search, and the artist, album and playlist pages it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SearchTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val compose = appCompose()

    /**
     * Each step looks the field up again with onNode, which fails unless exactly one node has a
     * set-text action. waitForIdle lets the results settle before the caller checks them.
     */
    private fun search(keyword: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun songsWithQqMergedHistoryAndTheHotList() {
        compose.tap("搜索")
        compose.waitForText("热搜榜")
        compose.waitForText("七里香")
        search("晴天")
        compose.waitForText("晴天 (Live)")
        // The field and one song row: the copies from the other sources are merged away.
        assertEquals(2, compose.onAllNodesWithTextCount("晴天"))
        compose.tap("晴天")
        compose.waitForText("正在播放")
        compose.tapDescription("返回")

        search("Style")
        compose.waitForText("Taylor Swift")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitForText("搜索历史")
        assertTrue(compose.shows("Style"))
        compose.tap("Style") // a history entry searches again
        compose.waitForText("Taylor Swift")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitForText("最近播放")
        // Two 清除 buttons are on screen at once: one for the search history and one for the recent
        // plays.
        compose.onAllNodesWithTextCount("清除").let { assertEquals(2, it) }
        compose.tap("清除") // the recent plays, listed below the history
        compose.waitUntil(5_000) { !compose.shows("最近播放") }
        // Only the history's 清除 is left now, so this tap empties the history.
        compose.tap("清除")
        compose.waitUntil(5_000) { !compose.shows("搜索历史") }
    }

    @Test
    fun artistAlbumAndPlaylistPages() {
        compose.tap("搜索")
        search("周杰伦")
        compose.tap("歌手")
        compose.tap("周杰伦")
        compose.waitForText("2 张专辑 · 4 首歌曲")
        // The artist page must keep out 美人鱼, so it holds only this artist's two albums and four
        // songs.
        assertTrue(listOf("晴天", "以父之名", "七里香", "搁浅", "叶惠美").all { compose.shows(it) } && !compose.shows("美人鱼"))
        compose.tap("叶惠美")
        compose.waitForText("2 首歌曲")
        assertTrue(compose.shows("以父之名") && !compose.shows("搁浅"))
        compose.back() // album -> artist
        compose.waitForText("2 张专辑 · 4 首歌曲")
        compose.back() // artist -> search
        compose.tap("歌单")
        compose.tap("晴天里的周杰伦")
        compose.waitForText("4 首歌曲")
        compose.tap("播放全部")
        compose.waitUntil(5_000) { compose.shows("正在播放") && compose.shows("晴天") }
    }
}
