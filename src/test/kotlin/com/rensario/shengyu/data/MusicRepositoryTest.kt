/*
 * Checks that what MusicRepository writes survives into a SimpleStore built anew, which reads the
 * saved values back as a restart of the app would. Each test starts from freshProcess and takes
 * the shared repository. It changes the user data through the repository, then compares the result
 * against a freshly built store. Stored values load in the background, and the agreement flag
 * reads null until they have, so every store is passed through loaded before it is read.
 */
package com.rensario.shengyu.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.freshProcess
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = freshProcess()

    private fun song(n: Int) = Song("id$n", "歌$n", "歌手", "gradient_$n")

    /** The stored values load in the background; the agreement is null until they have. */
    private fun <T> loaded(store: T, agreed: (T) -> Boolean?): T {
        // Polls every 20 ms for up to five seconds; on timeout the store is returned anyway, so a
        // slow load shows up as a failed assertion rather than a hang.
        val deadline = System.currentTimeMillis() + 5_000
        while (agreed(store) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return store
    }

    private fun repository() = loaded(MusicRepository.get(context)) { it.agreed.value }

    /** A store built anew reads what the last one wrote, as a new start of the app does. */
    private fun reopenedStore(): SimpleStore = loaded(newStore()) { it.agreed.value }

    private fun newStore(): SimpleStore {
        // The constructor is not public, so it is reached by reflection; each call gives a
        // separate instance that loads again from what was last written.
        val ctor = SimpleStore::class.java.getDeclaredConstructor(Context::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(context)
    }

    @Test
    fun userDataIsKeptAcrossANewStore() = runBlocking {
        val repo = repository()
        repo.toggleFavorite(song(1))
        repo.toggleFavorite(song(2))
        repo.toggleFavorite(song(1)) // liked twice: un-liked
        repo.recordRecent(song(3))
        repo.recordRecent(song(4))
        repo.recordRecent(song(3)) // played again: moves to the front
        repo.recordDownload(song(5))
        val listId = repo.createPlaylist("通勤")
        repo.addToPlaylist(listId, song(6))
        // The same song added twice must leave a single entry, as the check on id6 alone shows.
        repo.addToPlaylist(listId, song(6))
        repo.setAgreed(true)
        repo.setThemeMode(2)
        repo.setUiScale(1.2f)
        repo.setDownloadDir("content://tree/music")

        val store = reopenedStore()
        // Song 1 was toggled twice and drops out, leaving id2; in recents, song 3 keeps one copy
        // at the front, giving id3 then id4.
        assertEquals(listOf("id2"), store.favorites.value.map { it.id })
        assertEquals(listOf("id3", "id4"), store.recents.value.map { it.id })
        assertEquals(listOf("id5"), store.downloads.value.map { it.id })
        val list = store.playlists.value.single { it.id == listId }
        assertEquals("通勤" to listOf("id6"), list.name to list.songs.map { it.id })
        assertEquals(true, store.agreed.value)
        assertEquals(2, store.themeMode.value)
        assertEquals(1.2f, store.uiScale.value)
        assertEquals("content://tree/music", store.downloadDir.value)

        repo.clearRecent()
        repo.clearDownloads()
        repo.deletePlaylist(listId)
        // An empty download directory is kept as no choice at all: the reopened store reads null,
        // not "".
        repo.setDownloadDir("")
        val cleared = reopenedStore()
        assertTrue(cleared.recents.value.isEmpty() && cleared.downloads.value.isEmpty())
        assertTrue(cleared.playlists.value.none { it.id == listId })
        assertEquals(null, cleared.downloadDir.value)

        // A like given at once on a new start, before the stored values have loaded, keeps them.
        newStore().toggleFavorite(song(7))
        // The new like goes in front of the loaded one, giving id7 then id2, so the early write
        // was merged with the stored list instead of replacing it.
        assertEquals(listOf("id7", "id2"), reopenedStore().favorites.value.map { it.id })
    }

    @Test
    fun searchHistoryKeepsTenNewestFirstAndClears() = runBlocking {
        val repo = repository()
        (1..12).forEach { repo.addSearchHistory(" 词$it ") }
        // Entries are trimmed before they are kept, and a repeat moves to the front. After 词1 to
        // 词12, adding 词5 again puts it first, and the list is cut to ten, which drops 词1 and 词2.
        repo.addSearchHistory("词5")
        // A blank entry is not stored, so the expected list is unchanged by it.
        repo.addSearchHistory("   ")
        val expected = listOf("词5", "词12", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3")
        assertEquals(expected, repo.searchHistory.value)
        assertEquals(expected, reopenedStore().searchHistory.value)
        repo.clearSearchHistory()
        assertTrue(reopenedStore().searchHistory.value.isEmpty())
    }
}
