/*
 * Holds one track's display and playback fields and turns a RemoteSong into one, with a helper
 * that renders durations as minutes and zero-padded seconds.
 */
package com.rensario.shengyu.data.model

import com.rensario.shengyu.data.remote.RemoteSong
import kotlin.random.Random

data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val albumCover: String,
    val duration: Int = 240,            // seconds
    // Playback
    val url: String? = null,
    // Metadata for remote songs
    val remoteId: String? = null,
    val remoteSource: String? = null,
    val sign: String? = null,
    val lyricId: String? = null,
    val picId: String? = null,
    val album: String? = null
) {
    /**
     * Derived on each read from duration, so the default 240 shows as "4:00".
     */
    val durationText: String get() = formatTime(duration)

    val isRemote: Boolean get() = remoteSource != null

    companion object {
        /**
         * Negative input is clamped to 0, so -5 gives "0:00" and 125 gives "2:05".
         */
        fun formatTime(seconds: Int): String {
            val m = seconds.coerceAtLeast(0) / 60
            val s = seconds.coerceAtLeast(0) % 60
            return "%d:%02d".format(m, s)
        }

        fun fromRemote(rs: RemoteSong): Song {
            return Song(
                id = rs.compositeId,
                title = rs.name,
                artist = rs.artist,
                // Use the pic id as cover when present; otherwise a random gradient
                albumCover = rs.picId.ifBlank { "gradient_${(0..9).random(Random.Default)}" },
                // Keep only direct http(s) stream URLs
                url = rs.streamUrl?.takeIf { it.startsWith("http") },
                remoteId = rs.remoteId,
                remoteSource = rs.source,
                sign = rs.sign,
                lyricId = rs.lyricId,
                picId = rs.picId.takeIf { it.isNotBlank() },
                album = rs.album.takeIf { it.isNotBlank() }
            )
        }
    }
}
