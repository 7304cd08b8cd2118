/*
 * Holds the fixed brand colors as shared Compose Color constants. Each is written as an ARGB
 * literal with FF alpha, so all of them are fully opaque. Purple reuses the same value as Violet.
 */
package com.rensario.shengyu.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 品牌调色板 — Aurora（极光 / 晨雾）视觉语言。
 */
object Brand {
    // —— 极光三件套（英雄渐变的构成）——
    val Blue   = Color(0xFF4F8CFF)   // 主强调蓝
    /**
     * Blue, Violet and Cyan are the three stops of Gradients.hero, and Blue with Violet forms
     * Gradients.brand.
     */
    val Violet = Color(0xFF8B6BFF)   // 紫罗兰
    val Cyan   = Color(0xFF22C7E8)   // 青

    // —— 辅助情绪色 ——
    val Indigo = Color(0xFF5E5CE6)
    val Sky    = Color(0xFF32ADE6)
    val Green  = Color(0xFF30D158)
    val Mint   = Color(0xFF2FD5A0)
    val Orange = Color(0xFFFF9F0A)
    val Amber  = Color(0xFFFFB340)
    val Yellow = Color(0xFFFFD60A)
    val Red    = Color(0xFFFF453A)
    val Pink   = Color(0xFFFF375F)
    val Rose   = Color(0xFFFF6482)

    val White  = Color(0xFFFFFFFF)
    val Black  = Color(0xFF000000)

    /** 极光淡青 */
    val AuroraCyan = Color(0xFF7DF4FF)

    /** [Violet] 的别名 */
    val Purple = Violet
}
