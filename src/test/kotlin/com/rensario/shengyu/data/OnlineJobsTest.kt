/*
 * Runs the repository and the remote sources against the local stub server on port 443. Stub.start
 * launches that server, and Stub.fail makes a single host answer 503. Each test resets process
 * state and takes a new MusicRepository, then checks one area: merged searches, a backup source,
 * artist, album and playlist pages, chart loading, play URLs and lyrics per source, playlist
 * import or downloads. A test that turns a host off turns it back on in a finally block, so the
 * tests after it see every host serving again.
 */
package com.rensario.shengyu.data

import android.Manifest
import android.content.Context
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.Stub
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.remote.MusicSource
import com.rensario.shengyu.data.remote.NeteaseWebApi
import com.rensario.shengyu.data.remote.RemoteSong
import com.rensario.shengyu.data.remote.YinyuekuApi
import com.rensario.shengyu.freshProcess
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The data jobs that reach the servers, through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnlineJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repo: MusicRepository

    @Before
    fun setUp() {
        // Stub.start returns at once when port 443 already accepts a connection, so calling it in
        // every setUp starts the server once per run.
        Stub.start()
        freshProcess()
        repo = MusicRepository.get(context)
    }

    /**
     * Reads until done holds or ten seconds pass, sleeping 50 ms between reads; the last value is
     * returned either way, so the assertion reports what was actually seen.
     */
    private fun <T> eventually(read: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 10_000
        var value = read()
        while (!done(value) && System.currentTimeMillis() < deadline) { Thread.sleep(50); value = read() }
        return value
    }

    @Test
    fun songSearchMergesQqWithoutDuplicatesAndFillsCovers() = runBlocking {
        val songs = repo.search("晴天")
        // There is one entry per title and artist pair, one from each source, so QQ's copy of the
        // same song was dropped and only its different version remains.
        assertEquals(listOf("晴天|周杰伦", "晴天 (Live)|周杰伦"), songs.map { "${it.title}|${it.artist}" })
        assertEquals(listOf("netease", "tencent"), songs.map { it.remoteSource })
        // A kugou song has no picture URL of its own: its cover is looked up by name (here on QQ).
        val night = repo.search("夜曲").single()
        assertEquals("kugou", night.remoteSource)
        // Covers arrive after the search returns and are keyed by song id, so the test waits until
        // every searched id has an entry.
        val covers = eventually({ repo.covers.value }) { m -> (songs + night).all { it.id in m } }
        assertTrue(songs.all { covers[it.id]!!.startsWith("https://") })
        assertTrue(covers[night.id]!!.startsWith("https://y.gtimg.cn/"))
    }

    @Test
    fun backupAnswersWhenThePrimaryDoesNot() = runBlocking {
        // With both primary hosts answering 503, the answer must come from the gequbao backup.
        Stub.fail("yinyueku.cn", true)
        Stub.fail("music.163.com", true)
        try {
            val songs = MusicSource.search("浮夸")
            assertEquals("gequbao", songs.first().source)
            assertEquals("浮夸|陈奕迅", songs.first().let { "${it.name}|${it.artist}" })
            assertEquals(1, songs.size) // QQ's copy of the same song is merged away
        } finally {
            Stub.fail("yinyueku.cn", false)
            Stub.fail("music.163.com", false)
            // Runs after the hosts are restored, whether or not the assertions passed.
            MusicSource.onPrimarySuccess(0L)
        }
    }

    @Test
    fun artistsAlbumsPlaylistsAndTheirPages() = runBlocking {
        val artist = repo.searchArtists("周杰伦").single()
        // musicSize reads 5 while artistSongs returns four titles, because the song where this
        // artist is second is filtered out.
        assertEquals("6452" to 5, artist.id to artist.musicSize)
        // lead-artist songs only: 美人鱼 is 林俊杰's with 周杰伦 second
        assertEquals(listOf("晴天", "以父之名", "七里香", "搁浅"), repo.artistSongs(artist.id, artist.name).map { it.title })
        assertEquals(listOf("叶惠美", "七里香"), repo.artistAlbums(artist.id).map { it.name })
        // an artist whose own name holds "/" or "&" keeps its songs
        val duo = RemoteSong("1", "歌", "Simon & Garfunkel / 客", "", "", "", "", "netease", null)
        // A lead name that holds "&" must match as a whole instead of being split at the "&".
        assertTrue(NeteaseWebApi.isLeadArtist(duo, "Simon & Garfunkel"))

        val album = repo.searchAlbums("1989").single()
        assertEquals(3, album.size)
        assertEquals(listOf("Blank Space", "Style", "Shake It Off"), repo.albumSongs(album.id).map { it.title })

        val playlist = repo.searchPlaylists("周杰伦").single()
        assertEquals("阿晴" to 4, playlist.creator to playlist.trackCount)
        assertEquals(4, repo.playlistSongs(playlist.id).size)
    }

    @Test
    fun chartQuickAndFull() = runBlocking {
        // The quick load of this chart stops at five songs.
        assertEquals(5, repo.playlist("3778678", quick = true).size)
        // the detail endpoint gives ten tracks; the full list comes through the track ids
        val full = repo.playlist("19723756")
        // Twelve songs, more than the ten the detail response holds, shows that the remaining
        // track ids were fetched.
        assertEquals(12, full.size)
        assertEquals("浮夸", full.first().title)
    }

    @Test
    fun playUrlAndLyricPerSource() = runBlocking {
        // The meting entry carries its own stream URL, while the other built entries name only a
        // source and an id.
        fun remote(id: String, source: String, sign: String? = null, stream: String? = null) =
            RemoteSong(id, "Style", "Taylor Swift", "1989", "", id, id, source, sign, stream)
        // The kugou song is taken from a real search instead of being built, so its fields are the
        // ones that source's search gives.
        val kugou = YinyuekuApi.search("夜曲")!!.single { it.source == "kugou" }
        val songs = listOf(
            remote("29829684", "netease"),
            remote("gq29829684", "gequbao"),
            remote("qq29829684", "tencent"),
            remote("1", "meting", stream = "https://m701.music.126.net/29829684.wav"),
            kugou,
        )
        for (song in songs) {
            val url = MusicSource.playUrl(song)
            assertNotNull(song.source, url)
            // The source name is the assertion message, so a failure names the source whose URL
            // did not answer 200.
            assertEquals(song.source, 200, (java.net.URL(url).openConnection() as java.net.HttpURLConnection).responseCode)
        }
        // The meting entry is left out of the lyric check.
        for (song in songs.filter { it.source != "meting" }) {
            assertTrue(song.source, MusicSource.lyric(song)!!.contains("副歌 ${song.name} 在回响"))
        }
        val local = Song("x", "Style", "Taylor Swift", "gradient_1", url = "https://m701.music.126.net/29829684.wav")
        // A song that has its own url is played from that url unchanged.
        assertEquals(local.url, repo.playUrl(local))
    }

    @Test
    fun importFromNeteaseAndQishuiLinksAndRefuseOthers() = runBlocking {
        val netease = repo.importPlaylist("https://music.163.com/#/playlist?id=24381616")
        assertEquals("晴天里的周杰伦" to 4, netease.name to netease.count)
        var progress = 0 to 0
        val qishui = repo.importPlaylist("https://music.douyin.com/qishui/share/playlist?playlist_id=7001002") { c, t -> progress = c to t }
        assertEquals("Taylor 精选" to 3, qishui.name to qishui.count)
        // The last progress call reports three of three tracks, the same as the saved count.
        assertEquals(3 to 3, progress)
        val saved = repo.playlists.value.single { it.id == qishui.id }
        // Every track of the imported Qishui list is saved with netease as its source.
        assertEquals(listOf("netease"), saved.songs.map { it.remoteSource }.distinct())
        val error = runCatching { repo.importPlaylist("随便一段文字") }.exceptionOrNull()
        // Text that is not a link fails with IllegalArgumentException, and its message holds the
        // text shown to the user.
        assertTrue(error is IllegalArgumentException && error.message!!.contains("无法识别歌单链接"))
    }

    @Test
    fun downloadGoesIntoTheAppMusicFolderOrThePickedOne() = runBlocking {
        val song = Song("netease_186016", "晴天", "周杰伦", "gradient_1", remoteId = "186016", remoteSource = "netease")
        val url = repo.playUrl(song)!!
        val label = MusicDownloader.download(context, song, url)
        assertEquals("Music/声屿/晴天 - 周杰伦.mp3", label)
        val file = File(MusicDownloader.defaultDir(context), "晴天 - 周杰伦.mp3")
        // The stub serves WAV data, so the file begins with "RIFF" even under an .mp3 name.
        assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())

        // The folder the user picked is a document tree.
        val info = ProviderInfo().apply {
            // Registers TreeProvider under its authority so the DocumentsContract calls made by
            // the downloader reach it.
            authority = TreeProvider.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(TreeProvider::class.java).create(info)
        while (repo.agreed.value == null) delay(20) // the stored settings have loaded
        repo.setDownloadDir(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, TreeProvider.ROOT).toString())
        // Labelled with the folder's display name, which the provider gives for the tree's root document.
        assertEquals("root/晴天 - 周杰伦.mp3", MusicDownloader.download(context, song, url))
        // TreeProvider.file points at the same cache folder the provider writes into.
        assertEquals("RIFF", TreeProvider.file(context, "晴天 - 周杰伦.mp3").readBytes().copyOf(4).decodeToString())
    }
}
