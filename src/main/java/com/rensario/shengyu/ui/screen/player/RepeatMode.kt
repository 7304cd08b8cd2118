/*
 * Three repeat modes; player state defaults to ALL.
 */
package com.rensario.shengyu.ui.screen.player

enum class RepeatMode { OFF, ALL, ONE }
