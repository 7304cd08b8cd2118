package com.rensario.shengyu.ui.screen.settings

/** UI 缩放档位：显示名、缩放倍率与说明 */
internal data class UiScaleOption(val label: String, val value: Float, val desc: String)
