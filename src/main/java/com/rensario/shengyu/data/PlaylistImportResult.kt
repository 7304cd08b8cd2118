/*
 * Carries the id, name and song count of an imported playlist.
 */
package com.rensario.shengyu.data

data class PlaylistImportResult(val id: Long, val name: String, val count: Int)
