/*
 * Holds one album hit and, when invoked, passes it to openAlbum.
 */
package com.rensario.shengyu.ui.screen.search

import com.rensario.shengyu.data.remote.AlbumHit

internal class OpenAlbumAction(
    private val openAlbum: (AlbumHit) -> Unit,
    private val hit: AlbumHit,
) : () -> Unit {
    override fun invoke() = openAlbum(hit)
}
