/*
 * Keeps the user's song lists, playlists, search history and a few display and download settings
 * in memory as StateFlows, backed by one Preferences DataStore. A single shared instance, obtained
 * through get, starts a background load when it is built, which fills every flow from one stored
 * snapshot. Each suspend setter first joins that load, then replaces its flow's value and writes
 * the new state. List data is stored as Gson JSON under its own string key, and scalar settings
 * under typed keys. Observers see each change as soon as the flow is updated, before the disk
 * write finishes.
 */
package com.rensario.shengyu.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rensario.shengyu.data.model.Song
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

@Suppress("PrivatePropertyName", "FunctionName")
class SimpleStore private constructor(context: Context) {

    /**
     * Only the application context is kept, because this instance lives for the whole process and
     * holding an Activity context would keep that Activity alive.
     */
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Used only for the initial load, which runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Newest first: toggleFavorite inserts at index 0, as recordRecent and recordDownload do for
     * their lists.
     */
    private val _favorites = MutableStateFlow<List<Song>>(emptyList())
    val favorites: StateFlow<List<Song>> = _favorites.asStateFlow()

    private val _recents = MutableStateFlow<List<Song>>(emptyList())
    val recents: StateFlow<List<Song>> = _recents.asStateFlow()

    private val _downloads = MutableStateFlow<List<Song>>(emptyList())
    val downloads: StateFlow<List<Song>> = _downloads.asStateFlow()

    private val _playlists = MutableStateFlow<List<UserPlaylist>>(emptyList())
    val playlists: StateFlow<List<UserPlaylist>> = _playlists.asStateFlow()

    private val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    /**
     * Null means the load has not finished yet; once loaded it is true or false, so the UI can
     * tell "unknown" apart from "not agreed".
     */
    private val _agreed = MutableStateFlow<Boolean?>(null)
    val agreed: StateFlow<Boolean?> = _agreed.asStateFlow()

    /**
     * Null both before loading and when no folder is set, since a blank value is never kept.
     */
    private val _downloadDir = MutableStateFlow<String?>(null)
    val downloadDir: StateFlow<String?> = _downloadDir.asStateFlow()

    /** 界面缩放比例，默认 DEFAULT_UI_SCALE */
    private val _uiScale = MutableStateFlow(DEFAULT_UI_SCALE)
    val uiScale: StateFlow<Float> = _uiScale.asStateFlow()

    /** 主题模式，默认 1 */
    private val _themeMode = MutableStateFlow(1)
    val themeMode: StateFlow<Int> = _themeMode.asStateFlow()

    /**
     * The delegate yields the same DataStore for this context's process on every access.
     */
    private val dataStore: DataStore<Preferences>
        get() = appContext.simpleDataStore

    /** The background load; every change waits for it, so it builds on the stored values. */
    private val loaded: Job

