/*
 * Closed set of overlay screens; each page variant carries an id, name and picture string.
 */
package com.rensario.shengyu.ui.navigation

sealed interface Overlay {
    data object Player : Overlay
    data class Detail(val kind: String, val id: String, val title: String, val fromPlaylists: Boolean = false) : Overlay
    data object Playlists : Overlay
    /**
     * from optionally holds another Overlay tied to this page, defaulting to null; AlbumPage and
     * PlaylistPage share this field.
     */
    data class ArtistPage(val id: String, val name: String, val pic: String, val from: Overlay? = null) : Overlay
    data class AlbumPage(val id: String, val name: String, val pic: String, val from: Overlay? = null) : Overlay
    data class PlaylistPage(val id: String, val name: String, val pic: String, val from: Overlay? = null) : Overlay
}
