/*
 * Immutable player snapshot: queue with current index, timing, modes, likes, lyrics and sleep
 * timer, plus derived getters.
 */
package com.rensario.shengyu.ui.screen.player

import com.rensario.shengyu.data.model.Song

data class PlayerUiState(
    val queue: List<Song> = emptyList(),
    val index: Int = 0,
    val isPlaying: Boolean = false,
    val positionSec: Int = 0,
    val durationSec: Int = 0,
    val shuffle: Boolean = false,
    val repeat: RepeatMode = RepeatMode.ALL,
    val likedIds: Set<String> = emptySet(),
    val loading: Boolean = false,
    /** 当前歌曲的歌词。 */
    val lyrics: List<LyricLine> = emptyList(),
    /** 睡眠定时剩余分钟（0=未开启） */
    val sleepMinutes: Int = 0,
) {
    /**
     * Null when index falls outside the queue, including empty queues.
     */
    val current: Song? get() = queue.getOrNull(index)
    val hasSong: Boolean get() = current != null
    /**
     * Zero if duration is unknown; e.g. 90 of 180 seconds gives 0.5, clamped to 0..1.
     */
    val progress: Float
        get() = if (durationSec <= 0) 0f else (positionSec.toFloat() / durationSec).coerceIn(0f, 1f)
}
