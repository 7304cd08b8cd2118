package com.rensario.shengyu.ui.screen.player

/** 一行歌词：start 秒、text。 */
data class LyricLine(val timeSec: Int, val text: String)
