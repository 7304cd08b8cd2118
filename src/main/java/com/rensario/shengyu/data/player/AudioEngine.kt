/*
 * Wraps one lazily built ExoPlayer and catches every Throwable, so callers get -1, 0 or false
 * instead of an exception. Only play creates the player; the other controls do nothing until then.
 * currentUrl records the loaded item, so play reloads only for a new URL, and stop and release
 * clear it so the next play loads again.
 */
package com.rensario.shengyu.data.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Audio playback using Media3 ExoPlayer.
 * All calls are guarded so a playback failure can never crash the app.
 */
class AudioEngine(context: Context) {

    private val appContext: Context = context.applicationContext
    /**
     * Null until the first play and again after release.
     */
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null

    private fun ensurePlayer(): ExoPlayer {
        var p = player
        if (p == null) {
            p = ExoPlayer.Builder(appContext)
                .build()
            p.repeatMode = Player.REPEAT_MODE_OFF
            player = p
        }
        return p
    }

    /** Play the given audio URL; a new URL replaces the current media item. */
    fun play(url: String) {
        try {
            val p = ensurePlayer()
            // A repeated URL skips reloading, so play continues from the current position.
            if (currentUrl != url) {
                currentUrl = url
                val item = MediaItem.fromUri(url)
                p.setMediaItem(item)
                p.prepare()
            }
            p.play()
        } catch (_: Throwable) {
            // Network/format error — never crash.
        }
    }

    fun pause() {
        try { player?.pause() } catch (_: Throwable) { }
    }

    fun resume() {
        try { player?.play() } catch (_: Throwable) { }
    }

    fun seekTo(seconds: Int) {
        try {
            // Converts to milliseconds, for example 90 becomes 90000. Negative values seek to 0.
            player?.seekTo(seconds.coerceAtLeast(0) * 1000L)
        } catch (_: Throwable) { }
    }

    fun stop() {
        try {
            player?.stop()
            currentUrl = null
        } catch (_: Throwable) { }
    }

    fun release() {
        try {
            player?.release()
            // The next play builds a fresh player.
            player = null
            currentUrl = null
        } catch (_: Throwable) { }
    }

    /** Current position in seconds, or -1 if not playing. */
    fun positionSec(): Int {
        return try {
            val p = player ?: return -1
            // Also -1 while buffering or paused, even with media loaded.
            if (p.playbackState == Player.STATE_READY && p.isPlaying) {
                (p.currentPosition / 1000L).toInt()
            } else -1
        } catch (_: Throwable) {
            -1
        }
    }

    fun durationSec(): Int {
        return try {
            val d = player?.duration ?: 0L
            // Unknown durations are negative in Media3 and map to 0. Whole seconds are truncated,
            // so 1500 ms gives 1.
            if (d > 0) (d / 1000L).toInt() else 0
        } catch (_: Throwable) {
            0
        }
    }

    fun isPlaying(): Boolean {
        return try {
            player?.isPlaying ?: false
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Set before loading starts, so this stays true even if preparing that URL failed.
     */
    fun hasSource(): Boolean = currentUrl != null
}
