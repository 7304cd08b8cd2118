/*
 * Plays a queue of local and remote songs through one engine and publishes everything the UI shows
 * in a single PlayerUiState flow. Every song change goes through loadAndPlay, which stops the
 * engine, fetches the play URL and the lyrics concurrently, then prefetches the next URL. A
 * one-second ticker polls the engine for position and, in a song's last second, either restarts it
 * or calls skip to advance. Shuffle keeps its own permutation of queue indices with a cursor,
 * which skip and toggleShuffle rebuild and playAt re-syncs. onCleared cancels the ticker, loader
 * and sleep jobs before releasing the engine.
 */
package com.rensario.shengyu.ui.screen.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rensario.shengyu.data.MusicRepository
import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.data.player.AudioEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 播放控制：本地与在线歌曲统一走 AudioEngine。
 */
@Suppress("DEPRECATION")
class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = MusicRepository.get(app)
    private val engine = AudioEngine(app)

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * The code checks only that this list's size matches the queue size to decide the order still
     * fits, so a new queue of the same length reuses the old order.
     */
    private val shuffleOrder = mutableListOf<Int>()
    private var shufflePos = -1
    private var ticker: Job? = null
    private var loader: Job? = null
    private var sleepJob: Job? = null
    /**
     * Wall-clock millis of the last seekTo; the ticker ignores engine positions for 700 ms
     * afterwards so a stale reading cannot overwrite the sought position.
     */
    private var lastSeekAt = 0L

    init {
        // 收藏变化同步到 UI
        viewModelScope.launch {
            // Each emission replaces likedIds with the ids of the whole list, so duplicate songs
            // collapse into one entry.
            repo.favorites.collect { list ->
                _state.update { it.copy(likedIds = list.map { s -> s.id }.toSet()) }
            }
        }
    }

    /** 播放一个队列，从第 startIndex 首开始。 */
    fun playQueue(songs: List<Song>, startIndex: Int = 0) {
        if (songs.isEmpty()) return
        // Clamps the start index, so startIndex 7 with 3 songs plays index 2 and a negative index
        // plays 0.
        val i = startIndex.coerceIn(0, songs.lastIndex)
        _state.update {
            // The duration is seeded from the song so the seek bar has a length before the engine
            // reports one.
            it.copy(queue = songs, index = i, positionSec = 0, durationSec = songs[i].duration)
        }
        loadAndPlay(songs[i])
        startTicker()
    }

    /** 从某首开始，队列沿用上下文列表（找不到则只播这一首）。 */
    fun playSong(song: Song, context: List<Song> = emptyList()) {
        val queue = if (context.any { it.id == song.id }) context else listOf(song)
        // The queue always contains the song here, so the coerce only guards against a -1 from
        // indexOfFirst.
        val idx = queue.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
        playQueue(queue, idx)
    }

    fun toggle() {
        val s = _state.value
        val current = s.current ?: return
        if (s.isPlaying) {
            engine.pause()
            _state.update { it.copy(isPlaying = false) }
        } else {
            // When the engine has no source, there is nothing to resume, so the current song is
            // loaded again.
            if (!engine.hasSource()) loadAndPlay(current) else engine.resume()
            _state.update { it.copy(isPlaying = true) }
            startTicker()
        }
    }

    fun next() = skip(1, auto = false)

    /** 跳到队列指定下标立即播放。 */
    fun playAt(index: Int) {
        val s = _state.value
        val song = s.queue.getOrNull(index) ?: return
        // 切歌若处于随机模式，保持随机序列位置跟上
        if (shuffleOrder.size == s.queue.size) {
            // A queue index missing from the order maps to cursor 0.
            shufflePos = shuffleOrder.indexOf(index).coerceAtLeast(0)
        }
        _state.update {
            it.copy(index = index, positionSec = 0, durationSec = song.duration, lyrics = emptyList())
        }
        loadAndPlay(song)
    }

    /** 定时停止播放：minutes 分钟后暂停；0 取消。 */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // Accepts 0 to 120 minutes: 200 becomes 120, and any value of 0 or less only cancels the
        // previous timer.
        val m = minutes.coerceIn(0, 120)
        _state.update { it.copy(sleepMinutes = m) }
        if (m <= 0) return
        sleepJob = viewModelScope.launch {
            // Long arithmetic, so 120 minutes waits 7,200,000 ms.
            delay(m * 60_000L)
            engine.pause()
            _state.update { it.copy(isPlaying = false, sleepMinutes = 0) }
        }
    }

    fun previous() {
        // At 4 seconds or more the song restarts; at 3 seconds or less the previous song plays.
        if (_state.value.positionSec > 3) { // 播到 3 秒后再按上一首 = 回到开头
            _state.update { it.copy(positionSec = 0) }
            engine.seekTo(0)
        } else {
            skip(-1, auto = false)
        }
    }

    /**
     * auto is true only when the ticker ends a song; with repeat OFF that stops at the end instead
     * of wrapping, while manual skips always wrap.
     */
    private fun skip(direction: Int, auto: Boolean) {
        val s = _state.value
        if (s.queue.isEmpty()) return
        val target: Int = when {
            s.shuffle && s.queue.size > 1 -> {
                if (shuffleOrder.size != s.queue.size) {
                    shuffleOrder.clear(); shuffleOrder.addAll(s.queue.indices.shuffled())
                    shufflePos = shuffleOrder.indexOf(s.index).coerceAtLeast(0)
                }
                val pos = shufflePos + direction
                when {
                    // With order [2,0,1], cursor 1 and direction +1, the cursor moves to 2 and
                    // queue index 1 plays.
                    pos in shuffleOrder.indices -> { shufflePos = pos; shuffleOrder[pos] }
                    s.repeat == RepeatMode.OFF && auto -> {
                        _state.update { it.copy(isPlaying = false, positionSec = 0) }; return
                    }
                    else -> {
                        // 随机序列耗尽：重新洗牌，当前这首排到最后
                        val cur = s.index
                        val order = s.queue.indices.shuffled().let { o ->
                            val ci = o.indexOf(cur)
                            // Rotates the fresh order so the current song comes last: [1,3,0,2]
                            // with current 3 gives ci 1 and [0,2,1,3], so queue index 0 plays
                            // next.
                            if (ci >= 0) o.drop(ci + 1) + o.take(ci + 1) else o
                        }
                        shuffleOrder.clear(); shuffleOrder.addAll(order)
                        shufflePos = 0
                        if (shuffleOrder.isEmpty()) return
                        shuffleOrder[shufflePos]
                    }
                }
            }
            else -> {
                val n = s.index + direction
                when {
                    // Sequential mode: with 5 songs, a manual next from index 4 wraps to 0 and
                    // previous from index 0 wraps to 4.
                    n > s.queue.lastIndex && s.repeat == RepeatMode.OFF && auto -> {
                        _state.update { it.copy(isPlaying = false, positionSec = 0) }; return
                    }
                    n > s.queue.lastIndex -> 0
                    n < 0 -> s.queue.lastIndex
                    else -> n
                }
            }
        }
        // s is the snapshot taken before any update, so target indexes the queue that was current
        // when skip began.
        val song = s.queue[target]
        _state.update {
            it.copy(index = target, positionSec = 0, durationSec = song.duration, lyrics = emptyList())
        }
        loadAndPlay(song)
    }

    fun seekTo(fraction: Float) {
        val dur = _state.value.durationSec
        // With a 200 s duration, fraction 0.5 gives 100 s; a zero duration always seeks to 0.
        val sec = (dur * fraction.coerceIn(0f, 1f)).toInt()
        lastSeekAt = System.currentTimeMillis()
        _state.update { it.copy(positionSec = sec) }
        engine.seekTo(sec)
    }

    /**
     * Turning shuffle off keeps the old order, and the next size mismatch or re-enable rebuilds
     * it.
     */
    fun toggleShuffle() = _state.update {
        // 开启随机时重新生成洗牌序列
        val on = !it.shuffle
        if (on) {
            shuffleOrder.clear()
            shuffleOrder.addAll(it.queue.indices.shuffled())
            shufflePos = shuffleOrder.indexOf(it.index).coerceAtLeast(0)
        }
        it.copy(shuffle = on)
    }

    fun cycleRepeat() = _state.update {
        val next = when (it.repeat) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        it.copy(repeat = next)
    }

    /** 切换当前播放歌曲的收藏。 */
    fun toggleLike() {
        val s = _state.value.current ?: return
        // The liked state is not changed here; it arrives through the favorites flow collected in
        // init.
        viewModelScope.launch { repo.toggleFavorite(s) }
    }

    /** 切换指定歌曲的收藏。 */
    fun toggleLike(song: Song) {
        viewModelScope.launch { repo.toggleFavorite(song) }
    }

    // —— 内部实现 ——

    private fun loadAndPlay(song: Song) {
        // Cancelling the previous loader keeps a slow fetch for an earlier song from starting
        // playback after a newer one, and stopping the engine silences the old song while the new
        // URL loads.
        loader?.cancel()
        engine.stop()
        _state.update { it.copy(isPlaying = true, loading = true, lyrics = emptyList()) }
        loader = viewModelScope.launch {
            // 歌词与播放地址并发获取
            val lyricsDeferred = async {
                // Lyrics are fetched only for remote songs; local songs get an empty list.
                if (song.isRemote) parseLyric(repo.lyric(song)) else emptyList()
            }
            val url = if (song.isRemote) repo.playUrl(song) else song.url
            if (url != null) {
                engine.play(url)
                _state.update { it.copy(loading = false) }
            } else {
                _state.update { it.copy(isPlaying = false, loading = false) }
            }
            // Launched in viewModelScope rather than inside the loader, so recording the recent
            // play is not cancelled along with the loader.
            viewModelScope.launch { repo.recordRecent(song) }
            val lyrics = lyricsDeferred.await()
            // The lyrics are applied only if the same song is still current, since the index may
            // have moved while they loaded.
            if (_state.value.current?.id == song.id) {
                _state.update { it.copy(lyrics = lyrics) }
            }
            prefetchNext(song)
        }
    }

    /** 预取下一首播放地址。 */
    private fun prefetchNext(current: Song) {
        val s = _state.value
        // In shuffle mode the next queue index is not the next song played, so nothing is
        // prefetched.
        if (s.shuffle) return
        val next = s.queue.getOrNull(s.index + 1) ?: return
        // The URL is discarded and failures are swallowed; any benefit depends on what the
        // repository keeps.
        if (next.isRemote) viewModelScope.launch { runCatching { repo.playUrl(next) } }
    }

    /** 轮询：推进进度文案、检测播完自动切下一首。幂等，播放中重复调用不会起多份。 */
    private fun startTicker() {
        // The loop keeps running while paused and just skips ticks, so one job serves the whole
        // session.
        if (ticker?.isActive == true) return
        ticker = viewModelScope.launch {
            while (true) {
                delay(1000)
                val s = _state.value
                if (!s.isPlaying) continue
                if (System.currentTimeMillis() - lastSeekAt < 700) continue
                val pos = engine.positionSec()
                val dur = engine.durationSec()
                // A negative position means the engine has nothing to report yet.
                if (pos < 0) continue
                // Falls back to the state's duration when the engine reports 0 or less.
                val realDur = if (dur > 0) dur else s.durationSec
                // Ticks are one second apart, so the song counts as finished within its last
                // second, even where a seek already put that position in the state. For example,
                // with a 240 s song, a position of 239 ends it.
                if (realDur > 0 && pos >= realDur - 1) {
                    if (s.repeat == RepeatMode.ONE) {
                        // Repeat ONE seeks back to 0 instead of reloading the song.
                        engine.seekTo(0)
                        _state.update { it.copy(positionSec = 0) }
                    } else skip(+1, auto = true)
                } else if (pos != s.positionSec) {
                    // An unchanged position means the state already holds it, so nothing is
                    // updated.
                    _state.update { it.copy(positionSec = pos, durationSec = realDur) }
                }
            }
        }
    }

    /** 解析 LRC：[mm:ss.xx]文本，每行取第一个时间戳。 */
    private fun parseLyric(raw: String?): List<LyricLine> {
        if (raw.isNullOrBlank()) return emptyList()
        // Minutes take one or two digits and seconds two; the optional fraction is matched but
        // unused, so "[01:23.45]Hello" becomes 83 s with text "Hello".
        val tag = Regex("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?]")
        val out = ArrayList<LyricLine>()
        for (line in raw.lines()) {
            val match = tag.find(line) ?: continue
            val min = match.groupValues[1].toIntOrNull() ?: 0
            val sec = match.groupValues[2].toIntOrNull() ?: 0
            // Text starts after the first tag only, so further tags on the same line stay in the
            // text.
            val text = line.substring(match.range.last + 1).trim()
            if (text.isNotEmpty()) out += LyricLine(min * 60 + sec, text)
        }
        // Lines are sorted by second and capped at 300.
        return out.sortedBy { it.timeSec }.take(300)
    }

    override fun onCleared() {
        ticker?.cancel()
        loader?.cancel()
        sleepJob?.cancel()
        // The engine is released only after the jobs that call into it are cancelled.
        engine.release()
        super.onCleared()
    }
}
