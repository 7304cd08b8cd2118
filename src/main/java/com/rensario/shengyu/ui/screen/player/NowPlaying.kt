/*
 * Pairs an optional id with a playing flag, defaulting to stopped.
 */
package com.rensario.shengyu.ui.screen.player

data class NowPlaying(val id: String? = null, val playing: Boolean = false)
