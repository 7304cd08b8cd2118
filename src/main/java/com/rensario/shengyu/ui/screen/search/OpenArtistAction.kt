/*
 * Holds one artist hit and passes it to openArtist when invoked as a row click.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.ArtistHit

internal class OpenArtistAction(
    private val openArtist: (ArtistHit) -> Unit,
    private val hit: ArtistHit,
) : () -> Unit {
    override fun invoke() = openArtist(hit)
}
