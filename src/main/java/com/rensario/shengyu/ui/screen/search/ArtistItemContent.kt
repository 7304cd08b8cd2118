/*
 * Renders one artist row of a lazy list. It first checks whether its scope and index changed, then
 * either draws the row for the artist at that index or skips to the end of its group, keeping the
 * earlier output. The row's click handler is kept in the composer's remembered slot and is rebuilt
 * only when the open callback or the artist changes, so later passes give the row the same handler
 * instance.
 */
package com.rensario.shengyu.ui.screen.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rensario.shengyu.data.remote.ArtistHit

/**
 * items supplies the artist for each index; openArtist receives the artist whose row is tapped.
 */
internal class ArtistItemContent(
    private val items: List<ArtistHit>,
    private val openArtist: (ArtistHit) -> Unit,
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
        // Because changed is 0, both checks always run; for example, an unchanged scope and a
        // changed index give dirty = 2 or 32 = 34.
        if (changed and 6 == 0)
            dirty = changed or if (composer.changed(scope)) 4 else 2
        if (changed and 48 == 0)
            dirty = dirty or if (composer.changed(index)) 32 else 16
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            // index must lie within items; an index past the end throws.
            val hit = items[index]

            // Pairs with endReplaceGroup below, so the composer's groups stay balanced.
            composer.startReplaceGroup(-1474518791)
            sourceInformation(composer, "CN(hit)*161@6402L19,161@6381L40:SearchScreen.kt#kobv8m")
            ArtistResultRow(
                artist = hit,
                onClick = run {
                    sourceInformationMarkerStart(composer, 368077525, "CC(remember):SearchScreen.kt#9igjgp")
                    val invalid = composer.changed(openArtist) or composer.changed(hit)
                    var action = composer.rememberedValue()
                    // Composer.Empty means nothing is stored yet, as on the first pass, so a new
                    // action is made then as well as after openArtist or hit changes.
                    if (invalid || action === Composer.Empty) {
                        action = OpenArtistAction(openArtist, hit)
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
            // Keeps the previous row in place without running its content.
            composer.skipToGroupEnd()
        }
    }
}
