/*
 * Tests the rules under the jobs directly: link parsing and version comparison without a server,
 * then the update check and the downloader against the stub server. These include their failure
 * results: null when the update host is down, and an exception carrying the status when a download
 * is missing.
 */
package com.rensario.shengyu.data

import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.Stub
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.PlaylistImporter
import com.rensario.shengyu.ui.screen.settings.isNewer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules and error paths under the jobs that the job tests don't reach. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun playlistLinksAreReadPerPlatform() {
        assertEquals("tencent" to "7256912512", PlaylistImporter.parseLink("https://y.qq.com/n/ryqq/playlist/7256912512"))
        assertEquals("kugou" to "547134", PlaylistImporter.parseLink("https://www.kugou.com/yy/special/single/547134.html"))
        // A bare number, once trimmed, is taken as a netease playlist id, while the shorter "123"
        // below gives null.
        assertEquals("netease" to "24381616", PlaylistImporter.parseLink(" 24381616 "))
        // The id is found inside the surrounding text and stops before the next query parameter.
        assertEquals("douyin" to "7001002", PlaylistImporter.parseLink("汽水音乐 https://music.douyin.com/qishui/share/playlist?playlist_id=7001002&x=1"))
        assertNull(PlaylistImporter.parseLink("123"))
    }

    @Test
    fun versionsCompareBySegment() {
        // Segments compare as numbers: 10 beats 9, although "1.10.0" sorts below "1.9.2" as text.
        assertTrue(isNewer("1.10.0", "1.9.2"))
        // A leading "v" is skipped, so 2 is compared with 1.
        assertTrue(isNewer("v2", "1.9.9"))
        // "1.2" is not newer than "1.2.0"; the missing third segment compares as zero.
        assertFalse(isNewer("1.2", "1.2.0"))
        assertFalse(isNewer("1.1.9", "1.2.0"))
    }

    @Test
    fun updateCheckFailsSoftlyAndDownloadsGetSafeNames() = runBlocking {
        Stub.start()
        Stub.fail("update.shengyu.app", true)
        try {
            // With the update host answering 503, latestVersion gives null instead of throwing.
            assertNull(UpdateChecker.latestVersion())
        } finally {
            Stub.fail("update.shengyu.app", false)
        }
        assertEquals("1.2.0", UpdateChecker.latestVersion())

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val song = Song("netease_186016", "晴天/Live: 2024?", "周杰伦", "gradient_1")
        val label = MusicDownloader.download(context, song, "https://m701.music.126.net/186016.wav")
        // The "/", ":" and "?" in the title each become "_", while the space stays.
        assertEquals("Music/声屿/晴天_Live_ 2024_ - 周杰伦.mp3", label)
        assertTrue(File(MusicDownloader.defaultDir(context), "晴天_Live_ 2024_ - 周杰伦.mp3").length() > 44)
        val missing = runCatching { MusicDownloader.download(context, song, "https://m701.music.126.net/999.wav") }
        // A 404 from the server surfaces as an exception whose message holds the status code.
        assertTrue(missing.exceptionOrNull()!!.message!!.contains("网络错误 404"))
    }
}
