/*
 * Renders one song card of a lazy list, filling its rank, cover, seed and now-playing flags from
 * the held state. If neither scope nor index changed, it skips to its group end and keeps the
 * earlier card. The click handler is kept in the composer's remembered slot and is rebuilt only
 * when the view model instance, the song or the player callback changes; when tapped, it starts
 * playback and then opens the player.
 */
package com.rensario.shengyu.ui.screen.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rensario.shengyu.data.model.Song
import com.rensario.shengyu.ui.component.SongCard
import com.rensario.shengyu.ui.screen.player.NowPlaying
import com.rensario.shengyu.ui.screen.player.PlayerViewModel

/**
 * covers maps song ids to cover URLs, now holds the current song id and playing flag, and results
 * holds the list passed to playback.
 */
internal class SongItemContent(
    private val items: List<Song>,
    private val playerVm: PlayerViewModel,
    private val openPlayer: () -> Unit,
    private val covers: State<Map<String, String>>,
    private val now: State<NowPlaying>,
    private val results: MutableState<List<Song>>,
) {
    // The Compose compiler emits this shape for a lambda; here it runs as a composable of its own,
    // so the composer is the current one and the caller reports no changed arguments.
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val composer = currentComposer
        val changed = 0
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Marks which of the scope and index arguments changed since the last composition.
        var dirty = changed
        if (changed and 6 == 0)
            dirty = changed or if (composer.changed(scope)) 4 else 2
        if (changed and 48 == 0)
            dirty = dirty or if (composer.changed(index)) 32 else 16
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            val song = items[index]

            composer.startReplaceGroup(-746811672)
            sourceInformation(composer, "CN(i,song)*184@7440L117,176@7090L485:SearchScreen.kt#kobv8m")
            // Ranks start at 1, so the item at index 0 shows 1.
            val rank = index + 1
            // coverUrl is null when covers has no entry for the song id, and equal titles give
            // equal seeds. isPlaying passes the shared playing flag to every card, whatever
            // isCurrent is. Reading now.value and covers.value here lets changes to those states
            // recompose the card.
            SongCard(
                index = rank,
                title = song.title,
                artist = song.artist,
                coverUrl = covers.value[song.id],
                seed = song.title.hashCode(),
                isCurrent = now.value.id == song.id,
                isPlaying = now.value.playing,
                onClick = run {
                    sourceInformationMarkerStart(composer, -1963742517, "CC(remember):SearchScreen.kt#9igjgp")
                    // changedInstance compares playerVm by identity. results is not a key; the
                    // action reads results.value only when clicked, so it uses the list current at
                    // that moment even without a rebuild.
                    val invalid = composer.changedInstance(playerVm) or composer.changed(song) or
                        composer.changed(openPlayer)
                    var action = composer.rememberedValue()
                    if (invalid || action === Composer.Empty) {
                        action = object : () -> Unit {
                            override fun invoke() {
                                // playSong is called before openPlayer.
                                playerVm.playSong(song, results.value)
                                openPlayer()
                            }
                        }
                        composer.updateRememberedValue(action)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onClick = action as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    onClick
                },
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        } else {
            // Skips the card's content and keeps what the last pass produced.
            composer.skipToGroupEnd()
        }
    }
}