    suspend fun setThemeMode(mode: Int) {
        loaded.join()
        _themeMode.value = mode
        // The flow is updated before the write, so the UI reacts without waiting on disk.
        dataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    suspend fun setUiScale(value: Float) {
        loaded.join()
        _uiScale.value = value
        dataStore.edit { it[KEY_UI_SCALE] = value }
    }

    suspend fun setDownloadDir(uri: String?) {
        loaded.join()
        _downloadDir.value = uri
        dataStore.edit {
            // A null or blank uri removes the key, so the next load yields null rather than an
            // empty string.
            if (uri.isNullOrBlank()) it.remove(KEY_DOWNLOAD_DIR) else it[KEY_DOWNLOAD_DIR] = uri
        }
    }

    suspend fun setAgreed(value: Boolean) {
        loaded.join()
        _agreed.value = value
        dataStore.edit { it[KEY_AGREED] = value }
    }

    suspend fun addSearchHistory(keyword: String) {
        loaded.join()
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return
        // Moves the keyword to the front and keeps at most 10. Example: history [b, a, c] and
        // input " a " give "a", then [a, b, c].
        val next = (listOf(trimmed) + _searchHistory.value.filterNot { it == trimmed }).take(10)
        _searchHistory.value = next
        persistJson(KEY_SEARCH, gson.toJson(next))
    }

    suspend fun clearSearchHistory() {
        loaded.join()
        _searchHistory.value = emptyList()
        persistJson(KEY_SEARCH, gson.toJson(emptyList<String>()))
    }

    suspend fun toggleFavorite(song: Song) {
        loaded.join()
        val cur = _favorites.value.toMutableList()
        // Removes every entry with this id. Only if none was removed is the song added at the
        // front, so a second call undoes the first.
        val removed = cur.removeAll { it.id == song.id }
        if (!removed) cur.add(0, song)
        _favorites.value = cur
        persist(KEY_FAVORITES, gson.toJson(cur))
    }

    /**
     * Not suspending and does not wait for the load, so it returns false until the stored
     * favourites arrive.
     */
    fun isFavorite(id: String): Boolean = _favorites.value.any { it.id == id }

    suspend fun recordRecent(song: Song) {
        loaded.join()
        val cur = _recents.value.toMutableList()
        cur.removeAll { it.id == song.id }
        cur.add(0, song)
        // Capped at 100 entries; replaying a song moves it to the front instead of duplicating it.
        val trimmed = cur.take(100)
        _recents.value = trimmed
        persist(KEY_RECENTS, gson.toJson(trimmed))
    }

    suspend fun clearRecent() {
        loaded.join()
        _recents.value = emptyList()
        persist(KEY_RECENTS, gson.toJson(emptyList<Song>()))
    }

    suspend fun recordDownload(song: Song) {
        loaded.join()
        val cur = _downloads.value.toMutableList()
        // Deduplicated by id like recents, but with no size cap.
        cur.removeAll { it.id == song.id }
        cur.add(0, song)
        _downloads.value = cur
        persist(KEY_DOWNLOADS, gson.toJson(cur))
    }

    suspend fun clearDownloads() {
        loaded.join()
        _downloads.value = emptyList()
        persist(KEY_DOWNLOADS, gson.toJson(emptyList<Song>()))
    }

    suspend fun createPlaylist(name: String): Long {
        loaded.join()
        // The current time in milliseconds becomes the playlist id that callers use for later
        // edits.
        val id = System.currentTimeMillis()
        val cur = _playlists.value + UserPlaylist(id, name)
        _playlists.value = cur
        persist(KEY_PLAYLISTS, gson.toJson(cur))
        return id
    }

    suspend fun importPlaylist(name: String, songs: List<Song>): Long {
        loaded.join()
        val id = System.currentTimeMillis()
        // distinctBy keeps the first song of each id, then the list is capped at 500. Example: ids
        // [x, y, x, z] become [x, y, z].
        val clean = songs.distinctBy { it.id }.take(500)
        val cur = _playlists.value + UserPlaylist(id, name, clean)
        _playlists.value = cur
        persist(KEY_PLAYLISTS, gson.toJson(cur))
        return id
    }

    suspend fun deletePlaylist(id: Long) {
        loaded.join()
        // An unknown id leaves the list unchanged, but it is still written.
        val cur = _playlists.value.filterNot { it.id == id }
        _playlists.value = cur
        persist(KEY_PLAYLISTS, gson.toJson(cur))
    }

    suspend fun addSongToPlaylist(id: Long, song: Song) {
        loaded.join()
        val cur = _playlists.value.map { p ->
            if (p.id == id && p.songs.none { it.id == song.id }) {
                p.copy(songs = p.songs + song)
            } else p
        }
        _playlists.value = cur
        persist(KEY_PLAYLISTS, gson.toJson(cur))
    }

    // ---------- DataStore 持久化 ----------

    private suspend fun persistJson(key: Preferences.Key<String>, json: String) {
        // Each edit is one DataStore transaction that writes a single key.
        dataStore.edit { it[key] = json }
    }

    private suspend fun persist(key: Preferences.Key<String>, json: String) =
        persistJson(key, json)

    companion object {
        // Used both as the flow's starting value and as the load's fallback, so the two agree.
        const val DEFAULT_UI_SCALE = 1.08f

        // The key names are what identifies stored data; renaming one leaves earlier data unread
        // and the load falls back to defaults.
        private val KEY_FAVORITES = stringPreferencesKey("favorites_json_v2")
        private val KEY_RECENTS = stringPreferencesKey("recents_json_v2")
        private val KEY_DOWNLOADS = stringPreferencesKey("downloads_json_v1")
        private val KEY_PLAYLISTS = stringPreferencesKey("playlists_json_v2")
        private val KEY_SEARCH = stringPreferencesKey("search_history_v1")
        private val KEY_AGREED = booleanPreferencesKey("agreed_v1")
        private val KEY_DOWNLOAD_DIR = stringPreferencesKey("download_dir_v1")
        private val KEY_UI_SCALE = floatPreferencesKey("ui_scale_v1")
        private val KEY_THEME_MODE = intPreferencesKey("theme_mode_v1")

        // Volatile so that a thread reading without the lock sees a fully published instance.
        @Volatile
        private var INSTANCE: SimpleStore? = null

        // TypeTokens carry the generic element type, so Gson builds Song and UserPlaylist objects
        // rather than untyped maps.
        private val SongListType = object : TypeToken<List<Song>>() {}.type
        private val PlaylistListType = object : TypeToken<List<UserPlaylist>>() {}.type
        private val StringListType = object : TypeToken<List<String>>() {}.type

        fun get(context: Context): SimpleStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SimpleStore(context).also { INSTANCE = it }
            }

        // One DataStore per file name in the process; a second DataStore over the same file is not
        // allowed.
        private val Context.simpleDataStore: DataStore<Preferences> by preferencesDataStore(
            name = "luguang_store"
        )
    }

    /**
     * Loads once, off the main thread. Until it finishes, every flow holds its default, so readers
     * may briefly see empty lists, and the setters wait for it. Each value falls back to the same
     * default the setters would write.
     */
    init {
        // 在后台异步从 DataStore 读取持久化数据。
        loaded = scope.launch {
            // Takes a single snapshot. Later changes to the stored data are not re-read into the
            // flows.
            val p = dataStore.data.first()
            _favorites.value = parse<List<Song>>(p[KEY_FAVORITES], SongListType) ?: emptyList()
            _recents.value = parse<List<Song>>(p[KEY_RECENTS], SongListType) ?: emptyList()
            _downloads.value = parse<List<Song>>(p[KEY_DOWNLOADS], SongListType) ?: emptyList()
            _playlists.value =
                parse<List<UserPlaylist>>(p[KEY_PLAYLISTS], PlaylistListType) ?: emptyList()
            _searchHistory.value =
                parse<List<String>>(p[KEY_SEARCH], StringListType) ?: emptyList()
            // A missing flag becomes false, which replaces the null "not loaded" state.
            _agreed.value = p[KEY_AGREED] ?: false
            _downloadDir.value = p[KEY_DOWNLOAD_DIR]?.takeIf { it.isNotBlank() }
            _uiScale.value = p[KEY_UI_SCALE] ?: DEFAULT_UI_SCALE
            _themeMode.value = p[KEY_THEME_MODE] ?: 1
        }
    }

    /**
     * Returns null for a missing key, malformed JSON, or JSON that is the literal null, and the
     * load then falls back to an empty list.
     */
    private fun <T> parse(json: String?, type: Type): T? {
        if (json == null) return null
        return runCatching { gson.fromJson<T>(json, type) }.getOrNull()
    }
}
