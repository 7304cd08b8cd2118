/*
 * Holds one playlist hit and, when invoked with no arguments, passes it to openPlaylist.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.PlaylistHit

internal class OpenPlaylistAction(
    private val openPlaylist: (PlaylistHit) -> Unit,
    private val hit: PlaylistHit,
) : () -> Unit {
    override fun invoke() = openPlaylist(hit)
}
